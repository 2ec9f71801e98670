// Stand-in for Google Play Billing's ConsumeParams (com.android.billingclient:billing); a sets the
// developer payload, b the purchase token.
package com.android.billingclient.api;

public class ConsumeParams {
    final String purchaseToken;

    private ConsumeParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static final class Builder {
        private String token;

        public void a(String payload) {
        }

        public void b(String purchaseToken) {
            token = purchaseToken;
        }

        public ConsumeParams build() {
            return new ConsumeParams(token);
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }
}
