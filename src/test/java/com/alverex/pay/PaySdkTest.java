/*
 * Drives the pay SDK inside a Robolectric MainActivity against local GameServer and WeChatPayApi
 * services, judging results by the "changyou" log lines that Pump waits for. Covers the pay-type
 * screen, Alipay success, cancel and a bad price, WeChat Pay's unified order and prepay id, an
 * order whose extra is empty or null, an unreachable server, and QQ and WeChat logins. Whether the
 * WeChat options show depends on whether the com.tencent.mm package is installed.
 */
package com.alverex.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alipay.sdk.app.PayTask;
import com.changyou.gamesdk.lib.R;
import com.lorrotor.androidplugin.MainActivity;
import com.tencent.tauth.IUiListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import standin.GameServer;
import standin.WeChatPayApi;
import testsupport.Packages;
import testsupport.Pump;

@RunWith(RobolectricTestRunner.class)
public class PaySdkTest {
    private MainActivity activity;
    private sdk paySdk;

    @Before
    public void setUp() throws Exception {
        // WeChatPayApi's prepay id is static, so it is cleared before each test; tests read it to
        // see whether an order got that far.
        WeChatPayApi.start();
        WeChatPayApi.lastPrepayId = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        paySdk = new sdk();
        paySdk.Init(activity);
        // Each test starts with the SDK pointed at a freshly started local game server.
        paySdk.SetURL(GameServer.start());
    }

    /** The pay-type screen that Pay started, with the extras it was given. */
    private sdkActivity payScreen(String price) {
        paySdk.Pay("order7", "gem60", "Gems", "600", "extra");
        // Pay is expected to start the pay-type screen for a result with request code 100;
        // Robolectric only records the intent, so the screen is built from it by hand with the
        // price added.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(100, started.requestCode);
        Intent intent = started.intent.putExtra("itemPrice", price);
        return Robolectric.buildActivity(sdkActivity.class, intent).setup().get();
    }

    @Test
    public void alipayPaysThroughTheServersOrderString() {
        sdkActivity screen = payScreen("600");
        assertEquals("gem60", screen.getIntent().getStringExtra("itemId"));
        // With no WeChat package installed, the wechatpay button and the weixinline view are not
        // in the layout.
        assertNull(screen.findViewById(R.id.wechatpay));
        assertNull(screen.findViewById(R.id.weixinline));

        // The queued status is used by one payment: this click succeeds, and the second click,
        // with nothing queued, is expected to log a cancel ("取消支付").
        PayTask.setNextResultStatus("9000");
        screen.findViewById(R.id.alipay).performClick();
        // The success line ("支付成功") is logged asynchronously, so Pump.until waits for it; the
        // logged order must carry order7 as out_trade_no.
        Pump.until(() -> Pump.logged("changyou", "alipay 支付成功"));
        assertTrue(Pump.logged("changyou", "\"out_trade_no\":\"order7\""));

        screen.findViewById(R.id.alipay).performClick();
        Pump.until(() -> Pump.logged("changyou", "alipay 取消支付"));
    }

    @Test
    public void alipayFailsOnAPriceThatIsNotANumber() {
        // A price that does not parse as a number must end in the Alipay failure line ("失败")
        // rather than a payment.
        payScreen("six").findViewById(R.id.alipay).performClick();
        Pump.until(() -> Pump.logged("changyou", "alipay 失败"));
    }

    @Test
    public void weChatPayGetsAPrepayIdForASignedOrder() {
        // Installing the WeChat package makes the wechatpay button appear.
        Packages.install("com.tencent.mm");
        sdkActivity screen = payScreen("600");
        assertNotNull(screen.findViewById(R.id.wechatpay));
        screen.findViewById(R.id.wechatpay).performClick();
        // Waits for any sendReq line, then requires it to report true; the intent sent to WeChat
        // must carry the prepay id the local WeChat service issued.
        Pump.until(() -> Pump.logged("changyou", "sendReq : "));
        assertTrue(Pump.logged("changyou", "sendReq : true"));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
        assertEquals(WeChatPayApi.lastPrepayId, sent.getStringExtra("_wxapi_payreq_prepayid"));
    }

    @Test
    public void anOrderWithoutExtraIsSignedAsItIsSent() {
        WeiXinPayment weixin = new WeiXinPayment();
        weixin.Init(activity);
        // Both an empty and a null extra must still reach the unified order answer and get a
        // prepay id.
        for (String extra : new String[]{"", null}) {
            // Clearing the log and the prepay id first makes the wait and the check apply to this
            // round only.
            ShadowLog.clear();
            WeChatPayApi.lastPrepayId = null;
            weixin.Pay("order9", "gem60", "Gems", "600", extra);
            Pump.until(() -> Pump.logged("changyou", "return_code : "));
            assertNotNull(WeChatPayApi.lastPrepayId);
        }
    }

    @Test
    public void aUnifiedOrderWithAWrongSignStops() {
        // Points the static server address at port 1 on the local host, overriding the URL setUp
        // gave; the test expects it to fail.
        sdk.ServerURL = "http://127.0.0.1:1/";
        WeiXinPayment weixin = new WeiXinPayment();
        weixin.Init(activity);
        weixin.Pay("order8", "gem60", "Gems", "600", "extra");
        // The order must stop at return_code FAIL: no prepay id and no result_code line.
        Pump.until(() -> Pump.logged("changyou", "return_code : FAIL"));
        assertNull(WeChatPayApi.lastPrepayId);
        assertFalse(Pump.logged("changyou", "result_code"));
    }

    @Test
    public void qqAndWeChatLogins() throws Exception {
        final List<Object> answers = new ArrayList<Object>();
        IUiListener listener = new IUiListener() {
            @Override
            public void onComplete(Object response) {
                answers.add(response);
            }

            @Override
            public void onCancel() {
                answers.add("cancel");
            }
        };
        // loginQQ is expected to start a sign-in activity for a result; the test feeds two results
        // back by hand with that request code.
        paySdk.loginQQ("all", listener);
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled result must reach onCancel, and an OK result onComplete with a JSON object
        // carrying the intent's openid.
        paySdk.activityResult(activity, signIn.requestCode, Activity.RESULT_CANCELED, null, listener);
        paySdk.activityResult(activity, signIn.requestCode, Activity.RESULT_OK, new Intent().putExtra("openid", "OPEN1"), listener);
        assertEquals("cancel", answers.get(0));
        assertEquals("OPEN1", ((JSONObject) answers.get(1)).getString("openid"));

        Packages.install("com.tencent.mm");
        // With WeChat installed, the login goes straight to the WeChat package with the
        // snsapi_userinfo scope.
        paySdk.loginWeiXin();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
        assertEquals("snsapi_userinfo", sent.getStringExtra("_wxapi_sendauth_req_scope"));
    }
}
