/*
 * Implements the WeChat Pay channel of IPayItem. Pay, and startPay with the same flow, work on a
 * background AsyncTask. First WXParamGenerate collects the order fields in a key-sorted map, gets
 * a signature for them from the game server through GetSignString, and turns them into XML. Then
 * SendPayment posts that XML to WeChat's unified-order endpoint, and doXMLParse flattens the XML
 * reply into a map. When return_code is SUCCESS, OpenWeixin builds a PayReq from that map, has the
 * server sign it too, and sends it through the shared weixinApi. Init creates weixinApi, so it
 * must run before any payment or loginWeiXin call.
 */
package com.alverex.pay;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class WeiXinPayment implements IPayItem {
    /**
     * Used in three places: as appid in the order fields, in createWXAPI and in registerApp. The
     * order and the client registration therefore always name the same app.
     */
    private static String weixin_appid = "YOUR_WEIXIN_APP_ID";
    private static String mch_id = "YOUR_WEIXIN_MCH_ID";


    /**
     * Null until Init succeeds. loginWeiXin checks for null and returns early, while OpenWeixin
     * relies on its catch.
     */
    private IWXAPI weixinApi;

    public void loginQQ()
    {
    }
    /**
     * Sends a SendAuth request with a fixed scope and state. Only the boolean from sendReq is
     * logged, and this method reads back nothing from the authorization.
     */
    public void loginWeiXin()
    {
        Log.e("changyou", "WeiXinPayment loginWeiXin start");
        try
        {
            if(weixinApi == null)
            {
                Log.e("changyou", "WeiXinPayment loginWeiXin weixinApi is null");
                return;
            }
            
            Log.e("changyou", "WeiXinPayment loginWeiXin weixin_appid: " + weixin_appid);
            
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            
            // 添加state参数
            req.state = "alverex_sdk_login";
            
            Log.e("changyou", "WeiXinPayment loginWeiXin SendAuth.Req scope: " + req.scope + ", state: " + req.state);
            
            Log.e("changyou", "WeiXinPayment loginWeiXin sendReq result: " + weixinApi.sendReq(req));
        }
        catch (Exception e)
        {
            Log.e("changyou", "WeiXinPayment loginWeiXin exception", e);
            e.printStackTrace();
        }
    }

    public void login()
    {
    }
    /**
     * Runs the same order-then-launch flow as Pay, with the order number in out, the amount in fen
     * in price and the passback text in custom.
     */
    public void startPay(final String txt, final String out, final String cat, final String appname, final String price, final String custom)
    {
        new AsyncTask<Void, Void, Map<String, String>>() {
            @Override
            protected  Map<String, String>  doInBackground(Void... params) {
                Map<String, String> map;

                try {
                    // Any parse or network exception becomes a null map; both are logged.
                    map = SendPayment(appname, out, Double.parseDouble(price), cat, custom);
                } catch (Exception e) {
                    Log.e("changyou", "weixin pay failed", e);
                    map = null;
                }
                return map;
            }

            @Override
            protected void onPostExecute(Map<String, String> valuemap) {
                // Null means the price failed to parse, the request failed or the reply could not
                // be parsed. In each case nothing further happens and no callback is made.
                if (valuemap == null) {
                    Log.e("changyou", "return_code : null");
                    return;
                }
                String return_code = valuemap.get("return_code");
                Log.e("changyou", "return_code : " + return_code + "Length : " + return_code.length());
                Log.e("changyou", "return_msg : " + valuemap.get("return_msg"));

                // Reaching OpenWeixin depends only on return_code. result_code is logged there but
                // not checked.
                if (return_code.equals("SUCCESS")) {
                    OpenWeixin(valuemap);
                } else if ("FAIL".equals(return_code)) {
                    Log.e("changyou", "return_code : FAIL");
                } else {
                    Log.e("changyou", "return_code : ELSE");
                }
            }
        }.execute();
    }

    /**
     * Runs on a background thread, because it makes two network calls: the signing call inside
     * WXParamGenerate and the unified-order POST. A failed POST returns null, which makes
     * doXMLParse throw when it calls replaceFirst. That exception, like one for malformed XML, is
     * caught below and gives a null result.
     */
    public Map<String,String> SendPayment(String appname, String out, double price, String cat, String custom)
    {
        //生成微信支付xml字符串
        String xml = WXParamGenerate(appname, out, price, cat, custom);
        Log.e("changyou", "xml : " + xml);

        Map<String, String> valuemap = null;
        String response ;
        String requestUrl = "https://api.mch.weixin.qq.com/pay/unifiedorder";
        response = httpsRequest(requestUrl,"POST", xml);
        try {
            valuemap = doXMLParse(response);
        }
        catch (Exception ex)
        {
            Log.e("changyou", ex.toString());
            return null;
        }
        return valuemap;

    }

    /**
     * Needs its own AsyncTask because GetSignString makes a network call, and onPostExecute calls
     * this method on the UI thread.
     */
    public void OpenWeixin(final Map<String, String> valuemap)
    {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {

                try {
                    Log.e("changyou", "result_code : " + valuemap.get("result_code"));

                    PayReq request = new PayReq();
                    request.appId = valuemap.get("appid");
                    request.partnerId = valuemap.get("mch_id");
                    request.prepayId = valuemap.get("prepay_id");
                    // The package field is the fixed text Sign=WXPay, not a value taken from the
                    // reply.
                    request.packageValue = "Sign=WXPay";
                    request.nonceStr = valuemap.get("nonce_str");
                    // Unix time in whole seconds: the current milliseconds divided by 1000, then
                    // cast to int.
                    request.timeStamp = String.valueOf((int) (System.currentTimeMillis() / 1000));

                    // The comparator gives plain String order. Because GetSignString walks the map
                    // in that order, the signed text lists appid, noncestr, package, partnerid,
                    // prepayid and timestamp.
                    Map<String, String> signParams = new TreeMap<String, String>(new Comparator<String>(){
                        @Override
                        public int compare(String obj1, String obj2) {
                            return obj1.compareTo(obj2);
                        }
                    });
                    signParams.put("appid", request.appId);
                    signParams.put("prepayid", request.prepayId);
                    signParams.put("partnerid", request.partnerId);
                    signParams.put("package", request.packageValue);
                    signParams.put("noncestr", request.nonceStr);
                    signParams.put("timestamp", request.timeStamp);

                    String sign = GetSignString(signParams);
                    Log.e("changyou", "sign : " + sign);

                    request.sign = sign;

                    // The checkArgs result is only logged. The request is sent either way.
                    if (request.checkArgs()) {
                        Log.e("changyou", "checkArgs : "+"true");
                    } else {
                        Log.e("changyou", "checkArgs : "+"false");
                    }

                    // If Init never set weixinApi, this throws, and the catch logs it and returns "".
                    if (weixinApi.sendReq(request)) {
                        Log.e("changyou", "sendReq : "+"true");
                    } else {
                        Log.e("changyou", "sendReq : "+"false");
                    }

                } catch (Exception e) {
                    Log.e("changyou", "weixin sendReq failed", e);
                    return "";
                }
                return "";
            }

            @Override
            protected void onPostExecute(String valuemap)
            {

            }
        }.execute();

    }

    /**
     * Joins a SecureRandom double and the current date text with "::". It then Base64-encodes the
     * result with flag 0 (DEFAULT) and keeps the first 30 characters. The input is always over 30
     * bytes, so the encoding is well past 30 characters, and the cut lands before the line break
     * that DEFAULT appends.
     */
    public static String NonceStr()
    {
        String base = new SecureRandom().nextDouble() + "::" + new Date().toString();
        String nonceStr = Base64.encodeToString(base.getBytes(), 0);
        return nonceStr.substring(0, 30);
    }

    public static String GetIp()
    {
        try {
            InetAddress ia = InetAddress.getLocalHost();
            return ia.getHostAddress();
        }
        catch (Exception ex) {
            return "127.0.0.1";
        }
    }

    /**
     * Joins the entries as k=v with & in map iteration order, skipping null or empty values and
     * the keys sign and key. For example, {appid=A, body=, mch_id=M} gives "appid=A&mch_id=M".
     * That text is POSTed to the server, and the response body is returned as the signature. The
     * result is null if the URL is malformed or the request fails.
     */
    public String GetSignString(Map<String,String> valuemap)
    {
        StringBuffer sb = new StringBuffer();
        for (Map.Entry<String, String> entry : valuemap.entrySet()) {
            String k  = entry.getKey();
            Log.e("changyou", "K :" + k);
            String v = entry.getValue();
            Log.e("changyou", "V :" + v);
            if (null != v && !"".equals(v) && !"sign".equals(k) && !"key".equals(k)) {
                if (sb.length() > 0) {
                    sb.append("&");
                }
                sb.append(k + "=" + v);
            }
        }

        Log.e("changyou", "GetSignString : " + sb.toString());

        String ret = "";

        try {
            // Resolved against sdk.ServerURL by the same relative-URL rules as the notify URL.
            // This is a blocking call, so callers must be off the UI thread.
            URL fin = new URL(new URL(sdk.ServerURL), "pay/offical/getWeixinOrderSign");
            ret = httpsRequest(fin.toExternalForm(), "POST", sb.toString());


        } catch (MalformedURLException ignored) {
            return null;
        }
        return ret;
    }

    /**
     * Values are written with '&', '<' and '>' escaped; a null value is left out, as it is from the
     * signed text. Elements appear in map iteration order.
     */
    public static String GetMapToXML(Map<String,String> valuemap)
    {
        // 将数据放入XML中
        StringBuffer sb = new StringBuffer();
        sb.append("<xml>");
        for (Map.Entry<String, String> entry : valuemap.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            sb.append("<" + entry.getKey() + ">");
            // & is replaced first so the entities added by the later replacements are not escaped
            // again. "a<b" becomes "a&lt;b"; done the other way round, it would become
            // "a&amp;lt;b".
            sb.append(entry.getValue().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
            sb.append("</" + entry.getKey() + ">");
        }
        sb.append("</xml>");
        return sb.toString();
    }

    /**
     * price arrives in fen and is truncated to an int: "100" gives total_fee 100, and "99.9" gives
     * 99. body falls back to "商品" followed by cat when appname is null or blank.
     */
    public String WXParamGenerate(String appname, String out, double price, String cat, String custom) {
        int p  = (int)price;
        Map<String, String> valuemap = new TreeMap<String, String>(new Comparator<String>(){
            @Override
            public int compare(String obj1, String obj2) {
                return obj1.compareTo(obj2);
            }
        });
        valuemap.put("appid", weixin_appid);
        valuemap.put("body", (appname != null && !appname.trim().isEmpty())? appname : "商品" + cat);
        valuemap.put("mch_id", mch_id);
        valuemap.put("nonce_str", NonceStr());
        try {
            // If this URL cannot be built, the exception is only printed. notify_url is then left
            // out of both the signed text and the XML.
            URL fin = new URL(new URL(sdk.ServerURL), "pay/offical/weixindeliver");
            String notify_url = fin.toExternalForm();
            valuemap.put("notify_url", notify_url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        valuemap.put("out_trade_no", out);
        valuemap.put("product_id", "" + cat);
        valuemap.put("spbill_create_ip", GetIp());
        valuemap.put("total_fee", "" + p);
        valuemap.put("trade_type", "APP");
        valuemap.put("attach", custom);
        // The signature covers every field put so far. If the server call fails, sign is null, and
        // GetMapToXML drops it, so the XML is sent without a sign element.
        String sign = GetSignString(valuemap);
        Log.e("changyou", "sign : " + sign);
        valuemap.put("sign", sign);

        return GetMapToXML(valuemap);
    }

    /**
     * Sends outputStr as a UTF-8 body with a form-urlencoded content type whatever the payload is.
     * It returns the reply text, or null after printing any exception to standard output.
     */
    public static String httpsRequest(String requestUrl, String requestMethod, String outputStr)
    {
        String result = null;
        HttpURLConnection httpUrlConn = null;
        try {
            // 创建URL对象
            java.net.URL url = new java.net.URL(requestUrl);

            // 创建HttpURLConnection对象
            httpUrlConn = (HttpURLConnection) url.openConnection();
            httpUrlConn.setDoOutput(true);
            httpUrlConn.setDoInput(true);
            httpUrlConn.setUseCaches(false);

            // 设置请求方式（GET/POST）
            httpUrlConn.setRequestMethod(requestMethod);

            // 设置请求内容类型
            httpUrlConn.setRequestProperty("content-type", "application/x-www-form-urlencoded");

            // 当outputStr不为null时向输出流写数据，注意编码格式
            if(null != outputStr){
                OutputStream outputStream = httpUrlConn.getOutputStream();
                outputStream.write(outputStr.getBytes("UTF-8"));
                outputStream.close();
            }

            // 从输入流读取返回内容
            InputStream inputStream = httpUrlConn.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "utf-8");
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String str = null;
            StringBuffer buffer = new StringBuffer();
            // readLine drops line breaks, so a reply spread over several lines is returned joined
            // into one.
            while ((str = bufferedReader.readLine()) != null) {
                buffer.append(str);
            }

            // 关闭输入流，释放连接
            bufferedReader.close();
            inputStreamReader.close();
            inputStream.close();
            httpUrlConn.disconnect();

            // 返回字符串
            result = buffer.toString();
        } catch (ConnectException ce) {
            System.out.println("连接超时：{}" + ce);
        } catch (Exception e) {
            System.out.println("https请求异常：{}" + e);
        } finally {
            // Also releases the connection when the request failed midway.
            if (httpUrlConn != null) {
                httpUrlConn.disconnect();
            }
        }

        return result;
    }

    /**
     * Turns the root's direct children into name-to-text entries. For example,
     * <xml><return_code>SUCCESS</return_code></xml> gives {return_code=SUCCESS}. A later child
     * with the same name overwrites an earlier one.
     */
    public static Map<String, String> doXMLParse(String strxml) throws JDOMException, IOException {
        // The text is re-encoded as UTF-8 below, so the declaration is rewritten to say UTF-8 and
        // the parser decodes the bytes to match.
        strxml = strxml.replaceFirst("encoding=\".*\"", "encoding=\"UTF-8\"");

        if(null == strxml || "".equals(strxml)) {
            return null;
        }

        Map<String, String> m = new HashMap<String, String>();

        InputStream in = new ByteArrayInputStream(strxml.getBytes("UTF-8"));
        SAXBuilder sb = new SAXBuilder();
        // 不解析外部实体
        sb.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        Document doc = sb.build(in);
        Element root = doc.getRootElement();
        for (Element e : root.getChildren()) {
            String k = e.getName();
            String v = "";
            List<Element> children = e.getChildren();
            if(children.isEmpty()) {
                // getTextNormalize trims the text and collapses inner whitespace. It also includes
                // CDATA content, so a CDATA-wrapped value yields its inner text.
                v = e.getTextNormalize();
            } else {
                v = getChildrenText(children);
            }

            m.put(k, v);
        }

        //关闭流
        in.close();

        return m;
    }

    /**
     * Rebuilds nested elements as tag markup without attributes, placing each element's child
     * markup before its own normalized text. For example, the children [<a>x<b>y</b></a>] give
     * "<a><b>y</b>x</a>".
     */
    public static String getChildrenText(List<Element> children) {
        StringBuffer sb = new StringBuffer();
        if(!children.isEmpty()) {
            for (Element e : children) {
                String name = e.getName();
                String value = e.getTextNormalize();
                List<Element> list = e.getChildren();
                sb.append("<" + name + ">");
                if(!list.isEmpty()) {
                    sb.append(getChildrenText(list));
                }
                sb.append(value);
                sb.append("</" + name + ">");
            }
        }

        return sb.toString();
    }



    /**
     * Must run before Pay or loginWeiXin. createWXAPI is called with signature checking off, and
     * an exception is only logged, which can leave weixinApi null or created but unregistered.
     */
    @Override
    public void Init(Activity active) {
        Log.e("changyou", "WeiXinPayment init");
        try {
            Log.e("changyou", "WeiXinPayment init weixin_appid: " + weixin_appid);
            Log.e("changyou", "WeiXinPayment init activity: " + (active != null ? active.getClass().getName() : "null"));
            
            // 创建 IWXAPI 实例
            weixinApi = WXAPIFactory.createWXAPI(active, weixin_appid, false);
            Log.e("changyou", "WeiXinPayment init weixinApi: " + (weixinApi != null ? "created" : "null"));
            
            // 注册app到微信
            boolean registerResult = weixinApi.registerApp(weixin_appid);
            Log.e("changyou", "WeiXinPayment init registerApp result: " + registerResult);
            
        } catch (Exception e) {
            Log.e("changyou", "WeiXinPayment init exception", e);
            e.printStackTrace();
        }
    }

    /**
     * This maps the interface order (out_order, targetid, itemname, itemprice, extra) onto (out,
     * cat, appname, price, custom). price is in fen.
     */
    @Override
    public void Pay(final String out, final String cat, final String appname, final String price, final String custom) {
        Log.e("changyou", "weinxin pay");
        new AsyncTask<Void, Void, Map<String, String>>() {

            @Override
            protected  Map<String, String>  doInBackground(Void... params) {
                Map<String, String> map ;

                try {
                    // A non-numeric price throws NumberFormatException here, which becomes a null
                    // map and stops the flow in onPostExecute.
                    map = SendPayment(appname, out, Double.parseDouble(price), cat, custom);
                } catch (Exception e) {
                    Log.e("changyou", "weixin pay failed", e);
                    map = null;
                }
                return map;
            }

            @Override
            protected void onPostExecute(Map<String, String> valuemap) {
                if (valuemap == null) {
                    Log.e("changyou", "return_code : null");
                    return;
                }
                String return_code = valuemap.get("return_code");
                Log.e("changyou", "return_code : " + return_code + "Length : " + return_code.length());
                Log.e("changyou", "return_msg : " + valuemap.get("return_msg"));

                // Same decision as in startPay: only SUCCESS goes on to launch WeChat, and FAIL or
                // any other code is only logged.
                if (return_code.equals("SUCCESS")) {
                    OpenWeixin(valuemap);
                } else if ("FAIL".equals(return_code)) {
                    Log.e("changyou", "return_code : FAIL");
                } else {
                    Log.e("changyou", "return_code : ELSE");
                }
            }
        }.execute();


    }




    /**
     * These three callbacks are empty, and nothing in this class calls them, so the WeChat flow
     * reports outcomes only through the log.
     */
    @Override
    public void OnSuccessful() {

    }

    @Override
    public void OnFail() {

    }

    @Override
    public void OnCancel() {

    }
}
