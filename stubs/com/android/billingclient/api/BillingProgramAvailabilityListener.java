// Stand-in for Google Play Billing's BillingProgramAvailabilityListener (billing 8.3.0's signatures): answers isBillingProgramAvailableAsync.
package com.android.billingclient.api;

public interface BillingProgramAvailabilityListener {
    void onBillingProgramAvailabilityResponse(BillingResult billingResult, BillingProgramAvailabilityDetails details);
}
