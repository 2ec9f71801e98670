/*
 * Keeps local shelf settings, languages, purchases and item uploads in step with a remote service,
 * mostly by handing network calls to the central-data CloudSync and storing the results in
 * SharedPreferences. Settings checks flow from checkForUpdates or syncCentralSettingsAsync into
 * syncCentralData, which chains version, ad, web-page, lookup and language syncs and reloads
 * lookups only when one of them reported a change. runFullSync fills the shared static AppPrefs
 * counters that showCloudPrompt later reads, so the prompt only has current data after a full sync
 * has run. Several entry points have an async twin that runs the blocking version on a new thread.
 */
package com.evvinia.lib.shelfapps;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import ad.mediation.BillingManager;
import com.evvinia.lib.centraldata.AppPrefs;
import com.evvinia.lib.utility.AndroidHelper;
import com.evvinia.lib.utility.AppConfig;
import com.evvinia.lib.utility.DateFormats;
import com.evvinia.lib.utility.FileCache;
import com.evvinia.lib.utility.Language;
import com.evvinia.lib.utility.Logger;
import com.evvinia.lib.utility.NetworkChecker;
import com.evvinia.lib.utility.ServerSession;
import com.evvinia.lib.utility.StringUtils;
import com.evvinia.lib.utility.SyncCallback;

import java.util.Calendar;
import java.util.Random;

public class CloudSync {

    // loads the in-app purchase state on a background thread
    public static void startIapLoad(final Context context, final Runnable runnable) {
        // The caller's runnable goes to the task, which hands it to BillingManager.loadAsync; this
        // method itself returns at once.
        new Thread(new IapLoadTask(context, runnable)).start();
    }

    /**
     * Logs, consumes the product keyed by the signed-in account, then starts the asynchronous
     * receipt load with the same runnable so the caller's follow-up is passed along the chain.
     */
    static void onIapInitialised(Context context, Runnable runnable)
    {
        Logger.logDebug("iap", "init finished, start iap receipt load");
        BillingManager.consumeProduct(SignInState.getAccountKey());
        com.evvinia.lib.centraldata.CloudSync.loadIapReceiptsAsync(context, runnable, true);
    }     // after init, load receipts
    /**
     * Last step of the purchase load: runs the caller's runnable if one was given; autoSync passes
     * null, so nothing runs in that case.
     */
    static void onIapLoaded(Context context, Runnable runnable)
    {
        Logger.logDebug("iap", "first load finished");
        if (runnable != null) {runnable.run();}
    }     // after first receipts load

    /**
     * Returns true if any sync step reported a change; offline or metered networks return false
     * before any request, and an exception is logged and returns whatever result had been reached
     * by then.
     */
    public static boolean checkForUpdates(Activity context, boolean force) {
        boolean result = false;
        try {
            if (NetworkChecker.isConnected(context)==false) { return false;}
            if (NetworkChecker.isMetered(context)) { return false;}
            final SharedPreferences prefs = AppInit.getPreferences(context);
            // Unless forced, a null from checkSyncDatePref on pref_last_backup means the check is
            // not due yet, and nothing is fetched.
            if (!force) {
                // check if it's time
                if(com.evvinia.lib.centraldata.CloudSync.checkSyncDatePref(prefs, context, "pref_last_backup", 4, true) == null) {
                    return result;
                }
            }
            if(com.evvinia.lib.centraldata.CloudSync.syncLatestVersion(context, prefs)) {
                result = true;
            }
            if(com.evvinia.lib.centraldata.CloudSync.syncAds(context, prefs)) {
                result = true;
            }
            // syncCentralData runs its own version and ad syncs again before the web pages and
            // language list.
            if (syncCentralData(context, prefs)) {
                result = true;
            }
        }
        catch (Exception ex) { Logger.logDebug("CHECK WEBSITE", "general error: " + ex.toString());}
        return result;
    }

