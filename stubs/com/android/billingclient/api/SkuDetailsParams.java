// Stand-in for Google Play Billing's SkuDetailsParams (com.android.billingclient:billing).
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
    final List<String> skus;

    SkuDetailsParams(List<String> skus) {
        this.skus = skus;
    }

    public static final class Builder {
        private List<String> skus;

        public void setSkusList(List<String> skus) {
            this.skus = skus;
        }

        /**
         * Ignores the type, unlike Play Billing, which keeps it for the query.
         */
        public void setType(String type) {
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams(skus);
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }
}
