/*
 * Round-trips a two-item shelf through the export and import screens. fill() empties the database
 * and adds Dune and Emma to the Books shelf. export() opens that shelf's list, presses its export
 * button, chooses export and answers ExportAssign's three list dialogs, polling until the screen
 * finishes. importBack() empties the store again, hands the file to ImportAssign as a picked
 * document, saves, and checks that both titles return. The mail test compares the attached text
 * with what the clipboard export puts on the clipboard.
 */
package com.evvinia.lib.shelfapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.evvinia.lib.utility.FileCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A filled shelf exported from its list through ExportAssign to CSV, tab and XML, each file imported back (ImportAssign) into an empty store. */
@RunWith(RobolectricTestRunner.class)
public class ExportImportTest {
	Context context;
	ContentResolver cr;

	@Before
	public void setUp() {
		// Exported files are written under FileCache's external directory, so the shadow reports
		// external storage as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(ShelfContentProvider.class, ProviderItemsTest.AUTHORITY);
		context = RuntimeEnvironment.getApplication();
		cr = context.getContentResolver();
	}

	/** Tap a row of the latest list dialog by its position. */
	private void choose(int row) {
		// The click is followed by a looper pass so the dialog or work the choice triggers appears
		// before the next choice.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(row);
		idle();
	}

	private void fill() {
		new ItemDatabase(context).clearAll();
		ProviderItemsTest.addItem(cr, "Dune", "111", "Books", true);
		ProviderItemsTest.addItem(cr, "Emma", "", "Books", false); // empty first (code) column
	}

	/**
	 * The shelf exported as a user does: the shelf's list, its export button, the
	 * export/import chooser, and ExportAssign's walk-through (fields main, target, type; the shelf
	 * and the file name come from the list). Returns the screen once the export ended and closed it.
	 */
	private ExportAssign export(int fileType, int target) {
		ShelfItems items = ItemListsTest.open(ShelfItems.class, ItemListsTest.shelf(ProviderItemsTest.shelfId(cr, "Books"), "Books"));
		ItemListsTest.rows(items);
		View button = new View(items);
		button.setTag("EXPORT");
		items.action_button_clicked(button);
		ItemListsTest.chooseRow(ItemListsTest.text(ShelfAppResourceIds.menu_export_list));
		ExportAssign screen = ItemListsTest.open(ExportAssign.class, shadowOf(items).getNextStartedActivity());
		// Row 3 picks the main fields; target then picks 0 for a file, 1 for mail and 2 for the
		// clipboard, as these tests use it; fileType 1, 2 and 3 (csv, txt, xml) becomes the
		// 0-based row fileType - 1.
		choose(3); // fields: main
		choose(target);
		choose(fileType - 1);
		// Up to 200 passes of about 20 ms each, roughly 4 seconds, while the export still runs or
		// the screen is still open.
		for (int i = 0; i < 200 && (screen.exporting || !screen.isFinishing()); i++) { idle(); }
		assertFalse(screen.exporting);
		// the walk-through's export closes the screen when it is done
		assertTrue(screen.isFinishing());
		return screen;
	}

	/** Where ExportDialogs writes the file the screen named. */
	private String exported(ExportAssign screen, String ext) {
		// The file sits in the exports folder under external storage, named by the file name the
		// screen set in exportData plus the type's extension.
		String path = FileCache.getExternalDir() + ShelfStorage.getExportsPath(false) + screen.exportData.fileName + ext;
		assertTrue(path, new File(path).exists());
		return path;
	}

	private List<String> titles() {
		List<String> t = new ArrayList<String>();
		// Sorted by title, so the comparison with [Dune, Emma] does not depend on insertion order.
		Cursor c = cr.query(ShelfContentProvider.itemUri, null, null, null, "_title");
		while (c.moveToNext()) t.add(c.getString(c.getColumnIndex("_title")));
		c.close();
		return t;
	}

	private void importBack(String path) {
		new ItemDatabase(context).clearAll();
		ActivityController<ImportAssign> ctl = Robolectric.buildActivity(ImportAssign.class).setup();
		ImportAssign screen = ctl.get();
		// ImportAssign starts a picker during setup; the test answers that request with RESULT_OK
		// and the exported file's Uri, as a file chooser would.
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(path))));
		// The adapter fills once the file has been read; saving through the menu then closes the
		// screen, which is polled for the same way.
		for (int i = 0; i < 200 && screen.fieldAdapter.getCount() == 0; i++) { idle(); }
		assertTrue(screen.fieldAdapter.getCount() > 0);
		shadowOf(screen).clickMenuItem(R.id.menu_shelf_edit_save);
		for (int i = 0; i < 200 && !screen.isFinishing(); i++) { idle(); }
		assertTrue(screen.isFinishing());
		assertEquals(Arrays.asList("Dune", "Emma"), titles());
	}

	private void idle() {
		// The short sleep gives background threads time between looper passes; an interrupt only
		// cuts the sleep short.
		try { Thread.sleep(20); } catch (InterruptedException e) { }
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void csvTabAndXmlRoundTrip() {
		fill();
		importBack(exported(export(1, 0), ".csv"));

		fill();
		String tab = exported(export(2, 0), ".txt");
		String[] lines = FileCache.readTextFile(tab).split("\n");
		// Two items give three lines; every line must split into the same number of tab fields,
		// and the -1 limit keeps trailing empty fields from being dropped.
		assertEquals(3, lines.length);
		int columns = lines[0].split("\t", -1).length;
		for (String line : lines) assertEquals(columns, line.split("\t", -1).length);
		importBack(tab);

		fill();
		String xml = exported(export(3, 0), ".xml");
		// The XML export must begin with an <xml> root.
		assertTrue(FileCache.readTextFile(xml).startsWith("<xml>"));
		importBack(xml);
	}

	@Test
	public void mailAndClipboardHandOnTheSameText() throws Exception {
		fill();
		ExportAssign screen = export(2, 1);
		// Mailing starts a chooser whose wrapped intent carries the file as EXTRA_STREAM; that
		// file's text is what was mailed.
		Intent mail = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		String mailed = FileCache.readTextFile(attachment.getPath());
		// The clipboard export of the same shelf must put on the clipboard exactly the text that
		// was mailed.
		export(2, 2);
		ClipboardManager clip = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(mailed, clip.getText().toString());
		assertTrue(mailed.contains("Dune"));
	}
}
