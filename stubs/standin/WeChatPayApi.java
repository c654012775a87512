// Stand-in for WeChat Pay's unified-order API (https://api.mch.weixin.qq.com/pay/unifiedorder,
// which the code names and which can't be reached here). It answers over TLS on loopback port 443;
// runs point that host at 127.0.0.1 (-Djdk.net.hosts.file) and trust its certificate
// (-Djavax.net.ssl.trustStore); its key store is -Dstandin.keyStore, made by the build.
package standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.security.KeyStore;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class WeChatPayApi extends StandInHandler {
    private static boolean started = false;
    /** The prepay id of the last accepted order. */
    public static String lastPrepayId = null;

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new FileInputStream(System.getProperty("standin.keyStore")), password);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/pay/unifiedorder", new WeChatPayApi());
        server.start();
        started = true;
    }

    /**
     * The order is XML whose root's children are its fields. Its sign must be the merchant's sign
     * over its other non-empty fields, sorted by name and joined as k=v&...; an accepted order gets
     * a new prepay id.
     */
    @Override
    protected synchronized String answer(URI uri, String body) throws Exception {
        Map<String, String> fields = new TreeMap<String, String>();
        NodeList children;
        try {
            children = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(body))).getDocumentElement().getChildNodes();
        } catch (SAXException e) {
            return "<xml><return_code>FAIL</return_code><return_msg>xml format error</return_msg></xml>";
        }
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof Element) {
                fields.put(children.item(i).getNodeName(), children.item(i).getTextContent());
            }
        }
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            if (!entry.getKey().equals("sign") && !entry.getValue().isEmpty()) {
                signed.append(signed.length() > 0 ? "&" : "").append(entry.getKey()).append('=').append(entry.getValue());
            }
        }
        if (!GameServer.weixinSign(signed.toString()).equals(fields.get("sign"))) {
            return "<xml><return_code>FAIL</return_code><return_msg>sign error</return_msg></xml>";
        }
        lastPrepayId = "wx" + UUID.randomUUID().toString().replace("-", "");
        return "<xml><return_code>SUCCESS</return_code><return_msg>OK</return_msg><result_code>SUCCESS</result_code>"
                + "<appid>" + fields.get("appid") + "</appid><mch_id>" + fields.get("mch_id") + "</mch_id>"
                + "<nonce_str>" + UUID.randomUUID().toString().replace("-", "") + "</nonce_str>"
                + "<prepay_id>" + lastPrepayId + "</prepay_id></xml>";
    }
}
