/*
 * Keeps the shared product catalog, receipt list and user id for one app store and turns a store's
 * asynchronous answers into callbacks for the caller. Public entry points such as initialise,
 * loadAll, loadReceipts and purchase store callbacks in fixed slots, then start the store-specific
 * fetch on the UI thread. When a subclass calls one of the finish hooks, the matching slots are
 * taken and cleared under a shared lock. Receipts can be written to a separator-joined string and
 * read back, and several queries scan receipts that are not marked failed to report ownership,
 * coin totals and flags.
 */
package ad.mediation;

import android.app.Activity;
import android.content.Context;

import com.evvinia.lib.utility.AppConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

@SuppressWarnings("WeakerAccess")
abstract class BillingStore
{
    /**
     * Constructor sets these three; logTag is "iap-" plus the lower-cased code plus a colon and
     * starts every log line.
     */
    public final int storeType;
    public final String storeCode;
    public final String logTag;
    /**
     * Set only by startStore after register succeeds; subclasses refuse to fetch while it is
     * false.
     */
    protected boolean registered = false;
    /**
     * True once loadStoreData has sent all three requests without error. It does not mean the
     * receipt answers have arrived, and loadReceipts uses it to choose a plain receipt refresh
     * over a full load.
     */
    protected boolean receiptsLoaded = false;
    private int initSlot = 0;
    private int receiptsSlot = 1;
    private int receiptsFailSlot = 2;
    private int purchaseSlot = 3;
    private int purchaseFailSlot = 4;
    /**
     * One slot per index above: init, receipts success, receipts failure, purchase success,
     * purchase failure. Access is guarded by the static lock.
     */
    private Runnable[] pendingCallbacks = new Runnable[5];
    /**
     * Empty until a store or onUserChanged supplies an id; empty means unknown, and receipts with
     * no title are filled from it once known.
     */
    public String userId = "";
    /**
     * Catalog entries; an entry with owned set to true is disabled and skipped by hasCatalogSku.
     */
    protected List<Product2> skus = new ArrayList<>();
    /**
     * Receipts keyed by orderId; owned set to true here marks a failed or cancelled purchase,
     * which every ownership and balance check skips.
     */
    protected List<Product2> receipts = new ArrayList<>();
    /**
     * Static, so it is shared by every store instance, not held per store.
     */
    protected static final Object lock = new Object();
    private final boolean alwaysEnabled;

    protected BillingStore(int type, String name, boolean enabled) {

        storeType = type;
        storeCode = name;
        alwaysEnabled = enabled;
        logTag = "iap-" + storeCode.toLowerCase() + ":";
    }

    protected abstract boolean fetchProducts(boolean refresh);
    protected abstract boolean fetchUserData(boolean refresh);
    protected abstract boolean fetchReceipts(boolean refresh);
    protected abstract boolean makePurchase(String sku);
    protected abstract void register(Context context);

    public boolean requiresRegistration() {

        return false;
    }

    protected boolean isUserEligible(String user) {

        return true;
    }

    public Product2 findReceipt(String guid) {

        if (guid == null || guid.isEmpty()) {
            return null;
        }
        for (int i = 0; i < receipts.size(); i++) {
            Product2 receipt = receipts.get(i);
            if (receipt.orderId.equals(guid)) {
                return receipt;
            }
        }
        return null;
    }

    /**
     * Used by both sort methods. It puts records without a valid category first and orders the
     * rest by category, then by description in descending order.
     */
    Comparator<Product2> recordComparator = new Comparator<Product2>() {
        @Override
        public int compare(Product2 entry1, Product2 entry2) {

            // A positive result sorts entry1 after entry2, so records with a valid category go to
            // the end.
            if (entry1.hasValidCategory()  && !entry2.hasValidCategory()) {
                return 1;
            }
            if (entry2.hasValidCategory()  && !entry1.hasValidCategory()) {
                return -1;
            }
            int category = entry1.category.compareTo(entry2.category);
            if (category == 0) {
                // Arguments are swapped, so equal categories sort by description in descending
                // order.
                return entry2.description.compareTo(entry1.description);
            }
            return category;
        }
    };

