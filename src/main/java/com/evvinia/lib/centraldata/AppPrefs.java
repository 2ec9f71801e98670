package com.evvinia.lib.centraldata;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ad.mediation.BillingManager;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Values the whole app reads: the shelf type, the cloud account and its counts, the advanced key,
 * and a few display settings. Stored ones live in the app's default preferences.
 * The cloud fields keep the names the code uses: shelfCount/shelfIndex are the cloud item count
 * and limit, shelfOffset the items not yet synced, refreshInterval the allowed item count,
 * brandName/appSecret the newest cloud data/image timestamps, appVersion/appTitle the local ones.
 */
public class AppPrefs {
    public static int shelfType = 0;
    /** The shelf types lookups and links apply to; SearchOptions holds this same list object. */
    public static final ArrayList<Integer> shelfTypes = new ArrayList<Integer>();

    public static String appKey = "";
    public static String advancedKey = "";
    public static String verifiedKey = "";
    public static String instanceId = "";
    public static String onlineHelpFolder = "";

    public static int shelfCount = 0;
    public static int shelfIndex = 0;
    public static int shelfOffset = 0;
    public static int refreshInterval = 0;
    public static String brandName = "";
    public static String appSecret = "";
    public static String appVersion = "";
    public static String appTitle = "";

    public static boolean keepScreenOn = false;
    public static int dateFormat = 0;

    private static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void init(Context context) {
        SharedPreferences prefs = getPrefs(context);
        loadPrefs(prefs);
        // one id per installation, kept out of restored backups (BackupManager)
        instanceId = prefs.getString("pref_instance_id", "");
        if (instanceId.length() == 0) {
            instanceId = UUID.randomUUID().toString();
            prefs.edit().putString("pref_instance_id", instanceId).commit();
        }
    }

    public static void loadPrefs(SharedPreferences prefs) {
        keepScreenOn = prefs.getBoolean("pref_keep_screen_on", false);
        dateFormat = prefs.getInt("pref_date_format", 0);
        advancedKey = prefs.getString("pref_advanced_key", "");
        verifiedKey = prefs.getString("pref_v", "");
        ServerConfig.setBaseUrl(prefs.getString(ServerConfig.PREF_SERVER_URL, ""));
    }

    public static void resetAdvancedSettings(SharedPreferences.Editor editor) {
        editor.putString("pref_advanced_key", "");
        editor.putString("pref_v", "");
    }

    public static void setShelfType(int type) {
        shelfType = type;
        shelfTypes.clear();
        shelfTypes.add(type);
    }

    /** The advanced key counts once the server accepted it: CloudSync.activateAdvancedKey stores its hash in pref_v. */
    public static boolean isKeyValid() {
        return advancedKey.length() > 0 && verifiedKey.length() > 0
                && verifiedKey.equals(CloudSync.sha1Hex(advancedKey));
    }

    /** Pro: a valid advanced key or a PROMODE purchase (BillingManager.getStatus(3)). */
    public static boolean isLicensed() {
        return isKeyValid() || BillingManager.getStatus(3) == 1;
    }

    /** Pro, or the purchase that removes adverts (BillingManager.getStatus(1)). */
    public static boolean hasAnyAccess() {
        return isLicensed() || BillingManager.getStatus(1) == 1;
    }

    public static int getIntPref(Context context, String name) {
        return getPrefs(context).getInt(name, 0);
    }

    public static void putIntPref(Context context, String name, int value) {
        getPrefs(context).edit().putInt(name, value).commit();
    }

    /** Name of the preferences file (without ".xml") that backups copy; the default preferences unless a screen saved another. */
    public static String getSettingsFile(Context context, SharedPreferences prefs, boolean useDefault) {
        String name = prefs.getString("pref_settings_file", "");
        if (name.length() == 0 && useDefault) {
            name = context.getPackageName() + "_preferences";
        }
        return name;
    }

    public static void saveSettingsFile(Context context, SharedPreferences prefs, String name) {
        prefs.edit().putString("pref_settings_file", name).commit();
    }

    /**
     * Saves CloudSync.fetchNewVersion's "code^id^text" as "#code#id#text" in pref_vi, the form
     * AppInit.shouldShowVersionMessage reads.
     */
    public static void saveVersionId(Context context, SharedPreferences prefs, String versionStr) {
        String[] parts = versionStr.split("\\^", 3);
        StringBuilder value = new StringBuilder();
        for (String part : parts) {
            value.append('#').append(part);
        }
        prefs.edit().putString("pref_vi", value.toString()).commit();
    }

    /** {version code, version id, version text} of the newest version the server named. */
    public static String[] getVersionIds(Context context) {
        String value = getPrefs(context).getString("pref_vi", "");
        String[] ids = {"0", "0.0", ""};
        if (value.startsWith("#")) {
            String[] parts = value.substring(1).split("#", 3);
            System.arraycopy(parts, 0, ids, 0, parts.length);
        }
        return ids;
    }

    /** The advert configuration string from the server (AdManager.loadIds), kept in pref_ai. */
    public static void saveAdIds(Context context, SharedPreferences prefs, String ids) {
        prefs.edit().putString("pref_ai", ids).commit();
    }

    public static String getAdIds(Context context) {
        return getPrefs(context).getString("pref_ai", "");
    }
}
