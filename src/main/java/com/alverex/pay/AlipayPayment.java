/*
 * Implements the Alipay channel of IPayItem in two stages. Pay first builds a JSON order request
 * on a background AsyncTask and posts it to the game server, which replies with an order string.
 * onPostExecute then checks that string on the UI thread and hands it to PayTask.payV2 on a
 * separate thread. The SDK's resultStatus is turned into one of OnSuccessful, OnCancel or OnFail,
 * which here only log. Init must run first because it stores the Activity that PayTask is built
 * from; its SDK version probing only writes to the log.
 */
package com.alverex.pay;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.sdk.app.PayTask;

import net.http.RequestBuilder;

import java.net.URL;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Map;

import org.json.JSONObject;

public class AlipayPayment implements IPayItem {

    /**
     * Sent as app_id in every order request that Pay builds; pid below is sent alongside it under
     * the key pid.
     */
    final String app_id = "YOUR_ALIPAY_APP_ID";
    final String pid = "YOUR_ALIPAY_PID";
    final String target_id = "";
    /**
     * Set by Init and read on the payment worker thread. If Pay runs before Init, the null
     * Activity throws inside the worker, and its catch turns that into OnFail.
     */
    private Activity _active;

    @Override
    public void Init(Activity active) {
        Log.e("changyou", "AlipayPayment init");
        _active = active;
        
        // 检查支付宝SDK版本信息和兼容性
        try {
            // Everything in this block only logs. Any failed lookup, including a missing class, is
            // caught below, and _active has already been stored above, so Init still completes.
            Class<?> payTaskClass = Class.forName("com.alipay.sdk.app.PayTask");
            java.lang.Package pkg = payTaskClass.getPackage();
            if (pkg != null) {
                String implVersion = pkg.getImplementationVersion();
                String specVersion = pkg.getSpecificationVersion();
                Log.e("changyou", "支付宝SDK Package版本信息 - ImplementationVersion: " + implVersion + ", SpecificationVersion: " + specVersion);
            }
            
            // 检查VERSION常量
            try {
                // Only NoSuchFieldException is handled here. Other reflection errors go to the
                // outer catch, such as an inaccessible field, or an instance field read with a
                // null target.
                java.lang.reflect.Field versionField = payTaskClass.getField("VERSION");
                Object version = versionField.get(null);
                Log.e("changyou", "支付宝SDK VERSION常量: " + version);
            } catch (NoSuchFieldException e) {
                Log.e("changyou", "支付宝SDK未找到VERSION常量字段");
            }
            
            // 检查类加载器信息
            Log.e("changyou", "支付宝SDK PayTask类路径: " + payTaskClass.getName());
            Log.e("changyou", "支付宝SDK PayTask类加载器: " + payTaskClass.getClassLoader());
            
        } catch (Exception e) {
            Log.e("changyou", "获取支付宝SDK版本信息失败: " + e.toString());
            e.printStackTrace();
        }
        
        // 记录当前配置的SDK版本
        Log.e("changyou", "配置的支付宝SDK版本: alipaySdk-15.7.4-20200228192259 (2020年版本)");
        Log.e("changyou", "建议升级到最新版本以兼容AGP 8.x");
    }


    @Override
    public void Pay(final String out_order, final String targetid, final String itemname, final String itemprice, final String extra) {

        // doInBackground returns the server's reply, or null on any error. onPostExecute receives
        // that value on the UI thread.
        new AsyncTask<Void,Void,String>(){
            @Override
            protected String doInBackground(Void... params) {
            	
            	String ret = null;
                try {
                    // 构造请求订单信息
                    JSONObject _content = new JSONObject();
                    _content.put("app_id", app_id);
                    _content.put("method", "alipay.trade.app.pay");
                    _content.put("charset", "utf-8");
                    _content.put("sign_type", "RSA");
                    // SimpleDateFormat without an explicit zone formats in the device's default
                    // time zone.
                    _content.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Timestamp(System.currentTimeMillis())));
                    _content.put("version", "1.0");
                    _content.put("pid", pid);
                    // Resolved against sdk.ServerURL with standard relative-URL rules. If that
                    // base ends in a slash, the path is appended; otherwise it replaces the base's
                    // last path segment.
                    _content.put("notify_url", new URL(new URL(sdk.ServerURL), "pay/offical/alipaydeliver").toExternalForm());
                    
                    // itemprice is in hundredths of the currency unit. For example, "1999" becomes
                    // 19.99 and the 0.00 pattern gives "19.99", while "5" gives "0.05". A
                    // non-numeric price throws here, so nothing is sent and onPostExecute gets
                    // null.
                    float f = Float.parseFloat(itemprice) / 100;
                    DecimalFormat df = new DecimalFormat("0.00");
                    String str = df.format(f);
                    // URL encoding turns a space into + and non-ASCII characters into %XX bytes of
                    // their UTF-8 form, so passback_params carries only ASCII.
                    String enc_extra = URLEncoder.encode(extra, "UTF-8");
                    // biz_content is stored in _content as a JSON-formatted string, not as a
                    // nested object, so toString escapes its quotes. The subject field takes
                    // targetid, body takes itemname and out_trade_no takes out_order.
                    String biz_content = String.format("{\"timeout_express\":\"30m\"," +
                            "\"product_code\":\"QUICK_MSECURITY_PAY\"," +
                            "\"total_amount\":\"%s\"," +
                            "\"subject\":\"%s\"," +
                            "\"body\":\"%s\"," +
                            "\"out_trade_no\":\"%s\", " +
                            "\"passback_params\":\"%s\" }", str, targetid, itemname, out_order, enc_extra);
                    _content.put("biz_content", biz_content);
                    String post_str = _content.toString();
                    Log.e("changyou", post_str);
                    byte[] bytes = post_str.getBytes("utf-8");
                    // The endpoint name goes as parameter r and the UTF-8 JSON as the body.
                    // Whatever send() returns becomes the order string checked in onPostExecute.
                    ret = new RequestBuilder(sdk.ServerURL).addParam("r", "pay/offical/getAlipayOrderInfo").setBody(bytes).send();
                }
                catch (Exception e)
                {
                	Log.e("changyou", "alipay AlipayPayment:"+e.toString());
                }

                return ret;
            }

