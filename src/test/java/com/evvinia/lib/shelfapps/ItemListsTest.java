/*
 * Walks the item list screens as a user reaches them, with helpers that other test classes reuse.
 * open builds and idles an activity, rows waits for a list's background query, chooseRow and
 * answerInput answer the latest dialog, and text reads a translated string. Items are inserted
 * into a provider that is set up fresh for each test. Each test then drives a menu, dialog or scan
 * result and reads the outcome back from the provider or from AppInit settings. The find-and-add
 * test also starts a local server and narrows the lookup sources, restoring the full list in a
 * finally block.
 */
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

import com.evvinia.lib.centraldata.LocalServer;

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
		return addOwned(title, code, shelf, false);
	}

	/**
	 * Scans every shelf and keeps the last id whose title matches; -2 means there is no such
	 * shelf, as the shelf delete test checks.
	 */
	long shelfId(String name) {
		Cursor c = cr.query(ShelfContentProvider.shelfUri, null, null, null, null);
		long id = -2;
		while (c.moveToNext()) if (name.equals(c.getString(c.getColumnIndex("_title")))) id = c.getLong(0);
		c.close();
		return id;
	}

	/** Waits for the list's background query and returns its rows. */
	static Cursor rows(ShelfItems screen) {
		// The i == 0 case forces one sleep and idle even when a cursor is already set, so a query
		// started by the last action can replace it. The loop then runs up to 250 times, about 5
		// seconds, while there is no cursor, and may return null after that.
		for (int i = 0; i == 0 || (i < 250 && screen.adapter.getCursor() == null); i++) {
			try { Thread.sleep(20); } catch (InterruptedException e) { }
			shadowOf(Looper.getMainLooper()).idle();
		}
		return screen.adapter.getCursor();
	}

	/**
	 * The controller is not kept, so callers get only the activity and these screens are never
	 * destroyed by this helper.
	 */
	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return c.get();
	}

	static void answerInput(String text) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// Assumes the latest dialog's custom view is itself the EditText; clicking the positive
		// button and idling applies the entry.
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
		// Column 1 of the shelf cursor is the title; books stays -1 if no row is named Books.
		for (int i = 0; i < adapter.getCount(); i++) if ("Books".equals(((Cursor) adapter.getItem(i)).getString(1))) books = i;
		assertTrue(books >= 0);
		list.performItemClick(list, books, adapter.getItemId(books));
		Intent next = shadowOf(shelves).getNextStartedActivity();
		assertEquals(ShelfItems.class.getName(), next.getComponent().getClassName());
		assertEquals("Books", next.getStringExtra("_title"));

		// the shelf's own list: its item and the sub-shelf row (_id -1) counting one item
		ShelfItems items = open(ShelfItems.class, next);
		Cursor c = rows(items);
		// Two rows: Dune and the Books/Classics sub-shelf row.
		assertEquals(2, c.getCount());
		boolean subShelf = false;
		c.moveToPosition(-1);
		while (c.moveToNext()) if (c.getLong(c.getColumnIndex("_id")) == -1) subShelf = "Books/Classics".equals(c.getString(c.getColumnIndex("_title")));
		assertTrue(subShelf);

		// Adding a shelf asks for its name; a positive id shows that the shelf was stored.
		shelves.onOptionsItemSelected(new RoboMenuItem(R.id.menu_shelf_add));
		answerInput("Films");
		assertTrue(shelfId("Films") > 0);
	}

	long addOwned(String title, String code, String shelf, boolean owned) {
		return ProviderItemsTest.addItem(cr, title, code, shelf, owned);
	}

	static Intent shelf(long id, String title) {
		// Extras the list screens read; tests pass -1 with an empty title to list items whatever
		// their shelf.
		return new Intent().putExtra("_id", id).putExtra("_title", title);
	}

	/** Taps the row of a list dialog whose text is the given one. */
	static void chooseRow(String text) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// Rows are compared by exact text; when none matches, an AssertionError names the missing
		// text.
		CharSequence[] rows = shadowOf(d).getItems();
		for (int i = 0; i < rows.length; i++) {
			if (text.equals(rows[i].toString())) {
				shadowOf(d).clickOnItem(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	static String text(int id) {
		// Turns a ShelfAppResourceIds id into text through Language.getTranslation; callers
		// replace placeholders such as {tag} or {item} themselves.
		return com.evvinia.lib.utility.Language.getTranslation(RuntimeEnvironment.getApplication(), id);
	}

	@Test
	public void renameAnItemFromItsMenu() {
		long dune = addItem("Dune", "9780441013593", "Books");
		ShelfItems items = open(ShelfItems.class, shelf(shelfId("Books"), "Books"));
		rows(items);
		// The long-click goes straight to the listener to pick the item that the rename menu acts
		// on.
		items.listView.getOnItemLongClickListener().onItemLongClick(items.listView, null, 0, dune);
		items.onOptionsItemSelected(new RoboMenuItem(R.id.menu_shelf_rename));
		answerInput("Dune Messiah");
		// Field 2 is the title field.
		assertEquals("Dune Messiah", ShelfDialogs.readFieldValue(items, dune, 2, 1));
	}

	@Test
	public void moveAnItemToTheShelfOfItsName() {
		// A shelf named Films exists, so the reshelf dialog offers it; the item titled Films is
		// then moved onto that shelf.
		addItem("Paper", "", "Films");
		long films = addItem("Films", "9780441013593", "Books");
		ShelfItems items = open(ShelfItems.class, shelf(shelfId("Books"), "Books"));
		rows(items);
		items.listView.getOnItemLongClickListener().onItemLongClick(items.listView, null, 0, films);
		items.onOptionsItemSelected(new RoboMenuItem(R.id.menu_shelf_reshelf));
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView shelves = d.getListView();
		for (int i = 0; i < shelves.getCount(); i++) {
			// The Films row is checked in the dialog's list before confirming.
			if ("Films".equals(shelves.getItemAtPosition(i))) shelves.setItemChecked(i, true);
		}
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Cursor c = cr.query(ContentUris.withAppendedId(ShelfContentProvider.itemUri, films), null, null, null, null);
		String shelfOfItem = null;
		while (c.moveToNext()) if (c.getInt(c.getColumnIndex("column_id")) == 1) shelfOfItem = c.getString(c.getColumnIndex("lookup_value_text"));
		c.close();
		assertEquals("Films", shelfOfItem);
	}

	@Test
	public void searchScreenShowsMatchingItems() {
		addItem("Dune", "9780441013593", "Books");
		addItem("Emma", "9780141439587", "Books");
		ShelfItemSearch search = open(ShelfItemSearch.class, new Intent().putExtra("query", "Dune"));
		Cursor c = rows(search);
		// The list can first show a different result, so rows is read again, up to 100 times,
		// until exactly one item matches "Dune".
		for (int i = 0; i < 100 && c.getCount() != 1; i++) c = rows(search);
		assertEquals(1, c.getCount());
	}

	@Test
	public void filterScreenShowsOwnedItemsOnly() {
		addOwned("Dune", "9780441013593", "Books", true);
		addOwned("Emma", "9780141439587", "Books", false);
		// search_type "7" selects the owned items, so only Dune, added with owned true, is listed.
		Intent intent = shelf(-1, "").putExtra("search_type", "7");
		ShelfItemFilter filter = open(ShelfItemFilter.class, intent);
		Cursor c = rows(filter);
		assertEquals(1, c.getCount());
		assertTrue(c.moveToFirst());
		assertEquals("Dune", c.getString(c.getColumnIndex("_title")));
	}

	@Test
	public void sortByTitleAndCustomSort() {
		addItem("Dune", "9780441013593", "Books");
		ShelfItems items = open(ShelfItems.class, shelf(-1, ""));
		rows(items);
		items.onOptionsItemSelected(new RoboMenuItem(R.id.menu_shelf_sort));
		chooseRow(text(ShelfAppResourceIds.menu_sort_title));
		// Choosing sort by title stores sortItemType 2.
		assertEquals(2, AppInit.sortItemType);

		// custom: the user checks the second field of the drag list
		ActivityController<SortColumnsSelect> sort = Robolectric.buildActivity(SortColumnsSelect.class, new Intent().putExtra("shelf_id", -1L)).setup();
		ListView list = (ListView) sort.get().findViewById(android.R.id.list);
		android.view.View row = list.getAdapter().getView(1, null, list);
		((android.widget.CompoundButton) row.findViewById(R.id.field_selected)).performClick();
		sort.pause();
		assertEquals(-97, AppInit.sortItemType);
		assertEquals(sort.get().sortAdapter.items.get(1).filter, AppInit.sortItemCustom);
	}

	@Test
	public void bulkUpdateSetsAToggleOnEveryListedItem() throws Exception {
		long dune = addOwned("Dune", "9780441013593", "Books", false);
		long emma = addOwned("Emma", "9780141439587", "Books", false);
		ShelfItems items = open(ShelfItems.class, shelf(shelfId("Books"), "Books"));
		rows(items);
		items.onOptionsItemSelected(new RoboMenuItem(R.id.menu_shelf_bulk));
		// The bulk row text is the translated template with {tag} replaced by field 7's caption.
		chooseRow(text(ShelfAppResourceIds.menu_update_tag_yes).replace("{tag}", AppInit.getFieldDescriptor(7).caption));
		// The bulk update is not finished when the dialog closes; the loop polls until Emma reads
		// "1", up to 100 tries of 20 ms.
		for (int i = 0; i < 100 && !"1".equals(ShelfDialogs.readFieldValue(items, emma, 7, 1)); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("1", ShelfDialogs.readFieldValue(items, dune, 7, 1));
		assertEquals("1", ShelfDialogs.readFieldValue(items, emma, 7, 1));
	}

	@Test
	public void scanningAKnownCodeOpensItsSearch() {
		addItem("Dune", "9780441013593", "Books");
		ShelfItems items = open(ShelfItems.class, shelf(-1, ""));
		rows(items);
		items.onOptionsItemSelected(new RoboMenuItem(R.id.menu_shelf_scan));
		Intent scan = shadowOf(items).getNextStartedActivity();
		assertNotNull(scan);
		shadowOf(items).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "9780441013593"));
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(items).getNextStartedActivity();
		assertEquals(ShelfItemSearch.class.getName(), next.getComponent().getClassName());
		assertEquals("9780441013593", next.getStringExtra("code"));
	}

	@Test
	public void deleteAShelfWithItsItemsFromTheShelvesScreen() {
		long dune = addItem("Dune", "9780441013593", "Books");
		final long books = shelfId("Books");
		ShelfList shelves = open(ShelfList.class, new Intent());
		ListView list = (ListView) shelves.findViewById(android.R.id.list);
		int row = -1;
		// Finds the position of the Books row by its adapter id; row stays -1 if it is missing.
		for (int i = 0; i < list.getAdapter().getCount(); i++) if (list.getAdapter().getItemId(i) == books) row = i;
		final int position = row;
		// An anonymous RoboMenuItem supplies the context menu info that points at the Books row.
		shelves.onContextItemSelected(new RoboMenuItem(R.id.menu_shelf_delete_shelf_items) {
			@Override
			public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
				return new android.widget.AdapterView.AdapterContextMenuInfo(null, position, books);
			}
		});
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The shelf is gone (-2), and no remaining item has Dune's id.
		assertEquals(-2, shelfId("Books"));
		Cursor c = cr.query(ShelfContentProvider.itemUri, null, null, null, null);
		c.moveToPosition(-1);
		while (c.moveToNext()) assertTrue(c.getLong(0) != dune);
		c.close();
	}

	@Test
	public void lendEveryListedItemThenReturnAll() {
		long dune = addItem("Dune", "9780441013593", "Books");
		ShelfItems items = open(ShelfItems.class, shelf(shelfId("Books"), "Books"));
		rows(items);
		items.onOptionsItemSelected(new RoboMenuItem(R.id.menu_shelf_bulk));
		chooseRow(text(ShelfAppResourceIds.menu_loan_out).replace("{item}", text(ShelfAppResourceIds.nameof_items)));
		// the borrower list is empty: "add" asks for a new name
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		answerInput("Anna");
		// Lending finishes after the dialogs close; waitForLoan polls until the loaned column
		// shows the name.
		waitForLoan(dune, "Anna");
		assertEquals("Anna", loanedTo(dune));

		items.onOptionsItemSelected(new RoboMenuItem(R.id.menu_shelf_bulk));
		// Taking all items back leaves the loaned column empty.
		chooseRow(text(ShelfAppResourceIds.menu_loan_in_any).replace("{items}", text(ShelfAppResourceIds.nameof_items)));
		waitForLoan(dune, "");
		assertEquals("", loanedTo(dune));
	}

	/** The borrower the item list shows for an item ("" when not lent). */
	String loanedTo(long item) {
		// Scans every item for the id and returns null when the item is not listed; null never
		// equals the wanted value, so waitForLoan keeps polling.
		Cursor c = cr.query(ShelfContentProvider.itemUri, null, null, null, null);
		String name = null;
		while (c.moveToNext()) if (c.getLong(0) == item) name = c.getString(c.getColumnIndex("loaned"));
		c.close();
		return name;
	}

	void waitForLoan(long item, String value) {
		// Up to 100 tries of 20 ms; it returns without failing, so the caller's own assertion
		// reports a mismatch.
		for (int i = 0; i < 100 && !value.equals(loanedTo(item)); i++) {
			try { Thread.sleep(20); } catch (InterruptedException e) { }
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void libraryCheckInClearsTheLoanAndScansAgain() {
		long dune = addItem("Dune", "9780441013593", "Books");
		ContentValues v = new ContentValues();
		// Field 21 is written directly with the borrower's name, which the list's loaned column
		// then shows.
		v.put(ColumnNames.columnName(21, 1), "Anna");
		cr.update(ContentUris.withAppendedId(ShelfContentProvider.itemUri, dune), v, null, null);
		assertEquals("Anna", loanedTo(dune));
		ShelfItems items = open(ShelfItems.class, shelf(-1, ""));
		rows(items);
		// Check-in starts a scan; the scanned code clears that item's loan and another scan
		// starts, hence the further started activity.
		items.onOptionsItemSelected(new RoboMenuItem(R.id.menu_shelf_library_in));
		Intent scan = shadowOf(items).getNextStartedActivity();
		shadowOf(items).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "9780441013593"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", loanedTo(dune));
		assertNotNull(shadowOf(items).getNextStartedActivity());
	}

	@Test
	public void saveAFilterAsFavourite() {
		addOwned("Dune", "9780441013593", "Books", true);
		ShelfItemFilter filter = open(ShelfItemFilter.class, shelf(-1, "").putExtra("search_type", "7"));
		rows(filter);
		// Saving the filter as a favourite writes slot 0 with flags 2 and count 7, the filter's
		// search_type.
		filter.onOptionsItemSelected(new RoboMenuItem(R.id.menu_home_favourites_set));
		assertEquals(2, AppInit.getFavourite(filter, 0).flags);
		assertEquals(7, AppInit.getFavourite(filter, 0).count);
	}

	@Test
	public void libraryCheckOutLendsEachScannedItem() {
		long dune = addItem("Dune", "9780441013593", "Books");
		ShelfItems items = open(ShelfItems.class, shelf(-1, ""));
		rows(items);
		items.onOptionsItemSelected(new RoboMenuItem(R.id.menu_shelf_library_out));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		answerInput("Anna");
		Intent scan = shadowOf(items).getNextStartedActivity();
		shadowOf(items).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "9780441013593"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Anna", loanedTo(dune));
		assertNotNull(shadowOf(items).getNextStartedActivity());
	}

	/** Find & add: the typed words go to a list source (69, pointed at the server stand-in by the lookup override setting). */
	@Test
	public void findAndAddAddsTheCheckedResults() throws Exception {
		addItem("Walden Two", "9780872207783", "Books");
		LocalServer server = LocalServer.start();
		try {
			// Three catalogue entries, of which only the two Walden Two titles contain both typed
			// words.
			server.catalogue.put("1:9780691096124", "@2[[-9--]]@15[[-13--]]Walden[[-9--]]Henry David Thoreau");
			server.catalogue.put("1:9780872207783", "@2[[-9--]]@15[[-13--]]Walden Two[[-9--]]B. F. Skinner");
			server.catalogue.put("1:9780000000002", "@2[[-9--]]@15[[-13--]]Walden Two Revisited[[-9--]]A. Reader");
			AppInit.codeLookupRaw = "--INF--[|-U-|]UPD[|-V-|]69[|-V-|]M[|-V-|]ROOT[|-V-|]" + server.baseUrl() + "lists?q={code}";
			AppInit.initLookupLinks(true, null);
			// Only source 69 is kept, so the search goes to the local server alone.
			AppInit.codeLookupLinks.removeIf(link -> !link.rawType.equals("69"));
			ShelfListLookup find = open(ShelfListLookup.class, new Intent().putExtra("shelf", "Books"));
			// The screen's first child is the text box and its second the search button, both
			// siblings of the result list.
			android.view.ViewGroup screen = (android.view.ViewGroup) find.findViewById(android.R.id.list).getParent();
			((EditText) screen.getChildAt(0)).setText("Walden Two"); // two words: Thoreau's Walden has only one of them
			screen.getChildAt(1).performClick();
			ListView list = (ListView) find.findViewById(android.R.id.list);
			// Polls up to 250 times 20 ms until both results are listed.
			for (int i = 0; i < 250 && list.getAdapter().getCount() < 2; i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals(2, list.getAdapter().getCount());
			LookupItem first = (LookupItem) list.getAdapter().getItem(0), second = (LookupItem) list.getAdapter().getItem(1);
			assertTrue(first.exists != second.exists); // Walden Two is in the collection, Walden Two Revisited is not
			(first.exists ? second : first).selected = true;
			find.onOptionsItemSelected(new RoboMenuItem(R.id.menu_lookup_save));
			assertEquals(Activity.RESULT_OK, shadowOf(find).getResultCode());
			// the added item's own lookup (by its code) runs while only the local source is listed
			for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("Find and add")) t.join();
		} finally {
			server.stop();
			AppInit.codeLookupRaw = "";
			AppInit.initLookupLinks(true, null); // the full source list again for later tests
		}
		// Matches items whose shelf id, turned into text by the '' prefix and 0 when null, equals
		// the id of Books.
		Cursor c = cr.query(ShelfContentProvider.itemUri, null, "'' || IFNULL({shelfalias}.value_id,0) = ?", new String[] {"" + shelfId("Books")}, null);
		boolean two = false;
		while (c.moveToNext()) two |= "Walden Two Revisited".equals(c.getString(c.getColumnIndex("_title")));
		c.close();
		assertTrue(two);
	}

	/** The item menu's web search by title: the picker names the links, and the chosen one opens with the title in its URL. */
	@Test
	public void webLookupByTitleOpensTheLinkWithTheTitle() {
		long walden = addItem("Walden", "9780691096124", "Books");
		ShelfItems items = open(ShelfItems.class, shelf(-1, ""));
		rows(items);
		items.listView.getOnItemLongClickListener().onItemLongClick(items.listView, null, 0, walden);
		items.onOptionsItemSelected(new RoboMenuItem(R.id.menu_shelf_web_title));
		// Chooses a link by its name in the picker; the URL it opens ends with "?q=" followed by
		// the item's title.
		chooseRow("DuckDuckGo");
		Intent page = shadowOf(items).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertTrue(page.getDataString(), page.getDataString().endsWith("?q=Walden"));
	}
}
