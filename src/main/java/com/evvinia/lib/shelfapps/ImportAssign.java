/*
 * One SearchState serves the whole screen. readFile replaces it with a fresh one that keeps only
 * the target shelf in sortOrder, the background read fills its items, and the field dialog edits
 * those items in place. saveImport then hands the same object to the save task. The state and the
 * file path survive a recreated activity through saveState and getRetainedState. Every async step
 * reports back through handler into handleCallback, which hides the progress indicator and
 * refreshes or closes the screen.
 */
package com.evvinia.lib.shelfapps;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.theme.InstanceState;

import com.evvinia.lib.utility.AndroidHelper;
import com.evvinia.lib.utility.Language;
import com.evvinia.lib.utility.Logger;
import com.evvinia.lib.utility.SyncCallback;

import java.util.ArrayList;

/**
 * Import screen (ExportDialogs.launchImportAssign, extra "shelf"): pick a file (10283), read its
 * columns (ImportHelper.readImportAsync, 10284), tap a column to choose the field it goes to
 * (10285: none, a new field, or an app field), then save its rows (ImportHelper.saveImportAsync,
 * 10286). New items go on the given shelf.
 */
public class ImportAssign extends BaseShelfActivity {

	/**
	 * The async read and save tasks share this object, and its sortOrder carries the destination
	 * shelf.
	 */
	protected SearchState state = new SearchState();
	/** The file read: a path, or a content: URI. */
	protected String path = null;
	protected ArrayAdapter<String> fieldAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.screenName = "screen-import";
		super.onCreate(savedInstanceState);
		setTitle(Language.getTranslation(this, ShelfAppResourceIds.menu_import));
		ListView list = new ListView(this);
		list.setId(android.R.id.list);
		setContentView(list);
		fieldAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		setListAdapter(fieldAdapter);