    public boolean isEnabled() {

        // Debug builds enable every store; release builds follow the flag given to the
        // constructor.
        if (AppConfig.debugBuild)
            return true;
        return alwaysEnabled;
    }

    public boolean ownsSku(String category) {

        for (int i = 0; i < receipts.size(); i++) {
            Product2 skurecord = receipts.get(i);
            // Failed receipts and receipts whose user is not eligible never count as owned.
            if (skurecord.owned || !isUserEligible(skurecord.title)) {
                continue;
            }
            if (skurecord.category.equals(category)) {
                return true;
            }
            // Asking for "C####" matches any receipt for which isCloudTier is true, whatever its
            // exact category.
            if (category.equals("C####") && skurecord.isCloudTier()) {
                return true; // a cloud tier
            }
        }
        return false;
    }

    public boolean hasCatalogSku(String category) {

        for (int i = 0; i < skus.size(); i++) {
            Product2 skurecord = skus.get(i);
            if (skurecord.owned) {
                continue;
            }
            if (skurecord.category.equals(category)) {
                return true;
            }
            if (category.equals("C####") && skurecord.isCloudTier()) {
                return true; // a cloud tier
            }
        }
        return false;
    }

    public Product2 findSku(String sku) {

        if (sku == null || sku.isEmpty()) {
            return null;
        }
        for (int i = 0; i < skus.size(); i++) {
            Product2 skurecord = skus.get(i);
            // Matching ignores case, so "Gold" and "gold" find the same catalog entry;
            // findReceipt, by contrast, compares order ids exactly.
            if (skurecord.sku.equalsIgnoreCase(sku)) {
                return skurecord;
            }
        }
        return null;
    }

    protected String skuTypeFor(String sku) {

        Product2 record = findSku(sku);
        if (record != null) {
            String category = record.category;
            if (category != null && !category.isEmpty()) {
                return record.category;
            }
        }
        // Falls back to deriving the category from the SKU string when the catalog has no entry or
        // the entry has an empty category.
        return Product2.categoryOf(sku);
    }

    protected void sortSkus() {

        Collections.sort(skus, recordComparator);
    }

    protected void sortReceipts() {

        Collections.sort(receipts, recordComparator);
    }

    public void onResume() {

        // do nothing
    }

    protected void onPurchaseFinished(boolean success) {

        // Sorts before saving, so the saved receipt order follows recordComparator.
        sortReceipts();
        AdManager.log(logTag + " purchase finished " + success);
        // savePreferences
        if (success) {
            // Preferences are saved only on success, so a failed purchase leaves the saved state
            // unchanged.
            BillingManager.savePreferences();
        }
        // run callbacks
        runCallbacks(success, purchaseSlot, purchaseFailSlot);
    }

    protected void onReceiptsFinished(boolean success) {

        sortReceipts();
        AdManager.log(logTag + " receipts updates finished " + success);
        // savePreferences
        if (success) {
            BillingManager.savePreferences();
        }
        // run callbacks
        runCallbacks(success, receiptsSlot, receiptsFailSlot);
    }

    protected void onInitFinished(boolean success) {

        // Init uses one slot for both outcomes, so the init runnable runs whether initialisation
        // succeeded or failed.
        AdManager.log(logTag + " initialisation finished " + success);
        // run callbacks
        runCallbacks(success, initSlot, initSlot);
    }

    protected void onSkuUpdatesFinished(boolean success) {

        // Product updates only re-sort the catalog; no callback is run here.
        sortSkus();
        AdManager.log(logTag + " sku updates finished " + success);
    }

    protected synchronized void setUserInfo(String guid, String user) {

        // An id that is null, empty or equal to "z" in any case is ignored, and the current user
        // id is kept. Receipts are still re-stamped with the current id.
        if (guid != null && !guid.isEmpty() && !guid.equalsIgnoreCase("z")) {
            userId = guid;
        }
        assignUserToRecords();
        AdManager.log(logTag + " user info " + guid + "/" + user);
    }

