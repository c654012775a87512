// Stand-in for Google Play Billing's BillingClient (billing 8.3.0's signatures): a small on-device store that answers on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {
    // The device's owned, unconsumed purchases, shared by every client. Tests clear and inspect it.
    public static final List<Purchase> ownedPurchases = new ArrayList<>();

    private static int nextPurchaseResponse = BillingResponseCode.USER_CANCELED;

    private final PurchasesUpdatedListener purchasesUpdatedListener;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    // Test control: the outcome of the next purchase flow only; later flows answer USER_CANCELED again.
    public static void setNextPurchaseResponse(int responseCode) {
        nextPurchaseResponse = responseCode;
    }

    /**
     * Setup always succeeds at once, with no connection to Google Play, and no disconnect is ever
     * reported.
     */
    public void startConnection(BillingClientStateListener listener) {
        post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void endConnection() {
        // Nothing to release.
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        Properties catalog = new Properties();
        try (InputStream in = BillingClient.class.getResourceAsStream("catalog.properties")) {
            catalog.load(in);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.getProductList()) {
            String price = catalog.getProperty(product.getProductId());
            if (price != null) {
                found.add(new ProductDetails(product.getProductId(), price));
            }
        }
        post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK), new QueryProductDetailsResult(found)));
    }

    /**
     * The params, including the product type, are ignored, and every owned purchase is returned.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), new ArrayList<>(ownedPurchases)));
    }

    /**
     * No purchase screen is shown: the flow answers at once with the test-set code. On success the
     * purchase joins ownedPurchases before the listener hears of it.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        int responseCode = nextPurchaseResponse;
        nextPurchaseResponse = BillingResponseCode.USER_CANCELED;
        if (responseCode != BillingResponseCode.OK) {
            post(() -> purchasesUpdatedListener.onPurchasesUpdated(result(responseCode), null));
            return result(BillingResponseCode.OK);
        }
        Purchase purchase;
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", "GPA." + UUID.randomUUID());
            json.put("packageName", activity.getPackageName());
            json.put("productId", params.getProductDetailsParamsList().get(0).getProductDetails().getProductId());
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("purchaseToken", UUID.randomUUID().toString());
            json.put("obfuscatedAccountId", params.getObfuscatedAccountId());
            json.put("quantity", 1);
            String originalJson = json.toString();
            // The signature is a Base64 SHA-256 digest of the JSON, not a signature made with the
            // app's Play key as on real purchases, so it fails verification against that key.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(originalJson.getBytes(StandardCharsets.UTF_8));
            purchase = new Purchase(originalJson, Base64.getEncoder().encodeToString(digest));
        } catch (JSONException | NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        post(() -> {
            ownedPurchases.add(purchase);
            List<Purchase> bought = new ArrayList<>();
            bought.add(purchase);
            purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK), bought);
        });
        return result(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        String token = params.getPurchaseToken();
        post(() -> {
            for (Iterator<Purchase> it = ownedPurchases.iterator(); it.hasNext(); ) {
                if (it.next().getPurchaseToken().equals(token)) {
                    it.remove();
                    listener.onConsumeResponse(result(BillingResponseCode.OK), token);
                    return;
                }
            }
            listener.onConsumeResponse(result(BillingResponseCode.ITEM_NOT_OWNED), token);
        });
    }

    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener listener) {
        // The country comes from the default locale rather than from the user's Play account.
        post(() -> listener.onBillingConfigResponse(result(BillingResponseCode.OK), new BillingConfig(Locale.getDefault().getCountry())));
    }

    public void isBillingProgramAvailableAsync(int billingProgram, BillingProgramAvailabilityListener listener) {
        post(() -> listener.onBillingProgramAvailabilityResponse(result(BillingResponseCode.OK), new BillingProgramAvailabilityDetails()));
    }

    public void createBillingProgramReportingDetailsAsync(BillingProgramReportingDetailsParams params, BillingProgramReportingDetailsListener listener) {
        BillingProgramReportingDetails details = new BillingProgramReportingDetails(UUID.randomUUID().toString());
        post(() -> listener.onCreateBillingProgramReportingDetailsResponse(result(BillingResponseCode.OK), details));
    }

    public void launchExternalLink(Activity activity, LaunchExternalLinkParams params, LaunchExternalLinkResponseListener listener) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, params.getLinkUri()));
        post(() -> listener.onLaunchExternalLinkResponse(result(BillingResponseCode.OK)));
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage("").build();
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder enableBillingProgram(int billingProgram) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Only four response codes are defined here; the real annotation has more, such as ERROR and
     * SERVICE_UNAVAILABLE.
     */
    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface BillingProgram {
        int EXTERNAL_CONTENT_LINK = 1;
    }

    public @interface ProductType {
        String INAPP = "inapp";
    }
}
