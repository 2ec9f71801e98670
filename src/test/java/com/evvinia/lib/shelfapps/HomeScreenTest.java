/*
 * Drives the home screen activity under Robolectric the way a user would. Each test builds the
 * screen through the home helper, which sets it up and then drains the main looper. The test then
 * clicks views, menu items or dialog rows and checks which screen was asked to open and with which
 * request code. Shared app settings are initialised before each test, and preferences are cleared
 * and reloaded after it. The controller field holds the last built activity so the teardown can
 * pause, stop and destroy it. The share hub helper grants the manifest's permissions and reports
 * the device online before building that screen.
 */
package com.evvinia.lib.shelfapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.Gallery;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The home screen's own jobs, done from the screen as a user would. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
	/**
	 * Read once per test instance, and JUnit 4 makes a new instance for each test method, so every
	 * test starts from fresh fields.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private ContentResolver cr;
	/**
	 * Assigned only by home, so it refers to the last activity built; a test that builds a second
	 * home screen must destroy the first one itself.
	 */
	private ActivityController<ShelfAppHome> controller;

	@Before
	public void setUp() {
		AppInit.init(app);
		cr = app.getContentResolver();
	}

	@After
	public void restore() {
		// Stays null in tests that never call home, such as the connect screen test, so the
		// lifecycle calls are skipped there.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		// Preferences are cleared before the reload, so the reload does not read back values such
		// as the autostart screen or favourites that a test wrote.
		AppInit.getPreferences(app).edit().clear().commit();
		StartPathTest.loadSettings();
	}

	private ShelfAppHome home(Intent intent) {
		// setup() runs create, start and resume; idling afterwards runs whatever the screen posted
		// during those steps, so posted layout work has finished before the caller looks at views.
		controller = Robolectric.buildActivity(ShelfAppHome.class, intent).setup();
		idle();
		return controller.get();
	}

	private static void idle() {
		// Runs every task queued on the main looper so far; tests call it after any action whose
		// effect is posted rather than done at once.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screen the home screen opened last, with the request code it asked for. */
	private static ShadowActivity.IntentForResult opened(ShelfAppHome home) {
		// Clearing after reading means a later call sees only screens started after this one, and
		// returns null when nothing new was started, which the autostart and unset-quicklist
		// checks rely on.
		ShadowActivity.IntentForResult next = shadowOf(home).getNextStartedActivityForResult();
		shadowOf(home).clearNextStartedActivities();
		return next;
	}

	private static void assertOpened(ShelfAppHome home, Class<?> screen, int requestCode) {
		ShadowActivity.IntentForResult next = opened(home);
		assertEquals(screen.getName(), next.intent.getComponent().getClassName());
		assertEquals(requestCode, next.requestCode);
	}

	/** Picks the entry with this text in the dialog shown last (a list, or a single choice then OK). */
	private static void choose(String text) {
		// The loop assumes the text is present; when no entry matches, getItem runs past the end
		// and throws, failing the test.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		int i = 0;
		while (!text.contentEquals(dialog.getListView().getAdapter().getItem(i).toString())) i++;
		shadowOf(dialog).clickOnItem(i);
		// A single-choice dialog applies its choice only on OK, while a plain list dialog has no
		// visible positive button and acts on the item click alone.
		if (dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility() == View.VISIBLE) {
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		idle();
	}

	/**
	 * The click goes to the parent of the given view, because the parent is the tappable area that
	 * holds a label such as a count.
	 */
	private void click(ShelfAppHome home, int viewId) {
		((View) home.findViewById(viewId).getParent()).performClick();
		idle();
	}

	/** Updated receipts (10309) reach the home screen's own case, which lays out its quicklists again. */
	@Test
	public void receiptsUpdateRefreshesTheHomeScreen() {
		ShelfAppHome home = home(new Intent(app, ShelfAppHome.class));
		// Turned off before the update message so the relayout has a changed setting to apply; the
		// second quicklist area becoming GONE shows the handler laid the lists out again.
		AppInit.displayQuicklist2 = false;
		// The callback goes through the screen's own handler, and the idle that follows lets that
		// handler run before the visibility check.
		new com.evvinia.lib.utility.SyncCallback(0, 10309, "", home.handler).finish();
		idle();
		assertEquals(View.GONE, home.findViewById(R.id.app_quicklist_2_area).getVisibility());
	}

	@Test
	public void autostartOpensItsScreenOnTheFirstCallOnly() {
		// With autostart screen 1 and the "firstCall" extra, the home screen opens the shelf list
		// (request 10219) before building its own layout, so app_shelf_count does not exist yet.
		ShelfPreferences.setAutostartScreen(app, 1);
		ShelfAppHome home = home(new Intent(app, ShelfAppHome.class).putExtra("firstCall", "1"));
		assertOpened(home, ShelfList.class, 10219);
		assertNull(home.findViewById(R.id.app_shelf_count));
		// back from the shelves the home screen is built
		shadowOf(home).receiveResult(new Intent(home, ShelfList.class), 0, null);
		idle();
		assertTrue(home.findViewById(R.id.app_shelf_count) != null);
		// Destroyed here because home overwrites controller, and the teardown would only destroy
		// the second screen.
		controller.pause().stop().destroy();
		// a later call (no firstCall) shows the home screen at once
		home = home(new Intent(app, ShelfAppHome.class));
		assertNull(opened(home));
	}

	@Test
	public void homeMenuSetsAutostartAndClearsTheLists() {
		ShelfAppHome home = home(new Intent(app, ShelfAppHome.class));
		// The home menu opens a list; choosing the autostart entry opens a single-choice list in
		// which "Favourite" is stored as 2, both in AppInit.autostartScreen and as the preference
		// string "2".
		shadowOf(home).clickMenuItem(R.id.menu_shelf_home);
		idle();
		choose(app.getString(R.string.pref_autostart_screen));
		choose("Favourite");
		assertEquals(2, AppInit.autostartScreen);
		assertEquals("2", AppInit.getPreferences(app).getString("pref_autostart_screen", ""));

		// Slots 0 and 1 both end up with flags 1; the quicklist clear resets only slot 1, and the
		// later favourites clear resets slot 0.
		AppInit.saveFavourite(app, 0, 1, 0, 0, false, "");
		AppInit.saveFavourite(app, 1, 1, 0, 0, false, "");
		shadowOf(home).clickMenuItem(R.id.menu_shelf_home);
		idle();
		choose(app.getString(R.string.menu_home_quicklist_clear));
		assertEquals(1, AppInit.getFavourite(app, 0).flags);
		assertEquals(0, AppInit.getFavourite(app, 1).flags);
		shadowOf(home).clickMenuItem(R.id.menu_shelf_home);
		idle();
		choose(app.getString(R.string.menu_home_favourites_clear));
		assertEquals(0, AppInit.getFavourite(app, 0).flags);
	}

	@Test
	public void quicklistGalleryShowsTheShelfAndOpensAnItem() {
		// Only the two Books items belong to the shelf saved in quicklist slot 1, so the gallery
		// holds 2 entries and the Essays item is left out; the count label shows the same 2.
		ProviderItemsTest.addItem(cr, "Dune", "1", "Books", true);
		ProviderItemsTest.addItem(cr, "Emma", "2", "Books", true);
		ProviderItemsTest.addItem(cr, "Walden", "3", "Essays", true);
		AppInit.saveFavourite(app, 1, 2, ProviderItemsTest.shelfId(cr, "Books"), 0, false, "");
		ShelfAppHome home = home(new Intent(app, ShelfAppHome.class));
		Gallery gallery = (Gallery) home.findViewById(R.id.app_quicklist);
		assertEquals(2, gallery.getAdapter().getCount());
		assertEquals("2", ((android.widget.TextView) home.findViewById(R.id.app_quicklist_count)).getText().toString());
		// a tap on an item opens the editor on it
		long id = gallery.getAdapter().getItemId(0);
		gallery.performItemClick(null, 0, id);
		ShadowActivity.IntentForResult edit = opened(home);
		assertEquals(Intent.ACTION_EDIT, edit.intent.getAction());
		assertEquals(ContentUris.withAppendedId(ShelfContentProvider.itemUri, id), edit.intent.getData());
	}

	@Test
	public void shelvesFavouriteAndQuicklistsOpenTheirScreens() {
		ProviderItemsTest.addItem(cr, "Dune", "1", "Books", true);
		long books = ProviderItemsTest.shelfId(cr, "Books");
		// Slot 0 (flags 2, Books) is the favourite and slot 1 (flags 3, query "dune") is the first
		// quicklist. Slot 2 (flags 2, Books, value 7) is the second quicklist, which opens the
		// filter with search_type "7". Slot 3 is never saved.
		AppInit.saveFavourite(app, 0, 2, books, 0, false, "");
		AppInit.saveFavourite(app, 1, 3, 0, 0, false, "dune");
		AppInit.saveFavourite(app, 2, 2, books, 7, false, "");
		ShelfAppHome home = home(new Intent(app, ShelfAppHome.class));
		click(home, R.id.app_shelf_count);
		assertOpened(home, ShelfList.class, 10219);
		click(home, R.id.app_favourite_count);
		ShadowActivity.IntentForResult shelf = opened(home);
		assertEquals(ShelfItems.class.getName(), shelf.intent.getComponent().getClassName());
		assertEquals(books, shelf.intent.getLongExtra("_id", -1));
		assertEquals("Books", shelf.intent.getStringExtra("_title"));
		click(home, R.id.app_quicklist_count);
		ShadowActivity.IntentForResult search = opened(home);
		assertEquals(ShelfItemSearch.class.getName(), search.intent.getComponent().getClassName());
		assertEquals("dune", search.intent.getStringExtra("query"));
		// Called directly with a null view, since the click helper is only used for the labelled
		// areas above.
		home.view_quicklist_2_clicked(null);
		ShadowActivity.IntentForResult filter = opened(home);
		assertEquals(ShelfItemFilter.class.getName(), filter.intent.getComponent().getClassName());
		assertEquals("7", filter.intent.getStringExtra("search_type"));
		// an unset list opens nothing
		home.view_quicklist_3_clicked(null);
		assertNull(opened(home));
	}

	@Test
	public void optionsAndHelp() {
		ShelfAppHome home = home(new Intent(app, ShelfAppHome.class));
		shadowOf(home).clickMenuItem(R.id.menu_shelf_options);
		// Options open the preferences screen with request code 10104, the same code the drawer's
		// share entry uses below.
		assertOpened(home, ShelfPreferences.class, 10104);
		shadowOf(home).clickMenuItem(R.id.menu_help);
		idle();
		choose(app.getString(R.string.menu_help_tips));
		AlertDialog tips = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.dlg_help_tips_title), shadowOf(tips).getTitle().toString());
		shadowOf(home).clickMenuItem(R.id.menu_help);
		idle();
		choose(app.getString(R.string.menu_help_faq));
		// The FAQ entry opens a web page through ACTION_VIEW instead of a dialog; the assertion
		// message prints the URL if the check fails.
		Intent page = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertTrue(page.getDataString(), page.getDataString().contains("action-info"));
	}

	/** The share hub, online and with the permissions it asks for granted (a phone grants only those the manifest declares). */
	private ShelfShare shareHub(Intent intent) throws Exception {
		// Grants every permission listed in the package's requestedPermissions, so the hub's
		// permission checks pass.
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A network with the INTERNET capability is set on the active network, so the hub sees the
		// device as online.
		NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
		shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), online);
		return Robolectric.buildActivity(ShelfShare.class, intent).setup().get();
	}

	/** The drawer's share entry opens the share hub, whose Cloud row (signed in) opens the cloud sync. */
	@Test
	public void drawerShareEntryReachesTheCloud() throws Exception {
		ShelfAppHome home = home(new Intent(app, ShelfAppHome.class));
		assertTrue(home.getActionBar() != null && home.getActionBar().isShowing()); // the menu's overflow is reachable without a menu key
		home.openOptionsMenu();
		Menu menu = shadowOf(home).getOptionsMenu();
		// On the home screen itself the drawer's home entry is hidden while the connect entry is
		// shown.
		assertFalse(menu.findItem(R.id.menu_drawer_home).isVisible());
		assertTrue(menu.findItem(R.id.menu_drawer_connect).isVisible());
		menu.performIdentifierAction(R.id.menu_drawer_connect, 0);
		ShadowActivity.IntentForResult hub = opened(home);
		assertEquals(ShelfShare.class.getName(), hub.intent.getComponent().getClassName());
		assertEquals(10104, hub.requestCode);
		// Signing in before the hub is built makes the Cloud row at position 2 lead to
		// ConnectCloud; the finally block signs out so later tests start signed out.
		SignInState.signIn(app, "ann@example.org");
		try {
			ShelfShare share = shareHub(hub.intent);
			share.getItemListView().performItemClick(null, 2, 2);
			idle();
			assertEquals(ConnectCloud.class.getName(), shadowOf(share).getNextStartedActivity().getComponent().getClassName());
		} finally {
			SignInState.signOut();
		}
	}

	/** The connect screen (opened by the home screen's connect prompt): each action opens its screen. */
	@Test
	public void connectScreenActionsOpenTheirScreens() throws Exception {
		java.lang.reflect.Field adapter = app.bluetooth.BluetoothHelper.class.getDeclaredField("wrapper");
		adapter.setAccessible(true);
		adapter.set(null, null); // this test's Bluetooth adapter, not one kept from an earlier class
		SignInState.signOut(); // so HTTP asks for the sign-in first
		ShelfShare share = shareHub(new Intent(app, ShelfShare.class));
		// Rows 0 to 4 in list order. Rows 3 and 4 both open ConnectDevices and are told apart by
		// the "method" extra, which equals i - 2, so 1 and 2.
		String[] screens = { ExportAssign.class.getName(), ImportAssign.class.getName(), SignInActivity.class.getName(),
				ConnectDevices.class.getName(), ConnectDevices.class.getName() };
		for (int i = 0; i < screens.length; i++) {
			share.getItemListView().performItemClick(null, i, i);
			idle();
			Intent next = shadowOf(share).getNextStartedActivity();
			if (i == 4) { // Bluetooth off: asked to turn it on first, then the link opens
				assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, next.getAction());
				// Once the shadow adapter is enabled, the second click on row 4 skips the enable
				// request and opens the link screen.
				shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
				share.getItemListView().performItemClick(null, i, i);
				next = shadowOf(share).getNextStartedActivity();
			}
			assertEquals(screens[i], next.getComponent().getClassName());
			if (i >= 3) assertEquals(i - 2, next.getIntExtra("method", 0));
		}
	}
}
