// Stand-in for Google Play Billing's ProductDetailsResponseListener (billing 8.3.0's signatures): answers queryProductDetailsAsync.
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailsResult);
}
