package com.evvinia.lib.shelfapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** A backup copies the database (the older copy moves to main_1), a restore brings it back. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

	@Test
	public void backupThenRestoreRoundTrip() throws Exception {
		Robolectric.setupContentProvider(ShelfContentProvider.class, ProviderItemsTest.AUTHORITY);
		Context context = RuntimeEnvironment.getApplication();
		ContentResolver cr = context.getContentResolver();
		ProviderItemsTest.addItem(cr, "Dune", "1", "Books", true);
		BackupManager backups = new BackupManager(context, context.getPackageName() + "_preferences");
		assertTrue(backups.backup(false));
		ProviderItemsTest.addItem(cr, "Emma", "2", "Books", false);
		assertTrue(backups.backup(false));
		String folder = BackupManager.getBackupFolder();
		assertTrue(new File(folder, "main_1.db").exists());

		new ItemDatabase(context).clearAll();
		assertEquals(0, new ItemDatabase2(context).countItems());
		assertTrue(backups.restoreFromFolder(folder, "main_1.db", null, false));
		Cursor c = cr.query(ShelfContentProvider.itemUri, null, null, null, null);
		assertEquals(1, c.getCount());
		assertTrue(c.moveToFirst());
		assertEquals("Dune", c.getString(c.getColumnIndex("_title")));
		c.close();
	}
}
