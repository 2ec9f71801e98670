/*
 * Uploads an entry to a local server, then runs the app's code lookup and checks what it writes
 * back into items. setUp starts the server, points the app at it and narrows the lookup sources,
 * and tearDown restores them for later tests. lookUp creates an item holding only a code and runs
 * the same save-and-lookup call as the edit screen. The last test instead drives the list screen's
 * lookup menu and waits for its background work to finish.
 */
package com.evvinia.lib.shelfapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.database.Cursor;
import android.net.Uri;

import com.evvinia.lib.centraldata.CloudSync;
import com.evvinia.lib.centraldata.LocalServer;
import com.evvinia.lib.centraldata.ServerConfig;
import com.evvinia.lib.utility.NetUtils;
import com.evvinia.lib.utility.SyncCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** A code looked up from the app finds what was uploaded to the server stand-in and saves it into the item. */
@RunWith(RobolectricTestRunner.class)
public class LookupByCodeTest {
	static final String CODE = "9780441013593";
	final Context context = RuntimeEnvironment.getApplication();
	LocalServer server;

	@Before
	public void setUp() throws Exception {
		// Registers the provider under this authority so that the resolver can route
		// ShelfContentProvider.itemUri to it.
		Robolectric.setupContentProvider(ShelfContentProvider.class, "com.evvinia.lib.shelfapps.provider");
		AppInit.init(context);
		server = LocalServer.start();
		// Sends every request the app builds to the local server started just above.
		ServerConfig.setBaseUrl(server.baseUrl());
		// Only the central catalogue (source 1): the public sites cannot be reached from here.
		AppInit.codeLookupLinks.removeIf(link -> !link.rawType.equals("1"));
	}

	@After
	public void tearDown() {
		server.stop();
		// Undoes setUp and any test's own source setting, because AppInit holds these values
		// statically across tests.
		ServerConfig.setBaseUrl("");
		AppInit.codeLookupRaw = "";
		AppInit.initLookupLinks(true, null); // the full source list again for later tests
	}

	@Test
	public void lookupByCodeFillsTheItemFromTheServer() throws Exception {
		// The first row names field ids with "@" (2, 15 and 16), and the tab-separated row below
		// it gives their values.
		String table = CloudSync.escapeSyncField("@2\t@15\t@16\n" + "Dune\tFrank Herbert\tAce Books");
		// The escaped table is appended after "t=", so it is the last query parameter.
		String upload = CloudSync.buildRequestUrl(0, "{u:call}?action=addentry&c=" + CODE + "&a={app}&t=") + table;
		// The server must answer "OK" to the upload, or the lookup below has nothing to find.
		assertEquals("OK", NetUtils.fetchUrl(upload, false, "UTF-8"));

		ContentResolver cr = context.getContentResolver();
		Uri item = lookUp(CODE, true);

		String title = null, author = null, publisher = null;
		Cursor c = cr.query(item, null, null, null, null);
		while (c.moveToNext()) {
			int field = c.getInt(c.getColumnIndex("column_id"));
			String text = c.getString(c.getColumnIndex("value_text"));
			// Fields 2 and 15/16 are read from different columns, so each field is taken from the
			// column that holds its text.
			String listed = c.getString(c.getColumnIndex("lookup_value_text")); // list fields (15, 16) keep their text in lookup_values
			if (field == 2) title = text;
			if (field == 15) author = listed;
			if (field == 16) publisher = listed;
		}
		c.close();
		assertEquals("Dune", title);
		assertTrue(author, author.contains("Herbert"));
		assertEquals("Ace Books", publisher);
		// Checks that the lookup asked the server for this shelf type and code, not just that the
		// fields match.
		assertTrue(server.requests.toString().contains("action=searchentry&a=" + com.evvinia.lib.centraldata.AppPrefs.shelfType + "&c=" + CODE));
	}