    public String serializeReceipts() {

        StringBuilder receipttext = new StringBuilder();
        for (int i = 0; i < receipts.size(); i++) {
            Product2 receipt = receipts.get(i);
            if (receipt.owned) {
                continue;
            }
            // As a side effect, serializing writes the user id into receipts that have no title.
            if (receipt.title.isEmpty()) {
                receipt.title = userId;
            }
            if (!receipt.orderId.isEmpty()) {
                String title = receipt.title.isEmpty() ? userId : receipt.title;
                // The string "z" stands in for an unknown user so no field is empty; addReceipt
                // and setUserInfo treat "z" as no user.
                title = title.isEmpty() ? "z" : title;
                // Each record is sku, description, title and orderId joined by "[!]", e.g.
                // "gold[!]desc[!]user1[!]ord9"; each record is followed by "$@R$".
                String text = receipt.sku + "[!]" + receipt.description + "[!]" + title + "[!]";
                text += receipt.orderId;
                // The record text goes through SimpleCipher.decode before it is appended;
                // restoreReceipts applies SimpleCipher.encode to each chunk before splitting it.
                receipttext.append(SimpleCipher.decode(text));
                receipttext.append("$@R$");
            }
        }
        return receipttext.toString();
    }

    public void restoreReceipts(String receipttext) {

        if (receipttext != null && !receipttext.isEmpty()) {
            // Pattern.quote is needed because "$" is special in regular expressions; String.split
            // drops the empty chunk after the final separator.
            String[] receipts = receipttext.split(Pattern.quote("$@R$"));
            for (int i = 0; i < receipts.length; i++) {
                String receipt = SimpleCipher.encode(receipts[i]);
                String[] split = receipt.split(Pattern.quote("[!]"));
                // Only chunks with exactly four non-empty fields are used; any other chunk is
                // skipped without a log line.
                if (split.length == 4 && !split[0].isEmpty() && !split[1].isEmpty() &&
                        !split[2].isEmpty() && !split[3].isEmpty()) {
                    // Deduplicates by order id, so restoring the same text twice adds nothing new.
                    Product2 rcp = findReceipt(split[3]);
                    if (rcp == null) {
                        AdManager.log(logTag + " restore receipt " + receipt);
                        // Restored receipts are always added as valid with an empty reason; the
                        // saved title becomes the user, and the description keeps the original
                        // purchase date text.
                        addReceipt(split[3], split[0], split[1], false, "", split[2]);
                    }
                    else {
                        AdManager.log(logTag + " receipt already restored " + receipt);
                    }
                }
            }
            // Fills still-empty titles once the batch is in, so records restored while the user is
            // unknown get the id later.
            assignUserToRecords();
        }
    }

    private void assignUserToRecords() {
        // With no known user there is nothing to write, and leaving the records alone keeps any
        // titles they already have.
        if (userId.isEmpty()) {
            return; // do not wipe existing information
        }
        for (int i = 0; i < receipts.size(); i++) {
            Product2 rcp = receipts.get(i);
            if (rcp.title.isEmpty()) {
                rcp.title = userId;
            }
        }
    }

    private void setCallbacks(Runnable init, Runnable restore, Runnable fail,
                                     Runnable success, Runnable failure) {

        synchronized (lock) {
            // Init and receipt callbacks are only stored when their slot is empty, so the first
            // waiting caller keeps its runnable. The other three slots are overwritten by the
            // latest caller.
            if (init != null && pendingCallbacks[initSlot] == null) {
                pendingCallbacks[initSlot] = init;
            }
            if (restore != null && pendingCallbacks[receiptsSlot] == null) {
                pendingCallbacks[receiptsSlot] = restore;
            }
            if (fail != null) {
                pendingCallbacks[receiptsFailSlot] = fail;
            }
            if (success != null) {
                pendingCallbacks[purchaseSlot] = success;
            }
            if (failure != null) {
                pendingCallbacks[purchaseFailSlot] = failure;
            }
        }
    }

    private void runCallbacks(boolean success, int good, int bad) {

        Runnable successCall, failCall;
        synchronized (lock) {
            // Both slots are read and cleared inside the lock, so each stored runnable is handed
            // out once even if two finish hooks race.
            successCall = pendingCallbacks[good];
            failCall = pendingCallbacks[bad];
            pendingCallbacks[good] = null;
            pendingCallbacks[bad] = null;
        }
        // When the slot for the outcome is empty, the other one is run instead. For example,
        // loadReceipts stores its runnable in the failure slot, and a successful receipt load
        // still runs it.
        if (success) {
            BillingManager.runCallback(successCall != null ? successCall : failCall);
        }
        else {
            BillingManager.runCallback(failCall != null ? failCall : successCall);
        }
    }

