/*
 * Keeps one billing store chosen from a fixed provider list and forwards purchase, receipt and
 * status calls to it. startIapSetup must run first. It loads app info, builds the provider list,
 * picks the first enabled provider whose storeType equals AppInfo.storeType, and sets initialised
 * and ready. The load and purchase methods start setup themselves when needed, then hand the work
 * to the provider on a new thread along with the caller's callbacks. The flags initialised, ready
 * and loaded gate the queries, so before setup and load those calls return false, 0, an empty list
 * or an empty string.
 */
package ad.mediation;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evvinia.lib.utility.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class BillingManager {

    /**
     * Filled by initialise. The order of additions decides which provider wins when several share
     * a store type and are enabled.
     */
    private static ArrayList<BillingStore> providers = new ArrayList<BillingStore>();

    public static boolean registered = false;

    /**
     * Set once by startIapSetup and never cleared, so setup runs at most once per process, even
     * when no provider was found.
     */
    private static boolean initialised = false;
    /**
     * Set true by loadAll when it starts a load, before the provider finishes, so it marks a load
     * as requested rather than completed.
     */
    private static boolean loaded = false;
    /**
     * True only when a provider was found. The methods that use activeProvider check this flag
     * first.
     */
    private static boolean ready = false;

    private static BillingStore activeProvider = null;
    private static SharedPreferences prefs = null;

    /**
     * Returns an empty string until a provider is ready. After that it returns the provider's
     * userId field as the provider holds it.
     */
    public static String getUserId(){
        if (!ready) {
            return "";
        }
        return activeProvider.userId;
    }

    /**
     * All three flags must be set; otherwise this returns false without asking the provider.
     */
    public static boolean hasPurchase(String sku) {
        if (!initialised){
            return false;
        }
        if (!ready){
            return false;
        }
        if (!loaded){
            return false;
        }
        return activeProvider.hasCatalogSku(sku);
    }

    public static boolean isOwned(String sku) {
        if (!initialised){
            return false;
        }
        if (!ready){
            return false;
        }
        if (!loaded){
            return false;
        }
        return activeProvider.ownsSku(sku);
    }

    /**
     * Copies the provider's skus into a new list, so callers can change the result without
     * changing the provider's list. The result is empty while any flag is unset.
     */
    public static List<Product2> getPurchasedProducts(){
        ArrayList<Product2> result = new ArrayList<Product2>();
        if (!initialised){
            return result;
        }
        if (!loaded){
            return result;
        }
        if (!ready){
            return result;
        }
        result.addAll(activeProvider.skus);
        return result;
    }

    public static List<Product2> getSubscriptions (){
        ArrayList<Product2> result = new ArrayList<Product2>();
        if (!initialised){
            return result;
        }
        if (!loaded){
            return result;
        }
        if (!ready){
            return result;
        }
        result.addAll(activeProvider.receipts);
        return result;
    }

    /**
     * Stores the provider's serialized receipts under key pref_i_p_s_v using commit, which writes
     * synchronously. Nothing is written if no provider is ready or initialise has not set prefs.
     */
    public static void savePreferences() {
        if (!ready){
            return;
        }
        if (prefs == null){
            return;
        }
        String data = activeProvider.serializeReceipts();
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("pref_i_p_s_v", data);
        edit.commit();
        AdManager.log("updated pref iap receipts " + data);
    }

    /**
     * Reads the same key, with an empty string as the default, and passes the value to
     * restoreReceipts, which also requires ready.
     */
    public static void restorePreferences() {
        if (!ready){
            return;
        }
        if (prefs == null){
            return;
        }
        AdManager.log("restore pref iap receipts");
        String data = prefs.getString("pref_i_p_s_v", "");
        restoreReceipts(data);
    }

    public static boolean isReady() {
        return ready;
    }

    public static boolean isInitialised() {
        return initialised;
    }

    /**
     * Only forwards to the provider's onResume. For GooglePlayProvider that ends the billing
     * connection.
     */
    public static void disconnect(){
        if (!ready){
            return;
        }
        activeProvider.onResume();
    }

    /**
     * Passes the order id to the provider's onUserChanged. Nothing happens when no provider is
     * ready.
     */
    public static void consumeProduct (String orderId) {
        if (!ready){
            return;
        }
        activeProvider.onUserChanged(orderId);
    }

    public static String getReceiptData() {
        if (!ready){
            return "";
        }
        return activeProvider.serializeReceipts();
    }

    public static void restoreReceipts (String json){
        if (!ready){
            return;
        }
        activeProvider.restoreReceipts(json);
        AdManager.log("restored saved iap receipts");
    }

    /**
     * Runs again on each startIapSetup. The size check stops the provider list from gaining
     * duplicates. In test mode it forces AppInfo.storeType to 3, so findAvailableProvider only
     * accepts a provider with storeType 3.
     */
    public static synchronized void initialise(Context context){
        AppInfo.load(context);
        if (AppConfig.testMode){
            AdManager.debugLog = true;
            AppInfo.storeType = 3;
        }
        if (providers.size() == 0){
            providers.add(new AlternateProvider());
            providers.add(new AmazonBillingStore());
            providers.add(new GooglePlayProvider());
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void loadPurchases(Context _context){
        loadAll(_context, null, true);
    }

    /**
     * Before any load, this falls through to a full loadAll. Afterwards it reloads only receipts,
     * on a new thread. When no provider is ready, the callback runs at once on the calling thread.
     */
    public static void loadAsync(final Context context, final Runnable callback, final boolean forced){
        if (!loaded){
            loadAll(context, callback, forced);
            return;
        }
        if (!initialised){
            startIapSetup(context, false, null, null);
        }
        if (!ready){
            runCallback(callback);
            return;
        }
        Thread thread = new Thread(new Runnable(){
            @Override
            public void run(){
                activeProvider.loadReceipts(context, callback, forced);
            }
        });
        thread.start();
    }

    /**
     * Setup here runs with wait true, so the provider's initialise runs on the calling thread
     * before any loading. A repeat call without forced only runs the callback, because loaded is
     * already set. The provider always receives true for forced.
     */
    public static void loadAll(final Context context, final Runnable callback, boolean forced){
        if (!initialised){
            startIapSetup(context, true, null, callback);
        }
        if (!ready){
            runCallback(callback);
            return;
        }
        AdManager.log("iap helper - load all " + forced);
        if (loaded && !forced){
            runCallback(callback);
            return;
        }
        // Set before the thread starts, so a later unforced call skips loading even if this load
        // has not finished.
        loaded = true;
        Thread thread = new Thread(new Runnable(){
            @Override
            public void run(){
                activeProvider.loadAll(context, callback, true);
            }
        });
        thread.start();
    }

    /**
     * When no provider is ready, only onFail runs, synchronously. Otherwise the provider's
     * purchase runs on a new thread and decides which callback fires.
     */
    public static void purchaseProduct (final Context context, final String sku, final Runnable onSuccess, final Runnable onFail) {
        if (!initialised){
            startIapSetup(context, true, null, null);
        }
        if (!ready){
            runCallback(onFail);
            return;
        }
        Thread thread = new Thread(new Runnable(){
            @Override
            public void run(){
                activeProvider.purchase(context, sku, onSuccess, onFail);
            }
        });
        thread.start();
    }

    /**
     * Type 1 gives 1 if the provider reports adverts. Type 2 gives the coin balance. Type 3 gives
     * 1 for a promode receipt. Any other type, or any unset flag, gives 0.
     */
    public static int getStatus(int type) {
        if (!initialised) {
            return 0;
        }
        if (!ready) {
            return 0;
        }
        if (!loaded) {
            return 0;
        }
        return checkStatus(type);
    }

    private static int checkStatus(int type) {
        if (!initialised){
            return 0;
        }
        if (!ready){
            return 0;
        }
        if (!loaded){
            return 0;
        }

        int result = 0;
        switch (type){
            case 1:
                result = activeProvider.hasAdverts()   ?  1 : 0;
                break;
            case 2:
                result = activeProvider.getCoinBalance();
                break;
            case 3:
                result = activeProvider.hasPromodeReceipt() ? 1 : 0;
                break;
        }
        return result;
    }

    /**
     * Returns true only when setup had already happened; a fresh setup returns false even if it
     * found a provider. With wait false, the provider's initialise runs later on its own thread
     * with the application context. Being synchronized stops two callers from both running setup.
     */
    public static synchronized boolean startIapSetup(final Context context, boolean wait, final Runnable onSuccess, final Runnable onFail) {
        if (initialised){
            return true;
        }
        ready = false;
        loaded = false;
        activeProvider = null;

        initialise(context);

        AdManager.log("iap initialising");
        activeProvider = findAvailableProvider();
        ready = (activeProvider != null);

        // Set even when no provider matched, so later calls never search again.
        initialised = true;
        final Context appContext = context.getApplicationContext();
        if (wait){
            if (ready) {
                activeProvider.initialise(appContext, onSuccess, onFail);
            }
        } else {
            new Thread(new Runnable() {
                @Override
                public void run () {
                    if (ready) {
                        activeProvider.initialise(appContext, onSuccess, onFail);
                    }
                }
            }).start();
        }
        return false;
    }

    /**
     * Returns the first provider in list order whose storeType equals AppInfo.storeType and whose
     * isEnabled is true. Returns null when none qualifies, which leaves ready false.
     */
    private static BillingStore findAvailableProvider(){
        for (int i = 0; i < providers.size(); i++) {
            BillingStore provider = providers.get(i);
            if (provider.storeType != AppInfo.storeType){
                continue;
            }
            if (!provider.isEnabled()){
                continue;
            }
            return provider;
        }
        return null;
    }

    /**
     * Returns the first provider whose storeCode equals code, ignoring case, or null when none
     * does.
     */
    private static BillingStore findProvider(String code) {
        for (int i = 0; i < providers.size(); i++) {
            BillingStore provider = providers.get(i);
            if (provider.storeCode.equalsIgnoreCase(code)) {
                return provider;
            }
        }
        return null;
    }

    /**
     * Example: "GG##sku1!X##u1,u2" splits into provider code GG, sku data sku1!X and id list
     * u1,u2. Fewer than three groups, or any empty group among the first three, returns false.
     */
    static boolean grantFromRule(String value, String user){ // format: providerCode##skuData##idList
        String[] groups = value.split("##");
        if (groups.length  < 3) {
            return false;
        }
        if (groups[0].length() == 0){
            return false;
        }
        if (groups[1].length() == 0){
            return false;
        }
        if (groups[2].length() == 0){
            return false;
        }
        return applyGrant(groups[2], groups[1], groups[0], user);
    }

    /**
     * Wrapping both strings in commas makes the match cover whole entries: user u1 matches
     * ",u1,u2," but not ",u10,". Lowercasing both makes the match ignore case. A * entry matches
     * any user. For sku data "a!b", setSkuType receives "b" then "a"; parts after the second ! are
     * ignored.
     */
    private static boolean applyGrant(String idlist, String skuData, String providerCode, String user){
        String ids = "," + idlist.toLowerCase() + ",";
        String userId = "," + user + ",";
        if (ids.contains(userId.toLowerCase()) || ids.contains(",*,") || ids.equalsIgnoreCase(",,")) {
            BillingStore provider = findProvider(providerCode);
            if (provider == null) {
                return false;
            }
            String[] values = skuData.split("!");
            if (values.length < 2) {
                return false;
            }
            provider.setSkuType(values[1], values[0]);
            return true;
        }
        return false;
    }

    /**
     * An Exception thrown by the callback is logged and swallowed, so the caller's own flow
     * carries on.
     */
    static void runCallback(final Runnable callback){
        if (callback != null){
            try {
                callback.run();
            } catch (Exception ex){
                AdManager.log("iap callback error:" + ex.getMessage());
            }
        }
    }

}
