/*
 * Drives the settings screens the way a user reaches them. screen builds the home activity, picks
 * its options item, opens the settings root it starts, then opens the sub-screen behind one row.
 * The helpers tap rows by key, answer the latest dialog, and idle the main looper so posted work
 * finishes before each assertion. Every controller built goes into the static opened list, which
 * open uses to pause and stop the screen being left. Each test then checks the saved preferences,
 * AppInit's statics or the provider data the screen changed.
 */
package com.evvinia.lib.shelfapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import app.theme.ThemeManager;
import com.evvinia.lib.centraldata.AppPrefs;

/** Each settings screen as the app opens it (home options menu, settings root, its rows), doing its jobs. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	Context context;
	SharedPreferences prefs;

	@Before
	public void setUp() {
		Robolectric.setupContentProvider(ShelfContentProvider.class, ProviderItemsTest.AUTHORITY);
		context = RuntimeEnvironment.getApplication();
		prefs = AppInit.getPreferences(context);
		// opened is static and outlives a test. Clearing it stops open from pausing controllers
		// left over from an earlier test.
		opened.clear();
	}

	static void idle() {
		// Runs the tasks queued on the main looper, so that a dialog or save posted by a click has
		// happened before the next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a settings row. */
	static void click(PreferenceActivity screen, String key) {
		// Scans the shown rows for a Preference with this key and taps it by position. A key with
		// no row fails the test.
		ListAdapter rows = screen.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			Object row = rows.getItem(i);
			if (row instanceof Preference && key.equals(((Preference) row).getKey())) {
				screen.getListView().performItemClick(null, i, rows.getItemId(i));
				idle();
				return;
			}
		}
		fail("no row " + key);
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Picks a row of the latest list dialog and presses OK. */
	static void choose(int row) {
		AlertDialog d = dialog();
		// Checks a list row first and then presses OK, for list dialogs that save only on the
		// positive button.
		d.getListView().performItemClick(null, row, row);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	static void press(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	static void type(String text) {
		// The dialog's custom view must itself be the EditText. The text is set, then OK is
		// pressed.
		AlertDialog d = dialog();
		((EditText) shadowOf(d).getView()).setText(text);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	static final java.util.List<ActivityController<?>> opened = new java.util.ArrayList<>();

	/** Opens the screen the given one started; the given one goes to the background. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(Activity from) throws Exception {
		// The class is loaded from the intent's component, so the intent must be explicit. The
		// caller's declared type must match, or the assignment throws ClassCastException.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(intent);
		// Pauses and stops the screen being left, as when a new screen covers it. A caller that is
		// finishing is left alone.
		for (ActivityController<?> c : opened) if (c.get() == from && !from.isFinishing()) c.pause().stop();
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		opened.add(c);
		idle();
		return c.get();
	}

	/** The settings root from the home screen's options menu, then the row's sub-screen. */
	static ShelfPreferences screen(String rootRow) throws Exception {
		// Each call builds a new home screen, so a test can reopen a screen that has finished.
		ActivityController<ShelfAppHome> c = Robolectric.buildActivity(ShelfAppHome.class).setup();
		opened.add(c);
		ShelfAppHome home = c.get();
		idle();
		home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_shelf_options));
		ShelfPreferences root = open(home);
		assertEquals(ShelfPreferences.class, root.getClass());
		click(root, rootRow);
		return open(root);
	}

	void reloadSettings() {
		// The tests use this to show that a static's value came from the saved preferences.
		AppInit.loadSettingsIfNeeded(context, true);
	}

	@Test
	public void displayScreenSettingsReachAppInit() throws Exception {
		ShelfPreferences ui = screen("pref_menu_ui");
		assertEquals(ShelfPreferencesUI.class, ui.getClass());
		click(ui, "pref_date_format");
		// Picks 2, 1 and 1 in these list dialogs lead to dateFormat 2, gridSize 0 and
		// displayShelfTotal 1 below.
		choose(2);
		click(ui, "pref_grid_size");
		choose(1);
		click(ui, "pref_display_shelf_total");
		choose(1);
		// The statics are set to other values first, so matching values after the reload can only
		// come from the saved preferences.
		AppPrefs.dateFormat = 0;
		AppInit.gridSize = 5;
		AppInit.displayShelfTotal = 0;
		reloadSettings();
		assertEquals(2, AppPrefs.dateFormat);
		assertEquals(0, AppInit.gridSize);
		assertEquals(1, AppInit.displayShelfTotal);

		// a new theme is saved, applied, and the screen restarts in it
		click(ui, "pref_main_theme");
		// Row 1 of the theme list saves Dark. The screen then finishes and starts itself again,
		// and open picks that up.
		choose(1);
		assertEquals("Dark", prefs.getString("pref_main_theme", ""));
		assertTrue(ui.isFinishing());
		ShelfPreferences again = open(ui);
		assertEquals(ShelfPreferencesUI.class, again.getClass());
		// The theme is reset before the reload, so the Dark asserted afterwards comes from the
		// saved setting.
		ThemeManager.setTheme(0);
		reloadSettings();
		assertEquals("Dark", ThemeManager.themeName);
		// ThemeManager keeps the theme in a static, so it is reset for the tests that follow.
		ThemeManager.setTheme(0);
	}

	@Test
	public void fieldOrderAndRowLayoutAreSaved() throws Exception {
		ShelfPreferences ui = screen("pref_menu_ui");
		click(ui, "pref_field_order_update");
		EditFieldListSelect order = open(ui);
		String first = order.dragAdapter.items.get(0).filter;
		// Dropping the first entry at position 2 must move its filter to index 2 of the saved
		// edit-field order.
		order.dragList.drop(0, 2);
		assertEquals(first, AppInit.getEditFieldsOrder(context)[2]);

		click(ui, "pref_field_layout_item_");
		FieldLayoutItemAssign layout = open(ui);
		// The slot list is the first child of the content view. Tapping slot 0 opens a field list,
		// and row 1 stores FIELD_IDS[1] for slot 0 both in the preferences and in AppInit.
		android.widget.ListView slots = (android.widget.ListView) ((android.view.ViewGroup) layout.findViewById(android.R.id.content)).getChildAt(0);
		slots.performItemClick(null, 0, 0);
		choose(1);
		assertEquals(FieldConstants.FIELD_IDS[1], prefs.getInt("pref_field_layout_item_0", 0));
		assertEquals(FieldConstants.FIELD_IDS[1], AppInit.fieldLayoutItems[0]);
	}

	@Test
	public void customFieldAddRenameHideDeleteRecover() throws Exception {
		ShelfPreferences fields = screen("pref_menu_fields");
		click(fields, "pref_scr_fields");
		ShelfPreferences adv = open(fields);
		assertEquals(ShelfPreferencesAdvFields.class, adv.getClass());
		// The add menu asks for a name and then a type. Row 6 is List, which reads back as
		// descriptor type 21. The new id is the last entry in columnIds and is above 100.
		adv.onOptionsItemSelected(new RoboMenuItem(R.id.menu_pref_add));
		idle();
		type("Mood");
		choose(6); // List
		int id = AppInit.columnIds[AppInit.columnIds.length - 1];
		assertTrue(id > 100);
		assertEquals("Mood", AppInit.getFieldDescriptor(id).caption);
		assertEquals(21, AppInit.getFieldDescriptor(id).type);
		assertNotNull(adv.findPreference("pref_column_list_" + id));
		// the item editor lists its fields in this order
		assertTrue(java.util.Arrays.asList(AppInit.getEditFieldsOrder(context)).contains("" + id));

		// rename and hide through the field's own rows
		EditTextPreference name = (EditTextPreference) adv.findPreference("pref_column_name_" + id);
		// setText changes the preference without opening its dialog, and the field's caption
		// follows it.
		name.setText("Feeling");
		assertEquals("Feeling", AppInit.getFieldDescriptor(id).caption);
		// getBoolean defaults to true here, so reading false shows the tap saved the field as
		// hidden.
		click(adv, "pref_column_visible_" + id);
		assertFalse(prefs.getBoolean("pref_column_visible_" + id, true));
		assertFalse(AppInit.getFieldDescriptor(id).enabled);

		// delete, then recover
		adv.onOptionsItemSelected(new RoboMenuItem(R.id.menu_pref_delete));
		idle();
		// Row 0 of the delete list is chosen. The checks that follow need it to be the new field,
		// which must then leave the selected columns and lose its rows on the screen.
		choose(0);
		assertFalse(AppInit.isColumnIdSelected(id));
		assertNull(adv.findPreference("pref_column_name_" + id));
		click(adv, "pref_action_recover_field");
		choose(0);
		assertTrue(AppInit.isColumnIdSelected(id));
		assertEquals("Feeling", AppInit.getFieldDescriptor(id).caption);
	}

	@Test
	public void fieldCountAndIcons() throws Exception {
		ShelfPreferences fields = screen("pref_menu_fields");
		click(fields, "pref_scr_fields");
		ShelfPreferences adv = open(fields);
		int id = 0;
		// Takes the first field that shows a count row. id stays 0 if none does, and the next
		// check fails.
		for (int c : AppInit.columnIds) if (id == 0 && adv.findPreference("pref_column_count_" + c) != null) id = c;
		assertTrue(id > 0);
		click(adv, "pref_column_count_" + id);
		android.widget.NumberPicker picker = (android.widget.NumberPicker) shadowOf(dialog()).getView();
		// The count dialog's view is the NumberPicker itself. Pressing OK saves 3 to the
		// preference and to the descriptor's step.
		picker.setValue(3);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(3, prefs.getInt("pref_column_count_" + id, 0));
		assertEquals(3, AppInit.getFieldDescriptor(id).step);

		int pinned = 0;
		for (int c : AppInit.columnIds) if (pinned == 0 && adv.findPreference("pref_column_icon_" + c) != null) pinned = c;
		assertTrue(pinned > 0);
		// a tap on the phone: the grids are in touch mode, where showing them selects no icon
		new android.app.Instrumentation().setInTouchMode(true);
		click(adv, "pref_column_icon_" + pinned);
		android.widget.GridView grid = (android.widget.GridView) shadowOf(dialog()).getView().findViewById(R.id.icon_select_grid);
		// Position 2 of the icon grid saves iconSet[2] under the _true key. Position 1 of the
		// emoji grid in the latest dialog saves emojiSet[1] under the _false key.
		grid.performItemClick(null, 2, 2);
		idle();
		assertEquals(FieldConstants.iconSet[2], prefs.getInt("pref_column_icon_" + pinned + "_true", 0));
		android.widget.GridView emoji = (android.widget.GridView) shadowOf(dialog()).getView().findViewById(R.id.icon_select_emoj);
		emoji.performItemClick(null, 1, 1);
		idle();
		assertEquals(FieldConstants.emojiSet[1], prefs.getInt("pref_column_icon_" + pinned + "_false", 0));
	}

	@Test
	public void listValueRenamedAndMergedInEditValues() throws Exception {
		ContentResolver cr = context.getContentResolver();
		int list = 0;
		AppInit.init(context);
		// Finds the first field of type 21, the type the add-field test gets for List.
		for (int c : AppInit.columnIds) if (list == 0 && AppInit.getFieldDescriptor(c).type == 21) list = c;
		assertTrue(list > 0);
		android.content.ContentValues v = new android.content.ContentValues();
		v.put("_title", "Dune");
		v.put(ColumnNames.columnName(list, 1), "SF");
		cr.insert(ShelfContentProvider.itemUri, v);
		v.put("_title", "Emma");
		v.put(ColumnNames.columnName(list, 1), "Classic");
		cr.insert(ShelfContentProvider.itemUri, v);

		ShelfPreferences fields = screen("pref_menu_fields");
		click(fields, "pref_scr_fields");
		ShelfPreferences adv = open(fields);
		click(adv, "pref_column_list_" + list);
		ShelfEditValues values = open(adv);
		assertEquals(list, values.getIntent().getIntExtra("column_id", 0));
		ListAdapter rows = values.getListAdapter();
		int sf = -1;
		for (int i = 0; i < rows.getCount(); i++) if ("SF".equals(((Cursor) rows.getItem(i)).getString(((Cursor) rows.getItem(i)).getColumnIndex("_title")))) sf = i;
		assertTrue(sf >= 0);
		// The context handlers read the position and row id from menuItem's menu info. The merge
		// reuses SF's row id, which the rename kept.
		values.onContextItemSelected(menuItem(R.id.menu_value_rename, sf, rows.getItemId(sf)));
		idle();
		type("Science Fiction");
		values.onContextItemSelected(menuItem(R.id.menu_value_merge, sf, rows.getItemId(sf)));
		idle();
		AlertDialog merge = dialog();
		int classic = -1;
		// The merge dialog lists the titles as strings. Classic's position is chosen and
		// confirmed, leaving one value.
		for (int i = 0; i < merge.getListView().getCount(); i++) if ("Classic".equals(merge.getListView().getItemAtPosition(i))) classic = i;
		choose(classic);
		Cursor c = cr.query(ContentUris.withAppendedId(ShelfContentProvider.valuesUri, list), null, null, null, null);
		assertEquals(1, c.getCount());
		c.close();
	}

	/**
	 * Supplies the AdapterContextMenuInfo a list's context menu carries, with no target view.
	 */
	static RoboMenuItem menuItem(int id, final int position, final long rowId) {
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, rowId);
			}
		};
	}

	@Test
	public void maintenanceResetsAndRecreates() throws Exception {
		ContentResolver cr = context.getContentResolver();
		ProviderItemsTest.addItem(cr, "Dune", "1", "Books", true);
		// Grid size is 0 before the reset, so reading 2 afterwards shows the reset rewrote it.
		prefs.edit().putInt("pref_grid_size", 0).commit();
		ShelfPreferences maint = screen("pref_scr_maintenance");
		assertEquals(ShelfPreferencesReset.class, maint.getClass());
		click(maint, "pref_action_images_clear");
		press(AlertDialog.BUTTON_POSITIVE);
		// Clearing images leaves the screen open, but each reset below finishes it, so screen
		// builds a new chain before the next reset.
		assertFalse(maint.isFinishing());
		click(maint, "pref_action_reset_settings");
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(maint.isFinishing());
		assertEquals(2, prefs.getInt("pref_grid_size", 0));

		maint = screen("pref_scr_maintenance");
		click(maint, "pref_action_reset_data");
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(maint.isFinishing());
		// Dune was the only item, and resetting the data leaves none.
		assertEquals(0, new ItemDatabase2(context).countItems());

		maint = screen("pref_scr_maintenance");
		click(maint, "pref_action_recreate_data");
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(maint.isFinishing());
	}

	@Test
	public void fieldsScreenCleansTextAndLookups() throws Exception {
		ContentResolver cr = context.getContentResolver();
		long id = ProviderItemsTest.addItem(cr, "the hobbit", "1", "Books", true);
		ShelfPreferences fields = screen("pref_menu_fields");
		click(fields, "pref_action_clean_text");
		press(AlertDialog.BUTTON_POSITIVE);
		String title = "the hobbit";
		// The clean finishes after the click returns. The title is polled every 20 ms, up to 100
		// times, until it changes.
		for (int i = 0; i < 100 && title.equals("the hobbit"); i++) { Thread.sleep(20); title = title(cr, id); }
		assertEquals("Hobbit", title); // capitals, leading "the" dropped
		click(fields, "pref_action_clean_lookups");
		press(AlertDialog.BUTTON_POSITIVE);
		click(fields, "pref_reverse_contributors");
		assertTrue(AppInit.reverseContributors);
	}

	static String title(ContentResolver cr, long id) {
		// Scans the whole item list for the id and returns null if that item is gone.
		Cursor c = cr.query(ShelfContentProvider.itemUri, null, null, null, null);
		String t = null;
		while (c.moveToNext()) if (c.getLong(c.getColumnIndex("_id")) == id) t = c.getString(c.getColumnIndex("_title"));
		c.close();
		return t;
	}

	@Test
	public void backupThenRestoreFromBackupScreen() throws Exception {
		// External storage is marked as mounted so that the backup has a place to write.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		ContentResolver cr = context.getContentResolver();
		ProviderItemsTest.addItem(cr, "Dune", "1", "Books", true);
		ShelfPreferences backup = screen("pref_scr_backup_restore");
		assertEquals(ShelfPreferencesBackup.class, backup.getClass());
		click(backup, "pref_action_backup");
		// The progress dialog is polled up to 250 times at 20 ms each, idling every time so that
		// its dismissal runs.
		for (int i = 0; i < 250 && dialog().isShowing(); i++) { Thread.sleep(20); idle(); } // the progress dialog
		assertFalse(dialog().isShowing());
		ProviderItemsTest.addItem(cr, "Emma", "2", "Books", false);
		assertEquals(2, new ItemDatabase2(context).countItems());

		click(backup, "pref_action_restore_db");
		// getListView is null for a dialog without a list. When several backups exist, row 0 is
		// chosen.
		if (dialog().getListView() != null) choose(0); // several backups: the latest
		press(AlertDialog.BUTTON_POSITIVE);
		for (int i = 0; i < 250 && !backup.isFinishing(); i++) { Thread.sleep(20); idle(); }
		assertTrue(backup.isFinishing());
		// The restore brings back the backup taken with Dune alone, so Emma is gone and one item
		// remains.
		assertEquals(1, new ItemDatabase2(context).countItems());
	}

	@Test
	public void accountSignInAndOut() throws Exception {
		prefs.edit().putString(SignInState.PREF_ACCOUNT, "ann@example.org").commit();
		// A saved account name alone leaves sign-out disabled.
		SignInState.refreshState(context);
		ShelfPreferences user = screen("pref_menu_user");
		assertFalse(user.findPreference("pref_signout").isEnabled());
		click(user, "pref_signin");
		org.robolectric.shadows.ShadowActivity.IntentForResult signIn = shadowOf(user).getNextStartedActivityForResult();
		// The sign-in screen is built from the intent the settings screen started. Its result code
		// and data are then handed back as an activity result.
		Activity service = Robolectric.buildActivity(SignInActivity.class, signIn.intent).setup().get();
		shadowOf(user).receiveResult(signIn.intent, shadowOf(service).getResultCode(), shadowOf(service).getResultIntent());
		idle();
		assertTrue(SignInState.isLoggedIn());
		assertEquals(2, AppInit.loginState);
		assertTrue(user.findPreference("pref_signout").isEnabled());
		click(user, "pref_signout");
		press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(SignInState.isLoggedIn());
		assertFalse(user.findPreference("pref_signout").isEnabled());
	}

	@Test
	public void storeScreenKeepsItsHelpRows() throws Exception {
		ShelfPreferences store = screen("pref_menu_iap");
		assertEquals(ShelfPreferencesIAP.class, store.getClass());
		click(store, "pref_email_dev");
		assertNotNull(shadowOf(store).getNextStartedActivity());
		click(store, "pref_action_sync_central");
		assertTrue(dialog().isShowing());
	}

	@Test
	public void maintenanceMovesTheDataFolder() throws Exception {
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		java.io.File old = new java.io.File(com.evvinia.lib.utility.FileCache.getExternalDir(), "shelf/images/a.jpg");
		old.getParentFile().mkdirs();
		assertTrue(old.createNewFile());
		try {
			ShelfPreferences maint = screen("pref_scr_maintenance");
			click(maint, "pref_alt_sdcard_folder");
			type("shelf2");
			// The neutral button moves the data as well. The test then waits up to 5 s for the
			// move screen to finish.
			press(AlertDialog.BUTTON_NEUTRAL); // move the data as well
			MoveImagesProgress move = open(maint);
			for (int i = 0; i < 250 && !move.isFinishing(); i++) { Thread.sleep(20); idle(); }
			assertTrue(move.isFinishing());
			assertEquals("shelf2", prefs.getString("pref_alt_sdcard_folder", ""));
			assertTrue(new java.io.File(com.evvinia.lib.utility.FileCache.getExternalDir(), "shelf2/images/a.jpg").exists());
			assertFalse(old.exists());
		} finally {
			// Resets the static folder and the paths derived from it even when the test fails, so
			// later tests use the default folder.
			AppInit.altSdcardFolder = "";
			AppInit.syncUtilityPaths();
		}
	}

	@Test
	public void miscScreenMovesImagesToTheSdCard() throws Exception {
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		// Location 0 is set both in the preferences and in AppInit's static, so the screen starts
		// from it whatever an earlier test left.
		prefs.edit().putInt("pref_images_location", 0).commit();
		AppInit.imagesLocation = 0;
		java.io.File image = new java.io.File(ShelfStorage.getStoragePath(context), "7.jpg");
		image.getParentFile().mkdirs();
		assertTrue(image.createNewFile());
		ShelfPreferences misc = screen("pref_menu_misc");
		click(misc, "pref_images_location");
		press(AlertDialog.BUTTON_POSITIVE);
		MoveImagesProgress move = open(misc);
		for (int i = 0; i < 250 && !move.isFinishing(); i++) { Thread.sleep(20); idle(); }
		assertEquals(1, prefs.getInt("pref_images_location", 0));
		// Confirming moves 7.jpg from the storage path to the root path and saves location 1.
		assertTrue(new java.io.File(ShelfStorage.getRootPath(), "7.jpg").exists());
		assertFalse(image.exists());
	}
}
