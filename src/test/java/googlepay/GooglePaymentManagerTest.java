/*
 * Tests the Google Play payment manager against the billing client in stubs and against the server
 * whose address GameServer.start() returns. The billing client answers through the main looper, so
 * the tests wait with Pump.until until the manager is idle again. The flows covered are these:
 * start-up reports the country and external link availability, and owned purchases are delivered
 * and consumed at start and when product ids are set. A bought item is delivered, consumed and
 * reported, and refused deliveries keep the purchase and offer retries up to a limit. A second
 * purchase waits behind one already in delivery, payments while busy or unsupported are refused
 * with alerts, and external links gain a reporting token.
 */
package googlepay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.lorrotor.androidplugin.MainActivity;
import com.lorrotor.androidplugin.UnityChatPlugin;
import com.unity3d.player.UnityPlayer;

import net.http.RequestBuilder;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.GameServer;
import testsupport.Pump;

@RunWith(RobolectricTestRunner.class)
public class GooglePaymentManagerTest {
    private MainActivity activity;
    private GooglePaymentManager manager;

    @Before
    public void setUp() throws Exception {
        // The singleton, the account id, the owned purchases and the Unity messages are all
        // static, so each is reset here to keep tests from seeing each other's state.
        GooglePaymentManager.instance = null;
        GooglePaymentManager.obfuscatedAccountId = "";
        BillingClient.ownedPurchases.clear();
        UnityPlayer.messages.clear();
        // Points the plugin's HTTP host at a freshly started server before the activity starts.
        UnityChatPlugin.HttpHost = GameServer.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        manager = GooglePaymentManager.getInstance();
    }

    private void start() {
        manager.setActivity(activity);
        // setActivity connects billing asynchronously, and the manager can be used only once it
        // reports inited and idle.
        Pump.until(() -> manager.inited && manager.getPaymentState() == GooglePaymentManager.STATE_IDLE);
    }

    /** An owned purchase under an order the game server issued for this product. */
    private Purchase ownedPurchase(String productId) throws Exception {
        // Asks the server for an order id for this product and builds a purchase from it, then
        // adds it to the owned purchases as if bought earlier. For example, order id X gives
        // "GPA.X", token "token-X" and account id X.
        String orderId = new JSONObject(new RequestBuilder(UnityChatPlugin.HttpHost).addParam("r", "pay/google/getorderid")
                .setBody(productId.getBytes("utf-8")).send()).getString("orderId");
        Purchase purchase = new Purchase(new JSONObject().put("orderId", "GPA." + orderId).put("productId", productId)
                .put("purchaseToken", "token-" + orderId).put("obfuscatedAccountId", orderId).toString(), "signature");
        BillingClient.ownedPurchases.add(purchase);
        return purchase;
    }

    private static void alertShows(String message) {
        Pump.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }

    @Test
    public void setActivityStartsBillingAndReportsCountryAndExternalLinks() {
        start();
        assertTrue(manager.supported);
        // The billing config here carries the default locale's country.
        assertEquals(Locale.getDefault().getCountry(), UnityChatPlugin.googleStoreCountryCode);
        Pump.until(() -> Pump.unity("OnCheckExternalLinkAvailable").equals(Arrays.asList("1")));
    }

    @Test
    public void leftOverPurchasesAreDeliveredAtStartAndWithPrices() throws Exception {
        ownedPurchase("gems_550");
        start();
        Pump.until(() -> BillingClient.ownedPurchases.isEmpty() && manager.getPaymentState() == GooglePaymentManager.STATE_IDLE);
        // A purchase owned before start is found by the start-up query, then delivered and
        // consumed.
        assertTrue(Pump.unity("OnPaySuccess").get(0).startsWith("gems_550|"));

        ownedPurchase("gems_100");
        manager.setProductIds(new ArrayList<String>(Arrays.asList("gems_100", "gems_550", "no_such_product")));
        Pump.until(() -> BillingClient.ownedPurchases.isEmpty() && manager.getPaymentState() == GooglePaymentManager.STATE_IDLE);
        JSONObject prices = new JSONObject(Pump.unity("OnGetSkuDetailPrice").get(0));
        assertEquals("US$0.99", prices.getString("gems_100"));
        assertEquals("US$4.99", prices.getString("gems_550"));
        // Only the two products in the catalog come back priced, so "no_such_product" is absent
        // and the object holds two keys.
        assertEquals(2, prices.length());
        assertTrue(Pump.unity("OnPaySuccess").get(1).startsWith("gems_100|"));

        ownedPurchase("gems_550");
        manager.setProductIds(new ArrayList<String>(Arrays.asList("no_such_product")));
        Pump.until(() -> BillingClient.ownedPurchases.isEmpty() && manager.getPaymentState() == GooglePaymentManager.STATE_IDLE);
        // Setting ids again delivers the newly owned purchase even though none of the ids names a
        // known product.
        assertEquals(3, Pump.unity("OnPaySuccess").size());
    }

