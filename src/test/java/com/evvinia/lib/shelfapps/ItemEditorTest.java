/*
 * Tests the item editor as reached from ShelfItems. openEditor takes the edit intent the list
 * started, checks that it resolves to ShelfItemEdit through the provider's MIME type, and builds
 * that activity. Field boxes are found by their column-name tags, and saves and deletes go through
 * the editor's menu. Results are checked in the provider, and after an add also in the list once
 * the editor's result is delivered to it.
 */
package com.evvinia.lib.shelfapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The item editor, reached from a shelf's item list: add, edit, delete. */
@RunWith(RobolectricTestRunner.class)
public class ItemEditorTest {
	ContentResolver cr;
	/**
	 * Holds the last edit intent taken by openEditor.
	 */
	Intent edit;

	@Before
	public void setUp() {
		Robolectric.setupContentProvider(ShelfContentProvider.class, "com.evvinia.lib.shelfapps.provider");
		cr = RuntimeEnvironment.getApplication().getContentResolver();
	}

	static ContentValues title(String title) {
		ContentValues v = new ContentValues();
		v.put("_title", title);
		return v;
	}

	long addItem(String title, String shelf) {
		ContentValues v = title(title);
		// Field 1 is the shelf; its column name is the key under which the provider takes the
		// shelf's name.
		v.put(ColumnNames.columnName(1, 1), shelf);
		return ContentUris.parseId(cr.insert(ShelfContentProvider.itemUri, v));
	}

	/** The editor the intent resolves to (through the manifest filter on the item MIME type). */
	ShelfItemEdit openEditor(ShelfItems items) {
		edit = shadowOf(items).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		// The started intent carries only the URI; adding the type the provider reports lets
		// resolveActivity match the editor's manifest filter.
		Intent typed = new Intent(edit).setDataAndType(edit.getData(), cr.getType(edit.getData()));
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(typed, 0);
		assertEquals(ShelfItemEdit.class.getName(), info.activityInfo.name);
		return ItemListsTest.open(ShelfItemEdit.class, edit);
	}

	static EditText box(ShelfItemEdit editor, int field) {
		// Editor boxes are tagged with their column name, which is how field 1 (shelf) and field 2
		// (title) are found.
		return (EditText) editor.getWindow().getDecorView().findViewWithTag(ColumnNames.columnName(field, 1));
	}

	static int titleRows(ShelfItems items, String title) {
		int n = 0;
		// Re-reads the rows up to 100 times until at least one has the title; returns 0 if none
		// appears by then.
		for (int i = 0; i < 100 && n == 0; i++) {
			Cursor c = ItemListsTest.rows(items);
			for (c.moveToPosition(-1); c.moveToNext(); ) if (title.equals(c.getString(c.getColumnIndex("_title")))) n++;
		}
		return n;
	}

	@Test
	public void addFromTheListStoresTheItemInItsShelf() {
		long books = ContentUris.parseId(cr.insert(ShelfContentProvider.shelfUri, title("Books")));
		ShelfItems items = ItemListsTest.open(ShelfItems.class, ItemListsTest.shelf(books, "Books"));
		// Waits for the list's first query before the menu is used.
		ItemListsTest.rows(items);
		items.onOptionsItemSelected(new RoboMenuItem(R.id.menu_shelf_add));
		ItemListsTest.chooseRow(ItemListsTest.text(ShelfAppResourceIds.menu_add_item));

		ShelfItemEdit editor = openEditor(items);
		// Adding from a shelf's list fills the shelf box with that shelf's title.
		assertEquals("Books", box(editor, 1).getText().toString());
		box(editor, 2).setText("Dune");
		editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_shelf_edit_save));
		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		// The result's data URI ends in the new item's id.
		long id = ContentUris.parseId(shadowOf(editor).getResultIntent().getData());
		assertEquals("Dune", ShelfDialogs.readFieldValue(editor, id, 2, 1));

		// Delivering the editor's result makes the list query again, so the new item shows exactly
		// once.
		items.onActivityResult(10264, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
		assertEquals(1, titleRows(items, "Dune"));
	}

	@Test
	public void editAnItemChangesItsFieldAndDeleteRemovesIt() {
		long dune = addItem("Dune", "Books");
		ShelfItems items = ItemListsTest.open(ShelfItems.class, ItemListsTest.shelf(-1, ""));
		ItemListsTest.rows(items);
		// Clicking row 0 with the item's id makes the list start the edit intent that openEditor
		// reads.
		items.listView.performItemClick(null, 0, dune);
		ShelfItemEdit editor = openEditor(items);
		assertEquals("Dune", box(editor, 2).getText().toString());
		box(editor, 2).setText("Dune Messiah");
		editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_shelf_edit_save));
		assertEquals("Dune Messiah", ShelfDialogs.readFieldValue(editor, dune, 2, 1));

		items.listView.performItemClick(null, 0, dune);
		editor = openEditor(items);
		assertEquals("Dune Messiah", box(editor, 2).getText().toString());
		assertEquals("Books", box(editor, 1).getText().toString());
		editor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_shelf_edit_delete));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(editor.isFinishing());
		Cursor c = cr.query(ContentUris.withAppendedId(ShelfContentProvider.itemUri, dune), null, null, null, null);
		// Once deleted, a query on the item's URI returns no rows.
		assertEquals(0, c.getCount());
		c.close();
	}
}
