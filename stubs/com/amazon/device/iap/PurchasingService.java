// Stand-in for Amazon In-App Purchasing's PurchasingService (Amazon Appstore SDK), not served here.
// The store is unreachable: every request is answered FAILED, asynchronously on the main thread,
// through the registered listener; a purchase fails and nothing is ever owned.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Set;

public final class PurchasingService {
    public static final boolean IS_SANDBOX_MODE = false;
    static PurchasingListener listener;
    private static final Handler main = new Handler(Looper.getMainLooper());

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static void getUserData() {
        main.post(() -> listener.onUserDataResponse(new UserDataResponse(UserDataResponse.RequestStatus.FAILED, null)));
    }

    public static void getProductData(Set<String> skus) {
        main.post(() -> listener.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.FAILED, null, null)));
    }

    public static void getPurchaseUpdates(boolean reset) {
        main.post(() -> listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.FAILED, null, null, false)));
    }

    public static void purchase(String sku) {
        final Receipt none = new Receipt(null, sku, null, null, false);
        main.post(() -> listener.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, none, null)));
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
    }
}
