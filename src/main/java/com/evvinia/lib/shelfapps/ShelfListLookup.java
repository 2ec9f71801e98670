package com.evvinia.lib.shelfapps;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.evvinia.lib.utility.Language;
import com.evvinia.lib.utility.Logger;
import com.evvinia.lib.utility.ServerSession;
import com.evvinia.lib.utility.SyncCallback;

import java.util.ArrayList;

/**
 * Find and add (extras shelf, shelf_id): a title typed is looked up online as a result list;
 * the rows checked are added to the shelf, each then completed by a lookup of its code. Rows
 * already in the collection are marked. Returns RESULT_OK once items were added.
 */
public class ShelfListLookup extends BaseShelfActivity {

	private static ImageLoader imageLoader = new ImageLoader(2, null);
	private ShelfLookupAdapter adapter;
	private EditText searchText;
	private String shelf = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		screenName = "screen-lookup";
		super.onCreate(savedInstanceState);
		shelf = getIntent().getStringExtra("shelf");
		if (shelf == null) shelf = "";
		setTitle(Language.getTranslation(this, ShelfAppResourceIds.menu_find_add));

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		searchText = new EditText(this);
		searchText.setSingleLine();
		layout.addView(searchText);
		Button lookup = new Button(this);
		lookup.setText(Language.getTranslation(this, ShelfAppResourceIds.btn_lookup));
		lookup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lookup_clicked(v);
			}
		});
		layout.addView(lookup);
		ListView list = new ListView(this);
		list.setId(android.R.id.list);
		layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(layout);

		adapter = new ShelfLookupAdapter(this, new LookupItem[0], handler);
		setListAdapter(adapter);
	}

	/** Looks the typed words up as a result list (10150 brings the rows); list sources take them as their code. */
	public void lookup_clicked(View v) {
		String title = searchText.getText().toString().trim();
		if (title.length() == 0) return;
		SearchOptions options = new SearchOptions(title, "", true, new SyncCallback(0, 10150, title, handler), true, null, true);
		options.sortOrder = new ServerSession(this);
		LookupHelper.lookupInBackground(options);
	}

	@Override
	protected boolean handleCallback(SyncCallback callback) {
		if (super.handleCallback(callback)) return true;
		if (callback.code != 10150) return false;
		MatrixCursor rows = (MatrixCursor) callback.data;
		adapter.loadFromCursor(rows);
		LookupHelper.clearCursor(callback);
		adapter.refreshExistence(this, true);
		if (adapter.getCount() == 0) Logger.showToastForResource(this, ShelfAppResourceIds.no_results);
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_lookuplist, menu);
		ShelfDialogs.localizeMenu(this, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_lookup_save) {
			addSelected();
		} else if (id == R.id.menu_shelf_select_all) {
			adapter.selectAll(adapter.countSelected() == 0);
		} else if (id == R.id.menu_help) {
			dialog = ShelfDialogs.buildHelpMenuDialog(this, handler);
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/** Adds the checked rows to the shelf; their details are looked up in the background. */
	private void addSelected() {
		final ArrayList<Long> ids = new ArrayList<Long>();
		final ArrayList<String> codes = new ArrayList<String>();
		final ArrayList<String> titles = new ArrayList<String>();
		for (LookupItem found : adapter.items) {
			if (!found.selected) continue;
			ContentValues values = new ContentValues();
			values.put("_title", found.title);
			values.put(ColumnNames.columnName(11, 1), found.code == null ? "" : found.code);
			values.put(ColumnNames.columnName(15, 1), found.contributor == null ? "" : found.contributor);
			values.put(ColumnNames.columnName(1, 1), shelf);
			Uri uri = getContentResolver().insert(ShelfContentProvider.itemUri, values);
			ids.add(ContentUris.parseId(uri));
			codes.add(found.code == null ? "" : found.code);
			titles.add(found.title);
			Logger.showToastForText(this, Language.getTranslation(this, ShelfAppResourceIds.dlg_multi_scan_add) + " " + found.title);
		}
		if (ids.size() == 0) return;
		final ServerSession session = new ServerSession(this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < ids.size(); i++) {
					if (codes.get(i).length() == 0) continue;
					Uri item = ContentUris.withAppendedId(ShelfContentProvider.itemUri, ids.get(i));
					try {
						ShelfDialogs.saveItemFields(ShelfListLookup.this, imageLoader, codes.get(i), titles.get(i), item, true, new SyncCallback(0, 0, codes.get(i), null), false, ids.get(i), false, session);
					} catch (Exception e) {
						Logger.logDebug("FIND AND ADD", "lookup failed: " + e.getMessage());
					}
				}
			}
		}, "Find and add").start();
		setResult(RESULT_OK);
		finish();
	}
}
