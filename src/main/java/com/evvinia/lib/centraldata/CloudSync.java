/*
 * Talks to the app's remote server: it fills placeholder tokens into request URLs, signs cloud
 * calls with a short checksum and parses the replies into CloudResponse objects that the count,
 * date, receipt and delete operations read. Most network work goes through buildRequestUrl and
 * then either sendCloudRequest, which adds the checksum and splits the reply into lines, or a
 * direct NetUtils fetch. Static fields hold state shared across threads and activities: the
 * receipt lock and loaded flag, a call counter and the ad-prompt schedule. The Async variants run
 * the same methods on new threads, so their results land in AppPrefs, BillingManager or a callback
 * instead of a return value.
 */
package com.evvinia.lib.centraldata;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ad.mediation.BillingManager;
import ad.mediation.AdManager;

import com.evvinia.lib.utility.AppConfig;
import com.evvinia.lib.utility.DateFormats;
import com.evvinia.lib.utility.HexEncoder;
import org.apache.commons.text.StringEscapeUtils;
import com.evvinia.lib.utility.Logger;
import com.evvinia.lib.utility.AndroidHelper;
import com.evvinia.lib.utility.Language;
import com.evvinia.lib.utility.NetUtils;
import com.evvinia.lib.utility.NetworkChecker;
import com.evvinia.lib.utility.ServerSession;
import com.evvinia.lib.utility.StringIds;
import com.evvinia.lib.utility.StringUtils;
import com.evvinia.lib.utility.SyncCallback;
import com.evvinia.lib.utility.ViewIds;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudSync {

    // ads prompting
    private static int adsPromptChance = 50;        // 1 in chance to prompt
    /**
     * rand.nextInt(adsPromptChance) must return exactly 0 for a prompt, so with 50 each eligible
     * call has a 1 in 50 chance.
     */
    private static int adsPromptDelay = 300;        // seconds delay before prompt
    /**
     * Three states: 0 means no schedule yet, a positive value is the epoch millisecond after which
     * prompting may start, and -1 stops all further prompts for the rest of the process.
     */
    private static long adsPromptDueTime = 0;     // time to start prompting

    /**
     * Shared by buildRequestUrl so each {rnd} token becomes a fresh random long, which makes
     * otherwise identical request URLs differ.
     */
    private static Random random = new Random(); // for {rnd} values

    /**
     * Incremented only when a request falls back from the session to a direct NetUtils call.
     */
    private static long cloudCallCount = 0;// number of cloud calls

    // receipt sync lock
    private static final Object receiptLock = new Object();
    /**
     * Set after the first successful receipt load so later non-forced loadIapReceipts calls skip
     * the network round trip.
     */
    private static boolean receiptsLoaded = false;

    ////////////////////////////////////////////////////
    // functions for info activity

    public static void emailDeveloper(Activity a) {
        // send an email to dev showing app
        String subject = Language.getTranslation(a, StringIds.dlg_email_dev_subject);
        // Both strings may contain {shelf}, which is replaced by the app name below before the
        // mail intent is built.
        String text = Language.getTranslation(a, StringIds.dlg_email_dev_text);

        subject = subject.replace("{shelf}", AppConfig.appName);
        text = text.replace("{shelf}", AppConfig.appName);

        String promptText = Language.getTranslation(a, StringIds.dlg_email_select_app);
        String errorText = Language.getTranslation(a, StringIds.error_no_launch);
        AndroidHelper.sendMail(a, "support@mail.example", subject, text, promptText, errorText);
    }

    /**
     * Uses web version 0, so the URL is built from the first entry of each ServerConfig URL array.
     */
    private static void openDefaultHelp(Activity a) {
        // open default help url
        openUrl(a, buildRequestUrl(0, ServerConfig.helpMenuUrl));
    }

    public static void openPrivacyPolicy(Activity a) {
        // open privacy policy
        openUrl(a, buildRequestUrl(0, "{u:root}privacypolicy.{u:type}?app={app}&mobile=1"));
    }

    ////////////////////////////////////////////////////
    // functions for synch

    private static String extractHtmlBody(String html) {
        // return inner first html body
        final String expStr = ".*?[<]body[^>]*[>]\\s*(?:[<]pre[^>]*[>])?\\s*(.*?)\\s*(?:[<][/]pre[^>]*[>])?\\s*[<][/]body.*";
        // DOTALL lets the lazy groups span line breaks. The last group is the body text with an
        // optional pre wrapper and the surrounding whitespace removed.
        Pattern pattern = Pattern.compile(expStr, Pattern.DOTALL);
        Matcher matcher = pattern.matcher(html);
        if (matcher.find()) {
            // With no match the whole input is kept, and it is still HTML-unescaped below.
            html = matcher.group(matcher.groupCount());
        }
        html = StringEscapeUtils.unescapeHtml4(html);
        return html;
    }

    // sync = get app count only
    public static void fetchCloudCount(ServerSession server) {
        // All failures, including a NumberFormatException from a non-numeric field, are caught and
        // only logged, so callers cannot tell success from failure except by reading AppPrefs.
        try {
            // check cloud key
            if (StringUtils.isEmpty(AppPrefs.appKey)) {
                // cloud key not set
                AppPrefs.shelfCount = 0;
                // Without a cloud key no request is made and both values are reset to zero.
                AppPrefs.shelfIndex = 0;
                return;
            }

            String requestUrl = "{u:control}shelfcloudcall{testpoint}.{u:type}?qr={rnd}&e={cloud}&a={appD}&x=YOUR_X_KEY&c=YOUR_C_KEY&date={date}&z={checksum}&action=regux&id=0";
            CloudResponse response = sendCloudRequest(requestUrl, null, null, server, null);
            if (response.success && response.lines.length != 0) {
                // valid response
                String[] values = StringUtils.split(response.lines[0], "[!]");
                // The first line must hold at least two "[!]"-separated fields with a non-empty
                // second field. For example "12[!]5" gives shelfCount 12 and shelfIndex 5, while
                // "12[!]" is rejected.
                if (values.length < 2 || values[1].length() == 0) {
                    throw new Exception("Cloud count no response");
                }
                if (values[0].length() > 0) {
                    // If this parse throws, shelfCount and shelfIndex keep whatever values they
                    // had before the call.
                    AppPrefs.shelfCount = Integer.parseInt(values[0]);
                } else {
                    AppPrefs.shelfCount = 0;
                }
                if (values[1].length() > 0) {
                    AppPrefs.shelfIndex = Integer.parseInt(values[1]);
                } else {
                    AppPrefs.shelfIndex = AppPrefs.shelfCount;
                }
                return;
            } else {
                // invalid response
                throw new Exception("Cloud count connection failed");
            }
        } catch (Exception ex) {
            Logger.logDebug("sync", "cloud used failed:" + ex.getMessage());
        }

    }

    /**
     * getBytes uses the platform default charset, so non-ASCII keys hash according to the device
     * encoding.
     */
    public static String sha1Hex(String key) {
        // sha-1 digest as text, blank if no key, key itself if digest fails

        if (key == null || key.length() == 0) {
            return "";
        }
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e1) {
            // Falling back to the raw key means callers still get a non-empty value when SHA-1 is
            // unavailable.
            return key;
        }
        byte[] sha1hash;
        sha1hash = md.digest(key.getBytes());
        if (sha1hash.length == 0) {
            return key;
        }

        return new String(HexEncoder.encode(sha1hash));
    }

    /**
     * pageType is accepted and ignored. The call is identical to openHelpPage.
     */
    public static void openPageWithFlag(final Activity a, final String target, int pageType) {
        // open help page in default browser, page type not used
        openHelpPage(a, target);
    }

    public static void openUrl(final Activity a, final String target) {
        // open url in default browser, user not logged in
        String description = Language.getTranslation(a, StringIds.error_no_launch);
        // {shelf} here becomes the numeric shelf type, not the app name used by emailDeveloper.
        AndroidHelper.openUrl(a, target.replace("{shelf}", AppPrefs.shelfType + ""), description);

    }

    /**
     * The stored date is parsed with DateFormats.dateTimeFormat and the requested number of hours
     * is added. The result is the current time in the same format when that moment has passed,
     * otherwise null. For example, a stored "10:00" with hours 24 returns null until 10:00 the
     * next day.
     */
    public static String addHoursToSyncDate(String syncPref, int hours) {
        // check if date + hours has passed
        // if passed then return current date
        // start is one second before now when no date is given
        Calendar checkDate = Calendar.getInstance();
        // Starting one second in the past means a null, empty or unparsable stored date always
        // counts as passed, so the first check after install or after corruption returns now.
        checkDate.add(Calendar.SECOND, -1);
        Calendar now = Calendar.getInstance();

        try {
            String targetDateStr = syncPref;
            if (targetDateStr != null && targetDateStr.length() > 0) {
                try {
                    checkDate.setTime(DateFormats.dateTimeFormat.parse(targetDateStr));
                    // Calendar.HOUR adds hours on the 12-hour field, but Calendar rolls over into
                    // the next day and date as needed.
                    checkDate.add(Calendar.HOUR, hours);
                } catch (Exception ex) {
                    // date error
                }
            }

            if (checkDate.before(now)) {
                // passed, return now
                return DateFormats.dateTimeFormat.format(now.getTime());
            }
        } catch (Exception error) {
            // error
            Logger.logVerbose("COMPARE SYNC DATE", "error: " + error.getMessage());
        }

        // not passed
        return null;
    }



    public static void openHelpPage(Activity a, String target) {
        // open url in default browser for help target, user not logged in
        if (target.length() == 0) {
            openDefaultHelp(a);
            return;
        }

        // show help details
        target = "{u:help}{page}.{u:type}?app={app}&mobile=1&ver={ver}".replace("{page}", target);

        String requestUrl = CloudSync.buildRequestUrl(0, target);
        openUrl(a, requestUrl);
    }

    public static boolean syncLatestVersion(Context context, SharedPreferences prefs) {
        // auto save latest version number
        // return true if good
        if (!NetworkChecker.isConnected(context)) {
            // no network connection
            return false;
        }

        // Web version 0 selects the first entry of the ServerConfig URL arrays. The returned
        // string has the "version^id^text" shape built by fetchNewVersion.
        String versionStr = fetchNewVersion(context, 0);
        if (versionStr == null || versionStr.length() == 0) {
            return false;
        }

        // save version
        AppPrefs.saveVersionId(context, prefs, versionStr);
        Logger.logDebug("SYNC", "latest ver:" + AppPrefs.getVersionIds(context)[0] + ":");
        return true;
    }

    /**
     * Throttle helper: it returns the current time string when at least hours have passed since
     * the stored value, otherwise null.
     */
    public static String checkSyncDatePref(SharedPreferences prefs, Context context, String prefId, int hours, boolean resetValue) {
        // check if time has elapsed from pref time, and get pref time
        // null = time not elapsed
        // else put into variable
        String prefValue = null;

        try {
            // A pref stored under another type makes getString throw, and the value then stays
            // null, which addHoursToSyncDate treats as already passed.
            prefValue = prefs.getString(prefId, "");
        } catch (Exception ex) {
            // pref wrong format
        }

        String newValue = null;

        try {
            // compare values
            newValue = addHoursToSyncDate(prefValue, hours);
            if (newValue != null) {
                // Storing the new time when resetValue is set restarts the interval, so the next
                // call within hours returns null. Without reset the caller gets the time but the
                // window stays open.
                if (resetValue) {
                    // save pref
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(prefId, newValue);
                    editor.commit();
                }
            }
            return newValue;

        } catch (Exception error) {
            // error
            Logger.logVerbose("COMPARE SYNC PREF", "error: " + error.getMessage());
            return null;
        }
    }

    // sync = get app count only
    public static void fetchCloudCountAsync(final ServerSession server) {
        // get count on a new thread
        new Thread(new Runnable() {
            // Runs on a new thread with no callback, so results appear only in AppPrefs.shelfCount
            // and shelfIndex once the request finishes.
            public void run() {
                // try to sync
                fetchCloudCount(server);
            }
        }).start();
    }

    /**
     * Newline, tab and pipe characters are turned into bracket tokens and the result is
     * URL-encoded. For example "a|b\nc" becomes "a[[-p--]]b[[-13--]]c" before encoding. Carriage
     * returns are dropped, and the broken bar U+00A6 is mapped to the pipe token as well, so it
     * comes back as "|".
     */
    public static String escapeSyncField(String value) {
        // escape new lines, pipes, tabs
        String newline = "[[-13--]]";
        String tab = "[[-9--]]";
        String pipe = "[[-p--]]";
        value = value.replace("\r", "").replace("\n", newline).replace("\t", tab).replace("|", pipe).replace("\u00a6", pipe);
        value = NetUtils.encodeUrl(value);
        return value;
    }

    /**
     * Reverses escapeSyncField without URL-decoding, and also accepts the "||-13--||" and
     * "||-9--||" forms for newline and tab.
     */
    public static String unescapeSyncField(String value) {
        // unescape new lines, pipes, tabs
        String newline = "[[-13--]]";
        String tab = "[[-9--]]";
        String pipe = "[[-p--]]";
        String newline2 = "||-13--||";
        String tab2 = "||-9--||";
        // The "||" forms are replaced before the bracket forms, and the pipe token is the last
        // replacement.
        value = value.replace(newline2, "\n").replace(tab2, "\t").replace(newline, "\n").replace(tab, "\t").replace(pipe, "|");
        return value;
    }

    /**
     * Two fetches: a short version probe, then the full ad list only when the server version
     * differs from AdManager.appVersion. It returns true only after new ids are saved and loaded.
     */
    public static boolean syncAds(Context context, SharedPreferences prefs) {
        // get all ad ids
        if (!NetworkChecker.isConnected(context)) {
            // no network connection
            return false;
        }

        // get web ads version
        String scriptUrl = "{u:root}ads.{u:type}?&vv=vv";
        String requestUrl = CloudSync.buildRequestUrl(0, scriptUrl);
        String webVersion = NetUtils.fetchUrl(requestUrl, true, "ISO8859-1");
        Logger.logDebug("SYNC", "start ad vers: " + webVersion);
        if (webVersion == null) {
            return false;
        }

        // extract web version
        int startIndex = webVersion.indexOf("::V:V:");
        if (startIndex < 0) {
            return false;
        }
        // Six is the length of the "::V:V:" marker, so startIndex now points just past it.
        startIndex += 6;
        webVersion = webVersion.substring(startIndex);
        webVersion = webVersion.trim().toLowerCase();
        int endIndex = webVersion.indexOf(":");
        // The version ends at the next colon. For example " 12:abc" after the marker is trimmed to
        // "12:abc" and cut to "12". A colon at position 0 leaves the text uncut.
        if (endIndex > 0) {
            webVersion = webVersion.substring(0, endIndex);
        }
        Logger.logDebug("SYNC", "web ads version:" + webVersion + ":");

        // check if newer
        if (!StringUtils.isEmpty(webVersion) && webVersion.equalsIgnoreCase(AdManager.appVersion)) {
            // not newer ver
            Logger.logDebug("SYNC", "not downloading ads:" + webVersion);
            return false;
        }

        // get web ads
        scriptUrl = "{u:root}ads.{u:type}";
        requestUrl = CloudSync.buildRequestUrl(0, scriptUrl);
        String str = NetUtils.fetchUrl(requestUrl, true, "ISO8859-1");
        if (str == null) {
            return false;
        }

        // A list without "::" is treated as invalid and nothing is saved.
        if (!str.contains("::")) {
            return false;
        }

        // save new ads
        AppPrefs.saveAdIds(context, prefs, str);
        AdManager.loadIds(context, AppPrefs.getAdIds(context));
        // The manager is reset after loading the new ids so already selected ads are dropped.
        AdManager.reset(context);

        // refresh current advert if possible
        if (context instanceof Activity) {
            refreshAdverts((Activity) context);
        }

        Logger.logDebug("SYNC", "updated ads:" + AdManager.appVersion + ":");

        return true;
    }

    ////////////////////////////////////////////////////
    // functions for IAP, and voucher

    private static void saveIapReceipts(Context context) {
        // save iap purchase receipts
        try {
            // Quits quietly when billing is not ready, there is no network, or neither id is set.
            // The registered flag is then left unchanged.
            if (!BillingManager.isReady()) {
                return;
            }

            if (!NetworkChecker.isConnected(context)) {
                // no network connection
                return;
            }

            // The same lock as loadIapReceipts, so a save and a load never send their requests at
            // the same time.
            synchronized (receiptLock) {
                String json = NetUtils.urlEncode(BillingManager.getReceiptData());
                String userId = BillingManager.getUserId();
                String customerId = AppConfig.customerId;
                Logger.logDebug("cloud", "save iap receipts " + customerId + "," + userId + " =" + json);
                if (customerId.isEmpty() && userId.isEmpty()) {
                    return;
                }

                customerId = NetUtils.urlEncode(customerId);
                if (!userId.isEmpty()) {
                    userId = NetUtils.urlEncode(userId);
                }

                ServerSession server = new ServerSession(context);
                String scriptUrl = "{u:control}shelfcloudcall{testpoint}.{u:type}?qr={rnd}&e={cloud}&a={appD}&x=YOUR_X_KEY&c=YOUR_C_KEY&date={date}&z={checksum}&action=regrs&id={id}&sh={id2}&va={value}";
                // Keys are replaced in order after buildRequestUrl has run. "e=&" appears only
                // when the cloud key is empty, and it is turned into "e=a&" so the e parameter is
                // never blank.
                CloudResponse response = CloudSync.sendCloudRequest(scriptUrl, new String[]{"{id}", "{value}", "e=&", "{id2}"},
                        new String[]{customerId, json, "e=a&", userId}, server, null);
                Logger.logDebug("cloud", "save iap receipts response " + response.success + " " + response.status);
                // A successful reply with no lines is also treated as failure. The early return
                // leaves the method, so registered is not set.
                if (!response.success || response.lines.length == 0) {
                    Logger.logDebug("cloud", "save iap receipts failed: " + response.errorText);
                    return;
                }
            }

            // Reached only after a successful upload or when an exception skipped the lock block.
            // Exceptions jump straight to the catch, so in practice it runs only on success.
            BillingManager.registered = true;

            CloudSync.scheduleAdRefresh();
        } catch (Exception error) {
            Logger.logDebug("iap", "error saving receipts: " + error.getMessage());
        }
    }

    public static void saveIapReceiptsAsync(final Context context) {
        // save iap purchase receipts
        new Thread(new Runnable() {
            public void run() {
                // try to save receipts
                saveIapReceipts(context);
            }
        }).start();
    }

    /**
     * force skips the receiptsLoaded check. runnable, when given, runs on the worker thread and
     * not the UI thread.
     */
    public static void loadIapReceiptsAsync(final Context context, final Runnable runnable, final boolean force) {
        // load iap purchase receipts
        new Thread(new Runnable() {
            public void run() {
                // try to load receipts
                loadIapReceipts(context, runnable, force);
            }
        }).start();

    }

    /**
     * Checks the key against the server and, if accepted, stores it with its SHA-1 text in
     * "pref_advanced_key" and "pref_v". Each outcome shows a translated toast, so it must be
     * called where toasts can be shown.
     */
    public static boolean activateAdvancedKey(final Context context, final SharedPreferences prefs, String key) {
        // check for key (s) if supplied

        if (key == null || key.length() == 0) {
            // An empty key clears both stored values, so a previously activated key is removed.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("pref_advanced_key", "");
            editor.putString("pref_v", "");
            editor.commit();
            Logger.showToastForText(context, Language.getTranslation(context, StringIds.error_no_key));
            return false;
        }

        if (!NetworkChecker.isConnected(context)) {
            // no network connection
            Logger.showToastForText(context, Language.getTranslation(context, StringIds.error_no_connection));
            return false;
        }

        // get response
        String scriptUrl = "{u:call}?action=key&k={u-key}";
        // The key is inserted after buildRequestUrl so a {...} token inside the key text is not
        // replaced.
        String requestUrl = CloudSync.buildRequestUrl(0, scriptUrl).replace("{u-key}", key);
        String str = NetUtils.fetchUrl(requestUrl, true, "ISO8859-1");
        if (str == null || str.length() == 0) {
            Logger.showToastForText(context, Language.getTranslation(context, StringIds.error_data));
            return false;
        }

        // check for key
        str = str.replace('\r', ' ').replace('\n', ' ').trim();
        String regExp = ".*?[<]key\\s*k[=][']{u-key}[']\\s*r[=][']true[']\\s*[>]?\\s*[<][/]key[>].*";
        // Hyphens in the key are wrapped as "[-]" so they match literally inside the expression.
        // The reply must contain a key element with k equal to the key and r='true'.
        String regExp2 = regExp.replace("{u-key}", key.replace("-", "[-]"));
        if (!str.matches(regExp2)) {
            Logger.showToastForText(context, Language.getTranslation(context, StringIds.error_invalid_key));
            return false;
        }

        // save new key and its hash
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pref_advanced_key", key);
        editor.putString("pref_v", CloudSync.sha1Hex(key));
        editor.commit();

        Logger.showToastForText(context, Language.getTranslation(context, StringIds.msg_advanced_key_ok));
        return true;
    }

    /**
     * The runnable runs only when the method reaches its end or an exception is caught. An early
     * return for billing not ready, no network, empty ids or a failed response skips it.
     */
    private static void loadIapReceipts(Context context, Runnable runnable, boolean force) {
        // load iap purchase receipts
        try {
            if (!BillingManager.isReady()) {
                return;
            }

            if (!NetworkChecker.isConnected(context)) {
                // no network connection
                return;
            }

            // On a first or forced load the server copy is restored into BillingManager, and then
            // the local receipts are uploaded again through saveIapReceipts.
            if (force || !receiptsLoaded) {
                String userId = BillingManager.getUserId();
                String customerId = AppConfig.customerId;
                Logger.logDebug("cloud", "load iap receipts: " + customerId + "," + userId);
                if (customerId.isEmpty() && userId.isEmpty()) {
                    return;
                }

                customerId = NetUtils.urlEncode(customerId);
                if (!userId.isEmpty()) {
                    userId = NetUtils.urlEncode(userId);
                }

                synchronized (receiptLock) {
                    ServerSession server = new ServerSession(context);
                    String scriptUrl = "{u:control}shelfcloudcall{testpoint}.{u:type}?qr={rnd}&e={cloud}&a={appD}&x=YOUR_X_KEY&c=YOUR_C_KEY&date={date}&z={checksum}&action=regrg&id={id}&sh={id2}";
                    CloudResponse response = CloudSync.sendCloudRequest(scriptUrl, new String[]{"{id}", "e=&", "{id2}"}, new String[]{customerId, "e=a&", userId},
                            server, null);
                    if (!response.success) {
                        Logger.logDebug("cloud", "load iap receipts failed: " + response.errorText);
                        return;
                    }

                    Logger.logDebug("cloud", "loaded iap receipts * " + response.lines.length);
                    if (response.lines.length > 0) {
                        // The lines are joined back with "$@R$", the separator sendCloudRequest
                        // split them on, so BillingManager receives the reply body unchanged.
                        BillingManager.restoreReceipts(StringUtils.join(response.lines, "$@R$"));
                        BillingManager.savePreferences();
                        CloudSync.scheduleAdRefresh();
                    }

                    receiptsLoaded = true;
                    // Cleared here and set again only by the saveIapReceipts call below when its
                    // upload succeeds.
                    BillingManager.registered = false;
                }

                // Called after the lock is released. saveIapReceipts takes receiptLock itself.
                saveIapReceipts(context);
            }

        } catch (Exception error) {
            Logger.logDebug("iap", "error loading receipts: " + error.getMessage());
        }

        if (runnable != null) {
            // notify after load
            try {
                runnable.run();
            } catch (Exception ex) {
                // safety
            }
        }

    }

    /**
     * The callback fields are set and finish is called on the worker thread: result 1 with an
     * empty message on success, otherwise result 0 and the error text.
     */
    public static void deleteCloudDataAsync(final SyncCallback callback, final int shelfType, final ServerSession server) {
        // delete cloud data
        new Thread(new Runnable() {
            public void run() {
                // try to delete data
                String errorText = deleteCloudData(shelfType, server);
                if (!errorText.isEmpty()) {
                    // failed
                    callback.result = 0;
                    callback.errorMessage = errorText;
                } else {
                    callback.result = 1;
                    callback.errorMessage = "";
                }
                callback.finish();
            }
        }).start();
    }

    // clear records from master db
    public static String deleteCloudData(int shelfType, ServerSession server) {

        String scriptUrl = "{u:control}shelfcloudcall{testpoint}.{u:type}?qr={rnd}&e={cloud}&a={appD}&x=YOUR_X_KEY&c=YOUR_C_KEY&date={date}&z={checksum}&action=regdx&id=0&va={value}";
        // Test mode adds 10 to the shelf type, matching the {appD} value that buildRequestUrl
        // produces.
        CloudResponse response = CloudSync.sendCloudRequest(scriptUrl, new String[]{"{value}"}, new String[]{(shelfType + (AppConfig.testMode ? 10 : 0)) + ""}, server, null);

        // update counts
        CloudSync.fetchCloudCount(server);

        // Counts are refreshed before the result is checked, so AppPrefs reflects the server
        // whether or not the delete worked. A success with an empty status still counts as a
        // failed connection.
        if (!response.success) {
            return "Delete cloud data error";
        } else if (response.status.isEmpty()) {
            return "Connection failed";
        }
        return "";
    }

    /**
     * Two requests in sequence fill AppPrefs.brandName and then AppPrefs.appSecret. A failure in
     * the first throws before the second is sent, so appSecret keeps its earlier value. All errors
     * are only logged.
     */
    public static void fetchCloudDates(ServerSession server) {
        // check cloud key
        try {
            if (StringUtils.isEmpty(AppPrefs.appKey)) {
                // cloud key not set
                AppPrefs.brandName = "";
                AppPrefs.appSecret = "";
                return;
            }

            // get brand
            String requestUrl = "{u:control}shelfcloudcall{testpoint}.{u:type}?qr={rnd}&e={cloud}&a={appD}&x=YOUR_X_KEY&c=YOUR_C_KEY&date={date}&z={checksum}&action=regut&id=0";
            CloudResponse response = sendCloudRequest(requestUrl, null, null, server, null);
            if (response.success && response.lines.length != 0) {
                // valid response
                String[] values = StringUtils.split(response.lines[0], "[!]");
                if (values == null || values.length == 0) {
                    AppPrefs.brandName = "";
                } else {
                    AppPrefs.brandName = values[0];
                }
            } else {
                // invalid response
                throw new Exception("Cloud count connection failed");
            }

            // get secret
            requestUrl = "{u:control}shelfcloudcall{testpoint}.{u:type}?qr={rnd}&e={cloud}&a={appD}&x=YOUR_X_KEY&c=YOUR_C_KEY&date={date}&z={checksum}&action=reguu&id=0";
            response = sendCloudRequest(requestUrl, null, null, server, null);
            if (response.success && response.lines.length != 0) {
                // valid response
                String[] values = StringUtils.split(response.lines[0], "[!]");
                if (values == null || values.length == 0 || values[0].isEmpty()) {
                    AppPrefs.appSecret = "";
                } else {
                    // The first field is passed through DateFormats.convertDate before it is
                    // stored as the secret. An empty field stores "".
                    AppPrefs.appSecret = DateFormats.convertDate(values[0]);
                }
            } else {
                // invalid response
                throw new Exception("Cloud count connection failed");
            }
            return;
        } catch (Exception ex) {
            Logger.logDebug("sync", "cloud dates failed:" + ex.getMessage());
        }

    }

    /**
     * Licensed apps get a base of 5000, others 500, and BillingManager.getStatus(2) is added to
     * it.
     */
    public static void scheduleAdRefresh() {
        // set ad refresh interval
        AppPrefs.refreshInterval = (AppPrefs.isLicensed() ? 5000 : 500) + BillingManager.getStatus(2);

    }

    /**
     * Placeholders are resolved, the keys are replaced by their values, a four-character checksum
     * is added, and the request is sent through the session when possible or directly otherwise.
     * The reply is split into lines. On failure success is false and lines is null, so callers
     * must check success before reading lines.
     */
    public static CloudResponse sendCloudRequest(String requestUrl, String[] keys, String[] values, ServerSession server, File file) {

        // send standard request with common values
        // requestUrl must contain variables required

        CloudResponse response = new CloudResponse();

        requestUrl = CloudSync.buildRequestUrl(0, requestUrl);

        // replace supplied values
        if (keys != null && values != null && keys.length >= values.length) {
            for (int i = 0; i < keys.length; i++) {
                if (keys[i] != null && values[i] != null) {
                    requestUrl = requestUrl.replace(keys[i], values[i]);
                }
            }
        }

        // variables
        Random rand = new Random();
        String str;

        // build checksum
        // first char
        int newSeed = rand.nextInt(61);
        // The alphabet has 61 characters and nextInt(61) returns 0 to 60, so every seed picks one
        // character.
        str = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz123456789".substring(newSeed, newSeed + 1);
        int sum1 = (int) str.charAt(0);
        // sum the characters of the checked request values
        String postRequestUrl = requestUrl;
        // Only these query parameters are summed, and they are read after placeholders and keys
        // were replaced, so the checksum covers the values actually sent.
        String[] vars = new String[]{"date", "e", "a", "action", "id", "fg", "dm", "pt", "va"}; // encoded vars
        for (int i = 0; i < vars.length; i++) {
            String newValPost = NetUtils.getQueryValue(postRequestUrl, vars[i]);
            // sum
            for (int j = 0; j < newValPost.length(); j++) {
                sum1 = sum1 + (int) newValPost.charAt(j);
            }
        }

        // calc new seed
        newSeed = sum1 % 61;
        str = str + "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz123456789".substring(newSeed, newSeed + 1);
        sum1 = (sum1 - newSeed) / 61;
        // second char
        newSeed = sum1 % 61;
        str = str + "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz123456789".substring(newSeed, newSeed + 1);
        sum1 = (sum1 - newSeed) / 61;
        // third char
        newSeed = sum1 % 61;
        str = str + "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz123456789".substring(newSeed, newSeed + 1);

        // set string into request details to send
        requestUrl = requestUrl.replace("{checksum}", NetUtils.urlEncode(str));

        // send request to server
        String result = "";
        boolean received = false;

        // File uploads always skip the session. A session reply is reduced to its HTML body before
        // use.
        if (server != null && file == null) {
            // try current session first
            result = server.fetchUrl(requestUrl, true, "ISO8859-1");
            if (!StringUtils.isEmpty(result)) {
                result = CloudSync.extractHtmlBody(result);
            }

            if (!StringUtils.isEmpty(result)) {
                // got result from session
                received = true;
            }
        }

        if (!received) {

            // reset count after 60 calls if persistent connection enabled
            cloudCallCount++;
            // The counter goes back to zero once it reaches 60 on a persistent session. Otherwise
            // it keeps growing.
            if (server != null && server.persistentConnection && cloudCallCount >= 60) {
                cloudCallCount = 0;
            }

            // send request
            if (file != null) {
                result = NetUtils.uploadFile(requestUrl, "ISO8859-1", null, "image", file, null);
            } else {
                result = NetUtils.fetchUrl(requestUrl, true, "ISO8859-1");
            }
        }

        // An empty or null reply from either path counts as failure with empty error text.
        if (StringUtils.isEmpty(result)) {
            // no result
            response.errorText = "";
            response.lines = null;
            response.success = false;
            return response;
        }

        // check for problem
        Pattern pattern = ServerConfig.errorPattern;
        Matcher matcher = pattern.matcher(result);
        if (matcher.find()) {
            // A match of ServerConfig.errorPattern anywhere in the reply makes the call fail, with
            // the last capture group as errorText.
            response.errorText = matcher.group(matcher.groupCount());
            response.lines = null;
            response.success = false;
            return response;
        }

        // extract status if exists
        pattern = ServerConfig.resultPattern;
        matcher = pattern.matcher(result);
        if (matcher.find()) {
            response.status = matcher.group(matcher.groupCount());
            // The status marker and everything before it are dropped, so only the data after it is
            // split into lines.
            result = result.substring(matcher.end()); // ending pos of result
        }

        // Pattern.quote makes "$@R$" a literal separator. A reply without it gives a single line.
        response.lines = result.split(Pattern.quote("$@R$"));
        response.success = true;
        return response;
    }

    /**
     * The reply must contain "OK" in any case. Missing fields default to "0", "0.0" and "". For
     * example v='12', id='1.2' and a version element with "notes" give "12^1.2^notes". bitMode
     * chooses the ServerConfig array index.
     */
    public static String fetchNewVersion(Context context, int bitMode) {
        // get latest version details
        // otherwise return null
        String str = "{u:call}?action=newversion&v={ver}&a={app}";
        String requestUrl = CloudSync.buildRequestUrl(bitMode, str);
        str = NetUtils.fetchUrl(requestUrl, false, "ISO8859-1");

        if (str == null || str.length() == 0) {
            return null;
        }

        if (!str.toUpperCase().contains("OK")) {
            return null;
        }

        String regExp = "v[=]['](.*?)[']";
        String versionStr = "0";
        Matcher matcher = Pattern.compile(regExp, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(str);
        if (matcher.find()) {
            versionStr = matcher.group(matcher.groupCount());
        }

        regExp = "id[=]['](.*?)[']";
        String verId = "0.0";
        matcher = Pattern.compile(regExp, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(str);
        if (matcher.find()) {
            verId = matcher.group(matcher.groupCount());
        }

        regExp = "[<]version[^>]*[>](.*?)[<][/]version";
        String verText = "";
        matcher = Pattern.compile(regExp, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(str);
        if (matcher.find()) {
            verText = matcher.group(matcher.groupCount());
        }

        return versionStr + "^" + verId + "^" + verText;
    }

    /**
     * id is not sent in the request. The reply only has to contain it somewhere before it is
     * returned unescaped.
     */
    public static String fetchTransactionStatus(String id) {
        // get translation status
        // return null if invalid
        String str = "{u:call}?action=transtatus&a={app}";
        String requestUrl = CloudSync.buildRequestUrl(0, str);
        str = NetUtils.fetchUrl(requestUrl, false, "ISO8859-1");

        if (str == null || str.length() == 0) {
            return null;
        }

        if (!str.contains(id)) {
            return null;
        }

        return CloudSync.unescapeSyncField(str);
    }

    public static String fetchTranslation(String languageTag, String notify) {
        // load translation text
        // return null if invalid

        String str = "{u:call}?action=tranload&g={code}&a={app}&f=t".replace("{code}", languageTag.toLowerCase());
        String requestUrl = CloudSync.buildRequestUrl(0, str);
        str = NetUtils.fetchUrl(requestUrl, false, "ISO8859-1");

        if (str == null || str.length() == 0) {
            return null;
        }

        // notify acts as a marker that must appear in the reply before it is accepted.
        if (!str.contains(notify)) {
            return null;
        }

        // Both bounds are clamped to the length. A 500-character reply logs characters 400 to 500,
        // and a 300-character one logs nothing.
        int startIndex = Math.min(400, str.length());
        int endIndex = Math.min(750, str.length());
        Logger.logDebug("LOAD WEB STR", "language text: " + str.substring(startIndex, endIndex));
        str = str.trim();
        return CloudSync.unescapeSyncField(str);
    }

    /**
     * The order matters: {u:call} expands into text that still holds {u:control} and {u:type}, so
     * it must be replaced before them. webVer indexes every ServerConfig URL array, so it must be
     * a valid index for all of them.
     */
    public static String buildRequestUrl(int webVer, String requestUrl) {
        // check for placeholders
        String replacedUrl = requestUrl
                .replace("{u:call}", "{u:control}shelfremotecall.{u:type}")
                .replace("{u:help}", ServerConfig.helpUrls[webVer])
                .replace("{u:control}", ServerConfig.controlUrls[webVer])
                .replace("{u:folder}", AppPrefs.onlineHelpFolder)
                .replace("{u:root}", ServerConfig.rootUrls[webVer])
                .replace("{u:connect}", ServerConfig.connectUrls[webVer])
                .replace("{u:type}", ServerConfig.fileTypes[webVer]);

        // get actual version (4 digits)
        String versionCode = "" + AppConfig.versionCode;
        // Left-pads with zeros to at least four digits. For example 7 becomes "0007", and 12345 is
        // left as is.
        while (versionCode.length() < 4) {
            versionCode = "0" + versionCode;
        }

        // replace app values
        replacedUrl = replacedUrl.replace("{testpoint}", AppConfig.testMode ? "_TEST" : "")
                .replace("{shelf}", (AppPrefs.shelfType + ""))
                .replace("{app}", AppPrefs.shelfType + "")
                .replace("{appD}", (AppPrefs.shelfType + (AppConfig.testMode ? 10 : 0)) + "")
                .replace("{key}", AppPrefs.advancedKey)
                .replace("{instance}", AppPrefs.instanceId)
                .replace("{cloud}", AppPrefs.appKey)
                .replace("{rnd}", (random.nextLong()) + "")
                .replace("{ver}", versionCode)
                .replace("{date}", NetUtils.encodeUrl(DateFormats.dateTimeFormat.format(new Date())));

        return replacedUrl;
    }

    /**
     * Ids are reloaded first. Users with any access get a reset, and others get an interstitial
     * selected.
     */
    public static void refreshAdverts(Activity activity) {
        // refresh adverts using current flags
        AdManager.loadIds(activity, AppPrefs.getAdIds(activity));
        if (AppPrefs.hasAnyAccess()) {
            AdManager.reset(activity);
        } else {
            AdManager.selectInterstitial(activity);
        }
    }

    /**
     * Visibility of the advert panel, prompt text and every advert child follows
     * AppPrefs.hasAnyAccess. forced set to true still updates visibility but skips loading an ad
     * and the purchase prompt. All exceptions are swallowed.
     */
    public static void updateAdvertViews(final Activity activity, boolean forced, Runnable specialEffect) {
        // update advert state

        try {
            // adverts state
            boolean hasAccess = AppPrefs.hasAnyAccess();
            boolean updateAdverts = !forced;
            Logger.logDebug("home", "update advert state: " + (!hasAccess) + " " + updateAdverts);

            // select advert/purchase visible
            View advertButtonPanel = activity.findViewById(ViewIds.adverts);
            if (advertButtonPanel != null) {
                // Each view may be missing from the layout, so each lookup is null-checked before
                // use.
                advertButtonPanel.setVisibility(hasAccess ? View.GONE : View.VISIBLE);
            }

            // advert/purchase prompt message
            String advertPromptText = Language.getTranslation(activity, StringIds.msg_advert_prompt);
            View advertText = activity.findViewById(ViewIds.advert_prompt);
            if (advertText == null) {
                // compatibility
            } else {
                TextView tv = (TextView) advertText;
                tv.setText(advertPromptText);
                advertText.setVisibility(hasAccess ? View.GONE : View.VISIBLE);
            }

            // populate adverts
            ViewGroup adverts = (ViewGroup) activity.findViewById(ViewIds.advert_holder);
            if (adverts != null) {
                for (int i = 0, j = adverts.getChildCount(); i < j; i++) {
                    adverts.getChildAt(i).setVisibility(hasAccess ? View.GONE : View.VISIBLE);
                }
            }

            if (!hasAccess && updateAdverts) {

                // get ad panel
                AdManager.getAdView(activity, adverts);
                maybeShowAdsPrompt(activity, specialEffect);
            }

        } catch (Exception ex2) {
        }
    }

    /**
     * Only called from updateAdvertViews. The first eligible call just sets the due time, and
     * later calls wait until it passes, then roll the random chance. After one successful roll no
     * further prompt happens in this process.
     */
    private static void maybeShowAdsPrompt(final Activity activity, final Runnable ex)
    {
        if (adsPromptDueTime == -1) {
            // no more prompt for session
            return;
        }

        // A missing activity or action returns before the schedule is touched, so adsPromptDueTime
        // stays as it was.
        if (activity == null || ex == null) {
            return;
        }

        // check condition to prompt
        if (AppPrefs.isLicensed()) {
            return;
        }

        // iap ready
        if (!BillingManager.isReady()) {
            return;
        }
        // A prompt is shown only when an "ADVERTS" product exists and neither it nor "PROMODE" is
        // owned.
        if (!BillingManager.hasPurchase("ADVERTS")) {
            return;
        }
        if (BillingManager.isOwned("ADVERTS")) {
            // already purchased
            return;
        }
        if (BillingManager.isOwned("PROMODE")) {
            // already purchased
            return;
        }

        // start prompting after a delay
        Calendar cal = Calendar.getInstance();
        if (adsPromptDueTime == 0) {
            // With the default 300-second delay the earliest prompt is five minutes after the
            // first eligible call.
            cal.add(Calendar.SECOND, adsPromptDelay);
            adsPromptDueTime = cal.getTimeInMillis();
            return;
        } else if (cal.getTimeInMillis() < adsPromptDueTime) {
            // too early
            return;
        }

        // prompt occasionally
        Random rand = new Random();
        if (rand.nextInt(adsPromptChance) != 0) {
            return;
        }

        // prevent future prompting
        adsPromptDueTime = -1;

        // check if not asked
        if (AppPrefs.getIntPref(activity, "pref_not_ask_adverts_iap") == 1) {
            // The due time was already set to -1, so a user who chose not to be asked also stops
            // the random rolls for this process.
            return;
        }

        DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        };
        // The middle button stores 1 in "pref_not_ask_adverts_iap", which blocks prompts in later
        // sessions too.
        DialogInterface.OnClickListener neverCancel = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                AppPrefs.putIntPref(activity, "pref_not_ask_adverts_iap", 1);
            }
        };
        DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                // The positive button runs the caller's action after dismissing the dialog.
                ex.run();
            }
        };

        String title = Language.getTranslation(activity, StringIds.dlg_prompt_noads);
        String message = Language.getTranslation(activity, StringIds.dlg_prompt_noads_msg);
        String buttonText1 = Language.getTranslation(activity, StringIds.yes);
        String buttonText2 = Language.getTranslation(activity, StringIds.dlg_prompt_not_ask);
        String buttonText3 = Language.getTranslation(activity, StringIds.no);
        AndroidHelper.showDialogWithNegative(activity, title, message, 0, buttonText1, buttonText2, buttonText3, positive, neverCancel, cancel);
    }

    /**
     * isBoot is not used. If enqueueing throws, the alarm actions run directly on the calling
     * thread instead.
     */
    public static void startAlarmService(Context context, boolean isBoot) {
        // start alarms on service
        try {
            Intent intent = new Intent(context, AppActionService.class);
            intent.putExtra("action", "alarm");
            AppActionService.enqueue(context, intent);
        } catch (Exception ex) {
            Logger.logInfo("Alarm", Language.getTranslation(context, StringIds.error_no_launch) + ": " + ex.getMessage());
            AppActionService.runAlarmActions(context);
        }
    }
}
