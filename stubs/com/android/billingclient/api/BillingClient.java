// Stand-in for Google Play Billing's BillingClient (com.android.billingclient:billing), not served here.
// It connects and owns nothing: the products asked about are listed (title the sku, no price), the
// purchase list is empty and a purchase fails.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class BillingClient {
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_NOT_OWNED = 8;
    private static final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public void enablePendingPurchases() {
        }

        public void setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener state) {
        main.post(() -> state.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void endConnection() {
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener answer) {
        final ArrayList<SkuDetails> offered = new ArrayList<SkuDetails>();
        for (final String sku : params.skus) {
            offered.add(new SkuDetails() {
                public String a() { return "Not for sale: the billing stand-in"; }
                public String b() { return "-"; }
                public String c() { return sku; }
                public String d() { return sku; }
            });
        }
        main.post(() -> answer.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), offered));
    }

    /**
     * Always OK with an empty list, so nothing is ever owned, while Play Billing returns the
     * user's purchases.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), new ArrayList<Purchase>());
    }

    /**
     * Fails with BILLING_UNAVAILABLE and passes the listener a null list, where Play Billing opens
     * the purchase screen.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final BillingResult failed = new BillingResult(BILLING_UNAVAILABLE);
        if (listener != null) {
            main.post(() -> listener.onPurchasesUpdated(failed, null));
        }
        return failed;
    }

    /**
     * Always answers ITEM_NOT_OWNED, while Play Billing consumes an owned purchase.
     */
    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener answer) {
        main.post(() -> answer.onConsumeResponse(new BillingResult(ITEM_NOT_OWNED), params.purchaseToken));
    }
}
