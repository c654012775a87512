// Stand-in for Google Play Billing's BillingProgramReportingDetailsListener (billing 8.3.0's signatures): answers createBillingProgramReportingDetailsAsync.
package com.android.billingclient.api;

public interface BillingProgramReportingDetailsListener {
    void onCreateBillingProgramReportingDetailsResponse(BillingResult billingResult, BillingProgramReportingDetails details);
}
