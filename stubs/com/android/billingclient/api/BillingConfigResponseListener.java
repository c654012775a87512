// Stand-in for Google Play Billing's BillingConfigResponseListener (billing 8.3.0's signatures): answers getBillingConfigAsync.
package com.android.billingclient.api;

public interface BillingConfigResponseListener {
    void onBillingConfigResponse(BillingResult billingResult, BillingConfig billingConfig);
}
