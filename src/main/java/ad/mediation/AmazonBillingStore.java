/*
 * Connects the shared billing store logic to the Amazon in-app purchasing service. Each fetch and
 * purchase method only sends an asynchronous request through PurchasingService. The answers arrive
 * later in the inner listener class, which passes products, receipts and user data into the
 * inherited catalog and receipt lists. It then calls the base class's finish hooks, which run the
 * callbacks waiting there. The listener is registered once by register, and every fetch refuses to
 * run until the base class has marked the store registered.
 */
package ad.mediation;

import android.content.Context;
import android.util.ArraySet;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds no state of its own beyond the listener; catalog, receipts, user id and the registered
 * flag all live in BillingStore.
 */
class AmazonBillingStore extends BillingStore
{
    /**
     * Created once in the constructor, so every registration and response uses the same listener
     * instance.
     */
    PurchasingCallbacks listener;

    public AmazonBillingStore() {

        // Store type 1 and code "AA" give the log tag "iap-aa:"; passing true for alwaysEnabled
        // makes isEnabled return true in release builds too.
        super(1, "AA", true);
        listener = new PurchasingCallbacks();
    }

    @Override
    protected void register(Context context) {

        try {
            // The registered flag is set by BillingStore.startStore only after this method
            // returns, so this guard only skips a second registration when one has already
            // completed.
            if (registered) {
                return;
            }
            // register callback
            PurchasingService.registerListener(context, listener);
            // Clearing receiptsLoaded makes the next loadStoreData ask for the full receipt
            // history.
            receiptsLoaded = false;
            AdManager.log(logTag + " created 2.0.76.4 " + PurchasingService.IS_SANDBOX_MODE);
        }
        catch (Exception es) {
            AdManager.log(logTag + " create failed: " + es.getMessage());
        }
    }

    @Override
    protected boolean fetchProducts(boolean refresh) {

        try {
            // is alive?
            if (!registered) {
                // Throwing here sends control to the catch block, so an unregistered store logs
                // the error and reports false to the caller.
                throw new Exception("not registered");
            }
            // get skus
            Set<String> skulist = collectSkus();
            // With an empty catalog, no product request is sent and no product response will
            // arrive, so the caller gets false straight away.
            if (!skulist.isEmpty()) {
                AdManager.log(logTag + " calling get skus");
                PurchasingService.getProductData(skulist);
                return true;
            }
            else {
                AdManager.log(logTag + " no skus present to get products");
            }
        }
        catch (Exception es) {
            AdManager.log(logTag + " get skus call error: " + es.getMessage());
        }
        return false;
    }

    @Override
    protected boolean fetchReceipts(boolean refresh) {

        try {
            // is alive?
            if (!registered) {
                throw new Exception("not registered");
            }
            // ask for receipts
            AdManager.log(logTag + " calling get receipts" + (refresh ? " forced" : ""));
            // When refresh is true the service is asked for the full history rather than only
            // changes since the last call; results come back in onPurchaseUpdatesResponse.
            PurchasingService.getPurchaseUpdates(refresh);
            return true;
        }
        catch (Exception es) {
            AdManager.log(logTag + " get receipts call error: " + es.getMessage());
        }
        return false;
    }

    @Override
    protected boolean fetchUserData(boolean refresh) {

        try {
            // is alive?
            if (!registered) {
                throw new Exception("not registered");
            }
            // ask user info
            AdManager.log(logTag + " calling user info");
            // A call that is not a refresh only asks the service when a user id is already known;
            // otherwise it returns false. In loadStoreData that false marks the whole load as
            // failed.
            if (userId.isEmpty() && !refresh) {
                return false;
            }
            PurchasingService.getUserData();
            return true;
        }
        catch (Exception es) {
            AdManager.log(logTag + " get user data call error: " + es.getMessage());
        }
        return false;
    }

