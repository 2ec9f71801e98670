// Stand-in for Amazon In-App Purchasing's Receipt (Amazon Appstore SDK).
package com.amazon.device.iap.model;

import java.util.Date;

/**
 * Unlike the SDK's Receipt, this stub has no getProductType().
 */
public class Receipt {
    private final String receiptId;
    private final String sku;
    private final Date purchaseDate;
    private final Date cancelDate;
    private final boolean canceled;

    public Receipt(String receiptId, String sku, Date purchaseDate, Date cancelDate, boolean canceled) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.purchaseDate = purchaseDate;
        this.cancelDate = cancelDate;
        this.canceled = canceled;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }

    public Date getPurchaseDate() {
        return purchaseDate;
    }

    public Date getCancelDate() {
        return cancelDate;
    }

    public boolean isCanceled() {
        return canceled;
    }
}
