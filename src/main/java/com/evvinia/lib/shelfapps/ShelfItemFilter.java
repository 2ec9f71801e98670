/*
 * Narrows the inherited item list to one filter taken from the search_type, search_value and
 * search_text intent extras. That filter then shapes the provider query, the screen subtitle and
 * the favourites saved from the menu. saveState stores the three filter fields and restoreState
 * reads them back. handleIntent reads the extras only while filterType is still 0, so a restored
 * filter is kept.
 */
package com.evvinia.lib.shelfapps;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import app.theme.InstanceState;
import com.evvinia.lib.utility.Language;
import com.evvinia.lib.utility.Logger;

public class ShelfItemFilter extends ShelfItems {
	
	/// Filter
	private int filterType=0;
	/**
	 * filterItem is only read from the extras and saved; filterValue shapes the subtitle and
	 * becomes the second query argument.
	 */
	private String filterItem="";
	private String filterValue="";

	///////////////////////////////////////////////////////////////////
	// Filtering
	private void updateSubtitle() {
		String msg="";
		// -2147483647 marks the filter over all shelves
		if (filterType==-2147483647) {
			msg = Language.getTranslation(this,R.string.nameof_shelfs_all);
		} else 
		if (filterType!=0) {
			FieldDescriptor field = AppInit.getFieldDescriptor(filterType);
			// Type 3 fields or an empty value get the no or yes title, chosen by the sign of
			// filterType. Otherwise the field title is used with {field} and {value} filled in,
			// such as Genre and Drama.
			msg = (field.type==3 || filterValue.length()==0?(filterType<0?Language.getTranslation(this,R.string.app_title_filter_items_no):Language.getTranslation(this,R.string.app_title_filter_items_yes)):Language.getTranslation(this,R.string.app_title_filter_items_field));
			msg = msg.replace("{field}", field.caption);
			msg = msg.replace("{value}", filterValue);
		}	
		// A non-empty message gets a " - " prefix before updateTitle shows it.
		subtitle = msg.length()>0? " - " + msg : msg;
		updateTitle();
	}
	
	@Override
	protected Cursor queryItems() {
		Logger.logDebug("INIT FILTER ITEMS","get cursor");     
		
		// selection carries the filter field id
		String featuresSelect = "?F" + filterType;
 	    
 		// By default only the shelf id is sent, so filterType 5 with no value gives selection ?F5
 		// and {shelfId}. A value or a negative type adds filterValue as a second argument, and the
 		// all-shelves marker sends no arguments.
 		String[] where = new String[]{""+shelfId	};
 	     if (filterType==-2147483647) {
 	     	where = new String[0];	
 	     } else if (filterValue.length()>0 || filterType<0) {
 	     	where = new String[]{""+shelfId,filterValue	};
 	     }
 	    
         Cursor mCursor = this.getContentResolver().query(ShelfContentProvider.itemUri, null, featuresSelect, where, null);
         return mCursor;
	 }		
	
	///////////////////////////////////////////////////////////////////
	// Adapters
	@Override
	protected void restoreState(InstanceState saved) {
		super.restoreState(saved);
		// The casts expect the keys written by saveState; the subtitle is rebuilt once the values
		// are back.
		filterType = (Integer) saved.values.get("filterType");
		filterItem = (String) saved.values.get("filterItem");
		filterValue = (String) saved.values.get("filterValue");
		updateSubtitle();
		
	}
	@Override
    protected Boolean handleIntent(Intent intent) {
		// A shelf id of 0 is replaced by -1, before the list is queried.
		if (shelfId==0L) shelfId=-1L;
    	//Use search parameters and update UI if changed
    	if (filterType==0) {
    		// A non-numeric search_type makes Integer.parseInt throw NumberFormatException.
    		String t = intent.getStringExtra("search_type");
    		if (t!=null && t.length()>0)
    			filterType = Integer.parseInt(t);
    		t = intent.getStringExtra("search_value");
    		if (t!=null && t.length()>0) {
    			filterValue=t;
    			// search_text is read only when search_value is present.
    			t = intent.getStringExtra("search_text");
         		if (t!=null && t.length()>0) 
        			filterItem=t;
    		}
    			 		
    	}
		updateSubtitle();
    	return false;
    }
	@Override
	public Object saveState() {
		InstanceState saved = (InstanceState) super.saveState();
		// If the superclass returns null, a fresh InstanceState is made so the filter is still
		// saved.
		if (saved==null) saved = new InstanceState();
		saved.values.put("filterType",filterType);
		saved.values.put("filterItem",filterItem);
		saved.values.put("filterValue",filterValue);
		return saved;
	}
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// These are set before super.onCreate so they are already in place while the inherited
		// creation runs.
		viewMode=1;
		screenName="screen-filtered";
		super.onCreate(savedInstanceState);
	};
	
	////////////////////////////////////////////////////////
	// Menu 	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// the filter menu item is hidden on a filtered list
		boolean val = super.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(R.id.menu_shelf_filter );
		if (item!=null) item.setVisible(false);
		return val;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId==R.id.menu_home_favourites_set) {
			// Each menu item saves this shelf and filter to its own slot: 0 for favourites and 1
			// to 3 for quick lists. The random items pass true where the others pass false.
			AppInit.saveFavourite(this, 0, 2, shelfId, filterType, false, filterValue);
			return true;
		} 
		if (itemId==R.id.menu_home_quicklist_set) {
			AppInit.saveFavourite(this, 1, 2, shelfId, filterType, false, filterValue);
			return true;
		} 
		if (itemId==R.id.menu_home_quicklist_2_set) {
			AppInit.saveFavourite(this, 2, 2, shelfId, filterType, false, filterValue);
			return true;
		} 
		if (itemId==R.id.menu_home_quicklist_3_set) {
			AppInit.saveFavourite(this, 3, 2, shelfId, filterType, false, filterValue);
			return true;
		}
		
		/// random
		if (itemId==R.id.menu_home_quicklist_set_random) {
			AppInit.saveFavourite(this, 1, 2, shelfId, filterType, true, filterValue);
			return true;
		} 
		if (itemId==R.id.menu_home_quicklist_2_set_random) {
			AppInit.saveFavourite(this, 2, 2, shelfId, filterType, true, filterValue);
			return true;
		} 
		if (itemId==R.id.menu_home_quicklist_3_set_random) {
			AppInit.saveFavourite(this, 3, 2, shelfId, filterType, true, filterValue);
			return true;
		}
		return super.onOptionsItemSelected(item);
    }
}
