package com.evvinia.lib.shelfapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.evvinia.lib.centraldata.AppPrefs;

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
		loadSettings();
		ShelfAppStart start = open();
		allowAndConsent(start);
		return start;
	}

	private ShelfAppStart open() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(ShelfAppStart.class.getName(), intent.getComponent().getClassName());
		controller = Robolectric.buildActivity(ShelfAppStart.class, intent).setup();
		idle();
		return controller.get();
	}

	private static void allowAndConsent(ShelfAppStart start) {
		Application app = RuntimeEnvironment.getApplication();
		// each permission is asked in turn; the user allows it
		ShadowActivity.IntentForResult asked;
		while ((asked = shadowOf(start).peekNextStartedActivityForResult()) != null
				&& asked.intent.getStringArrayExtra(NAMES) != null) {
			shadowOf(start).getNextStartedActivityForResult();
			String[] names = asked.intent.getStringArrayExtra(NAMES);
			shadowOf(app).grantPermissions(names);
			Intent answer = new Intent().putExtra(NAMES, names).putExtra(RESULTS, new int[] {PackageManager.PERMISSION_GRANTED});
			shadowOf(start).receiveResult(asked.intent, Activity.RESULT_OK, answer);
			idle();
		}
		// ad consent (asked until answered): yes
		Dialog consent = ShadowDialog.getLatestDialog();
		if (consent != null && consent.isShowing() && consent.findViewById(R.id.btn_gdpr_yes) != null) {
			consent.findViewById(R.id.btn_gdpr_yes).performClick();
			idle();
		}
	}

	@After
	public void close() {
		if (controller != null) {
			controller.destroy();
		}
		// later classes start from a new install's settings
		AppInit.getPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
		loadSettings();
	}

	/** AppInit keeps the settings in statics across tests: load them as a new process would. */
	static void loadSettings() {
		Application app = RuntimeEnvironment.getApplication();
		AppInit.upgradePreferences(app, false);
		AppInit.loadSettingsIfNeeded(app, true);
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

	@Test
	public void aPromptLeftOpenShowsAgainOnReturn() {
		launch(true);
		// the user leaves while the action-bar prompt shows, and comes back
		controller.pause().resume();
		idle();
		Dialog again = ShadowDialog.getLatestDialog();
		assertTrue(again.isShowing());
		assertEquals(text(R.string.dlg_upgrade_action_title), title(again));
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

	/** The password screen the start opened, with this text typed and OK pressed. */
	private static AppPassword typePassword(ShelfAppStart start, String text) {
		ShadowActivity.IntentForResult asked = shadowOf(start).getNextStartedActivityForResult();
		assertEquals(AppPassword.class.getName(), asked.intent.getComponent().getClassName());
		assertEquals(10179, asked.requestCode);
		AppPassword screen = Robolectric.buildActivity(AppPassword.class, asked.intent).setup().get();
		((TextView) screen.findViewById(R.id.enter_password)).setText(text);
		screen.checkpassword_clicked(null);
		idle();
		return screen;
	}

	/** Hands the password screen's answer back to the start. */
	private static void answer(ShelfAppStart start, AppPassword screen) {
		shadowOf(start).receiveResult(new Intent(start, AppPassword.class), shadowOf(screen).getResultCode(), null);
		idle();
	}

	@Test
	public void wrongPasswordKeepsTheAppClosedRightOneOpensIt() {
		Application app = RuntimeEnvironment.getApplication();
		loadSettings();
		AppInit.getPreferences(app).edit().putString("pref_password", "s3cret").commit();
		loadSettings();
		ShelfAppStart start = open();
		AppPassword wrong = typePassword(start, "guess");
		assertFalse(wrong.isFinishing());
		// the user gives up
		wrong.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(wrong).getResultCode());
		answer(start, wrong);
		assertTrue(start.isFinishing());
		assertNull(nextScreen(start));
		controller.destroy();

		start = open();
		AppPassword right = typePassword(start, "s3cret");
		assertTrue(right.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(right).getResultCode());
		answer(start, right);
		assertFalse(start.isFinishing());
		allowAndConsent(start);
		assertEquals(ShelfAppHome.class.getName(), nextScreen(start).getComponent().getClassName());
	}

	@Test
	public void restorePromptOnlyWhenTheStoreIsEmptyAndABackupExists() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppInit.init(app);
		assertNull(BackupManager.getLastBackupDate(app));
		// empty store, no backup: no prompt
		ShelfAppStart start = launch(false);
		assertEquals(ShelfAppHome.class.getName(), nextScreen(start).getComponent().getClassName());
		controller.destroy();

		assertTrue(new BackupManager(app, app.getPackageName() + "_preferences").backup(false));
		// a backup and an empty store: the prompt; Yes restores the latest backup
		start = launch(false);
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		assertEquals(text(R.string.dlg_pro_backup_title), title(prompt));
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		ShadowActivity.IntentForResult restore = shadowOf(start).getNextStartedActivityForResult();
		assertEquals(ShelfPreferencesBackup.class.getName(), restore.intent.getComponent().getClassName());
		assertEquals("1", restore.intent.getStringExtra("AutoRestoreLatest"));
		assertEquals(10230, restore.requestCode);
		// back from the backup screen the start goes on to the home screen
		shadowOf(start).receiveResult(restore.intent, Activity.RESULT_OK, null);
		idle();
		assertEquals(ShelfAppHome.class.getName(), nextScreen(start).getComponent().getClassName());
		controller.destroy();

		// a backup but items in the store: no prompt
		addItem("Dune");
		start = launch(false);
		assertEquals(ShelfAppHome.class.getName(), nextScreen(start).getComponent().getClassName());
	}

	@Test
	public void newVersionDialogWhenAppInitSaysSo() {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = AppInit.getPreferences(app);
		// the server named a newer version; the notice is due (its countdown is at its last step)
		AppPrefs.saveVersionId(app, prefs, "999999^9.9^Faster lists");
		prefs.edit().putInt("pref_new_version_msg_displayed", 1).commit();
		ShelfAppStart start = launch(false);
		Dialog notice = ShadowDialog.getLatestDialog();
		assertTrue(notice.isShowing());
		assertEquals(text(R.string.dlg_new_version_title), title(notice));
		assertNull(nextScreen(start));
		notice.onBackPressed();
		idle();
		assertEquals(ShelfAppHome.class.getName(), nextScreen(start).getComponent().getClassName());
		controller.destroy();
		// the next start counts down again: no notice
		start = launch(false);
		assertEquals(ShelfAppHome.class.getName(), nextScreen(start).getComponent().getClassName());
	}
}
