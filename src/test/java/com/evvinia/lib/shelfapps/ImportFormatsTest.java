/*
 * Writes sample files to the cache directory and pushes each one through the same steps: read into
 * a SearchState, add the missing columns, save on a background thread, then list the stored items.
 * Each result is a string of titles with their second-field values, sorted by title. Comparing
 * that string checks both the parsing and the saving, and every layout except the plain list must
 * give the same two titles with authors. After the test, preferences are cleared and settings
 * reloaded.
 */
package com.evvinia.lib.shelfapps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import com.evvinia.lib.utility.SyncCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** Import files in each format ImportHelper detects are read into columns and saved as items. */
@RunWith(RobolectricTestRunner.class)
public class ImportFormatsTest {
	private Context context;
	private ContentResolver cr;

	@Before
	public void setUp() {
		Robolectric.setupContentProvider(ShelfContentProvider.class, ProviderItemsTest.AUTHORITY);
		context = RuntimeEnvironment.getApplication();
		cr = context.getContentResolver();
	}

	@After
	public void restore() {
		// fields the imports added are dropped again for later classes
		AppInit.getPreferences(context).edit().clear().commit();
		StartPathTest.loadSettings();
	}

	private File write(String name, byte[] content) throws Exception {
		File file = new File(context.getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(content);
		out.close();
		return file;
	}

	@Test
	public void readAndSaveOtherFormats() throws Exception {
		// A blank line ends one record, so the two title and author pairs become two items.
		String colon = "Title: Dune\nAuthor: Frank Herbert\n\nTitle: Emma\nAuthor: Jane Austen\n";
		assertEquals("Dune/Frank Herbert;Emma/Jane Austen;", importFile("colon.txt", colon.getBytes("UTF-8")));
		assertEquals("Dune/Frank Herbert;Emma/Jane Austen;", importFile("utf16.txt", colon.getBytes("UTF-16"))); // FE FF first
		// Each starred record has further lines after the author, but only the second field is
		// listed, so those lines do not show in the expected string.
		assertEquals("Dune/Frank Herbert;Emma/Jane Austen;", importFile("starred.txt",
				"* Dune\nFrank Herbert\n1965\nShow More\n*\n* Emma\nJane Austen\n1815\n...\n".getBytes("UTF-8")));
		// A plain list yields a single column, so second is -1, no field matches it and no
		// "/value" part is added.
		assertEquals("Dune;Emma;", importFile("plain.txt", "Dune\n\nEmma\n".getBytes("UTF-8")));
		assertEquals("Dune/Frank Herbert;Emma/Jane Austen;", importFile("quoted.txt",
				"\"Title\",\"Author\"\n\"Dune\",Frank Herbert\nEmma,\"Jane Austen\"\n".getBytes("UTF-8")));
		assertEquals("Dune/Frank Herbert;Emma/Jane Austen;", importFile("comma.txt",
				"\uFEFFTitle,Author\nDune,Frank Herbert\nEmma,Jane Austen\n".getBytes("UTF-8"))); // UTF-8 BOM first
	}

	/**
	 * Reads the file as ImportAssign does (columns only, rows counted), adds its missing fields, saves
	 * its rows; lists the items as title/value of the file's second field.
	 */
	private String importFile(String name, byte[] content) throws Exception {
		// Every call first empties the database, so the listing holds only the rows from the
		// current file.
		new ItemDatabase(context).clearAll();
		File file = write(name, content);
		SearchState state = new SearchState();
		state.total = 1;
		SyncCallback read = new SyncCallback(0, 0, name, null);
		read.requestId = ImportHelper.importGeneration;
		ImportHelper.readImportFile(file.getPath(), state, read, context);
		// The file name is the assertion message, so a failure shows which format broke.
		assertEquals(name, null, read.errorMessage);
		assertEquals(name, null, ImportHelper.createMissingColumns(context, state));
		final boolean[] done = {false};
		// The handler's callback sets done when the save sends its message; the loop waits up to
		// 250 times 20 ms, idling the looper so that message is delivered.
		SyncCallback save = new SyncCallback(0, 1, name, new Handler(Looper.getMainLooper(), m -> done[0] = true));
		save.resolver = cr;
		save.data = state;
		ImportHelper.saveImportAsync(context, save);
		for (int i = 0; i < 250 && !done[0]; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(name, null, save.errorMessage);

		// The field id of the second column read, or -1 when the file gave only one column.
		int second = state.items.size() > 1 ? state.items.get(1).fieldId : -1;
		StringBuilder s = new StringBuilder();
		// Sorting by _title keeps the output order fixed as Dune then Emma, whatever the order in
		// the file.
		Cursor c = cr.query(ShelfContentProvider.itemUri, null, null, null, "_title");
		while (c.moveToNext()) {
			s.append(c.getString(c.getColumnIndex("_title")));
			// The per-item query returns one row per stored field value of that item.
			Cursor d = cr.query(ContentUris.withAppendedId(ShelfContentProvider.itemUri, c.getLong(0)), null, null, null, null);
			while (d.moveToNext()) if (d.getInt(d.getColumnIndex("column_id")) == second) {
				String v = d.getString(d.getColumnIndex("value_text"));
				// value_text is used when it is set, otherwise lookup_value_text, which is where
				// the author's text is found when value_text is null.
				s.append("/").append(v != null ? v : d.getString(d.getColumnIndex("lookup_value_text")));
			}
			d.close();
			s.append(";");
		}
		c.close();
		return s.toString();
	}
}
