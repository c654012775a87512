// Stand-in for the game's server (a game server is not rebuilt), on loopback: Google Play orders
// and deliveries, Alipay order strings and WeChat Pay signs, each made from the request received.
package standin;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class GameServer extends StandInHandler {
    /** The merchant key the server signs with; WeChat Pay's stand-in knows it too. */
    static final String KEY = "standin-merchant-key";
    private static final String[] ALIPAY_FIELDS = {"app_id", "method", "charset", "sign_type", "timestamp", "version", "notify_url", "biz_content"};

    private static String address = null;
    /** Issued order id to its product id. */
    private final Map<String, String> orders = new HashMap<String, String>();
    private final Set<String> deliveredTokens = new HashSet<String>();

    /** Starts the server once; returns its address, ending in "/". */
    public static synchronized String start() throws Exception {
        if (address == null) {
            address = serve("/", new GameServer()) + "/";
        }
        return address;
    }

    /** WeChat Pay's sign: the upper-case MD5 of the text followed by "&key=" and the key. */
    static String weixinSign(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest((text + "&key=" + KEY).getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    @Override
    protected synchronized String answer(URI uri, String body) throws Exception {
        String route = uri.getPath().length() > 1 ? uri.getPath().substring(1) : query(uri).get("r");
        JSONObject answer = new JSONObject();
        if ("pay/google/getorderid".equals(route)) {
            if (body.isEmpty()) {
                return answer.put("error_code", 4).toString();
            }
            String orderId = "order" + (orders.size() + 1);
            orders.put(orderId, body);
            return answer.put("error_code", 0).put("orderId", orderId).put("item", body).toString();
        } else if ("pay/google/deliver".equals(route)) {
            JSONObject purchase = new JSONObject(new JSONObject(body).getString("purchaseData"));
            String orderId = purchase.optString("obfuscatedAccountId");
            String productId = purchase.getString("productId");
            if (deliveredTokens.contains(purchase.getString("purchaseToken"))) {
                return answer.put("error_code", 62).toString();
            }
            if (!productId.equals(orders.get(orderId))) {
                return answer.put("error_code", 2).toString();
            }
            deliveredTokens.add(purchase.getString("purchaseToken"));
            return answer.put("error_code", 0).put("remark", productId + " delivered for " + orderId).toString();
        } else if ("pay/offical/getAlipayOrderInfo".equals(route)) {
            JSONObject request = new JSONObject(body);
            TreeMap<String, String> fields = new TreeMap<String, String>();
            for (String field : ALIPAY_FIELDS) {
                fields.put(field, request.getString(field));
            }
            StringBuilder signed = new StringBuilder();
            StringBuilder order = new StringBuilder();
            for (Map.Entry<String, String> field : fields.entrySet()) {
                String separator = signed.length() > 0 ? "&" : "";
                signed.append(separator).append(field.getKey()).append('=').append(field.getValue());
                order.append(separator).append(field.getKey()).append('=').append(URLEncoder.encode(field.getValue(), StandardCharsets.UTF_8));
            }
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String sign = Base64.getEncoder().encodeToString(mac.doFinal(signed.toString().getBytes(StandardCharsets.UTF_8)));
            return order + "&sign=" + URLEncoder.encode(sign, StandardCharsets.UTF_8);
        } else if ("pay/offical/getWeixinOrderSign".equals(route)) {
            return weixinSign(body);
        }
        throw new IllegalArgumentException("no such route: " + route);
    }
}
