// Stand-in for Google Play Billing's LaunchExternalLinkParams (billing 8.3.0's signatures): the link to open.
package com.android.billingclient.api;

import android.net.Uri;

public final class LaunchExternalLinkParams {
    private final Uri linkUri;

    private LaunchExternalLinkParams(Uri linkUri) {
        this.linkUri = linkUri;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    Uri getLinkUri() {
        return linkUri;
    }

    public @interface LaunchMode {
        int LAUNCH_IN_EXTERNAL_BROWSER_OR_APP = 1;
    }

    // The store always opens the link in a browser, so program, type and mode are not kept.
    public static final class Builder {
        private Uri linkUri;

        private Builder() {
        }

        public Builder setBillingProgram(int billingProgram) {
            return this;
        }

        public Builder setLinkUri(Uri linkUri) {
            this.linkUri = linkUri;
            return this;
        }

        public Builder setLinkType(int linkType) {
            return this;
        }

        public Builder setLaunchMode(int launchMode) {
            return this;
        }

        public LaunchExternalLinkParams build() {
            return new LaunchExternalLinkParams(linkUri);
        }
    }
}