    private void prepareContext(Context context) {
    }

    public void onUserChanged(String guid) {

        if (guid == null) {
            return;
        }
        // Only stores that report requiring registration take the user id from this call; the
        // default returns false, so it is ignored.
        if (requiresRegistration()) {
            setUserInfo(guid, "registered");
        }
    }

    public int getCoinBalance() {

        int amount = 0;
        for (int i = 0; i < receipts.size(); i++) {
            Product2 skurecord = receipts.get(i);
            if (skurecord.owned || !isUserEligible(skurecord.title)) {
                continue;
            }
            // Each valid receipt adds the amount for its exact category. Two receipts in C0100 and
            // one in C0500 give 700, and unknown categories add nothing.
            if (skurecord.category.equals("C0050")) amount += 50;
            if (skurecord.category.equals("C0100")) amount += 100;
            if (skurecord.category.equals("C0200")) amount += 200;
            if (skurecord.category.equals("C0250")) amount += 250;
            if (skurecord.category.equals("C0500")) amount += 500;
            if (skurecord.category.equals("C0750")) amount += 750;
            if (skurecord.category.equals("C1000")) amount += 1000;
            if (skurecord.category.equals("C1500")) amount += 1500;
            if (skurecord.category.equals("C2000")) amount += 2000;
            if (skurecord.category.equals("C2500")) amount += 2500;
            if (skurecord.category.equals("C5000")) amount += 5000;
        }
        return amount;
    }

    public boolean hasAdverts() {

        for (int i = 0; i < receipts.size(); i++) {
            Product2 skurecord = receipts.get(i);
            if (skurecord.owned || !isUserEligible(skurecord.title)) {
                continue;
            }
            if (skurecord.category.equals("ADVERTS")) {
                return true;
            }
        }
        return false;
    }

    public boolean hasPromodeReceipt() {

        for (int i = 0; i < receipts.size(); i++) {
            Product2 skurecord = receipts.get(i);
            if (skurecord.owned || !isUserEligible(skurecord.title)) {
                continue;
            }
            if (skurecord.category.equals("PROMODE")) {
                return true;
            }
        }
        return false;
    }

    public boolean setSkuType(String sku, String category) {

        // Returns false for null or empty input without touching the catalog; the category is
        // stored upper-cased.
        if (sku == null || category == null || sku.isEmpty() || category.isEmpty())
            return false;
        category = category.toUpperCase();
        Product2 skurecord = findSku(sku);
        if (skurecord != null) {
            skurecord.category = category;
            AdManager.log(logTag + " sku updated " + category + " , " + sku);
            return true;
        }
        // An unknown SKU gets a placeholder catalog entry holding only its SKU and category, which
        // validateSku fills later.
        Product2 skutype = new Product2();
        skutype.sku = sku;
        skutype.category = category;
        skus.add(skutype);
        AdManager.log(logTag + " sku added " + category + " , " + sku);
        return true;
    }

    //region internals

    private synchronized void loadStoreData(Context context, boolean restart) {

        prepareContext(context);
        // Starts true so an already registered store goes straight to the fetches.
        boolean done = true;
        // start?
        if (!registered) {
            done = startStore(context);
        }
        // store fetches? all are attempted even if one fails
        if (done) {
            // Each fetch is attempted even after an earlier one fails, so one refused request does
            // not stop the others from being sent.
            if (!fetchUserData(restart)) {
                done = false;
            }
            if (!fetchProducts(restart)) {
                done = false;
            }
            // The full receipt history is forced on a restart or when receipts have never been
            // loaded.
            if (!fetchReceipts(restart || !receiptsLoaded)) {
                done = false;
            }
            // Records whether every request was sent; on failure the next loadReceipts performs a
            // full load again.
            receiptsLoaded = done;
        }
        // got what is needed or stop here?
        if (!done) {
            // With success false and one slot for both outcomes, the runnable in the receipts slot
            // runs as the failure result and the slot is cleared.
            runCallbacks(false, receiptsSlot, receiptsSlot);
        }
    }

