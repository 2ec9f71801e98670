// Stand-in for Google Play Billing's Purchase (com.android.billingclient:billing). The stand-in store
// never makes one; the obfuscated getters are those the app calls (f order id, h sku, b user, i acknowledged).
package com.android.billingclient.api;

import java.util.List;

public abstract class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    public static class PurchasesResult {
        private final BillingResult result;
        private final List<Purchase> purchases;

        PurchasesResult(BillingResult result, List<Purchase> purchases) {
            this.result = result;
            this.purchases = purchases;
        }

        public int getResponseCode() {
            return result.getResponseCode();
        }

        public BillingResult getBillingResult() {
            return result;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }

    public abstract long getPurchaseTime();

    public abstract int getPurchaseState();

    public abstract AccountIdentifiers getAccountIdentifiers();

    public abstract String b();

    public abstract String f();

    public abstract String h();

    public abstract boolean i();
}