    @Test
    public void aBoughtItemIsDeliveredConsumedAndTold() throws Exception {
        start();
        manager.setUserInfo("u1", "Ann", "0.99");
        // Only the next flow succeeds; the second payment below falls back to a user cancel.
        BillingClient.setNextPurchaseResponse(BillingClient.BillingResponseCode.OK);
        manager.doPayment("gems_100", false);
        Pump.until(() -> !Pump.unity("OnPaySuccess").isEmpty());
        // The message is the product id, a bar, then the delivery reply, which names the account
        // id the manager set for this payment.
        assertEquals("gems_100|gems_100 delivered for " + GooglePaymentManager.obfuscatedAccountId, Pump.unity("OnPaySuccess").get(0));
        Pump.until(() -> BillingClient.ownedPurchases.isEmpty() && manager.getPaymentState() == GooglePaymentManager.STATE_IDLE);

        manager.doPayment("gems_100", false);
        Pump.until(() -> Pump.unity("OnPaySuccess").size() == 2);
        // A cancelled flow is reported on the same Unity method, as "cancelled|0".
        assertEquals("cancelled|0", Pump.unity("OnPaySuccess").get(1));
    }

    @Test
    public void aRefusedDeliveryKeepsThePurchaseAndOffersARetryUntilTheLimit() throws Exception {
        start();
        Purchase purchase = ownedPurchase("gems_100");
        // Keeps the order, token and account id but swaps in another product id, and this delivery
        // fails.
        Purchase refused = new Purchase(purchase.getOriginalJson().replace("gems_100", "gems_1200"), "signature");
        // Sets a different current account id, so the cache check shows that the stored id comes
        // from the purchase and not from this field.
        GooglePaymentManager.obfuscatedAccountId = "order-of-a-later-payment";
        manager.deliverPurchase(refused, true);
        alertShows("The purchase could not be delivered : error code 2");
        // The failed purchase is not consumed, so the originally owned purchase stays.
        assertEquals(Arrays.asList(purchase), BillingClient.ownedPurchases);
        assertEquals(refused.getAccountIdentifiers().getObfuscatedAccountId(), manager.getCache(refused.getOrderId()));

        // Pressing retry delivers the purchase again, which brings this order's count to 2.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Pump.until(() -> manager.retryCounts.get(refused.getOrderId()) == 2 && manager.getPaymentState() == GooglePaymentManager.STATE_IDLE);
        // Four more deliveries without a dialog raise the count to 6.
        for (int attempt = 3; attempt <= 6; attempt++) {
            manager.deliverPurchase(refused, false);
            Pump.until(() -> manager.getPaymentState() == GooglePaymentManager.STATE_IDLE);
        }
        // At 6, a further attempt only shows the support alert, and the count stays at 6.
        manager.deliverPurchase(refused, true);
        alertShows("This purchase was tried too many times. Please contact support.");
        assertEquals(Integer.valueOf(6), manager.retryCounts.get(refused.getOrderId()));

        Purchase promo = new Purchase(new JSONObject().put("orderId", "GPA.promo").put("productId", "gems_100")
                .put("purchaseToken", "token-promo").toString(), "signature");
        manager.deliverPurchase(promo, true);
        alertShows("The purchase could not be delivered : error code 2");
    }

    @Test
    public void aPurchaseArrivingDuringADeliveryIsDeliveredNext() throws Exception {
        start();
        Purchase first = ownedPurchase("gems_100");
        Purchase second = ownedPurchase("gems_550");
        manager.deliverPurchase(first, false);
        manager.deliverPurchase(second, false);
        // While the first purchase is in delivery, the second waits in pendingPurchases and goes
        // out once the first finishes.
        assertEquals(Arrays.asList(second), manager.pendingPurchases);
        Pump.until(() -> Pump.unity("OnPaySuccess").size() == 2);
        assertTrue(Pump.unity("OnPaySuccess").get(1).startsWith("gems_550|"));
        Pump.until(() -> BillingClient.ownedPurchases.isEmpty());
    }

    @Test
    public void aPaymentWhileBusyOrUnsupportedIsRefused() {
        start();
        manager.doPayment("gems_100", false);
        // The first payment is still in its flow, so this second payment is refused.
        manager.doPayment("gems_550", false);
        alertShows("A payment is in progress. Please wait.");

        manager.supported = false;
        manager.doPayment("gems_100", false);
        alertShows("Google Play billing is not supported on this device.");
    }

    @Test
    public void anExternalLinkOpensWithItsReportingToken() {
        start();
        manager.launchExternalLink("https://shop.example/buy", 1);
        manager.launchExternalLink("https://shop.example/buy?item=7", 1);
        // Settling lets both asynchronous reporting-token answers arrive before the started
        // intents are read.
        Pump.settle();
        // The shadow hands started activities back newest first, so the second link comes out
        // first.
        Intent second = shadowOf(activity).getNextStartedActivity();
        Intent first = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, first.getAction());
        // The token is appended with "?" when the link has no query, and with "&" after an
        // existing query.
        assertTrue(first.getDataString().matches("https://shop\\.example/buy\\?externalTransactionToken=[-0-9a-f]+"));
        assertTrue(second.getDataString().matches("https://shop\\.example/buy\\?item=7&externalTransactionToken=[-0-9a-f]+"));
    }
}
