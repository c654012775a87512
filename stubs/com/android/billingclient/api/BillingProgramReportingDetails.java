// Stand-in for Google Play Billing's BillingProgramReportingDetails (billing 8.3.0's signatures): an external transaction token.
package com.android.billingclient.api;

public final class BillingProgramReportingDetails {
    private final String externalTransactionToken;

    BillingProgramReportingDetails(String externalTransactionToken) {
        this.externalTransactionToken = externalTransactionToken;
    }

    public String getExternalTransactionToken() {
        return externalTransactionToken;
    }
}