	/** Adds an item holding only the code and looks it up, as the edit screen's lookup does. */
	Uri lookUp(String code, boolean found) throws Exception {
		ContentValues v = new ContentValues();
		v.put("_title", code);
		// Field 11, first value, holds the code, and the title is set to the code too, as for a
		// scanned item.
		v.put(ColumnNames.columnName(11, 1), code);
		long id = ContentUris.parseId(context.getContentResolver().insert(ShelfContentProvider.itemUri, v));
		Uri item = ContentUris.withAppendedId(ShelfContentProvider.itemUri, id);
		// The helper's result must equal found: true when the lookup filled the item, false when
		// it did not.
		assertEquals(found, ShelfDialogs.saveItemFields(context, new ImageLoader(0, null), code, null, item, true,
				new SyncCallback(0, 0, code, null), false, id, false, null));
		return item;
	}

	/** A generic source from the lookup source setting whose search rule has #BASE64# gets the code in Base64. */
	@Test
	public void base64SourceIsAskedWithTheCodesBase64() throws Exception {
		AppInit.codeLookupRaw = "ADD[|-V-|]90[|-V-|]90[|-Y-|]" + server.baseUrl() + "item/{code}[|-Y-|]#GENERIC##TYPE=1##COL=15#"
				+ "[|-U-|]UPD[|-V-|]90[|-V-|]M[|-V-|]SEARCH[|-V-|]0||--||0||--||||--||0||--||#BASE64#";
		AppInit.initLookupLinks(true, null);
		// Keeps only the source of type 90 defined just above, so the request checked below can
		// only come from it.
		AppInit.codeLookupLinks.removeIf(link -> !link.rawType.equals("90"));
		lookUp("978-0 441013593", false);
		assertTrue(server.requests.toString(), server.requests.toString().contains("item/OTc4MDQ0MTAxMzU5Mw=="));
	}

	/**
	 * Makes the active network report internet over Wi-Fi, so that the app's connectivity check
	 * lets the list lookup run.
	 */
	static void online() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
		shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
		shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
	}

	static void upload(String code, String table) {
		String upload = CloudSync.buildRequestUrl(0, "{u:call}?action=addentry&c=" + code + "&a={app}&t=") + CloudSync.escapeSyncField(table);
		assertEquals("OK", NetUtils.fetchUrl(upload, false, "UTF-8"));
	}

	/** The list's lookup menu, "empty items only": a scanned item (title = code) and one without a title are filled. */
	@Test
	public void listLookupFillsTheEmptyItems() {
		online();
		upload(CODE, "@2\n" + "Dune");
		upload("9780141439587", "@2\t@16\n" + "Emma\tPenguin");
		// The first item's title equals its code, and the second has an empty title, so both count
		// as empty for the lookup.
		long scanned = ProviderItemsTest.addItem(context.getContentResolver(), CODE, CODE, "Books", true);
		long untitled = ProviderItemsTest.addItem(context.getContentResolver(), "", "9780141439587", "Books", true);
		ShelfItems items = ItemListsTest.open(ShelfItems.class, ItemListsTest.shelf(-1, ""));
		ItemListsTest.rows(items);
		items.onOptionsItemSelected(new RoboMenuItem(R.id.menu_shelf_lookup_list));
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// The confirmation dialog may not appear, so it is clicked only when it is showing.
		if (confirm != null && confirm.isShowing()) confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Picks the "empty items only" choice from the menu that the lookup opened.
		ItemListsTest.chooseRow(ItemListsTest.text(ShelfAppResourceIds.menu_lookup_empty));
		assertTrue(items.inLookupList);
		// Polls up to 250 times with 20 ms sleeps, about five seconds, draining the main looper
		// each time until the lookup ends.
		for (int i = 0; i < 250 && items.inLookupList; i++) {
			try { Thread.sleep(20); } catch (InterruptedException e) { }
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("Dune", ShelfDialogs.readFieldValue(context, scanned, 2, 1));
		assertEquals("Emma", ShelfDialogs.readFieldValue(context, untitled, 2, 1));
	}
}
