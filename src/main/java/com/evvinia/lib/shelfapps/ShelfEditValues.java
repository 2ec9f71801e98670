/*
 * Shows the values stored for one field column, each with its count, in a list backed by the
 * content provider, and turns taps and menu choices into dialogs. Every dialog carries a
 * SyncCallback holding an operation code, the row id and the row title. The answer comes back
 * through handleCallback, which dispatches on that code to insert, rename, merge or delete a
 * value. All writes build their URI from the intent data plus the column id; bindListAdapter fills
 * that data with valueUri when the intent has none.
 */
package com.evvinia.lib.shelfapps;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;

import com.evvinia.lib.utility.SyncCallback;
import com.evvinia.lib.utility.AndroidHelper;
import com.evvinia.lib.utility.Language;
import com.evvinia.lib.utility.Logger;

/**
 * Lists the values of one field, with a count for each, and lets the user add, rename, merge,
 * delete or search them through dialogs whose results come back in handleCallback.
 */
public class ShelfEditValues extends BaseShelfActivity implements
		AdapterView.OnItemClickListener {

	private String fieldTitle;
	/**
	 * Column whose values are listed; it is read from the column_id extra (0 when absent) and
	 * appended to every URI this activity queries or writes.
	 */
	private int columnId;
	protected ShelfEditValues self = this;

	
	/**
	 * Called when the activity is first created.
	 */
	 
	//////////////////////////////////////////////////////////////
	// Activity	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent myIntent = getIntent();
		
		columnId = myIntent.getIntExtra("column_id",0);
		
		FieldDescriptor f = AppInit.getFieldDescriptor(columnId);
		fieldTitle = f.caption;
		// An empty caption falls back to the translated not-set text, so the title still names
		// something.
		if (fieldTitle.length()==0) fieldTitle = Language.getTranslation(this,R.string.pref_field_not_set);
		// Until something else is set, the activity reports a cancelled result along with the
		// launching intent.
		setResult(Activity.RESULT_CANCELED, myIntent);

		String str = Language.getTranslation(this,R.string.app_name_editfields);
		// Every {0} in the template becomes the field title; for a field titled Genre, each {0}
		// reads Genre.
		str = str.replace("{0}", ""+fieldTitle);
		
		setTitle(str);
		setContentView(R.layout.list_values);
		setupContent();
		bindListAdapter();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		handleIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	
	//////////////////////////////////////////////////////////////
	// Prerequisites - Empty list text
	private void setupContent() {
		Language.applyTranslations(this, android.R.id.empty, R.string.no_values, 0);
		Language.applyTranslations(this, R.id.list_empty, R.string.no_values, 0);
	}
	


	//////////////////////////////////////////////////////////////
	// Adapters
	@Override
	public Object saveState() {
		return null;
	}

	
	//////////////////////////////////////////////////////////////
	// Binding List
	protected void bindListAdapter() {
		try {
			Intent myIntent = getIntent();
			// setSubtitle, copyItem and deleteSelectedItems build their URIs from the intent data,
			// so a missing data URI must be filled here first.
			if (myIntent.getData()==null) myIntent.setData(ShelfContentProvider.valueUri);
			Logger.logDebug("INIT VALUES","get cursor");
	        
	        // Only this column's rows are queried: valueUri/<columnId>, so column 4 gives
	        // valueUri/4.
	        Uri uri = ContentUris.withAppendedId(ShelfContentProvider.valueUri, columnId);
	        Cursor mCursor = this.getContentResolver().query(uri, null, null, null, null);
			
			// Each row shows its _title and count_all columns; the cursor's row ids become the ids
			// handed to the context-menu actions.
			SimpleCursorAdapter mAdapter = new SimpleCursorAdapter(
					this, 
					R.layout.value_listitem,
					mCursor,
					new String[] { "_title",
							"count_all", 
							},
					new int[] { R.id.field_title, R.id.field_count });
			setListAdapter(mAdapter);

	       listView.setOnItemClickListener(this);
	       registerForContextMenu(listView);
	        
	        handleIntent(this.getIntent());

			Logger.logInfo("EDIT VALUES","Ready");
			
		} catch (Exception e) {
			// Any failure while querying or binding is logged and shown as a notice instead of
			// ending the activity.
			Logger.logInfo("INIT VALUES",e.getMessage());
			Logger.showNoticeText(this,e.getMessage());
		}
	}
	
	
	///////////////////////////////////////////////////////////////
	// Events
	public void add_value_clicked(View view) {
		initItems();
	}

	/**
	 * A plain tap is turned into a long click, so it opens the same context menu as a long press.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position,
			long id) {

		//fix default android behaviour
		view.performLongClick();
	}
	
   
   //////////////////////////////////////////////////////////////
	// Events - Selection
	@Override
	protected boolean handleCallback(SyncCallback action) {
		// The codes match the SyncCallbacks built below: 10146 for the merge list, 10110 for
		// new-value input, 10111 for rename input and 10112 for delete confirmation. Any other
		// code goes to the base class.
		switch (action.code) {
		case 10146:
			// merge: rename to the value chosen from the list
			if (action.result >= 0) {
				// The list dialog leaves the chosen index in result. With data {Red, Blue} and
				// result 1, the value becomes Blue and row id is renamed from its caption to Blue.
				// A result of -1 skips the merge.
				action.value = ((String[]) action.data)[action.result];
				copyItem(action.id, action.text, action.value);
			}
			return true;
		case 10110:
			// The typed text is inserted as a new value of this column.
			setSubtitle(action.value);
			return true;
		case 10111:
			copyItem(action.id, action.text, action.value);
			return true;
		case 10112:
			// Only a result of 1 from the confirm dialog deletes the row.
			if (action.result == 1) {
				deleteSelectedItems(action.id, action.text);
			}
			return true;
		default:
			return super.handleCallback(action);
		} 
	};
	
		
	// Handling Intent
    private Boolean handleIntent(Intent intent) {
    	return false;
    }

    
	//////////////////////////////////////////////////////////////
	// Menu	List	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_simple_add, menu);
		ShelfDialogs.localizeMenu(this, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		ShelfDialogs.localizeMenu(this, menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId()==R.id.menu_simple_add) {
			initItems();
			return true;
		} 
		return super.onOptionsItemSelected(item);
    }
	
	
	///////////////////////////////////////////////////////////////
	// Dialog
	private void setSubtitle(String newSubtitle) {
		// Null, empty or whitespace-only input is ignored. Other text is trimmed and inserted
		// under data/<columnId>, so "  Blue " is stored as "Blue".
		if (newSubtitle==null) return;
		String v = newSubtitle.trim();
		if (v.length()==0) return;

		ContentValues values = new ContentValues();
		values.put("_title", v);
    
        Uri uri = ContentUris.withAppendedId(this.getIntent().getData(), columnId);
		getContentResolver().insert(uri, values);
		
			Logger.showToastForText(this, Language.getTranslation(this,R.string.dlg_new_value_done) + " " + v); 
	} 
	
	
	private void openDetailDialog(String caption,long id) {
		
		// The id is not passed on; the search popup gets the caption alone.
		ShelfDialogs.startSearchPopup(this, caption);
		
	}
   

	
	private void initItems()
	{
		// Id 0 marks a value that does not exist yet; the typed text returns under code 10110 and
		// is inserted by setSubtitle.
		AndroidHelper.showTextInputDialog(this, 3, false, Language.getTranslation(this,R.string.dlg_new_value_title), Language.getTranslation(this,R.string.dlg_new_value_msg), new SyncCallback(0L, 10110, "", handler));
	}

	private void deleteSelectedItems(long i,String caption) {
		// A missing caption or an id of 0 does nothing. Otherwise the row is addressed as
		// data/<columnId>/<id>.
		if (caption == null || i == 0) return;
		Uri uri = ContentUris.withAppendedId(this.getIntent().getData(), columnId);
		Uri uri2 = ContentUris.withAppendedId(uri, i);
		// Success is reported only when the provider reports exactly one deleted row; 0 or several
		// rows show the failure text.
		if (this.getContentResolver().delete(uri2, null, null)==1)
			Logger.showToastForText(this, Language.getTranslation(this,R.string.dlg_delete_value_done) + " " + caption);
		else
			Logger.showToastForText(this, Language.getTranslation(this,R.string.dlg_delete_value_failed) + " " + caption);
			
	}
	private void confirmDeleteItem(String caption, long id)
	{
		// The confirm answer returns under code 10112, carrying this row's id and caption.
		AndroidHelper.showConfirmDialog(this, Language.getTranslation(this,R.string.dlg_delete_value_title) + ": " + caption, Language.getTranslation(this,R.string.dlg_delete_value_msg), new SyncCallback(id, 10112, caption, handler));
	}

	private void copyItem(long i,String caption,String newName) {
		if (newName == null) return;
		
		String v = newName.trim();
		// Nothing is written for empty input or for a name equal to the current caption. The
		// comparison is case-sensitive, so renaming Blue to blue is still applied.
		if (v.length()==0 || caption.equals(v)) return;
	
		
		ContentValues values = new ContentValues();
		values.put("_title", v);	
		Uri uri = ContentUris.withAppendedId(this.getIntent().getData(), columnId);
		Uri uri2 = ContentUris.withAppendedId(uri, i);
		// Only _title of row id in this column is replaced; the toast shows the old caption.
		getContentResolver().update(uri2, values, null, null);
		
			Logger.showToastForText(this, Language.getTranslation(this,R.string.dlg_rename_value_done) + " " + caption);
	}
	private void confirmDeleteShelf(String caption, long id)
	{
		// pos stays -1 when no title matches, so the list opens with no row preselected.
		int pos = -1;
		
		// The choices come from valuesUri for this column, not from the list's own cursor.
		Uri uri2 = ContentUris.withAppendedId(ShelfContentProvider.valuesUri, columnId); // URI for lookup
		Cursor mCursor = this.getContentResolver().query(uri2, null, null, null, null);
		int fieldValueNameColumnId = mCursor.getColumnIndex("_title");
		
		int cntr = 0;		
		// The first pass only counts rows to size the array; the second pass fills it.
		for (boolean hasItem = mCursor.moveToFirst(); hasItem; hasItem = mCursor.moveToNext())
			cntr++;
		
		String[] shelfs = new String[cntr];
		cntr = 0;
		
		for (boolean hasItem = mCursor.moveToFirst(); hasItem; hasItem = mCursor.moveToNext()) {
			String tdetaila = mCursor.getString(fieldValueNameColumnId);
			shelfs[cntr] = tdetaila;
			// The match ignores case and the last match wins: titles Red, Blue, red with caption
			// RED give pos 2.
			if (caption.equalsIgnoreCase(tdetaila)) pos = cntr;
			cntr++;
		}

		mCursor.close();
		
		// The titles travel in data, so handleCallback can turn the chosen index back into a name.
		SyncCallback cmd = new SyncCallback(id, 10146, caption, handler);
		cmd.data = shelfs;
		// OK without a tap keeps the preselected row (or nothing when none matches).
		cmd.result = pos;

		String tcaption = Language.getTranslation(this,R.string.dlg_merge_value_title);
		AndroidHelper.showListDialog(this, tcaption + ": " + caption, shelfs, pos, cmd);
	  
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		Cursor cs;
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			// A cursor adapter's getItem returns the cursor moved to the pressed row, so the reads
			// below take that row's _title.
			cs = (Cursor) getListAdapter().getItem(info.position); 
		} catch (Exception e) {
			// Menu info that is missing or not an adapter's info is treated as not handled.
			return false;
		}
		if (cs == null) return false;
		int itemId = item.getItemId();
		// Rename opens a text input, merge opens a list of existing values, delete opens a
		// confirmation, and search opens a popup. Each one receives the row's title and adapter
		// id.
		if (itemId == R.id.menu_value_rename) {
			confirmDeleteShelfItems(cs.getString(cs.getColumnIndex("_title")),info.id); 
			return true;
		}
		else if (itemId == R.id.menu_value_merge) {
			confirmDeleteShelf(cs.getString(cs.getColumnIndex("_title")),info.id); 
			return true;
		}
		else if (itemId == R.id.menu_value_delete) {
			confirmDeleteItem(cs.getString(cs.getColumnIndex("_title")),info.id); 
			return true; 
		}
		else if (itemId == R.id.menu_value_search) {
			openDetailDialog(cs.getString(cs.getColumnIndex("_title")),info.id); 
			return true;
		}
		
		return super.onContextItemSelected(item);
	
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Only the value list gets this menu, and its header names the pressed value.
		if (v.getId() == android.R.id.list) {
			AdapterView.AdapterContextMenuInfo info;
			Cursor cs;
			try {
				info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				cs = (Cursor) getListAdapter().getItem(info.position); 
				if (cs == null) return;
			} catch (Exception e) {
				return;
			}
			   
			menu.setHeaderTitle(Language.getTranslation(this,R.string.menu_value) + ": " + cs.getString(cs.getColumnIndex("_title")));
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu_value_context, menu);
			ShelfDialogs.localizeMenu(this, menu);
		}
	}

	private void confirmDeleteShelfItems(String caption, long id)
	{
		// Text typed here comes back under code 10111 and renames row id through copyItem.
		AndroidHelper.showTextInputDialog(this, 3, false, Language.getTranslation(this,R.string.dlg_rename_value_title) + ": " + caption, Language.getTranslation(this,R.string.dlg_rename_value_msg), new SyncCallback(id, 10111, caption, handler));
	}
	
	
}