    @Override
    protected boolean makePurchase(String sku) {

        try {
            // is alive?
            if (!registered) {
                throw new Exception("not registered");
            }
            // can purchase?
            Product2 record = findSku(sku);
            // Only SKUs already in the catalog can be bought; an unknown SKU returns false and no
            // request is sent.
            if (record == null)
                return false;
            // attempt to make purchase
            PurchasingService.purchase(sku);
            return true;
        }
        catch (Exception es) {
            AdManager.log(logTag + " make purchase call error: " + es.getMessage());
        }
        return false;
    }

    @Override
    protected boolean isUserEligible(String user) {

        // Every receipt is counted for every user, so ownsSku, getCoinBalance and the other checks
        // in the base class never filter on the receipt's user.
        return true;
    }

    private void handleCancelledReceipt(Receipt receipt) {

        // The cancel date goes into markPurchaseFailed as the failure reason. When it formats to
        // null or empty, the purchase date is used instead.
        Date canceldate = receipt.getCancelDate();
        String dateformat = AdManager.formatDate(canceldate);
        if (dateformat == null || dateformat.isEmpty()) {
            Date purchasedate = receipt.getPurchaseDate();
            dateformat = AdManager.formatDate(purchasedate);
        }
        // This only changes a receipt that is already stored; an order id not seen before is
        // ignored by markPurchaseFailed.
        markPurchaseFailed(receipt.getReceiptId(), dateformat);
    }

    private void restoreReceipt(Receipt receipt) {

        String sku = receipt.getSku();
        Date cancelledat = receipt.getCancelDate();
        Date purchasedat = receipt.getPurchaseDate();
        // The formatted purchase date becomes the receipt description, the cancel flag becomes the
        // failed flag and the cancel date the reason. The empty title makes addReceipt use the
        // current user id.
        addReceipt(receipt.getReceiptId(), sku, AdManager.formatDate(purchasedat),
                receipt.isCanceled(), AdManager.formatDate(cancelledat), "");
    }

