// Stand-in for Google Play Billing's BillingClientStateListener (billing 8.3.0's signatures): connection callbacks.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingServiceDisconnected();

    void onBillingSetupFinished(BillingResult billingResult);
}
