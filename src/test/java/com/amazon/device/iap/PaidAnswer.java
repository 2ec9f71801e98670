package com.amazon.device.iap;

import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;

import java.util.Date;

/** Test-only: the Amazon store stand-in answering a purchase as paid, through the registered listener. */
public class PaidAnswer {
    public static void purchased(String receiptId, String sku) {
        Receipt receipt = new Receipt(receiptId, sku, new Date(), null, false);
        PurchasingService.listener.onPurchaseResponse(new PurchaseResponse(
                PurchaseResponse.RequestStatus.SUCCESSFUL, receipt, new UserData("user1", "US")));
    }
}
