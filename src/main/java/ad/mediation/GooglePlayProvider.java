/*
 * Connects GooglePlayProvider to the Play Billing client through the BillingStore hooks. register
 * builds the client, and one PurchaseListener receives connection, product detail, purchase and
 * consume results. assignUserToRecords starts the connection on first use; a failed start or a
 * lost connection schedules a retry five seconds later. After an OK setup, if receipts are not yet
 * loaded, it queries product details and owned in-app purchases. Each purchase goes through
 * addReceipt and, once purchased, may be consumed. The connected flag is shared between the
 * provider's calls and listener callbacks that run on other threads.
 */
package ad.mediation;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.evvinia.lib.utility.AppConfig;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class GooglePlayProvider extends BillingStore {

    private BillingClient billingClient = null;
    /**
     * A single instance serves as the update, details, connection and consume listener, so all
     * client results arrive through its methods.
     */
    private PurchaseListener listener = new PurchaseListener();
    /**
     * Set true as soon as startConnection is called, before setup completes. It is cleared on
     * disconnect or onResume. While it is true, no new connection is started.
     */
    private boolean connected = false;

    public GooglePlayProvider() {
        super(2, "GG", true);
    }

    @Override
    public boolean requiresRegistration(){
        return true;
    }


    /**
     * Returns at once when registered is set. Otherwise it builds a client with pending purchases
     * enabled and starts connecting. It clears receiptsLoaded so the next OK setup fetches
     * products and receipts again. Exceptions are only logged.
     */
    @Override
    protected void register(Context context) {
        try {
            if (registered) {
                return;
            }
            connected = false;
            BillingClient.Builder builder = BillingClient.newBuilder(context);
            builder.enablePendingPurchases();
            builder.setListener(listener);
            billingClient = builder.build();
            assignUserToRecords();
            receiptsLoaded = false;
            AdManager.log(logTag + " registered");
        } catch (Exception ex){
            AdManager.log(logTag + " register failed: " + ex.getMessage());
        }
    }

    /**
     * Returns true once the query is sent; results arrive later in onSkuDetailsResponse. Only the
     * in-app type is queried. An empty sku list returns false and sends no query.
     */
    @Override
    protected boolean fetchProducts(boolean forced) {
        try {
            if (!registered) {
                throw new Exception("not registered");
            }
            if (!assignUserToRecords()) {
                throw new Exception("not connected");
            }
            List<String> skus = getSkuIds();
            if (skus.isEmpty()){
                AdManager.log(logTag + " no skus present to get products");
                return false;
            }
            AdManager.log(logTag + " calling get skus");
            SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
            builder.setSkusList(skus);
            builder.setType("inapp");
            SkuDetailsParams skuQuery = builder.build();
            billingClient.querySkuDetailsAsync(skuQuery, listener);
            return true;
        } catch (Exception ex){
            AdManager.log(logTag + " get skus call error: "+ex.getMessage());
            return false;
        }
    }


    /**
     * Needs an Activity because launchBillingFlow takes one. It also needs a user id and a product
     * whose skuDetails came from an earlier details query; otherwise it returns false. The outcome
     * arrives in onPurchasesUpdated, so true only means the flow was launched.
     */
    @Override
    protected boolean startPurchase(Context context, String sku){
        try {
            if (!registered) {
                throw new Exception("not registered");
            }
            if (context == null || !(context instanceof Activity)) {
                throw new Exception("not called from activity");
            }
            if (!assignUserToRecords()) {
                throw new Exception("not connected");
            }
            if (!hasUser()){
                throw new Exception("user not set");
            }
            Product2 product = findSku(sku);
            if (product == null){
                return false;
            }
            if (product.skuDetails == null){
                return false;
            }
            AdManager.log(logTag + " calling purchase "+ sku + " for " + userId);
            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
            // skuDetails holds the SkuDetails object that onSkuDetailsResponse passed along for
            // this product.
            builder.setSkuDetails((SkuDetails) product.skuDetails);
            // userId is held ciphered, so decode it here
            builder.a(SimpleCipher.decode(userId));
            builder.b(SimpleCipher.decode(userId));
            BillingFlowParams params = builder.build();
            billingClient.launchBillingFlow((Activity) context, params);
            return true;
        } catch (Exception ex){
            AdManager.log(logTag + " make purchase call error: "+ex.getMessage());
            return false;
        }
    }

    /**
     * Ends the client connection and clears connected, so the next assignUserToRecords call opens
     * a new connection. Then it lets the base class handle the resume.
     */
    @Override
    public void onResume(){
        billingClient.endConnection();
        connected = false;
        super.onResume();
    }

    /**
     * Purchases go through startPurchase; this path always reports failure.
     */
    @Override
    protected boolean makePurchase(String sku){
        return false;
    }


    /**
     * queryPurchases answers synchronously, so owned purchases reach onReceiptsResponse on the
     * calling thread. A null or non-OK result returns false and never reaches onReceiptsFinished.
     */
    @Override
    protected boolean fetchReceipts(boolean forced) {
        try {
            if (!registered){
                throw new Exception("not registered");
            }
            if (!assignUserToRecords()){
                throw new Exception("not connected");
            }
            AdManager.log(logTag + " calling get receipts " + (forced ? " forced" : ""));
            Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
            if (result != null && result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                listener.onReceiptsResponse(result.getBillingResult(), result.getPurchasesList());
                return true;
            }
        } catch (Exception ex){
            AdManager.log(logTag + " get receipts call error: "+ex.getMessage());
        }
        return false;
    }

    /**
     * This store has no user data query, so it always reports success.
     */
    @Override
    protected boolean fetchUserData(boolean forced) { return true; }


    /**
     * Returns true while connected. Otherwise it starts connecting and returns true at once; real
     * readiness is reported later to onBillingSetupFinished. If startConnection throws, a retry is
     * scheduled and false is returned.
     */
    private boolean assignUserToRecords(){
        if (connected){
            return true;
        }
        try {
            billingClient.startConnection(listener);
            connected = true;
            return true;
        } catch (Exception ex){
            AdManager.log(logTag + " connection failed: "+ex.getMessage());
            scheduleReconnect();
        }
        return false;
    }

    /**
     * Example: skus with sku values a, b, a give [a, b]. Duplicates are dropped and first-seen
     * order is kept.
     */
    private List<String> getSkuIds() {
        List<String> skuIds = new ArrayList<>();
        for (int i = 0; i < skus.size(); i++) {
            Product2 product = skus.get(i);
            if (skuIds.contains(product.sku)) {
                continue;
            }
            skuIds.add(product.sku);
        }
        return skuIds;
    }

    /**
     * The result arrives in onConsumeResponse, which clears owned on the matching receipt. True
     * only means the request was sent.
     */
    private boolean fulfillPurchase(String receiptId){
        try {
            AdManager.log(logTag + " calling fulfill");
            ConsumeParams.Builder builder = ConsumeParams.newBuilder();
            builder.b(receiptId);
            builder.a(userId); // already ciphered
            ConsumeParams request = builder.build();
            billingClient.consumeAsync(request, listener);
            return true;
        } catch (Exception ex){
            AdManager.log(logTag + " fulfill purchase call error: "+ex.getMessage());
            return false;
        }
    }

    /**
     * Used for purchases listed with a USER_CANCELED result. It passes receipt.f() and the
     * formatted purchase time to markPurchaseFailed.
     */
    private void recordReceipt(Purchase receipt) {
        String pd = AdManager.formatDate(new Date(receipt.getPurchaseTime()));
        markPurchaseFailed(receipt.f(), pd);
    }

    /**
     * Any state other than PURCHASED is stored as deferred and is not consumed. A purchased
     * receipt whose i() is false is consumed right after being recorded.
     */
    private void processPurchase(Purchase receipt) {
        String pd = AdManager.formatDate(new Date(receipt.getPurchaseTime()));
        boolean deferred = receipt.getPurchaseState() != Purchase.PurchaseState.PURCHASED;
        Product2 p = addReceipt(receipt.f(), receipt.h(), pd, deferred, "", getUserId(receipt));
        if (!receipt.i() && !deferred) {
            fulfillPurchase(receipt.f());
            // Example: a test order id abc becomes the current time in milliseconds, a hyphen,
            // then abc.
            if ((AppConfig.testMode) && (p != null) && p.sku.contains("android.test.")){
                // give test receipts a timestamped id
                p.orderId = new Date().getTime() + "-" + p.orderId;
            }
        }
    }

    /**
     * Prefers account.a(), then account.b(), and encodes whichever is non-empty with SimpleCipher.
     * With no account, or both values empty, it falls back to receipt.b() without encoding.
     */
    private String getUserId(Purchase receipt){
        AccountIdentifiers account = receipt.getAccountIdentifiers();
        AdManager.log(logTag + " get user " + (account == null ? "null" : account.a() + "," + account.b()));
        if (account != null) {
            String userId = account.a();
            if (userId != null && (!userId.isEmpty())) {
                return SimpleCipher.encode(userId);
            }
            userId = account.b();
            if (userId != null && (!userId.isEmpty())) {
                return SimpleCipher.encode(userId);
            }
        }
        return receipt.b();
    }

    private boolean hasUser(){
        return (userId != null) && (!userId.isEmpty());
    }

    /**
     * On its own thread it sleeps 5000 ms, then calls assignUserToRecords once. If that fails, the
     * call schedules another retry, so retries repeat every five seconds until startConnection
     * stops throwing.
     */
    private void scheduleReconnect(){
        new Thread(new Runnable(){
            @Override
            public void run()
            {
                try {
                    Thread.sleep(5000);
                    assignUserToRecords();
                } catch (Exception ignore) {
                    // error disregarded
                }
            }
        }).start();
    }

    public class PurchaseListener implements PurchasesUpdatedListener, SkuDetailsResponseListener,
            BillingClientStateListener, ConsumeResponseListener {

        public PurchaseListener(){
        }

        /**
         * On OK it marks the client connected and, unless receipts are loaded, fetches both
         * products and receipts. A non-OK result leaves connected unchanged.
         */
        @Override
        public void onBillingSetupFinished(final BillingResult result) {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK){
                connected = true;
                if (!receiptsLoaded) {
                    fetchProducts(true);
                    fetchReceipts(true);
                }
            }
        }

        @Override
        public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> list) {
            int code = result.getResponseCode();
            AdManager.log(logTag + " sku products response " + code);
            boolean success = (code == BillingClient.BillingResponseCode.OK);
            if (success && (list != null)) {
                AdManager.log(logTag + " sku products skus * " + list.size());
                for (SkuDetails sku : list) {
                    validateSku(sku.c(), sku.d(), sku.a(), sku.b(), "", sku);
                }
            }
            onSkuUpdatesFinished(success);
        }

        /**
         * Not a library callback. fetchReceipts calls it directly with the synchronous query
         * result.
         */
        public void onReceiptsResponse(BillingResult result, List<Purchase> list){
            int code = result.getResponseCode();
            AdManager.log(logTag + " receipts response " + code);
            boolean success = (code == BillingClient.BillingResponseCode.OK);
            if (success && (list != null)) {
                AdManager.log(logTag + " receipts * " + list.size());
                for (Purchase r : list) {
                    processPurchase(r);
                }
            }
            onReceiptsFinished(success);
        }

        @Override
        public void onBillingServiceDisconnected() {
            AdManager.log(logTag + " lost connection");
            connected = false;
            scheduleReconnect();
        }

        @Override
        public void onPurchasesUpdated(BillingResult result, List<Purchase> list) {
            int code = result.getResponseCode();
            AdManager.log(logTag + " purchases response " + code);
            boolean success = (code == BillingClient.BillingResponseCode.OK);
            if (success && (list != null)) {
                AdManager.log(logTag + " purchases * " + list.size());
                for (Purchase r : list) {
                    processPurchase(r);
                }
            } else if ((code == BillingClient.BillingResponseCode.USER_CANCELED) && (list != null)){
                AdManager.log(logTag + " failed purchases * " + list.size());
                for (Purchase r : list) {
                    recordReceipt(r);
                }
            }
            onPurchaseFinished(success);
        }

        @Override
        public void onConsumeResponse(BillingResult result, String purchaseToken) {
            int code = result.getResponseCode();
            AdManager.log(logTag + " consume result " + code + "," + purchaseToken);
            if (code == BillingClient.BillingResponseCode.OK){
                final Product2 r = findReceipt(purchaseToken);
                if (r != null) {
                    r.owned = false;
                }
            }
        }

    }

}
