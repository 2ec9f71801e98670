/*
 * Drives cloud sync end to end against a LocalServer. setUp starts the server, registers the
 * content provider, and gives the shadowed network the internet and unmetered capabilities. It
 * then stores the server URL and an account, initialises AppInit and AppPrefs, signs in through
 * SignInActivity and runs a full CloudSync, so every test begins signed in. Tests add items
 * through the provider, run CloudSync2 with a flag value and read the server's in-memory store
 * through cloud(). Screen tests click through ConnectCloud and the settings screens, polling the
 * main looper until background work reports back.
 */
package com.evvinia.lib.shelfapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.preference.PreferenceManager;

import com.evvinia.lib.centraldata.AppPrefs;
import com.evvinia.lib.centraldata.CloudRequests;
import com.evvinia.lib.centraldata.LocalServer;
import com.evvinia.lib.centraldata.ServerConfig;
import com.evvinia.lib.utility.NetUtils;
import com.evvinia.lib.utility.ServerSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

/**
 * Cloud sync through the program's own classes (CloudSync2, ShelfSyncManager, centraldata
 * CloudSync) against the server stand-in, signed in through the sign-in stand-in; and
 * ShelfSyncManager's pull of one item as the phone link runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncRoundTripTest {
	private LocalServer server;
	private Context context;
	private ContentResolver cr;

	@Before
	public void setUp() throws Exception {
		server = LocalServer.start();
		Robolectric.setupContentProvider(ShelfContentProvider.class, "com.evvinia.lib.shelfapps.provider");
		context = RuntimeEnvironment.getApplication();
		cr = context.getContentResolver();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
		shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
		shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(ServerConfig.PREF_SERVER_URL, server.baseUrl())
				.putString(SignInState.PREF_ACCOUNT, "ann@example.org").commit();
		AppInit.init(context);
		AppPrefs.init(context);
		Robolectric.buildActivity(SignInActivity.class).setup();
		assertTrue(SignInState.isLoggedIn());
		CloudSync.runFullSync(context, new ServerSession(context), null);
	}

	@After
	public void tearDown() {
		server.stop();
		ServerConfig.setBaseUrl("");
	}

	private long addItem(String title, String code) {
		return ProviderItemsTest.addItem(cr, title, code, "Books", false);
	}

	/** The item's title as the sync lists it, null when the item is gone (or only its deletion is kept). */
	private String title(long id) throws Exception {
		for (ShelfItem item : new ShelfSyncManager(context).queryLocalItems(false)) {
			if (item.id == id && item.flags == 0) return item.title;
		}
		return null;
	}

	private int itemCount() {
		// The long count is narrowed to int; these tests hold only a handful of items.
		return (int) new ItemDatabase2(context).countItems();
	}

	private void run(int flags) throws Exception {
		CloudSync2 sync = new CloudSync2(context, new ServerSession(context));
		// join blocks until the sync's background work ends, so the checks that follow see its
		// result; an empty errorMessage is the only success test.
		sync.startAsync(flags, true).join();
		assertEquals("", sync.errorMessage);
	}

	private CloudRequests.Store cloud() {
		// The server keys its stores by the URL CloudSync builds from the {cloud}:{appD} template,
		// so building it the same way gives the map key; the lookup returns null when no store
		// exists under it.
		return server.cloud.stores.get(com.evvinia.lib.centraldata.CloudSync.buildRequestUrl(0, "{cloud}:{appD}"));
	}

	@Test
	public void copyToCloudThenFromCloudIntoAnEmptyStore() throws Exception {
		long dune = addItem("Dune", "9780441013593");
		long emma = addItem("Emma", "9780141439587");
		// After the run with flag value 177 both local items are in the cloud store, which is
		// keyed by local item id, as the code lookup by dune shows.
		run(177);
		assertEquals(2, cloud().items.size());
		assertEquals("9780441013593", cloud().items.get(dune).code);

		// Clearing the local database leaves the cloud untouched, so the run with 178 must bring
		// both items back under their original ids.
		new ItemDatabase(context).clearAll();
		assertEquals(0, itemCount());
		run(178);
		assertEquals(2, itemCount());
		assertEquals("Dune", title(dune));
		assertEquals("Emma", title(emma));
	}

	@Test
	public void twoWaySyncCarriesAChangeAndADelete() throws Exception {
		long dune = addItem("Dune", "9780441013593");
		long emma = addItem("Emma", "9780141439587");
		// 51 is the flag value of the two-way runs; after the first one both items are in the
		// cloud.
		run(51);
		assertEquals(2, cloud().items.size());

		// another device renames Dune and deletes Emma in the cloud
		CloudRequests.Item remoteDune = cloud().items.get(dune);
		// The raw cloud call is built by hand with the app's key and shelf type, so the cloud
		// changes as another device would change it, bypassing the local database.
		String call = ServerConfig.controlUrls[0] + "shelfcloudcall.php?e=" + AppPrefs.appKey + "&a=" + AppPrefs.shelfType;
		// One second in the future, so the cloud's copies are newer than the local ones and the
		// next sync takes them.
		String later = com.evvinia.lib.utility.DateFormats.formatTimestamp(System.currentTimeMillis() + 1000);
		// regud rewrites Dune's record with the same code and with only its title inside the data
		// swapped.
		NetUtils.fetchUrl(call + "&action=regud&id=" + dune + "&cd=" + remoteDune.code + "&sh=Books&fg=0&dm=" + NetUtils.urlEncode(later)
				+ "&va=" + NetUtils.urlEncode(remoteDune.data.replace("[|-U-|]Dune[|-U-|]", "[|-U-|]Dune Messiah[|-U-|]")), false, "UTF-8");
		// regdd with flags 1 marks Emma deleted in the cloud; after the sync title(emma) returns
		// null.
		NetUtils.fetchUrl(call + "&action=regdd&id=" + emma + "&fg=1&dm=" + NetUtils.urlEncode(later), false, "UTF-8");
		run(51);
		assertEquals("Dune Messiah", title(dune));
		assertEquals(null, title(emma));

		// and a change made here (later than the cloud's) reaches the cloud
		Thread.sleep(2000);
		ContentValues v = new ContentValues();
		v.put("_title", "Children Of Dune");
		cr.update(ContentUris.withAppendedId(ShelfContentProvider.itemUri, dune), v, null, null);
		run(51);
		assertTrue(cloud().items.get(dune).data.contains("Children Of Dune"));
		// The cloud record's date has moved off later, which shows the local edit was uploaded.
		assertFalse(cloud().items.get(dune).modified.equals(later));
	}

	/**
	 * The phone link's pull of an item (its data or its image) leaves the part this phone holds newer
	 * as it is, still to be sent.
	 */
	@Test
	public void aPullLeavesTheNewerPartHereToBeSent() throws Exception {
		// Two local items with the same code; theirs plays the other phone's item, and its data is
		// sent back in the reply.
		long mine = addItem("Dune Messiah", "9780441013593");
		long theirs = addItem("Dune", "9780441013593");
		ShelfSyncManager sync = new ShelfSyncManager(context);
		// The reply joins rem-gti-end, theirs' id, 0, xx and theirs' item data as readItemData
		// returns it, with ]=] between the fields.
		String reply = "rem-gti-end]=]" + theirs + "]=]0]=]xx]=]" + sync.readItemData(theirs);
		// With primaryCode 12 and secondaryCode 11 the data is not taken: the title stays "Dune
		// Messiah" and primaryCode keeps its 12.
		SyncAction newerImageThere = pull(sync, mine, theirs, 12, 11, reply);
		assertEquals("Dune Messiah", title(mine));
		assertEquals(12, newerImageThere.primaryCode);

		// With the codes swapped the data is taken, so the title becomes "Dune", and secondaryCode
		// keeps its 12.
		SyncAction newerDataThere = pull(sync, mine, theirs, 11, 12, reply);
		assertEquals("Dune", title(mine));
		assertEquals(12, newerDataThere.secondaryCode);
	}

	/** The link's pull of the other phone's item into the local one, with these data and image codes. */
	private static SyncAction pull(ShelfSyncManager sync, long local, long remote, int primaryCode, int secondaryCode, String reply) throws Exception {
		SyncAction action = new SyncAction();
		action.local = new ShelfItem();
		action.local.id = local;
		action.remote = new ShelfItem();
		action.remote.id = remote;
		action.primaryCode = primaryCode;
		action.secondaryCode = secondaryCode;
		// Only the ids and the two codes are set on the action; applyRemoteUpdate must report
		// true, and the codes it leaves behind are what the callers check.
		assertTrue(sync.applyRemoteUpdate(action, false, reply, true));
		return action;
	}

	@Test
	public void syncBothWaysFromTheConnectCloudScreen() throws Exception {
		addItem("Dune", "9780441013593");
		// The screen syncs in the background, so after the click and the confirmation the test
		// idles the main looper in 100 ms steps, up to about 10 seconds, until the follow-up
		// button appears.
		ConnectCloud screen = Robolectric.buildActivity(ConnectCloud.class).setup().get();
		screen.findViewById(R.id.copy_sync_cloud).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		for (int i = 0; i < 100 && screen.findViewById(R.id.btn_connect_new_action) == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, cloud().items.size());
		screen.findViewById(R.id.btn_connect_new_action).performClick();
		// The loop does not idle the looper, so shelfCount is updated off the main thread; one
		// looper pass afterwards lets the screen refresh its texts.
		for (int i = 0; i < 50 && AppPrefs.shelfCount == 0; i++) Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		String capacity = ((TextView) screen.findViewById(R.id.txt_cloud_capacity)).getText().toString();
		// The capacity text must contain the count 1 and the refresh interval; passing capacity as
		// the message shows the text on failure.
		assertTrue(capacity, capacity.contains("1") && capacity.contains("" + AppPrefs.refreshInterval));
		String last = ((TextView) screen.findViewById(R.id.txt_last_cloud_sync)).getText().toString();
		// The last-sync line must end with " @ " and the time AppInit recorded, and that time must
		// not be empty.
		assertTrue(last, !AppInit.lastCloudSync.isEmpty() && last.endsWith(" @ " + AppInit.lastCloudSync));
	}

	@Test
	public void deleteCloudDataFromTheConnectCloudScreen() throws Exception {
		addItem("Dune", "9780441013593");
		// The cloud is filled first, so the delete has something to remove.
		run(177);
		assertEquals(1, cloud().items.size());
		ConnectCloud screen = Robolectric.buildActivity(ConnectCloud.class).setup().get();
		screen.findViewById(R.id.delete_sync_cloud).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		String done = com.evvinia.lib.utility.Language.getTranslation(screen, ShelfAppResourceIds.deleting_cloud_data_done);
		// The translated done text is compared with the latest toast, polling up to about 10
		// seconds until the delete's background work posts it.
		for (int i = 0; i < 100 && !done.equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(done, ShadowToast.getTextOfLatestToast());
		// Either outcome passes: no store left, or a store with no items and no images.
		assertTrue(cloud() == null || cloud().items.isEmpty() && cloud().images.isEmpty());
		assertEquals(0, AppPrefs.shelfCount);
	}

	@Test
	public void newVersionAndCentralSettingsFromTheStoreScreen() throws Exception {
		// The server's version answer is set to these three strings; the dialog is later expected
		// to show "9.9 / 9999" and the note.
		server.cloud.latestVersion = new String[] {"9999", "9.9", "Faster sync"};
		// Central settings are keyed by the shelf type, or by "test" when the type is 0 or the
		// build channel starts with "test"; both keys below use this prefix.
		String type = AppPrefs.shelfType == 0 || com.evvinia.lib.utility.AppConfig.channel.startsWith("test") ? "test" : "" + AppPrefs.shelfType;
		// The buy link points back at the local server and keeps its {code} placeholder;
		// AppInit.itemBuyRaw must end up equal to it.
		String buy = "--INF--[|-U-|]Shop[|-V-|]" + server.baseUrl() + "shop?q={code}";
		server.cloud.centralSettings.put(type + "_webview_ver", "7");
		server.cloud.centralSettings.put(type + "_webview", buy);
		try {
			ShelfPreferences store = SettingsTest.screen("pref_menu_iap");
			SettingsTest.click(store, "pref_action_sync_central");
			SettingsTest.press(AlertDialog.BUTTON_POSITIVE);
			for (int i = 0; i < 100 && !shownText().contains("Faster sync"); i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertTrue(shownText(), shownText().contains("9.9 / 9999"));
			assertTrue(server.requests.toString().contains("action=newversion&v=0001&")); // the manifest's versionCode
			assertEquals(buy, AppInit.itemBuyRaw);
		} finally {
			SettingsTest.opened.clear();
			AppInit.getPreferences(context).edit().remove("pref_item_buy_uri").commit();
			AppInit.loadLookupPrefs(AppInit.getPreferences(context));
		}
	}

	/**
	 * Text of the latest dialog's message view, or "" when there is no dialog or no message view,
	 * so the polling condition never meets null.
	 */
	private static String shownText() {
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		TextView text = d == null ? null : (TextView) d.findViewById(android.R.id.message);
		return text == null ? "" : text.getText().toString();
	}

	@Test
	public void advancedKeyFromTheSettingsScreenIsRefused() throws Exception {
		try {
			ShelfPreferences misc = SettingsTest.screen("pref_menu_misc");
			SettingsTest.click(misc, "pref_advanced_key");
			// Typing the key sends an action=key request; the server refuses it, the invalid-key
			// toast is shown and the licence gate stays closed.
			SettingsTest.type("ABCD-1234");
			assertTrue(server.requests.toString().contains("action=key&k=ABCD-1234"));
			assertEquals(com.evvinia.lib.utility.Language.getTranslation(context, com.evvinia.lib.utility.StringIds.error_invalid_key), ShadowToast.getTextOfLatestToast());
			assertFalse(AppPrefs.isLicensed());
		} finally {
			SettingsTest.opened.clear();
		}
	}

	@Test
	public void languagePackListedDownloadedAndUsed() {
		// Registers a DE pack on the server with its name, a date and its content, which carries
		// "Jawohl" as the translation checked below.
		server.cloud.languages.put("DE", new String[] {"Deutsch", "2024-05-01",
				"[|-Y-|]__updated[|-Z-|][|-Z-|]2024-05-01[|-Y-|]ok[|-Z-|][|-Z-|]Jawohl"});
		android.content.SharedPreferences prefs = AppInit.getPreferences(context);
		prefs.edit().putString("pref_language", "DE").commit();
		// syncLanguages stores the server's list in pref_language_list, where DE appears next to
		// its name.
		CloudSync.syncLanguages(prefs);
		assertTrue(prefs.getString("pref_language_list", "").contains("DE[|-Z-|]Deutsch"));
		// languageCode is static, so it is saved here, restored in finally and the language
		// reloaded, leaving later tests in their own language.
		String before = com.evvinia.lib.utility.Language.languageCode;
		try {
			com.evvinia.lib.utility.Language.languageCode = "DE";
			AppInit.loadLanguage(context);
			assertEquals("Jawohl", com.evvinia.lib.utility.Language.getTranslation(context, com.evvinia.lib.utility.StringIds.ok));
		} finally {
			com.evvinia.lib.utility.Language.languageCode = before;
			AppInit.loadLanguage(context);
		}
	}
}
