package com.evvinia.lib.shelfapps;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.evvinia.lib.utility.SyncCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** A small CSV (with a UTF-8 byte order mark) is read into columns and saved as items. */
@RunWith(RobolectricTestRunner.class)
public class ImportCsvTest {

	@Test
	public void readAndSaveCsv() throws Exception {
		Robolectric.setupContentProvider(ShelfContentProvider.class, ProviderItemsTest.AUTHORITY);
		Context context = RuntimeEnvironment.getApplication();
		ContentResolver cr = context.getContentResolver();
		File file = new File(context.getCacheDir(), "items.csv");
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF});
		out.write("Title,Code,Shelf\n\"Dune, part 1\",9780441013593,Books\nEmma,9780141439587,Books\n".getBytes("UTF-8"));
		out.close();

		SearchState state = new SearchState();
		SyncCallback callback = new SyncCallback(0, 0, "", null);
		callback.requestId = ImportHelper.importGeneration; // as readImportAsync does; an older generation is cancelled
		ImportHelper.readImportFile(file.getPath(), state, callback, context);
		assertEquals(null, callback.errorMessage);
		assertEquals("Title", state.cursor.getColumnName(0));
		assertEquals(2, state.items.get(0).fieldId);
		assertEquals(2, state.cursor.getCount());

		state.rows = new String[2][2];
		for (boolean b = state.cursor.moveToFirst(); b; b = state.cursor.moveToNext()) ImportHelper.importRow(state, cr, callback);
		Cursor c = cr.query(ShelfContentProvider.codesUri, null, "9780441013593", null, null);
		c.moveToFirst();
		assertEquals(1, c.getInt(0));
		c.close();
		Cursor t = cr.query(ShelfContentProvider.codesUri, null, "?T==Dune, part 1", null, null);
		t.moveToFirst();
		assertEquals(1, t.getInt(0));
		t.close();
	}
}
