package com.evvinia.lib.shelfapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvinia.lib.centraldata.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command: runs the manifest's launcher activity in its host (Robolectric), with the
 * server stand-in on this machine, answers the start-up steps as a user would, opens the home screen and
 * prints what it shows. -Ditems=Dune,Emma puts those items on the shelf "Books" first.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgramStart {
	private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
	private static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

	@Test
	public void startReachesHome() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		LocalServer server = LocalServer.start();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_server_url", server.baseUrl()).commit();
		try {
			for (String title : System.getProperty("items", "").split(",")) {
				if (!title.isEmpty()) ProviderItemsTest.addItem(app.getContentResolver(), title, "", "Books", true);
			}
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Activity start = Robolectric.buildActivity(ShelfAppStart.class, launch).setup().get();
			idle();
			// each permission is asked in turn; the user allows it
			ShadowActivity.IntentForResult asked;
			while ((asked = shadowOf(start).getNextStartedActivityForResult()) != null
					&& asked.intent.getStringArrayExtra(NAMES) != null) {
				String[] names = asked.intent.getStringArrayExtra(NAMES);
				shadowOf(app).grantPermissions(names);
				shadowOf(start).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra(NAMES, names)
						.putExtra(RESULTS, new int[] {PackageManager.PERMISSION_GRANTED}));
				idle();
			}
			// ad consent: yes; any further prompt: yes
			ShadowDialog.getLatestDialog().findViewById(R.id.btn_gdpr_yes).performClick();
			idle();
			Dialog prompt;
			while ((prompt = ShadowDialog.getLatestDialog()).isShowing()) {
				((AlertDialog) prompt).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
				idle();
			}
			Intent home = shadowOf(start).getNextStartedActivity();
			while (home != null && home.getComponent() == null) home = shadowOf(start).getNextStartedActivity();
			assertEquals(ShelfAppHome.class.getName(), home.getComponent().getClassName());
			assertTrue(start.isFinishing());

			Activity screen = Robolectric.buildActivity(ShelfAppHome.class, home).setup().get();
			idle();
			assertEquals(app.getString(R.string.txt_home), screen.getTitle().toString());
			System.out.println("== " + app.getString(R.string.app_name) + ": " + screen.getTitle());
			print(screen.getWindow().getDecorView());
		} finally {
			server.stop();
		}
	}

	/** Prints the text of each visible text view, in layout order. */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
