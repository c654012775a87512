/*
 * Continues the inventory chain after Play answers a product details query. It marks the manager
 * idle, stores each returned ProductDetails in the manager's cache and hands the formatted prices
 * to Unity. The manager's productIds list drives both the request and the price map, and it is
 * cleared only after a successful, non-empty answer. Control then passes to a purchases query
 * whose callback is given this listener.
 */
package googlepay;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.lorrotor.androidplugin.UnityChatPlugin;

import java.util.HashMap;
import java.util.List;

/**
 * Handles the details query started by queryInventoryDetails. It refreshes the details cache,
 * sends prices to Unity, then queries owned purchases, also when the query failed or found none.
 */
public class InventoryQueryListener implements ProductDetailsResponseListener
{
    /**
     * Kept for the purchases query callback, which is given this object.
     */
    public final boolean silent;
    public final GooglePaymentManager manager;


    public InventoryQueryListener(GooglePaymentManager manager, boolean silent){
        this.manager = manager;
        this.silent = silent;
    }

    @Override
    public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailsQueryResult) {
        List<ProductDetails> productDetailsList = productDetailsQueryResult.getProductDetailsList();
        // Goes idle first, whatever the answer, so the slot is free for what follows.
        this.manager.setPaymentState(GooglePaymentManager.STATE_IDLE);
        // After disconnectBilling the chain stops here, and owned purchases are not queried.
        if (this.manager.billingClient == null) {
            return;
        }
        // Is it a failure?
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            this.manager.showBillingError(billingResult);

        } else if (productDetailsList != null && productDetailsList.size() > 0){
            Log.d("GPBV3", "Query inventory was successful.");
            for (ProductDetails details : productDetailsList) {
                // The put below would replace the entry anyway, so every returned id ends up with
                // its newest details.
                if (this.manager.productDetailsCache.containsKey(details.getProductId())) {
                    this.manager.productDetailsCache.remove(details.getProductId());
                }

                this.manager.productDetailsCache.put(details.getProductId(), details);
            }

            HashMap<String, String> prices = new HashMap<String, String>();
            // Prices cover only requested ids that have cached details; e.g. ids A and B with only
            // A cached give one entry. A product without a one-time offer maps to "".
            for(int i = 0; i < this.manager.productIds.size(); ++i) {
                String id = this.manager.productIds.get(i);
                ProductDetails details = this.manager.productDetailsCache.get(id);
                if (details != null) {
                    String price = "";
                    if (details.getOneTimePurchaseOfferDetails() != null) {
                        price = details.getOneTimePurchaseOfferDetails().getFormattedPrice();
                    }
                    Log.d("tttt", id + "=" + price);
                    prices.put(id, price);
                }
            }

            // Unity is called only when at least one price was found.
            if (!prices.isEmpty()) {
                UnityChatPlugin.onGetSkuDetailPrice(prices);
            }

            // Cleared only on this path, so after a failed or empty answer the same ids are
            // requested again next time.
            this.manager.productIds.clear();
        } else {
            Log.e("GPBV3", "Production List is empty");
        }
        // Owned purchases are queried and delivered whatever the details query answered.
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        this.manager.billingClient.queryPurchasesAsync(params, new PurchasesListener(this));


    }
}