		// After a recreation, the retained state and path are restored instead of starting over,
		// and freshStart false keeps the file picker from reopening.
		InstanceState config = getRetainedState();
		if (config != null && config.data != null) {
			freshStart = false;
			state = (SearchState) config.data;
			path = (String) config.values.get("path");
		}
		String shelf = getIntent().getStringExtra("shelf");
		// A shelf in the intent overrides the retained one. readFile copies sortOrder forward, so
		// a later read keeps it.
		if (shelf != null) state.sortOrder = shelf;
		refreshFields();
		if (freshStart) pickFile();
	}

	@Override
	public Object saveState() {
		InstanceState config = new InstanceState();
		config.data = state;
		config.values.put("path", path);
		return config;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(ResourceIds.menu_import_assign, menu);
		ShelfDialogs.localizeMenu(this, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menu_shelf_edit_load) pickFile();
		else if (itemId == R.id.menu_shelf_edit_save) saveImport();
		else if (itemId == R.id.menu_help) dialog = ShelfDialogs.buildHelpMenuDialog(this, handler);
		else if (itemId == R.id.menu_import_assign_options) ShelfDialogs.openPreferences(this);
		else if (itemId == R.id.menu_shelf_edit_cancel) {
			ImportHelper.importGeneration++; // a running read or save stops
			setResult(RESULT_CANCELED);
			finish();
		} else return super.onOptionsItemSelected(item);
		return true;
	}

	/** Lets the user pick the file through the system's document picker. */
	private void pickFile() {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		try {
			// If no app handles the request, the error is shown and the screen stays open without
			// a file.
			startActivityForResult(intent, 10283);
		} catch (Exception e) {
			Logger.showNoticeText(this, Language.getTranslation(this, ShelfAppResourceIds.error_no_launch) + ": " + e.getMessage());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, or a result without a URI, does nothing.
		if (requestCode == 10283 && resultCode == RESULT_OK && data != null && data.getData() != null) {
			Uri uri = data.getData();
			readFile("file".equals(uri.getScheme()) ? uri.getPath() : uri.toString());
		} else if (requestCode == 10104) {
			onReturnFromChild();
		}
	}

	/** Reads the file's columns (state.total 1: the rows are only counted). */
	protected void readFile(String file) {
		path = file;
		String shelf = state.sortOrder;
		// A fresh SearchState drops the columns of any earlier file, and total 1 makes the read a
		// counting pass.
		state = new SearchState();
		state.sortOrder = shelf;
		state.total = 1;
		AndroidHelper.setProgressVisible(this, true);
		ImportHelper.readImportAsync(getApplicationContext(), file, state, new SyncCallback(0, 10284, file, handler));
	}

	/** Adds the fields still without one, then imports every row of the file. */
	protected void saveImport() {
		// With no file read yet, or a file with no fields, saving falls back to picking a file.
		if (path == null || state.items.size() == 0) {
			pickFile();
			return;
		}
		// Fields marked as new are created before any row is written. An error returned here stops
		// the save before the save task starts.
		String error = ImportHelper.createMissingColumns(this, state);
		if (error != null) {
			Logger.showNoticeText(this, Language.getTranslation(this, ShelfAppResourceIds.error_import) + " " + error);
			return;
		}
		SyncCallback cb = new SyncCallback(0, 10286, path, handler);
		// The callback carries the content resolver and the state holding the field choices to the
		// save task.
		cb.resolver = getContentResolver();
		cb.data = state;
		AndroidHelper.setProgressVisible(this, true);
		ImportHelper.saveImportAsync(getApplicationContext(), cb);
	}

	/** One row per file field: its name and the field it goes to. */
	protected void refreshFields() {
		fieldAdapter.clear();
		for (FieldSchema field : state.items) {
			String target = Language.getTranslation(this, ShelfAppResourceIds.txt_none);
			// A disabled field shows the none text. An enabled field with fieldId 0 shows the
			// new-field text. Any other field shows the caption of its assigned app field.
			if (field.enabled && field.fieldId > 0) target = AppInit.getFieldDescriptor(field.fieldId).caption;
			else if (field.enabled) target = Language.getTranslation(this, R.string.import_assign_new_field);
			fieldAdapter.add(field.name + " \u2192 " + target);
		}
		fieldAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onItemClick(AbsListView listView, View view, int position, long id) {
		// The entries are none, new field, then each enabled field with a positive priority. ids
		// lines up with captions from entry 2 on, so entry 2 maps to ids.get(0).
		ArrayList<String> captions = new ArrayList<String>();
		ArrayList<Integer> ids = new ArrayList<Integer>();
		captions.add(Language.getTranslation(this, ShelfAppResourceIds.txt_none));
		captions.add(Language.getTranslation(this, R.string.import_assign_new_field));
		for (int col : AppInit.columnIds) {
			FieldDescriptor fd = AppInit.getFieldDescriptor(col);
			if (fd == null || fd.priority <= 0 || !fd.enabled) continue;
			captions.add(fd.caption);
			ids.add(fd.priority);
		}
		// The tapped row's position becomes the callback id, so the answer updates that file
		// field.
		SyncCallback cb = new SyncCallback(position, 10285, state.items.get(position).name, handler);
		cb.itemIds = ids;
		dialog = AndroidHelper.showItemsDialog(this, state.items.get(position).name, captions.toArray(new String[0]), cb);
	}

	@Override
	protected boolean handleCallback(SyncCallback callback) {
		dialog = null;
		if (super.handleCallback(callback)) return true;
		switch (callback.code) {
			case 10284:
				AndroidHelper.setProgressVisible(this, false);
				if (callback.errorMessage != null)
					Logger.showNoticeText(this, Language.getTranslation(this, ShelfAppResourceIds.error_import) + " " + callback.errorMessage);
				refreshFields();
				return true;
			case 10285: {
				// A negative result leaves the field unchanged.
				if (callback.result < 0) return true;
				FieldSchema field = state.items.get((int) callback.id);
				// Result 0 disables the field, and result 1 enables it with fieldId 0, to be
				// created on save. Result 2 or more takes ids.get(result - 2), so result 3 picks
				// the second app field listed. fieldId and type are cleared first, so no old
				// choice is left behind.
				field.enabled = callback.result != 0;
				field.fieldId = 0;
				field.type = 0;
				if (callback.result >= 2) {
					field.fieldId = ((ArrayList<Integer>) callback.itemIds).get(callback.result - 2);
					field.type = AppInit.getFieldDescriptor(field.fieldId).type;
				}
				refreshFields();
				return true;
			}
			case 10286:
				AndroidHelper.setProgressVisible(this, false);
				if (callback.errorMessage != null) {
					Logger.showNoticeText(this, Language.getTranslation(this, ShelfAppResourceIds.error_import) + " " + callback.errorMessage);
					return true;
				}
				// Success shows state.matchCount after the done message, then closes the screen
				// with RESULT_OK.
				Logger.showNoticeText(this, Language.getTranslation(this, R.string.msg_import_done) + " " + state.matchCount);
				setResult(RESULT_OK);
				finish();
				return true;
		}
		return false;
	}
}
