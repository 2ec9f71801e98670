package com.evvinia.lib.shelfapps;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.evvinia.lib.utility.AndroidHelper;
import com.evvinia.lib.utility.Language;
import com.evvinia.lib.utility.Logger;
import com.evvinia.lib.utility.SyncCallback;

/**
 * The shelves screen: every shelf with its item count (row _id 0 holds the items on no shelf).
 * A tap opens the shelf's item list; the menu adds a shelf, a long press renames or deletes one
 * (with or without its items).
 */
public class ShelfList extends BaseShelfActivity {

	private SimpleCursorAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		screenName = "screen-shelves";
		super.onCreate(savedInstanceState);
		setTitle(Language.getTranslation(this, ShelfAppResourceIds.nameof_shelfs_full));
		ListView list = new ListView(this);
		list.setId(android.R.id.list);
		setContentView(list);
		adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
				new String[] {"_title", "count_all"}, new int[] {android.R.id.text1, android.R.id.text2}, 0);
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				String text = cursor.getString(columnIndex);
				// the row of the items on no shelf has an empty name
				if (view.getId() == android.R.id.text1 && (text == null || text.length() == 0)) text = AppInit.defaultShelfName;
				((TextView) view).setText(text);
				return true;
			}
		});
		setListAdapter(adapter);
		registerForContextMenu(list);
	}

	@Override
	protected void onResume() {
		super.onResume();
		reload();
	}

	@Override
	protected void onDestroy() {
		Cursor old = adapter.swapCursor(null);
		if (old != null) old.close();
		super.onDestroy();
	}

	private void reload() {
		Cursor old = adapter.swapCursor(getContentResolver().query(ShelfContentProvider.shelfUri, null, null, null, null));
		if (old != null) old.close();
	}

	private String titleAt(int position) {
		Cursor cursor = (Cursor) adapter.getItem(position);
		return cursor.getString(cursor.getColumnIndex("_title"));
	}

	@Override
	protected void onItemClick(AbsListView listView, View view, int position, long id) {
		Intent intent = new Intent(this, ShelfItems.class);
		intent.putExtra("_id", id);
		intent.putExtra("_title", titleAt(position));
		startActivityForResult(intent, 10264);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_shelf, menu);
		ShelfDialogs.localizeMenu(this, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_shelf_add) {
			dialog = AndroidHelper.showTextInputDialog(this, 3, false, Language.getTranslation(this, ShelfAppResourceIds.dlg_new_shelf_title), Language.getTranslation(this, ShelfAppResourceIds.dlg_new_shelf_msg), new SyncCallback(0, 10101, "", handler));
		} else if (id == R.id.menu_shelf_search) {
			ShelfDialogs.startItemSearch(this, "");
		} else if (id == R.id.menu_shelf_options) {
			ShelfDialogs.openPreferences(this);
		} else if (id == R.id.menu_help) {
			dialog = ShelfDialogs.buildHelpMenuDialog(this, handler);
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(R.menu.menu_shelf_context, menu);
		ShelfDialogs.localizeMenu(this, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		String title = titleAt(info.position);
		long id = info.id;
		if (item.getItemId() == R.id.menu_shelf_rename_shelf && id != 0) {
			SyncCallback callback = new SyncCallback(id, 10102, title, handler);
			callback.initialValue = title;
			dialog = AndroidHelper.showTextInputDialog(this, 3, false, Language.getTranslation(this, ShelfAppResourceIds.dlg_rename_shelf_title) + ": " + title, Language.getTranslation(this, ShelfAppResourceIds.dlg_rename_shelf_msg), callback);
		} else if (item.getItemId() == R.id.menu_shelf_delete_shelf) {
			if (id == 0) {
				Logger.showToastForResource(this, ShelfAppResourceIds.dlg_delete_shelf_not_unshelved);
			} else {
				dialog = AndroidHelper.showConfirmDialog(this, Language.getTranslation(this, ShelfAppResourceIds.dlg_delete_shelf_title) + ": " + title, Language.getTranslation(this, ShelfAppResourceIds.dlg_delete_shelf_msg), new SyncCallback(id, 10103, title, handler));
			}
		} else if (item.getItemId() == R.id.menu_shelf_delete_shelf_items) {
			dialog = AndroidHelper.showConfirmDialog(this, Language.getTranslation(this, ShelfAppResourceIds.dlg_delete_shelf_title) + ": " + title, Language.getTranslation(this, ShelfAppResourceIds.dlg_delete_shelf_items_msg), new SyncCallback(id, 10148, title, handler));
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	protected boolean handleCallback(SyncCallback callback) {
		if (super.handleCallback(callback)) return true;
		switch (callback.code) {
			case 10101: {
				String shelf = ShelfTextParser.cleanPath(callback.value == null ? "" : callback.value);
				if (shelf.length() == 0) return true;
				ContentValues values = new ContentValues();
				values.put("_title", shelf);
				getContentResolver().insert(ShelfContentProvider.shelfUri, values);
				Logger.showToastForText(this, Language.getTranslation(this, ShelfAppResourceIds.dlg_new_shelf_done) + " " + shelf);
				break;
			}
			case 10102: {
				String name = ShelfTextParser.cleanPath(callback.value == null ? "" : callback.value);
				if (name.length() == 0 || name.equals(callback.text)) return true;
				ContentValues values = new ContentValues();
				values.put("_title", name);
				getContentResolver().update(ContentUris.withAppendedId(ShelfContentProvider.shelfUri, callback.id), values, null, null);
				Logger.showToastForText(this, Language.getTranslation(this, ShelfAppResourceIds.dlg_rename_shelf_done) + " " + callback.text);
				break;
			}
			case 10103:
			case 10148: {
				if (callback.result != 1) return true;
				ShelfItems.deleteShelf(this, callback.id, callback.text, callback.code == 10148);
				break;
			}
			default:
				return false;
		}
		reload();
		return true;
	}
}