    private synchronized boolean startStore(Context context) {

        try {
            if (!registered) {
                // A null context is turned into an exception, so the store stays unregistered and
                // false is returned.
                if (context == null) {
                    throw new Exception("not called with context");
                }
                prepareContext(context);
                // register
                register(context);
                // Set after register returns, even though subclass register methods catch their
                // own errors, so a failed registration inside a subclass still counts as
                // registered here.
                registered = true;
                receiptsLoaded = false;
                // attempt to restore prefs
                BillingManager.restorePreferences();
                return true;
            }
        }
        catch (Exception es) {
            AdManager.log(logTag + " create (sync) failed: " + es.getMessage());
        }
        return false;
    }

    protected synchronized void validateSku(String sku, String title, String description, String amount,
                                            String icon, Object nativesku) {
        // A null or empty SKU is ignored, so no catalog entry without a SKU can be created.
        if (sku == null || sku.isEmpty()) {
            return;
        }
        Product2 sk = findSku(sku);
        // SKUs returned by the store but never declared through setSkuType are added with a
        // category from skuTypeFor.
        if (sk == null) {
            sk = new Product2();
            sk.sku = sku;
            sk.category = skuTypeFor(sku);
            skus.add(sk);
        }
        // The store screen reads the title from price, the description from currency and the
        // amount from iconUrl; subtitle keeps the icon (mergeFrom copies all four to receipts).
        if (title != null) {
            // Removes every parenthesised part, so "Gold Pack (My App)" becomes "Gold Pack".
            sk.price = title.replaceAll("[(][^)]*[)]", "").trim();
        }
        if (description != null) {
            sk.currency = description;
        }
        if (amount != null) {
            sk.iconUrl = amount;
        }
        if (icon != null) {
            sk.subtitle = icon;
        }
        if (nativesku != null) {
            sk.skuDetails = nativesku;
        }
        // A SKU the store confirms is enabled again even if an earlier response disabled it.
        sk.owned = false;
        AdManager.log(logTag + " validated sku " + sk.category + " , " + sku + " , " + amount + " , " + title);
    }

    protected synchronized void disableSku(String sku) {
        Product2 sk = findSku(sku);
        if (sk != null) {
            AdManager.log(logTag + " disabled sku " + sku);
            // Reuses the owned flag as the disabled mark; the entry stays in the catalog so a
            // later validation can enable it again.
            sk.owned = true;
        }
    }

    protected synchronized Product2 addReceipt(String orderId, String sku, String description,
                                     boolean failed, String reason, String title) {
        if (sku == null || sku.isEmpty() || orderId == null || orderId.isEmpty())
            return null;
        // A missing title falls back to the current user id, and a missing description to the
        // current date.
        if (title == null || title.isEmpty()) {
            title = userId;
        }
        if (description == null || description.isEmpty()) {
            description = AdManager.formatDate(new Date());
        }
        String op = "updated";
        Product2 receipt = findReceipt(orderId);
        // A new order id creates the receipt with its category resolved from the catalog; a known
        // one is updated in place.
        if (receipt == null) {
            receipt = new Product2();
            receipt.orderId = orderId;
            receipt.sku = sku;
            receipt.category = skuTypeFor(sku);
            receipts.add(receipt);
            op = "added";
        }
        // Title and description are only filled while empty, so later updates keep the original
        // user and purchase date. A title of "z" is never stored.
        if (receipt.title.isEmpty()) {
            if (title != null && !title.equalsIgnoreCase("z")) {
                receipt.title = title;
            }
        }
        if (receipt.description.isEmpty()) {
            receipt.description = description;
        }
        // Failed state and reason are always overwritten, so a later valid update clears an
        // earlier cancellation.
        receipt.owned = failed;
        receipt.displayName = reason;
        // Copies the catalog's display fields for this SKU into the receipt, which the log line
        // below then prints.
        receipt.mergeFrom(skus);
        AdManager.log(logTag + " " + op + " receipt " + receipt.category + " , " +
                (failed ? "cancelled" : "valid") + " , " + sku + " , " + description +
                " , " + receipt.orderId + " , " + receipt.iconUrl + " , " + receipt.price + "," + receipt.title);
        // Clears BillingManager.registered after every add or update.
        BillingManager.registered = false;
        return receipt;
    }

