// Stand-in for Google Play Billing's BillingProgramAvailabilityDetails (billing 8.3.0's signatures): carries nothing here.
package com.android.billingclient.api;

public final class BillingProgramAvailabilityDetails {
}
