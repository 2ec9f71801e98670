/*
 * Exercises cover images end to end against a local HTTP server. setUp starts the server, stores
 * one image and one catalogue entry for a code, and configures the lookup so that only source type
 * "4" remains. One test picks a cover in ImageSelect, opened from the editor's web image menu,
 * then checks the saved field and the cached "<id>.jpg" file. The other reloads an item's image
 * from the list's item menu and checks that a freshly opened list shows the cached thumbnail.
 * tearDown stops the server and rebuilds the full lookup list from an empty override.
 */
package com.evvinia.lib.shelfapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.evvinia.lib.centraldata.LocalServer;
import com.evvinia.lib.utility.FileCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;

/** Covers from the stand-in: chosen in the picker (opened from the item editor) they become the item's image; reloaded from the item menu they show in the list. */
@RunWith(RobolectricTestRunner.class)
public class ImageSelectTest {
	/**
	 * Started fresh in every setUp and stopped in tearDown; the tests fill its images and
	 * catalogue maps and read its request log.
	 */
	LocalServer server;

	@Before
	public void setUp() throws Exception {
		AppInit.init(RuntimeEnvironment.getApplication());
		server = LocalServer.start();
		String cover = server.baseUrl() + "images/dune.jpg";
		server.images.put("dune.jpg", new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9 });
		server.catalogue.put("1:9780441013593", "@2[[-9--]]@5[[-13--]]Dune[[-9--]]" + cover);
		// The books feed source (4), pointed at the stand-in by the lookup override setting.
		AppInit.codeLookupRaw = "--INF--[|-U-|]UPD[|-V-|]4[|-V-|]M[|-V-|]ROOT[|-V-|]" + server.baseUrl() + "feeds/volumes?q=isbn%3c{code}"
				+ "[|-U-|]UPD[|-V-|]4[|-V-|]M[|-V-|]FLAG[|-V-|]#TYPE=1##TYPE=4##COL=5#";
		AppInit.initLookupLinks(true, null);
		// Every link except source 4 is removed, so the picker queries only the local feed.
		AppInit.codeLookupLinks.removeIf(link -> !link.rawType.equals("4"));
	}

	@After
	public void tearDown() {
		server.stop();
		AppInit.codeLookupRaw = "";
		AppInit.initLookupLinks(true, null); // the full source list again for later tests
	}

	@Test
	public void coverChosenFromTheEditorIsStoredAsTheItemsImage() throws Exception {
		Robolectric.setupContentProvider(ShelfContentProvider.class, "com.evvinia.lib.shelfapps.provider");
		ContentValues v = new ContentValues();
		v.put("_title", "Dune");
		// Field 11 holds the code that the editor passes on to the picker as the "code" extra.
		v.put(ColumnNames.columnName(11, 1), "9780441013593");
		long id = ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver().insert(ShelfContentProvider.itemUri, v));
		ShelfItemEdit editor = ItemListsTest.open(ShelfItemEdit.class, new Intent(Intent.ACTION_EDIT, ContentUris.withAppendedId(ShelfContentProvider.itemUri, id)));
		editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_image_web_select));
		Intent intent = shadowOf(editor).getNextStartedActivity();
		assertEquals("9780441013593", intent.getStringExtra("code"));
		ImageSelect picker = Robolectric.buildActivity(ImageSelect.class, intent).setup().get();
		GridView grid = picker.findViewById(R.id.image_select_gridview);
		// The picker fills its grid from a background fetch; the loop sleeps and idles up to 100
		// times, about 5 seconds, until the adapter has rows.
		for (int i = 0; i < 100 && (grid.getAdapter() == null || grid.getAdapter().getCount() == 0); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(1, grid.getAdapter().getCount());
		// Context menu info for position 0, the only cover in the grid.
		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, 0, 0);
		// A dynamic proxy stands in for the menu item: it answers getItemId and getMenuInfo and
		// returns null for every other method.
		MenuItem select = (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[] { MenuItem.class },
				(proxy, method, args) -> method.getName().equals("getItemId") ? (Object) R.id.menu_image_select
						: method.getName().equals("getMenuInfo") ? info : null);
		assertTrue(picker.onContextItemSelected(select));
		ShadowLooper.idleMainLooper();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(server.baseUrl() + "images/dune.jpg", shadowOf(picker).getResultIntent().getStringExtra("image"));
		assertTrue(server.requests.toString().contains("/feeds/volumes"));

		// Feeding the picker's result back to the editor sets the image field; saving then stores
		// field 5 and writes the cached file under the item's id.
		shadowOf(editor).receiveResult(intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_shelf_edit_save));
		assertEquals(server.baseUrl() + "images/dune.jpg", ShelfDialogs.readFieldValue(editor, id, 5, 1));
		assertTrue(new File(FileCache.cacheDir, id + ".jpg").exists()); // the list shows this file as the item's thumbnail
	}

	/** The item menu's reload image fetches the cover (its link's query kept) into "<id>.jpg"; the list then shows it as the item's thumbnail. */
	@Test
	public void reloadAnItemsImageAndSeeItsThumbnail() throws Exception {
		Robolectric.setupContentProvider(ShelfContentProvider.class, "com.evvinia.lib.shelfapps.provider");
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A real 4x4 JPEG replaces the bytes from setUp, so the thumbnail can decode into a
		// BitmapDrawable.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		server.images.put("dune.jpg", jpeg.toByteArray());
		ContentValues v = new ContentValues();
		v.put("_title", "Dune");
		// The link carries the query "?w=4", which must reach the server unchanged, as the request
		// log check shows.
		v.put(ColumnNames.columnName(5, 1), server.baseUrl() + "images/dune.jpg?w=4");
		long id = ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver().insert(ShelfContentProvider.itemUri, v));
		LookupByCodeTest.online();
		ShelfItems items = ItemListsTest.open(ShelfItems.class, ItemListsTest.shelf(-1, ""));
		ImageView image = thumbnail(items);
		// The long-click goes straight to the listener to pick the item that the menu action then
		// works on.
		items.listView.getOnItemLongClickListener().onItemLongClick(items.listView, null, 0, id);
		items.onOptionsItemSelected(new RoboMenuItem(R.id.menu_shelf_reload_image));
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// The confirmation is optional; it is only answered when one is showing.
		if (confirm != null && confirm.isShowing()) confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits until the thumbnail's tag starts with "<", the "<" + id form asserted at the end.
		for (int i = 0; i < 100 && !String.valueOf(image.getTag()).startsWith("<"); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(server.requests.toString().contains("/images/dune.jpg?w=4"));
		assertTrue(new File(FileCache.cacheDir, id + ".jpg").exists());

		// A newly opened list must load the thumbnail from the cached file rather than from the
		// earlier screen.
		image = thumbnail(ItemListsTest.open(ShelfItems.class, ItemListsTest.shelf(-1, "")));
		for (int i = 0; i < 100 && !String.valueOf(image.getTag()).startsWith("<"); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertEquals("<" + id, image.getTag());
		assertTrue(image.getDrawable() instanceof BitmapDrawable);
	}

	/**
	 * Waits for the list's query, then measures and lays the list out at 480x800 so that row 0
	 * exists as a child view, and returns that row's image view.
	 */
	static ImageView thumbnail(ShelfItems items) {
		ItemListsTest.rows(items);
		items.listView.measure(0, 0);
		items.listView.layout(0, 0, 480, 800);
		return items.listView.getChildAt(0).findViewById(R.id.listitem_image);
	}
}
