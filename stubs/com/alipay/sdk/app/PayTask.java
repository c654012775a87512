// Stand-in for Alipay's PayTask (Alipay's cashier is not rebuilt): it checks the order string and
// answers unpaid (6001, cancelled by the user) unless a test's own call sets the next result.
package com.alipay.sdk.app;

import android.app.Activity;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static String nextResultStatus = "6001";

    public PayTask(Activity activity) {
    }

    /** For tests only: the result status of the next payment (9000 paid, 4000 failed, ...). */
    public static void setNextResultStatus(String resultStatus) {
        nextResultStatus = resultStatus;
    }

    /**
     * An order string without a sign answers 4000. Otherwise the set result, once; a paid one
     * carries the order's out_trade_no and amount as they stand in its biz_content.
     */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> order = new HashMap<String, String>();
        for (String pair : orderInfo.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                order.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1)));
            }
        }
        Map<String, String> result = new HashMap<String, String>();
        String status = order.containsKey("sign") ? nextResultStatus : "4000";
        nextResultStatus = "6001";
        result.put("resultStatus", status);
        result.put("memo", order.containsKey("sign") ? "" : "order string has no sign");
        result.put("result", status.equals("9000") ? "{\"alipay_trade_app_pay_response\":" + order.get("biz_content") + "}" : "");
        return result;
    }
}
