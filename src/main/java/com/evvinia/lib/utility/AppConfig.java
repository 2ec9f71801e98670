package com.evvinia.lib.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import java.util.Calendar;

/** The app's build facts, read from its PackageInfo: name (also the default folder name), version, debug flag. */
public class AppConfig
{
	/** App label; lower-cased it is also the default folder name. */
	public static String appName = "Shelf";
	/** Log tag and log folder name. */
	public static String tag = null;
	public static String packageName = "";
	/** Distribution channel; one starting with "test" uses the test endpoints. */
	public static String channel = "";
	/** Customer id the cloud receipts are kept under ("" when none). */
	public static String customerId = "";
	public static String versionName = "";
	public static int versionCode = 0;
	public static boolean debugBuild = false;
	public static boolean testMode = false;
	/** True for the alternative app variant, whose lookups ask for the app id plus 10; nothing sets it, so it stays false. */
	public static boolean isAltApp = false;

	private static long installTime = 0;

	/** Fills the fields from the package; cheap, so every caller may run it. */
	public static void init(Context context)
	{
		if (context == null) return;
		try {
			packageName = context.getPackageName();
			ApplicationInfo ai = context.getApplicationInfo();
			CharSequence label = ai.loadLabel(context.getPackageManager());
			if (label != null && label.length() > 0) appName = label.toString();
			tag = appName;
			debugBuild = (ai.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
			PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);
			versionName = pi.versionName == null ? "" : pi.versionName;
			versionCode = pi.versionCode;
			installTime = pi.lastUpdateTime;
			testMode = channel.startsWith("test");
		} catch (Exception e) {
			Logger.logVerbose("AppConfig", "init error: " + e.getMessage());
		}
	}

	/** Date the installed package was built (its last update time), as yyyy-MM-dd. */
	public static String buildDate(Context context)
	{
		if (installTime == 0) init(context);
		if (installTime <= 0) return "";
		Calendar installed = Calendar.getInstance();
		installed.setTimeInMillis(installTime);
		return DateFormats.formatDate(installed);
	}

	/** The preferences that the preference screen (xmlId) edits: the default shared preferences. */
	public static SharedPreferences getSharedPreferences(Context context, int xmlId)
	{
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
}
