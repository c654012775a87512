// Stand-in for Google Play Billing's LaunchExternalLinkResponseListener (billing 8.3.0's signatures): answers launchExternalLink.
package com.android.billingclient.api;

public interface LaunchExternalLinkResponseListener {
    void onLaunchExternalLinkResponse(BillingResult billingResult);
}