    /**
     * Non-forced check on a new thread; the result is dropped, so callers cannot tell whether
     * anything changed.
     */
    public static void checkForUpdatesAsync(final Activity context) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                checkForUpdates(context, false);
            }
        })).start();
    }

    /**
     * Downloads the language list, stores it under pref_language_list and returns true once
     * stored; a null or empty reply returns false and keeps the old list. The findLanguageName
     * call can install a newer translation for the current language as a side effect.
     */
    private static boolean loadLanguageList(SharedPreferences prefs) {
        String data = ""; boolean result = false;
        try {
            data = com.evvinia.lib.centraldata.CloudSync.fetchTransactionStatus("[|-Y-|]");
            if (data==null || data.length() == 0) { return false;}

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("pref_language_list", data);
            editor.commit();
            result = true;

            // With the default "EN", findLanguageName returns at once and downloads nothing.
            String langCode = prefs.getString("pref_language", "EN");
            String langName = ShelfPreferences.localize(langCode);
            langName = findLanguageName(data, langCode, langName);
        }
        catch (Exception ex) {
            Logger.logVerbose("SYNC LANGS", "Error: " + ex.getMessage());
        }
        return result;
    }

    public static boolean syncLanguages(final SharedPreferences prefs) {
        return loadLanguageList(prefs);
    }


    /**
     * Starts a background sync only when the pref_sync_date check returns non-null; a null prefs
     * argument is replaced by the app preferences for the thread. Errors from the check are
     * logged, not thrown.
     */
    public static void syncCentralSettingsAsync(SharedPreferences prefs, final Context context ){
        try {
        if(com.evvinia.lib.centraldata.CloudSync.checkSyncDatePref(prefs, context, "pref_sync_date", 12, true) != null) {
            final SharedPreferences prefs2 = (prefs == null ? AppInit.getPreferences(context) : prefs);
            (new Thread(new Runnable(){
                @Override
                public void run() {
                    syncCentralData(context, prefs2);
                }})).start();
        }
        }
        catch (Exception ex){
            Logger.logVerbose("SYNC CENTRAL SETTINGS", "error: " + ex.getMessage());
        }
    }

    // upload data in cloud from item
    public static void uploadItemAsync(final Activity context, final Long itemId, final String code, final SyncCallback callback)    {
        // The toast shows on the calling thread before the worker starts; any exception from
        // uploadItem, including a null itemId failing to unbox, becomes the generic save error.
        Logger.showToastForResource(context, ShelfAppResourceIds.msg_upload_started);
        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    uploadItem(context, itemId, code, callback);
                }
                catch(Exception ex) {
                    Logger.showActivityToastResource(context, ShelfAppResourceIds.error_save_item);
                }
            }
        })).start();

    }
    /**
     * Runs every step without short-circuiting, so a change in an early step does not skip later
     * ones; the result is true if any step reported work.
     */
    public static boolean syncCentralData(final Context context, final SharedPreferences prefs) {
        String shelfType = "" + AppPrefs.shelfType;
        // Shelf type 0 or a test channel selects the test ids; for example shelfType 3 on a
        // non-test channel yields "3_webview" and "3_codelookup2", otherwise "test_webview" and
        // "test_codelookup2".
        if (shelfType.equalsIgnoreCase("0") || AppConfig.channel.startsWith("test")) {
            shelfType = "test";
        }
        boolean result = false;
        if(com.evvinia.lib.centraldata.CloudSync.syncLatestVersion(context, prefs)) {result = true;}
        if(com.evvinia.lib.centraldata.CloudSync.syncAds(context, prefs)) { result = true; }
        if(syncWebVersion(prefs, shelfType + "_webview", "pref_item_buy_uri", "")) {result = true;}
        // The current language code is the skip value, so a lookup version whose prefix equals
        // that code is not downloaded again.
        if(syncWebVersion(prefs, shelfType + "_codelookup2", "pref_code_lookup_uri", AppInit.currentLanguageCode)) {result = true;}
        if (loadLanguageList(prefs)) { result = true;}

        // Lookup prefs and language are reloaded only after a reported change.
        if (result==true) {
            AppInit.loadLookupPrefs(prefs);
            AppInit.loadLanguage(context);
        }
        return result;
    }

    /**
     * Returns the modified value of the most recently modified item as text, or "" when the table
     * is empty or the query fails; the cursor is closed on every path.
     */
    public static String getLastModifiedDate(ShelfDatabaseHelper dbHelper) {

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            String query = " SELECT  v.modified AS modified"
                    + " FROM items v"
                    + " ORDER BY v.modified DESC"
                    + " LIMIT 1";
            cursor = db.rawQuery(query, null);

            if (cursor.moveToFirst()) {
                return cursor.getString(0);
            }

        } catch (Exception e) {
            Logger.logDebug("sync", "failed to get last timestamp: " + e.getMessage());
        }
        finally {
            if (cursor != null) { cursor.close();}
        }
        return "";
    }

    /**
     * Counts items whose flags column is 0; returns 0 on an empty table or any query error, so an
     * error looks the same as having nothing unsynced.
     */
    public static int countUnsyncedItems(ShelfDatabaseHelper dbHelper) {

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            String query = " SELECT COUNT(0)"
                    + " FROM items"
                    + " WHERE flags=0";
            cursor = db.rawQuery(query, null);

            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            }

        } catch (Exception e) {
            Logger.logDebug("sync", "failed to get last timestamp: " + e.getMessage());
        }
        finally {
            if (cursor != null) { cursor.close();}
        }
        return 0;
    }

    /**
     * Blocking; runs on the caller's thread and publishes its results through static AppPrefs
     * fields. Remote counts and dates are fetched only when connected, but the local values below
     * are refreshed either way.
     */
    public static void runFullSync(final Context context, final ServerSession session, SyncCallback callback) {
        AppPrefs.appKey = SignInState.getAccountKey();

        if (NetworkChecker.isConnected(context)) {
            com.evvinia.lib.centraldata.CloudSync.fetchCloudCount(session);
            com.evvinia.lib.centraldata.CloudSync.fetchCloudDates(session);
        }

        ShelfDatabaseHelper dbHelper = new ShelfDatabaseHelper(context);
        // shelfOffset holds the unsynced item count; showCloudPrompt shows nothing while it is 0.
        AppPrefs.shelfOffset = countUnsyncedItems(dbHelper);
        AppPrefs.appVersion = getLastModifiedDate(dbHelper);
        // Closed before the file-cache scan and ad scheduling, so the database is not held open
        // during them.
        dbHelper.close();

        AppPrefs.appTitle = getLatestImageDate();

        com.evvinia.lib.centraldata.CloudSync.scheduleAdRefresh();
        // callback may be null; autoSync passes null.
        if (callback != null) {
            callback.finish();
        }
    }

    /**
     * Stores a remote page in the given preference and returns true whenever a non-empty body
     * arrived, even if the stored value did not change. A version file (customId + "_ver") is
     * fetched first and its part before "-" is compared with defaultValue, e.g. version "DE-12"
     * with defaultValue "DE" skips the download. A blank version, or defaultValue "" with any
     * non-blank version, always proceeds to the download.
     */
    private static boolean syncWebVersion(SharedPreferences prefs, String customId, String preference, String defaultValue) {
        boolean result = false;
        String customIdVer = customId + "_ver";
        try {
            String referralUrl = com.evvinia.lib.centraldata.CloudSync.buildRequestUrl(0, "{u:control}shelfsync.{u:type}?type={code}&version={version}");
            // The version code is padded to four characters with "0", e.g. 57 becomes "0057".
            String versionStamp = StringUtils.padLeft("" + AppConfig.versionCode, "0", 4);
            referralUrl = referralUrl.replace("{version}", versionStamp);
            String webVersion = LookupHelper.fetchUrl(customIdVer, referralUrl.replace("{code}", customIdVer), "", false, 0, false, "UTF-8", false, null);
            webVersion = webVersion.trim();
            Logger.logDebug("SYNC", "web version " + customIdVer + ":" + webVersion + ":");
            if (StringUtils.isBlank(webVersion) == false) {
                webVersion = StringUtils.substringBefore(webVersion, "-");
                if (webVersion.equalsIgnoreCase(defaultValue)) {
                    Logger.logDebug("SYNC", "not downloading " + customId + ":" + webVersion + ":");
                    return false;
                }
            }

            String data = LookupHelper.fetchUrl(customId, referralUrl.replace("{code}", customId), "", false, 0, false, "UTF-8", false, null);
            if (data != null) {
                // remove <!-- comments --> and <script> ... </script>
                data = data.replaceAll("[<]!--.*?--[>]", "").trim().replaceAll("[<]script.*?script\\s*[>]", "").trim();
            }
            if (data != null && data.length() > 0) {
                // Bodies under ten characters or lacking the "--INF--" prefix become "", which
                // still overwrites the preference and clears any page stored before.
                if (data.length() < 10) {
                    data = "";
                } else if (data.startsWith("--INF--") == false) {
                    data = "";
                }
                String currentValue = prefs.getString(preference, "");
                if (currentValue.equalsIgnoreCase(data) == false) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(preference, data);
                    editor.commit();
                    if (StringUtils.isBlank(customIdVer) == false) {
                        Logger.logDebug("SYNC", "updated " + customIdVer + ":" + webVersion + ":");
                    }
                }
                result = true;
            }
        } catch (Exception ex) {
            Logger.logVerbose("SYNC WEB", "Error: " + ex.getMessage());
        }
        return result;
    }

    /**
     * Scans records after the first (index 0 is skipped) for one with at least three fields whose
     * first field matches the code, ignoring case. It is accepted when languageTitle is empty or
     * the third field sorts after it, and only if the translation installs; then the second field
     * is returned. A null or empty code, exactly "EN", or no accepted record gives "".
     */
    public static String findLanguageName(String allLanguages, String languageCode, String languageTitle) {
        if (languageCode != null && languageCode.length() > 0 && !languageCode.equals("EN")) {
            String[] items = StringUtils.split(allLanguages, "[|-Y-|]");
            for (int i = 1; i < items.length; ++i) {
                String[] fields = StringUtils.split(items[i], "[|-Z-|]");
                if (fields.length >= 3 && fields[0].equalsIgnoreCase(languageCode))
                    if ((languageTitle.length() == 0 || fields[2].compareToIgnoreCase(languageTitle) > 0) && installLanguage(languageCode)) {
                        return fields[1];
                    }
            }
        }
        return "";
    }

    /**
     * Downloads the translation for the code and saves it under the languages path; a null
     * download returns false and saveLanguage is not called.
     */
    public static boolean installLanguage(String languageCode) {
        String data = com.evvinia.lib.centraldata.CloudSync.fetchTranslation(languageCode, "[|-Y-|]");
        if (data != null) {
            return Language.saveLanguage(languageCode, data, ShelfStorage.getLanguagesPath());
        }
        return false;
    }

    // upload data in cloud from item
    public static boolean uploadItem(Activity context, Long itemId, String code, SyncCallback callback)    {

        // Checks run in this order: unsaved item, no connection, missing code; each shows its own
        // toast and returns false before any export or request.
        if (itemId <=0) {  Logger.showActivityToastResource(context, ShelfAppResourceIds.error_not_yet_saved);return false;}
        if (NetworkChecker.isConnected(context)==false) { Logger.showActivityToastResource(context, ShelfAppResourceIds.error_no_connection); return false; }
        if (code==null || code.length()==0) { Logger.showActivityToastResource(context, ShelfAppResourceIds.error_no_code); return false; }

        String result = uploadItemData(context, itemId, code, callback);

        // "ignore" is reported to the user as uploaded but returns false; only a reply equal to
        // "OK", ignoring case, returns true.
        if (result.equalsIgnoreCase("nodata")) { Logger.showActivityToast(context, Language.getTranslation(context, ShelfAppResourceIds.error_no_code_data).replace("{code}", "" + code));return false;}
        else if (result.equalsIgnoreCase("ignore")) { Logger.showActivityToastResource(context, ShelfAppResourceIds.msg_uploaded); return false;}
        else if (result.equalsIgnoreCase("OK") == false) { Logger.showActivityToastResource(context, ShelfAppResourceIds.error_save_item); return false;}
        else {Logger.showActivityToastResource(context, ShelfAppResourceIds.msg_uploaded); return true;}
    }


    /**
     * Exports the item as XML, puts it in the request URL and returns the server reply flattened
     * to one trimmed line without tags. An empty export returns "nodata", and an "ignore" export
     * is passed through without contacting the server.
     */
    public static String uploadItemData(Context context, Long itemId, String code, SyncCallback callback) {

        String tsrCurrent = ExportDialogs.exportSingleItemXml(itemId, context.getContentResolver(), callback, code, false);

        if (tsrCurrent==null || tsrCurrent.length()==0) { return "nodata"; }
        if (tsrCurrent.equalsIgnoreCase("ignore")) { return "ignore"; }

        String url = com.evvinia.lib.centraldata.CloudSync.buildRequestUrl(0, "{u:call}?action=addentry&c={code}&k={key}&i={instance}&a={app}&t={txt}&v={ver}&d={date}&e={cloud}");
        url = url.replace("{code}", Uri.encode(code, " "));
        // Only {code} and {txt} are replaced here. The code is percent-encoded (its spaces are left
        // for fetchUrl's cleanUrl to drop, as before), while the exported
        // text is escaped first.
        tsrCurrent = com.evvinia.lib.centraldata.CloudSync.escapeSyncField(tsrCurrent);
        url = url.replace("{txt}", tsrCurrent);

        String referralResult = LookupHelper.fetchUrl("", url, "", false, 0, false, "UTF-8", false, null);
        if (referralResult==null) { referralResult = "";}
        // Line breaks become spaces before tag removal because the tag pattern's "." does not
        // match line terminators; e.g. "<b>OK</b>\r\n" ends as "OK".
        referralResult = referralResult.replace('\r', ' ');
        referralResult = referralResult.replace('\n', ' ');
        referralResult = referralResult.trim();
        // remove html tags
        referralResult = referralResult.replaceAll("[<].*?[>]","").trim();

        return referralResult;
    }

    /**
     * Formats the newest modification time among cache files matching the numeric jpg name
     * pattern; a time of 0 means no such file and gives "".
     */
    private static String getLatestImageDate() {
        long d = FileCache.getLatestModified(FileCache.cacheDir, "^[0-9]+.jpg");
        if (d > 0) {
            return DateFormats.formatTimestamp(d);
        }
        return "";
    }

    // blocks until the sync thread has finished
    public static boolean autoSync(final Context context) {
        if (AppInit.cloudSyncEnabled == false) { Logger.logInfo("cloud", "no auto-sync - disabled"); return false;}
        if (SignInState.isLoggedIn() == false) { Logger.logInfo("cloud", "no auto-sync - not logged in"); return false;}
        AppPrefs.appKey = SignInState.getAccountKey();
        final ServerSession session = new ServerSession(context);
        final CloudSync2 syncer = new CloudSync2(context);
        Thread syncTask = new Thread(new Runnable() {@Override public void run() {

            startIapLoad(context, null);
            runFullSync(context, session, null);

            // The full sync has completed before canSync is asked, since both run in order on this
            // worker.
            boolean canSync = syncer.canSync();
            Logger.logDebug("cloud", "auto-sync: " + canSync + " = " + syncer.statusText);
            if (canSync) {
                if (syncer.runSyncInline()) {
                    Logger.logInfo("cloud", "auto-sync complete * " + syncer.totalCount);
                } else {
                    Logger.logInfo("cloud", "auto-sync failed: " + syncer.errorMessage);
                }
            }
        }});
        try {
            syncTask.start();
            syncTask.join(); // wait till done
        }
        catch(Exception ex) {
            Logger.logInfo("cloud", "auto-sync error: " + ex.getMessage());
        }
        return true;
    }

    /**
     * The callback's finish runs on the new thread, not the caller's.
     */
    public static void syncInBackground(final Context context, final ServerSession session, final SyncCallback callback) {
        new Thread(new Runnable() { public void run() { runFullSync(context, session, callback);}}).start();
    }

    /**
     * Prompt schedule state: 0 means not yet scheduled, a positive value is the wall-clock time in
     * milliseconds from which prompting may start, and -1 means the prompt is used up for the life
     * of the process.
     */
    private static long promptDueTime;
    public static void showCloudPrompt(final Activity context)
    {
        if (promptDueTime == -1) { return; }
        if (context == null) {
            return;
        }

        Calendar dueTime = Calendar.getInstance();

        // The first call only schedules: the due time becomes now plus 240 seconds and no dialog
        // is shown.
        if (promptDueTime == 0) {
            dueTime.add(Calendar.SECOND, 4 * 60);
            promptDueTime = dueTime.getTimeInMillis();
            return;
        } else if (dueTime.getTimeInMillis() < promptDueTime) {
            return;
        }

        final Random random = new Random();
        // After the due time, each call has a 1 in 40 chance to continue.
        if (random.nextInt(40) != 0) {
            return;
        } // randomizer

        // Set to -1 before the remaining checks, so once the draw passes no later call can prompt,
        // even if a check below returns without a dialog.
        promptDueTime = -1;
        if (AppPrefs.shelfOffset == 0) {
            return;
        }

        String message = Language.getTranslation(context, ShelfAppResourceIds.dlg_prompt_nocloud_login_msg);
        Runnable yesAction = new Runnable() { @Override public void run() { Intent intent = new Intent(context, ShelfShare.class); context.startActivityForResult(intent, 10104); }};

        String notAskPrefName = "pref_not_ask_login";
        // Signed out keeps the login message; signed in with AppPrefs.shelfCount 0 switches to
        // connecting the cloud; otherwise only an unlicensed user with more unsynced items than
        // refreshInterval, ready billing and no PROMODE ownership reaches the purchase checks and
        // the IAP prompt.
        if (SignInState.isLoggedIn()) {
            if (AppPrefs.shelfCount==0) {
                message = Language.getTranslation(context, ShelfAppResourceIds.dlg_prompt_nocloud_nosync_msg);
                notAskPrefName = "pref_not_ask_cloud_sync";
                yesAction = new Runnable() { @Override public void run() { Intent intent = new Intent(context, ConnectCloud.class); context.startActivityForResult(intent, 10264); }};
            }
            else if (AppPrefs.shelfOffset <= AppPrefs.refreshInterval) {
                return;
            }
            else if (AppPrefs.isLicensed()) {
                return;
            }
            else if (BillingManager.isReady()==false){
                return;
            }
            else if (BillingManager.isOwned("PROMODE")) {
                return;
            }
            else if (BillingManager.hasPurchase("C####")==false) {
                return;
            } else if (BillingManager.isOwned("C####")){
                return;
            } else {
                message = Language.getTranslation(context, ShelfAppResourceIds.dlg_prompt_nocloud_nospace_iap_msg);
                yesAction = new Runnable() { @Override public void run() {
                    Intent intent = new Intent(context, ShelfPreferencesIAP.class);
                    context.startActivityForResult(intent, 10104);
                }};
                notAskPrefName = "pref_not_ask_cloud_iap";
            }
        }

        DialogInterface.OnClickListener chooseNoListener = new DialogInterface.OnClickListener() {@Override public void onClick(DialogInterface qDialog, int whichButton) {qDialog.dismiss();}};
        // Copied to a final local because yesAction is reassigned above, and the anonymous
        // listener can only capture an effectively final value.
        final Runnable yesActionClick = yesAction;
        DialogInterface.OnClickListener chooseYesListener = new DialogInterface.OnClickListener() {@Override public void onClick(DialogInterface qDialog, int whichButton) {qDialog.dismiss(); yesActionClick.run();}};

        // dont ask again
        if (notAskPrefName.length() > 0) {
            // A stored 1 means the user chose not to be asked for this kind of prompt; each kind
            // has its own pref, so declining one does not suppress the others.
            if (AppPrefs.getIntPref(context, notAskPrefName) == 1) {
                return;
            }
            final String notAskPrefName2 =notAskPrefName;
            DialogInterface.OnClickListener chooseNotAskListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface qDialog, int whichButton) {
                    qDialog.dismiss();
                    // Storing 1 makes the check above return on later calls.
                    AppPrefs.putIntPref(context, notAskPrefName2, 1);
                }
            };

            AndroidHelper.showDialogWithNegative(context,
                    Language.getTranslation(context, ShelfAppResourceIds.dlg_prompt_nocloud),
                    message, 0,
                    Language.getTranslation(context, ShelfAppResourceIds.yes),
                    Language.getTranslation(context, ShelfAppResourceIds.dlg_prompt_not_ask),
                    Language.getTranslation(context, ShelfAppResourceIds.no),
                    chooseYesListener,
                    chooseNotAskListener,
                    chooseNoListener);
        } else {
            AndroidHelper.showDialogWithNeutral(context,
                    Language.getTranslation(context, ShelfAppResourceIds.dlg_prompt_nocloud),
                    message, 0,
                    Language.getTranslation(context, ShelfAppResourceIds.yes),
                    Language.getTranslation(context, ShelfAppResourceIds.no),
                    chooseYesListener,
                    chooseNoListener);
        }

    }

}