            @Override
            protected void onPostExecute(final String _payInfo) {
                Log.e("changyou", "服务器返回的支付订单信息: " + _payInfo);

                // 检查订单信息是否有效
                if (_payInfo == null || _payInfo.trim().isEmpty()) {
                    Log.e("changyou", "alipay 错误: 服务器返回的订单信息为空");
                    OnFail();
                    return;
                }

                // The reply is rejected only when it contains neither app_id nor sign=. Either
                // substring alone lets it go on to the SDK.
                if (!_payInfo.contains("app_id") && !_payInfo.contains("sign=")) {
                    Log.e("changyou", "alipay 错误: 服务器返回的订单信息格式不正确: " + _payInfo);
                    OnFail();
                    return;
                }

                // payV2 blocks until the Alipay flow ends, so it runs on its own thread rather
                // than the UI thread. For that reason, every callback after this point is called
                // from this worker thread.
                Runnable payRunnable = new Runnable() {

                    @Override
                    public void run() {
                        // 构造PayTask 对象
                        try {
                            Log.e("changyou", "开始调用支付宝SDK支付，订单字符串长度: " + (_payInfo != null ? _payInfo.length() : 0));
                            Log.e("changyou", "创建PayTask实例，Activity: " + _active.getClass().getName());

                            PayTask alipay = new PayTask(_active);
                            Log.e("changyou", "PayTask实例创建成功: " + alipay.getClass().getName());

                            // 调用支付接口，获取支付结果
                            Log.e("changyou", "准备调用payV2方法，showPayResult: true");
                            Map<String, String> result = alipay.payV2(_payInfo, true);
                            Log.e("changyou", "payV2方法调用完成，返回结果");

                            // 输出完整的响应信息
                            Log.e("changyou", "支付宝SDK返回结果数量: " + result.size());
                            for (java.util.Map.Entry<String, String> entry : result.entrySet()) {
                                Log.e("changyou", "key:" + entry.getKey() + " value:" + entry.getValue());
                            }

                            // 支付宝支付结果存储在result字段中
                            if (result.containsKey("result")) {
                                String payResult = result.get("result");
                                Log.e("changyou", "alipay result: " + payResult);
                            }

                            // 处理resultStatus和memo
                            String resultStatus = result.get("resultStatus");
                            String memo = result.get("memo");
                            Log.e("changyou", "alipay resultStatus: " + resultStatus + ", memo: " + memo);

                            // Only 9000 counts as success and only 6001 as a cancel. Every other
                            // code reports OnFail, including 8000 and 6004, which the logs
                            // describe as pending or unknown.
                            if (result.containsKey("resultStatus")) {
                                if (TextUtils.equals(resultStatus, "9000")) {
                                    OnSuccessful();
                                } else if (TextUtils.equals(resultStatus, "8000")) {
                                    Log.e("changyou", "alipay 支付结果处理中，请查询订单状态");
                                    OnFail();
                                } else if (TextUtils.equals(resultStatus, "4000")) {
                                    String errorMsg = memo != null ? memo : "系统繁忙，请稍后再试";
                                    Log.e("changyou", "alipay 支付失败 (4000): " + errorMsg);
                                    Log.e("changyou", "可能原因：1)支付宝SDK内部Activity无法启动 2)manifest配置问题 3)SDK版本兼容性问题");
                                    OnFail();
                                } else if (TextUtils.equals(resultStatus, "5000")) {
                                    Log.e("changyou", "alipay 重复请求 (5000)");
                                    OnFail();
                                } else if (TextUtils.equals(resultStatus, "6001")) {
                                    Log.e("changyou", "alipay 用户取消支付 (6001)");
                                    OnCancel();
                                } else if (TextUtils.equals(resultStatus, "6002")) {
                                    Log.e("changyou", "alipay 网络连接出错 (6002)");
                                    OnFail();
                                } else if (TextUtils.equals(resultStatus, "6004")) {
                                    Log.e("changyou", "alipay 支付结果未知 (6004)，请查询订单状态");
                                    OnFail();
                                } else {
                                    Log.e("changyou", "alipay 支付失败，错误码: " + resultStatus + ", 错误信息: " + memo);
                                    OnFail();
                                }
                            } else {
                                Log.e("changyou", "alipay 错误: 返回结果中缺少resultStatus字段");
                                OnFail();
                            }
                        } catch (Exception e) {
                            Log.e("changyou", "alipay 调用支付SDK时发生异常: " + e.toString());
                            e.printStackTrace();
                            OnFail();
                        }
                    }
                };
                new Thread(payRunnable).start();
            }
        }.execute();


    }


    /**
     * The three outcome callbacks only log here. They are called from the payment worker thread,
     * or from the UI thread when onPostExecute rejects the server reply.
     */
    @Override
    public void OnSuccessful() {
        Log.e("changyou", " alipay 支付成功");
    }

    @Override
    public void OnFail() {
        Log.e("changyou", "alipay 失败");
    }

    @Override
    public void OnCancel() {
        Log.e("changyou", "alipay 取消支付");
    }
}
