// Stand-in for Google Play Billing's ConsumeResponseListener (billing 8.3.0's signatures): answers consumeAsync.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
