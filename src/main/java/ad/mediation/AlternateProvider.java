package ad.mediation;

import android.content.Context;

/**
 * Store type 3, picked in test mode. It offers no products and holds no receipts, so it answers
 * unpaid, and every purchase fails.
 */
class AlternateProvider extends BillingStore {

    public AlternateProvider() {
        super(3, "AL", true);
    }

    @Override
    protected void register(Context context) {
    }

    @Override
    protected boolean fetchUserData(boolean refresh) {
        return true;
    }

    @Override
    protected boolean fetchProducts(boolean refresh) {
        onSkuUpdatesFinished(true);
        return true;
    }

    @Override
    protected boolean fetchReceipts(boolean refresh) {
        onReceiptsFinished(true);
        return true;
    }

    @Override
    protected boolean makePurchase(String sku) {
        return false;
    }
}
