// Stand-in for Google Play Billing's BillingConfig (billing 8.3.0's signatures): the store's country code.
package com.android.billingclient.api;

public final class BillingConfig {
    private final String countryCode;

    BillingConfig(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
