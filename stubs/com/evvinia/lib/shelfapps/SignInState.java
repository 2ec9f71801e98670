package com.evvinia.lib.shelfapps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evvinia.lib.centraldata.CloudSync;
import com.evvinia.lib.utility.SyncCallback;

/**
 * Stand-in for the sign-in service (the account the cloud sync runs under). No outside service:
 * the sign-in screen (SignInActivity) signs in the account named by the setting
 * "pref_signin_account" on this machine; the account key is the SHA-1 of that name. The state is
 * kept in the app's default preferences and in these fields.
 */
public class SignInState {
	public static final String PREF_ACCOUNT = "pref_signin_account";

	private static String accountKey = "";
	private static String email = "";
	private static String displayName = "";
	private static SyncCallback callback = null;
	static Context appContext = null;

	/** Loads the signed-in account from the preferences. */
	public static void refreshState(Context context) {
		appContext = context.getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		accountKey = prefs.getString("pref_signin_key", "");
		email = prefs.getString("pref_signin_email", "");
		displayName = prefs.getString("pref_signin_name", "");
	}

	/** Signs in account (an e-mail address); returns false for an empty name. */
	static boolean signIn(Context context, String account) {
		if (account == null || account.trim().length() == 0) {
			return false;
		}
		account = account.trim();
		appContext = context.getApplicationContext();
		accountKey = CloudSync.sha1Hex(account.toLowerCase());
		email = account;
		displayName = account.indexOf('@') > 0 ? account.substring(0, account.indexOf('@')) : account;
		save();
		return true;
	}

	static void signOut() {
		accountKey = "";
		email = "";
		displayName = "";
		save();
	}

	static void save() {
		if (appContext != null) {
			PreferenceManager.getDefaultSharedPreferences(appContext).edit()
					.putString("pref_signin_key", accountKey)
					.putString("pref_signin_email", email)
					.putString("pref_signin_name", displayName).commit();
		}
		if (callback != null) {
			callback.result = 1;
			callback.finish();
		}
	}

	static void setProfile(String newEmail, String newName) {
		if (newEmail != null) {
			email = newEmail;
		}
		if (newName != null) {
			displayName = newName;
		}
		save();
	}

	public static boolean isLoggedIn() {
		return accountKey.length() > 0;
	}

	/** The account key ("" while signed out). */
	public static String getAccountKey() {
		return accountKey;
	}

	public static String getEmail() {
		return email;
	}

	public static String getDisplayName() {
		return displayName;
	}

	/**
	 * Before the sign-in screen: false when already signed in (then cb answers 4, go on to the
	 * cloud), true when the caller should start getLoginIntent().
	 */
	public static boolean prepareLogin(Activity activity, SyncCallback cb, int state) {
		refreshState(activity);
		if (isLoggedIn()) {
			if (cb != null) {
				cb.result = 4;
				cb.finish();
			}
			return false;
		}
		return true;
	}

	public static Intent getLoginIntent() {
		Intent intent = new Intent();
		String packageName = appContext != null ? appContext.getPackageName() : SignInActivity.class.getPackage().getName();
		return intent.setClassName(packageName, SignInActivity.class.getName());
	}

	/** The error the sign-in screen returned, "" when none. */
	public static String getLoginError(int resultCode, Intent data) {
		if (data == null || data.getStringExtra("error") == null) {
			return "";
		}
		return data.getStringExtra("error");
	}

	/** After the sign-in screen returned OK: answers cb with result 1 when an account is signed in. */
	public static void loadAccount(SyncCallback cb) {
		if (appContext != null) {
			refreshState(appContext);
		}
		CloudAccount.answer(cb);
		cb.finish();
	}

	/** Told (result 1) whenever the account changes; null for none. */
	public static void setCallback(SyncCallback cb) {
		callback = cb;
	}
}
