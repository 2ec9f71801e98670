/*
 * Drives a field's lookup values through the provider. Values are added at valueUri plus the field
 * number, and renamed or deleted with the value id appended after that. They are listed at
 * valuesUri plus the field number, and counted by querying valueUri plus the field number. The
 * authority and item helpers come from ProviderItemsTest.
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

/** A field's lookup values: add, rename, merge, delete, and the counts with the "Not set" row. */
@RunWith(RobolectricTestRunner.class)
public class ProviderValuesTest {
	ContentResolver cr;

	@Before
	public void setUp() {
		Robolectric.setupContentProvider(ShelfContentProvider.class, ProviderItemsTest.AUTHORITY);
		cr = RuntimeEnvironment.getApplication().getContentResolver();
	}

	long addValue(int field, String title) {
		ContentValues v = new ContentValues();
		v.put("_title", title);
		return ContentUris.parseId(cr.insert(ContentUris.withAppendedId(ShelfContentProvider.valueUri, field), v));
	}

	int rename(int field, long id, String title) {
		ContentValues v = new ContentValues();
		v.put("_title", title);
		// The value id goes in as a path segment after the field number. The result is the number
		// of rows changed.
		return cr.update(Uri.withAppendedPath(ContentUris.withAppendedId(ShelfContentProvider.valueUri, field), "" + id), v, null, null);
	}

	@Test
	public void addRenameMergeAndDeleteValues() {
		long sf = addValue(12, "SF");
		long fantasy = addValue(12, "Fantasy");
		// a rename keeps the id, a rename onto an existing value merges into it
		assertEquals(1, rename(12, sf, "Science Fiction"));
		// ensureValue returns sf for the new title, which shows the rename kept the id rather than
		// adding a value.
		assertEquals(sf, new ValueStore(RuntimeEnvironment.getApplication()).ensureValue(12, "Science Fiction"));
		assertEquals(1, rename(12, fantasy, "Science Fiction"));
		Cursor c = cr.query(ContentUris.withAppendedId(ShelfContentProvider.valuesUri, 12), null, null, null, null);
		// Once Fantasy has been renamed onto the same title, only one value is left.
		assertEquals(1, c.getCount());
		c.close();

		// counts carry a last row for items without a value
		Cursor counts = cr.query(ContentUris.withAppendedId(ShelfContentProvider.valueUri, 12), null, null, null, null);
		// moveToLast is used because the row for unset items comes after the real values.
		assertTrue(counts.moveToLast());
		assertEquals(0, counts.getLong(counts.getColumnIndex("_id")));
		counts.close();

		assertEquals(1, cr.delete(Uri.withAppendedPath(ContentUris.withAppendedId(ShelfContentProvider.valueUri, 12), "" + sf), null, null));
		Cursor none = cr.query(ContentUris.withAppendedId(ShelfContentProvider.valuesUri, 12), null, null, null, null);
		// sf was the only value left after the merge, so deleting it empties the list.
		assertEquals(0, none.getCount());
		none.close();
	}

	@Test
	public void renamingAShelfRenamesItsSubShelves() {
		long books = ProviderItemsTest.addItem(cr, "Emma", "1", "Books/Classics", false);
		long id = ProviderItemsTest.shelfId(cr, "Books");
		ContentValues v = new ContentValues();
		v.put("_title", "Novels");
		cr.update(ContentUris.withAppendedId(ShelfContentProvider.shelfUri, id), v, null, null);
		assertTrue(books > 0);
		// The sub-shelf is looked up under its new parent name once Books has been renamed to
		// Novels.
		assertTrue(ProviderItemsTest.shelfId(cr, "Novels/Classics") > 0);
	}
}