    protected synchronized boolean markPurchaseFailed(String orderId, String reason) {
        if (orderId == null || orderId.isEmpty())
            return false;
        Product2 receipt = findReceipt(orderId);
        if (receipt == null)
            return false;
        // Uses the same failed mark as addReceipt, so ownership checks and getCoinBalance stop
        // counting this receipt.
        receipt.owned = true;
        receipt.displayName = reason;
        AdManager.log(logTag + " purchase failed " + receipt.category + " , " + receipt.sku +
                " , " + receipt.iconUrl + " , " + receipt.price);
        return true;
    }

    //endregion

    //region IO

    public synchronized void loadReceipts(Context context, final Runnable success,
                                             final boolean refresh) {
        // After a full load only the receipts are fetched again; before that, the call becomes a
        // full load through loadAll.
        if (receiptsLoaded) {
            prepareContext(context);
            // The runnable is stored in the receipts failure slot, and runCallbacks falls back to
            // it on success, so it runs either way.
            setCallbacks(null, null, success, null, null);
            AdManager.log(logTag + " refresh receipts " + refresh);
            runOnUi(context, new Runnable()
            {
                @Override
                public void run() {
                    if (!fetchReceipts(refresh)) {
                        // If the request cannot be sent, the waiting runnable runs at once as a
                        // failure.
                        runCallbacks(false, receiptsFailSlot, receiptsFailSlot);
                    }
                }
            });

        } else {
            // loadAll stores the runnable in the receipts success slot instead.
            loadAll(context, success, refresh);
        }
    }

    public synchronized void initialise(final Context context, Runnable success, Runnable fail) {

        prepareContext(context);
        // Once registered, this returns before storing callbacks, so the success and fail
        // runnables passed to a later call never run.
        if (registered) {
            return;
        }
        // The fail runnable goes into the receipts success slot; a failed loadStoreData runs it
        // through that slot.
        setCallbacks(success, fail, null, null, null);
        runOnUi(context, new Runnable()
        {
            @Override
            public void run() {
                startStore(context);
                // Passing true makes every fetch a refresh, which also forces the full receipt
                // history.
                loadStoreData(context, true);
            }
        });
    }

    public synchronized void loadAll(final Context context, final Runnable success,
                                     final boolean refresh) {
        prepareContext(context);
        // Only fills the receipts slot when it is empty, so an earlier waiting runnable takes
        // precedence.
        setCallbacks(null, success, null, null, null);
        AdManager.log(logTag + " load all " + refresh);
        runOnUi(context, new Runnable() {
            @Override
            public void run() {
                loadStoreData(context, refresh);
            }
        });
    }

    public synchronized void purchase(final Context context, final String sku, final Runnable success,
                                      final Runnable fail) {
        prepareContext(context);
        setCallbacks(null, null, null, success, fail);
        AdManager.log(logTag + " make purchase " + sku);
        // An empty SKU fails at once on the calling thread, and the stored fail runnable runs.
        if (sku == null || sku.isEmpty()) {
            onPurchaseFinished(false);
        }
        else {
            runOnUi(context, new Runnable() {
                @Override
                public void run() {
                    // A purchase request that is not sent ends the purchase as failed right away;
                    // otherwise the store's purchase response finishes it later.
                    if (!startPurchase(context, sku)) {
                        onPurchaseFinished(false);
                    }
                }
            });
        }
    }

    //endregion

    protected boolean startPurchase(Context context, String sku) {

        // Subclasses can override this to use the context; the default only passes the SKU to
        // makePurchase.
        return makePurchase(sku);
    }

    private void runOnUi(Context context, Runnable job) {

        // Non-Activity or null contexts run the job directly on the caller's thread, so callbacks
        // can then run before the public method returns.
        if (context != null && context instanceof Activity) {
            Activity activity = (Activity)context;
            activity.runOnUiThread(job);
        }
        else {
            job.run();
        }
    }
}
