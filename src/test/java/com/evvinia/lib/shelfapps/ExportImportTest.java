package com.evvinia.lib.shelfapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.evvinia.lib.utility.FileCache;
import com.evvinia.lib.utility.SyncCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A filled shelf exported to CSV, tab and XML, each file imported back (ImportAssign) into an empty store. */
@RunWith(RobolectricTestRunner.class)
public class ExportImportTest {
	Context context;
	ContentResolver cr;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(ShelfContentProvider.class, ProviderItemsTest.AUTHORITY);
		context = RuntimeEnvironment.getApplication();
		cr = context.getContentResolver();
	}

	private String export(int fileType, int target, String name) {
		new ItemDatabase(context).clearAll();
		ProviderItemsTest.addItem(cr, "Dune", "111", "Books", true);
		ProviderItemsTest.addItem(cr, "Emma", "", "Books", false); // empty first (code) column
		ExportData d = new ExportData();
		d.fieldSet = 2;
		d.fileType = fileType;
		d.target = target;
		SyncCallback progress = new SyncCallback(0, 10138, name, null);
		List<Long> ids = ExportDialogs.collectIds(cr.query(ShelfContentProvider.itemUri, null, null, null, null));
		ExportDialogs.writeExportFile(context, d, name, ids, progress, target == 0 ? null : ".txt");
		assertEquals(null, progress.errorMessage);
		return progress.text;
	}

	private List<String> titles() {
		List<String> t = new ArrayList<String>();
		Cursor c = cr.query(ShelfContentProvider.itemUri, null, null, null, "_title");
		while (c.moveToNext()) t.add(c.getString(c.getColumnIndex("_title")));
		c.close();
		return t;
	}

	private void importBack(String path) {
		new ItemDatabase(context).clearAll();
		ActivityController<ImportAssign> ctl = Robolectric.buildActivity(ImportAssign.class).setup();
		ImportAssign screen = ctl.get();
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(path))));
		for (int i = 0; i < 200 && screen.fieldAdapter.getCount() == 0; i++) { idle(); }
		assertTrue(screen.fieldAdapter.getCount() > 0);
		shadowOf(screen).clickMenuItem(R.id.menu_shelf_edit_save);
		for (int i = 0; i < 200 && !screen.isFinishing(); i++) { idle(); }
		assertTrue(screen.isFinishing());
		assertEquals(Arrays.asList("Dune", "Emma"), titles());
	}

	private void idle() {
		try { Thread.sleep(20); } catch (InterruptedException e) { }
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void csvTabAndXmlRoundTrip() {
		String csv = export(1, 0, "t_csv");
		assertTrue(csv.endsWith(".csv"));
		importBack(csv);

		String tab = export(2, 0, "t_tab");
		String[] lines = FileCache.readTextFile(tab).split("\n");
		assertEquals(3, lines.length);
		int columns = lines[0].split("\t", -1).length;
		for (String line : lines) assertEquals(columns, line.split("\t", -1).length);
		importBack(tab);

		String xml = export(3, 0, "t_xml");
		assertTrue(FileCache.readTextFile(xml).startsWith("<xml>"));
		importBack(xml);
	}

	@Test
	public void mailAndClipboardHandOnTheSameText() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ExportData d = new ExportData();
		d.shelfName = "Books";
		String path = export(2, 1, "shelf_export");
		SyncCallback cb = new SyncCallback(0, 10138, path, null);
		cb.requestId = ExportDialogs.exportCallbackId;
		d.target = 1;
		ExportDialogs.handleExportResult(activity, d, cb);
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		String mailed = FileCache.readTextFile(attachment.getPath());
		d.target = 2;
		ExportDialogs.handleExportResult(activity, d, cb);
		ClipboardManager clip = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(mailed, clip.getText().toString());
		assertTrue(mailed.contains("Dune"));
	}
}
