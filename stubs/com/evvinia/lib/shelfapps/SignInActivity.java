package com.evvinia.lib.shelfapps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

/**
 * Stand-in for the sign-in service's screen (SignInState.getLoginIntent): signs in the account
 * named by the setting "pref_signin_account" and returns RESULT_OK, or RESULT_CANCELED with an
 * "error" extra when the setting is empty.
 */
public class SignInActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String account = PreferenceManager.getDefaultSharedPreferences(this).getString(SignInState.PREF_ACCOUNT, "");
		if (SignInState.signIn(this, account)) {
			setResult(RESULT_OK);
		} else {
			setResult(RESULT_CANCELED, new Intent().putExtra("error", "no account set (" + SignInState.PREF_ACCOUNT + ")"));
		}
		finish();
	}
}