    private boolean fulfillPurchase(String receiptId) {
        try {
            AdManager.log(logTag + " calling fulfill");
            // Tells the service the purchase has been delivered. Any exception is logged and
            // turned into false, which onPurchaseResponse passes on as the purchase result.
            PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED);
            return true;
        }
        catch (Exception es) {
            AdManager.log(logTag + " fulfill purchase call error: " + es.getMessage());
        }
        return false;
    }

    private Set<String> collectSkus() {

        // Builds a set so each SKU string is sent once even if the catalog lists it twice.
        // Disabled entries are included, so a later response can enable them again.
        Set<String> skulist = new ArraySet<>();
        for (int i = 0; i < skus.size(); i++) {
            Product2 skurecord = skus.get(i);
            if (!skulist.contains(skurecord.sku)) {
                skulist.add(skurecord.sku);
            }
        }
        return skulist;
    }

    //region listener

    public class PurchasingCallbacks implements PurchasingListener
    {
        // notifies receipt of in app purchase data

        @Override
        public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {

            // Any status other than SUCCESSFUL leaves result false, so the failure callbacks run.
            boolean result = false;
            PurchaseUpdatesResponse.RequestStatus reqstatus = response.getRequestStatus();
            AdManager.log(logTag + " receipts response " + reqstatus.toString());

            switch (reqstatus) {
                case SUCCESSFUL:
                    // set user id
                    setUserInfo(response.getUserData().getUserId(),
                            response.getUserData().getMarketplace());
                    // get all purchase records
                    List<Receipt> receipts = response.getReceipts();
                    AdManager.log(logTag + " receipts * " + receipts.size());
                    for (Receipt receipt : receipts) {
                        restoreReceipt(receipt);
                    }
                    // For a paged answer, the next page is requested and the method returns
                    // without finishing. The receipt callbacks wait until the last page, or until
                    // the follow-up request cannot be sent; then the pages already read count as
                    // success.
                    if (response.hasMore()) {
                        AdManager.log(logTag + " more receipts");
                        if (fetchReceipts(false)) {
                            return;
                        }
                    }
                    result = true;
                    break;
            }
            // Reached on the last page or on failure; the base class sorts receipts, saves
            // preferences on success and runs the waiting receipt callbacks.
            onReceiptsFinished(result);
        }

        // the result of a catalog of items from a marketplace

        @Override
        public void onProductDataResponse(ProductDataResponse response) {

            boolean result = false;
            ProductDataResponse.RequestStatus reqstatus = response.getRequestStatus();
            AdManager.log(logTag + " sku products response " + reqstatus.toString());

            switch (reqstatus) {
                case SUCCESSFUL:
                    Map<String, Product> products = response.getProductData();
                    Set<String> skus = products.keySet();
                    AdManager.log(logTag + " sku products skus * " + skus.size());
                    for (String sku : skus) {
                        Product thesku = products.get(sku);
                        // Fills or creates the catalog entry from the store's title, description,
                        // price and icon. validateSku also clears the disabled flag.
                        validateSku(thesku.getSku(), thesku.getTitle(), thesku.getDescription(),
                                thesku.getPrice(), thesku.getSmallIconUrl(), null);
                    }
                    skus = response.getUnavailableSkus();
                    AdManager.log(logTag + " sku products unavailable * " + skus.size());
                    // SKUs the store reports as unavailable are marked disabled, so hasCatalogSku
                    // skips them.
                    for (String sku : skus) {
                        disableSku(sku);
                    }
                    result = true;
                    break;
            }
            // Only sorts the catalog; no callback slot is tied to product updates.
            onSkuUpdatesFinished(result);
        }

        // after initiation of a purchase request

        @Override
        public void onPurchaseResponse(PurchaseResponse response) {

            Receipt receipt = response.getReceipt();
            boolean result = false;
            PurchaseResponse.RequestStatus reqstatus = response.getRequestStatus();
            AdManager.log(logTag + " make purchase response " + reqstatus.toString());

            // Only SUCCESSFUL sets result from the fulfilment call, and ALREADY_PURCHASED always
            // counts as success; INVALID_SKU, FAILED, NOT_SUPPORTED and any other status leave it
            // false.
            switch (reqstatus) {
                case SUCCESSFUL:
                    setUserInfo(response.getUserData().getUserId(),
                            response.getUserData().getMarketplace());
                    restoreReceipt(receipt);
                    result = fulfillPurchase(receipt.getReceiptId());
                    break;
                case INVALID_SKU:
                    disableSku(receipt.getSku());
                    break;
                // Both statuses mark a stored receipt with the same order id as failed, dated by
                // its cancel or purchase date.
                case FAILED:
                case NOT_SUPPORTED:
                    handleCancelledReceipt(receipt);
                    break;
                // A repeat purchase is stored again and fulfilled again, and it reports success
                // even if the fulfilment call fails.
                case ALREADY_PURCHASED:
                    restoreReceipt(receipt);
                    fulfillPurchase(receipt.getReceiptId());
                    result = true;
                    break;
            }
            // Runs the purchase success or failure callback that was stored by
            // BillingStore.purchase.
            onPurchaseFinished(result);
        }

        // on user info request

        @Override
        public void onUserDataResponse(UserDataResponse response) {

            boolean result = false;
            UserDataResponse.RequestStatus reqstatus = response.getRequestStatus();
            AdManager.log(logTag + " user info response " + reqstatus.toString());

            switch (reqstatus) {
                case SUCCESSFUL:
                    setUserInfo(response.getUserData().getUserId(),
                            response.getUserData().getMarketplace());
                    result = true;
                    break;
            }
            // The user data answer ends initialisation; onInitFinished runs the init callback
            // whether the request succeeded or not.
            onInitFinished(result);
        }
    }

    //endregion
}
