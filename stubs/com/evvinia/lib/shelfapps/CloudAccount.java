package com.evvinia.lib.shelfapps;

import android.content.Context;

import com.evvinia.lib.utility.SyncCallback;

/**
 * Stand-in for the sign-in service's account operations. Each answers through cb (result 1 done,
 * 0 with errorMessage when nobody is signed in); the account lives in SignInState.
 */
public class CloudAccount {
	public static void init(Context context) {
		SignInState.refreshState(context);
	}

	/** Sets cb's result 1 when signed in, else 0 with errorMessage; returns whether signed in. */
	static boolean answer(SyncCallback cb) {
		boolean signedIn = SignInState.isLoggedIn();
		cb.result = signedIn ? 1 : 0;
		cb.errorMessage = signedIn ? "" : "not signed in";
		return signedIn;
	}

	public static void signOut(SyncCallback cb) {
		if (answer(cb)) {
			SignInState.signOut();
		}
		cb.finish();
	}

	public static void deleteAccount(SyncCallback cb) {
		signOut(cb);
	}

	public static void changeEmail(String email, SyncCallback cb) {
		if (answer(cb)) {
			SignInState.setProfile(email, null);
		}
		cb.finish();
	}

	public static void changeName(String name, SyncCallback cb) {
		if (answer(cb)) {
			SignInState.setProfile(null, name);
		}
		cb.finish();
	}

	/** No password is kept: the change is accepted. */
	public static void changePassword(String password, SyncCallback cb) {
		answer(cb);
		cb.finish();
	}

	/** No mail is sent: the request is accepted for any address. */
	public static void sendPasswordReset(String email, SyncCallback cb) {
		cb.result = 1;
		cb.errorMessage = "";
		cb.finish();
	}
}
