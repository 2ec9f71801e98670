/*
 * Exercises the item side of the content provider as a client would, registering it under
 * AUTHORITY and querying through a ContentResolver. addItem writes the shelf under columnName(1,
 * 1), and shelfId reads it back from the values list of field 1 to learn the shelf's id. count
 * reads single-row count cursors and closes them. ProviderValuesTest and SettingsTest reuse
 * AUTHORITY, addItem and shelfId.
 */
package com.evvinia.lib.shelfapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Items, shelves and counts through the provider, as the screens call it. */
@RunWith(RobolectricTestRunner.class)
public class ProviderItemsTest {
	static final String AUTHORITY = "com.evvinia.lib.shelfapps.provider";
	ContentResolver cr;

	@Before
	public void setUp() {
		Robolectric.setupContentProvider(ShelfContentProvider.class, AUTHORITY);
		cr = RuntimeEnvironment.getApplication().getContentResolver();
	}

	/**
	 * Returns the id parsed from the URI the insert hands back, so the insert must return a URI
	 * ending in a numeric id. The owned flag is sent as the string "1" or "0".
	 */
	static long addItem(ContentResolver cr, String title, String code, String shelf, boolean owned) {
		ContentValues v = new ContentValues();
		v.put("_title", title);
		v.put(ColumnNames.columnName(11, 1), code);
		v.put(ColumnNames.columnName(1, 1), shelf);
		v.put(ColumnNames.columnName(7, 1), owned ? "1" : "0");
		return ContentUris.parseId(cr.insert(ShelfContentProvider.itemUri, v));
	}

	/**
	 * Each call needs a fresh query, because the cursor is closed after the read. An empty cursor
	 * fails the test before the close.
	 */
	static int count(Cursor c, String column) {
		assertTrue(c.moveToFirst());
		int n = c.getInt(c.getColumnIndex(column));
		c.close();
		return n;
	}

	/**
	 * Matches the title exactly and returns column 0 of the matching row. It returns 0 when
	 * nothing matches, and the last match when several do.
	 */
	static long shelfId(ContentResolver cr, String name) {
		Cursor c = cr.query(ContentUris.withAppendedId(ShelfContentProvider.valuesUri, 1), null, null, null, null);
		long id = 0;
		while (c.moveToNext()) if (c.getString(c.getColumnIndex("_title")).equals(name)) id = c.getLong(0);
		c.close();
		return id;
	}

	@Test
	public void addListUpdateAndDeleteItems() {
		long dune = addItem(cr, "Dune", "9780441013593", "Books", true);
		addItem(cr, "Emma", "9780141439587", "Books/Classics", false);
		long books = shelfId(cr, "Books");
		assertTrue(books > 0);

		// the shelf lists its item and one sub-shelf row counting the item below it
		Cursor c = cr.query(ShelfContentProvider.itemUri, null, "'' || IFNULL({shelfalias}.value_id,0) = ?", new String[] {"" + books}, null);
		// Prefixing '' makes the shelf id text, so it compares equal to the string argument.
		// IFNULL makes items with no shelf compare as 0.
		assertEquals(2, c.getCount());
		int titles = c.getColumnIndex("_title");
		boolean sawItem = false, sawShelf = false;
		while (c.moveToNext()) {
			if (c.getLong(0) == dune) { sawItem = true; assertEquals("9780441013593", c.getString(c.getColumnIndex("code"))); }
			// The sub-shelf row is told apart by _id -1, and its code column carries the count of
			// items below it: 1, for Emma.
			if (c.getLong(0) == -1) { sawShelf = true; assertEquals("Books/Classics", c.getString(titles)); assertEquals(1, c.getInt(c.getColumnIndex("code"))); }
		}
		c.close();
		assertTrue(sawItem && sawShelf);

		// Both items count in count_all, but only Dune is owned.
		assertEquals(2, count(cr.query(ShelfContentProvider.shelfUri, null, "?:T", null, null), "count_all"));
		assertEquals(1, count(cr.query(ShelfContentProvider.shelfUri, null, "?:T", null, null), "count_owned"));

		ContentValues v = new ContentValues();
		v.put("_title", "Dune Messiah");
		// The update by item id changes one row. The per-item query returns a row per stored
		// value, and the last row with column_id 2 must hold the new title.
		assertEquals(1, cr.update(ContentUris.withAppendedId(ShelfContentProvider.itemUri, dune), v, null, null));
		Cursor d = cr.query(ContentUris.withAppendedId(ShelfContentProvider.itemUri, dune), null, null, null, null);
		boolean renamed = false;
		while (d.moveToNext()) if (d.getInt(d.getColumnIndex("column_id")) == 2) renamed = "Dune Messiah".equals(d.getString(d.getColumnIndex("value_text")));
		d.close();
		assertTrue(renamed);

		// search by code, then soft delete: the item leaves lists and counts
		assertEquals(1, count(cr.query(ShelfContentProvider.codesUri, null, "=97804410", null, null), "count_all"));
		// The search text begins with Dune's code digits but not Emma's, so the search counts 1.
		// After the delete, count_all falls from 2 to 1 and the full item list holds only Emma.
		assertEquals(1, cr.delete(ContentUris.withAppendedId(ShelfContentProvider.itemUri, dune), null, null));
		assertEquals(1, count(cr.query(ShelfContentProvider.shelfUri, null, "?:T", null, null), "count_all"));
		Cursor all = cr.query(ShelfContentProvider.itemUri, null, null, null, null);
		assertEquals(1, all.getCount());
		all.close();
	}

	@Test
	public void itemImageReadsThroughTheProvider() throws Exception {
		// The image is named by item id plus .jpg in the default folder. mkdirs covers a folder
		// that does not exist yet.
		long id = addItem(cr, "Dune", "1", "Books", true);
		java.io.File image = new java.io.File(ShelfStorage.getDefaultFolder(), id + ".jpg");
		image.getParentFile().mkdirs();
		java.nio.file.Files.write(image.toPath(), "jpg of Dune".getBytes("UTF-8"));
		try (java.io.InputStream in = cr.openInputStream(ContentUris.withAppendedId(ShelfContentProvider.imagesUri, id))) {
			assertEquals("jpg of Dune", new String(in.readAllBytes(), "UTF-8"));
		}
	}

	@Test
	public void searchSuggestionsFindTitles() {
		addItem(cr, "Neuromancer", "9780441569595", "Books", false);
		// The path ends in lower-case "neuro", so the match on "Neuromancer" must ignore case.
		Cursor c = cr.query(Uri.parse("content://" + AUTHORITY + "/search_suggest_query/neuro"), null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("Neuromancer", c.getString(c.getColumnIndex("suggest_text_1")));
		c.close();
	}

	@Test
	public void savingItemsKeepsTheSharedTemplates() {
		addItem(cr, "One", "1", "Books", false);
		addItem(cr, "Two", "2", "Books", false);
		// After two saves in a row, the shared static template must still hold its {wheredata}
		// placeholder.
		assertTrue(ColumnNames.updateSqlTemplates[0].contains("{wheredata}"));
	}

	@Test
	public void favouriteCountsFollowTheSavedShelf() {
		addItem(cr, "Dune", "1", "Books", true);
		addItem(cr, "Emma", "2", "Films", true);
		AppInit.saveFavourite(RuntimeEnvironment.getApplication(), 1, 1, shelfId(cr, "Films"), 0, false, "");
		// Both items are owned, so an owned count of 1 shows the count covers only the Films shelf
		// saved as the favourite.
		assertEquals(1, count(cr.query(ShelfContentProvider.shelfUri, null, "?:F1", null, null), "count_owned"));
	}
}
