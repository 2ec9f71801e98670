/*
 * A mutable holder for one search or import session. It stores the filter, sort and source
 * settings, paging counters, result lists, a cursor and row array, and the request and import
 * callbacks.
 */
package com.evvinia.lib.shelfapps;

import android.database.MatrixCursor;

import java.util.ArrayList;

import com.evvinia.lib.utility.SyncCallback;

public class SearchState {
	public String filter = null;
	public String sortKey = "";
	public String sortOrder = "";
	public String source = null;
	public int selectedIndex = -1;

	public boolean loading = false;
	public int itemCount = 0;
	public int resultCount = 0;
	public int offset = 0;
	public int position = 0;
	
	public int lastIndex = 0;
	public int total = 0;
	public int matchCount = 0;
	public int pending = 0;
	public SyncCallback imageRequest = null;
	public SyncCallback thumbRequest = null;
	public ArrayList<FieldSchema> items = new ArrayList<FieldSchema>();
	public ArrayList<FieldSchema> extraItems = new ArrayList<FieldSchema>();
	
	public MatrixCursor cursor = null;
	public String[][] rows = null;
	
	/** The running import task's callback. */
	public SyncCallback callback = null;
	/** The open item database a fast import writes through. */
	public ItemDatabase callback2 = null;
	
	/**
	 * Clears only the results, paging counters, cursor and rows. It keeps filter, sorting, source,
	 * selectedIndex, loading, total and all callback fields.
	 */
	public void reset(){
		items.clear();
		extraItems.clear();
		position = 0;		
		itemCount = 0;
		resultCount = 0;
		offset = 0;
		lastIndex = 0;
		matchCount = 0;
		pending = 0;
		rows = null;
		cursor = null;
	}	
}
