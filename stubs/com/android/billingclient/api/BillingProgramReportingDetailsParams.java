// Stand-in for Google Play Billing's BillingProgramReportingDetailsParams (billing 8.3.0's signatures): the billing program to report for.
package com.android.billingclient.api;

public final class BillingProgramReportingDetailsParams {
    private BillingProgramReportingDetailsParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private Builder() {
        }

        // The store has one billing program, so the value is not kept.
        public Builder setBillingProgram(int billingProgram) {
            return this;
        }

        public BillingProgramReportingDetailsParams build() {
            return new BillingProgramReportingDetailsParams();
        }
    }
}
