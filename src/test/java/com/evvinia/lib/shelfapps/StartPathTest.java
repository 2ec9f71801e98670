package com.evvinia.lib.shelfapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The launcher runs its start-up steps, answered as a user would, and opens the home screen. */
@RunWith(RobolectricTestRunner.class)
public class StartPathTest {
	private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
	private static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
	private ActivityController<ShelfAppStart> controller;

	/** An upgrading user has settings of an earlier version (the upgrade prompts show). */
	private ShelfAppStart launch(boolean upgradingUser) {
		Application app = RuntimeEnvironment.getApplication();
		if (upgradingUser) {
			AppInit.getPreferences(app).edit().putInt("pref_data_version", 1).commit();
		}
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(ShelfAppStart.class.getName(), intent.getComponent().getClassName());
		controller = Robolectric.buildActivity(ShelfAppStart.class, intent).setup();
		ShelfAppStart start = controller.get();
		idle();
		// each permission is asked in turn; the user allows it
		ShadowActivity.IntentForResult asked;
		while ((asked = shadowOf(start).getNextStartedActivityForResult()) != null) {
			String[] names = asked.intent.getStringArrayExtra(NAMES);
			shadowOf(app).grantPermissions(names);
			Intent answer = new Intent().putExtra(NAMES, names).putExtra(RESULTS, new int[] {PackageManager.PERMISSION_GRANTED});
			shadowOf(start).receiveResult(asked.intent, Activity.RESULT_OK, answer);
			idle();
		}
		// ad consent: yes
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_gdpr_yes).performClick();
		idle();
		return start;
	}

	@After
	public void close() {
		if (controller != null) {
			controller.destroy();
		}
	}

	/** The next screen started for a result, past the permission requests. */
	private static Intent nextScreen(ShelfAppStart start) {
		ShadowActivity.IntentForResult next;
		while ((next = shadowOf(start).getNextStartedActivityForResult()) != null) {
			if (next.intent.getComponent() != null && next.intent.getComponent().getPackageName().equals(start.getPackageName())) {
				return next.intent;
			}
		}
		return null;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String title(Dialog dialog) {
		return shadowOf((AlertDialog) dialog).getTitle().toString();
	}

	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void oneAnswerAdvancesOneStep() {
		ShelfAppStart start = launch(true);
		AlertDialog actionBar = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(text(R.string.dlg_upgrade_action_title), title(actionBar));
		actionBar.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// the answer is sent once: the next prompt waits, the home screen is not opened yet
		Dialog next = ShadowDialog.getLatestDialog();
		assertTrue(next.isShowing());
		assertEquals(text(R.string.dlg_upgrade_compact_title), title(next));
		assertNull(nextScreen(start));
	}

	private static void addItem(String title) {
		ContentValues values = new ContentValues();
		values.put("_title", title);
		RuntimeEnvironment.getApplication().getContentResolver().insert(ShelfContentProvider.itemUri, values);
	}

	@Test
	public void homeCountsFollowTheItems() {
		AppInit.init(RuntimeEnvironment.getApplication());
		addItem("Dune");
		addItem("Emma");
		ShelfAppHome home = Robolectric.buildActivity(ShelfAppHome.class).setup().get();
		TextView count = (TextView) home.findViewById(R.id.app_shelf_count);
		assertEquals("2", count.getText().toString());
		// an item added while the home screen shows is counted at once
		addItem("Walden");
		idle();
		assertEquals("3", count.getText().toString());
	}
}
