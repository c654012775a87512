// Stand-in for Google Play Billing's PurchasesUpdatedListener (billing 8.3.0's signatures): answers a purchase flow.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
