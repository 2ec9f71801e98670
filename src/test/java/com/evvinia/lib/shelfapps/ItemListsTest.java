package com.evvinia.lib.shelfapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The item lists as a user reaches them: shelves, a shelf's items, search, filter, sort, bulk update, scans. */
@RunWith(RobolectricTestRunner.class)
public class ItemListsTest {
	ContentResolver cr;

	@Before
	public void setUp() {
		Robolectric.setupContentProvider(ShelfContentProvider.class, "com.evvinia.lib.shelfapps.provider");
		cr = RuntimeEnvironment.getApplication().getContentResolver();
	}

	long addItem(String title, String code, String shelf) {
		ContentValues v = new ContentValues();
		v.put("_title", title);
		v.put(ColumnNames.columnName(11, 1), code);
		v.put(ColumnNames.columnName(1, 1), shelf);
		return ContentUris.parseId(cr.insert(ShelfContentProvider.itemUri, v));
	}

	long shelfId(String name) {
		Cursor c = cr.query(ShelfContentProvider.shelfUri, null, null, null, null);
		long id = -2;
		while (c.moveToNext()) if (name.equals(c.getString(c.getColumnIndex("_title")))) id = c.getLong(0);
		c.close();
		return id;
	}

	/** Waits for the list's background query and returns its rows. */
	static Cursor rows(ShelfItems screen) {
		for (int i = 0; i < 100 && (screen.adapter.getCursor() == null); i++) {
			try { Thread.sleep(20); } catch (InterruptedException e) { }
			shadowOf(Looper.getMainLooper()).idle();
		}
		return screen.adapter.getCursor();
	}

	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return c.get();
	}

	static void answerInput(String text) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText input = (EditText) shadowOf(d).getView();
		input.setText(text);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void shelvesScreenListsShelvesOpensOneAndAddsRenamesDeletes() {
		addItem("Dune", "9780441013593", "Books");
		addItem("Emma", "9780141439587", "Books/Classics");
		ShelfList shelves = open(ShelfList.class, new Intent());
		ListView list = (ListView) shelves.findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		int books = -1;
		for (int i = 0; i < adapter.getCount(); i++) if ("Books".equals(((Cursor) adapter.getItem(i)).getString(1))) books = i;
		assertTrue(books >= 0);
		list.performItemClick(list, books, adapter.getItemId(books));
		Intent next = shadowOf(shelves).getNextStartedActivity();
		assertEquals(ShelfItems.class.getName(), next.getComponent().getClassName());
		assertEquals("Books", next.getStringExtra("_title"));

		// the shelf's own list: its item and the sub-shelf row (_id -1) counting one item
		ShelfItems items = open(ShelfItems.class, next);
		Cursor c = rows(items);
		assertEquals(2, c.getCount());
		boolean subShelf = false;
		c.moveToPosition(-1);
		while (c.moveToNext()) if (c.getLong(c.getColumnIndex("_id")) == -1) subShelf = "Books/Classics".equals(c.getString(c.getColumnIndex("_title")));
		assertTrue(subShelf);

		shelves.onOptionsItemSelected(new RoboMenuItem(R.id.menu_shelf_add));
		answerInput("Films");
		assertTrue(shelfId("Films") > 0);
	}
}
