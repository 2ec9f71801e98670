// Stand-in for Google Play Billing's BillingFlowParams (com.android.billingclient:billing); a and b
// are the obfuscated account-id and profile-id setters.
package com.android.billingclient.api;

public class BillingFlowParams {
    public static final class Builder {
        public void setSkuDetails(SkuDetails details) {
        }

        public void a(String accountId) {
        }

        public void b(String profileId) {
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }
}
