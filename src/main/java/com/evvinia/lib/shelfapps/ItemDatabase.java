/*
 * Reads and writes shelf items stored in two SQLite tables. The items table holds one row per item
 * with its added date, modified stamp, type and flags. The items_data table holds one row per
 * item, column id and column index, with value_text, value_numeric or value_id, and value_id
 * points into lookup_values. Query methods return open Cursors, or null after a logged error, and
 * the caller must close them. Writes go through saveItem or updateValue into writeColumn, which
 * resolves lookup text through ValueStore on a lookup database that is opened and closed on each
 * call. close() releases the helper and clears it, so it must be the last call on an instance.
 */
package com.evvinia.lib.shelfapps;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evvinia.lib.centraldata.AppPrefs;
import com.evvinia.lib.utility.DateFormats;
import com.evvinia.lib.utility.FileCache;
import com.evvinia.lib.utility.Logger;
import com.evvinia.lib.utility.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class ItemDatabase {
	/**
	 * Helper for the items and items_data database; close() sets it to null.
	 */
	private ShelfDatabaseHelper dbHelper = null;
	/**
	 * Resolves lookup text to ids and back; its own helper supplies the writable lookup database
	 * used while saving.
	 */
	private ValueStore lookupStore = null;
	public ItemDatabase(Context context) {
		dbHelper = new ShelfDatabaseHelper(context);
		lookupStore = new ValueStore(context);
	}

	/*
	 * Clear all entries
	 */
	public int clearAll() {
		// Data rows are deleted before item rows; the returned count covers only the items table.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete("items_data", null, null);
		return db.delete("items", null, null);
	}

	/*
	 * close resources
	 */
	public void close() {	
		// The null check makes a second close() do nothing.
		if (this.dbHelper != null)
		{
			this.dbHelper.close();
			this.dbHelper = null;
		}
	}

	/*
	 * Gets item titles
	 */
	public Cursor queryItemTitles() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try {
			// Column 2 at index 1 is the first title value of each item, the same column
			// queryItemList aliases as _title; each row gives item_id and that text.
			Cursor cur = db.query("items_data",
					new String[] {
							"item_id","value_text"
					}, 
					"column_id = 2 AND column_index = 1",
					null, 
					null, 
					null, 
					null);
			return cur;			
		}
		catch (Exception e) {
			Logger.logVerbose("GET ITEM TITLES", "error: " + e.getMessage());

		}
		Logger.logDebug("GET ITEM TITLES", "return null" );
		return null;
	}

	/*
	 * Code search
	 */
	public Cursor searchByCode(String codeSearch, String[] shelfID) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try {
			
			// A null search becomes empty, which is wrapped to "%%" below and matches every value
			// in the searched column.
			if (codeSearch == null) codeSearch = "";
			
			// Column 11 is the one queryItemList aliases as code, and column 2 is the one it
			// aliases as _title.
			int iColumnID = 11; //code by default
			
			/*
			 * If prefixed with ?T=, search only titles
			 */
			if (codeSearch.startsWith("?T="))
			{
				// Example: "?T=moon" becomes "moon" and is searched in column 2 instead of 11.
				codeSearch = codeSearch.substring(3);
				iColumnID = 2;
			}
			
			// Example: "=AB" becomes the prefix pattern "AB%", while "AB" becomes the contains
			// pattern "%AB%"; the two prefixes combine, so "?T==Moon" searches titles starting
			// with Moon.
			if (codeSearch.startsWith("="))
			{
				//prefix match
				codeSearch = codeSearch.substring(1);
				codeSearch += "%";
			}
			else
			{
				codeSearch = "%" + codeSearch + "%";
			}
	
			// The query yields one row: the number of distinct matching items and the smallest
			// matching item id; {join} and {and} are filled or blanked further down.
			String sql = " SELECT COUNT(DISTINCT v.item_id) as count_all , MIN(v.item_id) as code FROM items_data v {join} WHERE v.column_id = {column} AND v.value_text like ? {and}  ".trim().replace("{column}",(iColumnID == 2 ? "" + 2  : "" + 11));
			// The shelf restriction applies only when shelfID[0] equals "2" and shelfID[1] is
			// non-empty; items are then kept when their column 1 row points to a lookup value
			// whose text equals the quoted shelfID[1].
			if (shelfID != null && shelfID.length > 0 && shelfID[0] != null && shelfID[0].equalsIgnoreCase("2") && 
				shelfID.length > 1 && shelfID[1] != null && shelfID[1].length() > 0)
			{
				// The inserted join text itself ends with {join}, which the final replace removes
				// along with any unused placeholder.
				sql = sql.replace("{join}",(" INNER JOIN items_data i ON i.item_id = v.item_id " + 
										"  AND i.column_id = 1 INNER JOIN lookup_values lk ON lk._id = i.value_id " + 
									"  AND lk.value_text = {id} {join} ").trim().replace("{id}", ShelfDatabaseHelper.quoteString(shelfID[1])));
			}

	
			// The single ? in the statement takes the wrapped pattern.
			String[] args = new String[] {codeSearch};
			Cursor cur = db.rawQuery(
					sql.replace("{and}", "").replace("{join}", "").trim(),
					args);
			return cur;			
		}
		catch (Exception e) {
			Logger.logVerbose("CODE SEARCH", "error: " + e.getMessage());

		}
		return null;
	}

	
	/**
	 * Builds the main list query; selection picks the mode: "?:F<n>" loads favourite entry n,
	 * "??<col>" is a free-text search, "?F<col>" a field filter, and anything else is a plain
	 * listing with the shelf id in selectionArgs[0]. An invalid search or filter returns null.
	 */
	public Cursor queryItemList(String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try {	
			long lShelfIdSql = 0;
			boolean bRandomize = false;
			boolean bDistinct = false;
			List<String> lookupColumns = new ArrayList<String>();
			List<String> lookupIndices = new ArrayList<String>();
			
			Logger.logDebug("GET ITEM LIST", "start  " + selection + " " + Arrays.toString(selectionArgs));

			// A null selection lists every item.
			if (selection == null) selection = "";	// the whole list
			String sel = selection;
			String[] selArgs = selectionArgs;
			
			if (selection.startsWith("?:F"))
			{	
				// Example: "?:F3" loads favourite entry 3; a non-numeric suffix throws, and the
				// outer catch returns null.
				Record rec = AppInit.getFavouriteEntry(Integer.parseInt(selection.substring(3)));
		        // The record's dirty flag asks for a random sample instead of the full list.
		        bRandomize = rec.dirty;
				
		        // A non-negative timestamp is used as the shelf id; a negative one becomes -1,
		        // meaning no shelf filter.
		        if (rec.timestamp >=0)
				{
					lShelfIdSql = rec.timestamp;
					if (rec.timestamp == 0 && rec.count == 0)
						lShelfIdSql = 0;
				}
				else
				{
					lShelfIdSql = -1;
				}
				
				selArgs = new String[] {"" + lShelfIdSql, rec.label == null ? "" : rec.label};
				
				sel = "";
				// IFNULL counts items with no shelf row as shelf 0, and the '' || prefix makes the
				// comparison textual against the string argument.
				if (lShelfIdSql >= 0 && lShelfIdSql != -2147483647L) //selarg is shelf id
					sel = "'' || IFNULL(data_1_0.value_id,0) = ?";
				
				// Flags 3 turns the favourite into a search of all selected columns with the label
				// as a contains pattern; flags 2 with a non-zero count becomes a field filter on
				// that count, whose sign is read in the "?F" branch.
				if (rec.flags == 3)
				{
					sel = "??0";
					selArgs = new String[] {"%" + rec.label + "%"};
				}
				else if (rec.flags == 2 && rec.count != 0)
				{
					if (rec.label != null)
					{selArgs = new String[] {"" + lShelfIdSql, rec.label};}
	
					sel = "?F" + rec.count;
				}
				
				bDistinct = false;
			}
			else 
			{
				// Only plain listings keep bDistinct true, which later appends the union query.
				bDistinct = true;
				// Example: "12" gives shelf 12, while "-5", an empty first argument, a missing
				// argument or a "??" selection give -1.
				if (!sel.startsWith("??") && selectionArgs != null && selectionArgs.length>0 && selectionArgs[0] != null &&  selectionArgs[0].length() > 0 && !selectionArgs[0].startsWith("-"))
				{
					lShelfIdSql = Math.abs(Long.parseLong(selectionArgs[0]));	//selarg is shelf id
				}
				else
				{
					lShelfIdSql = -1;
				}
			}
			
			// Projection holds "expr AS alias" strings; lookupColumns gathers keys that need only
			// a data join, and lookupIndices gathers keys that also need a lookup_values join,
			// each key written as "priority_index", for example "10_1".
			List<String> projection = new ArrayList<String>();
			
			// Column positions matter: the union appended for plain listings pads columns by
			// position, starting its second padding run at index 17.
			projection.add("i._id AS _id");	
			this.addSelectColumn(1, projection, lookupColumns, lookupIndices, "''", "shelf_id", "0");
			this.addSelectColumn(1, projection, lookupColumns, lookupIndices, "''", "shelf", "0");
			this.addSelectColumn(2, projection, lookupColumns, lookupIndices, "''", "_title", "1");
			this.addSelectColumn(11, projection, lookupColumns, lookupIndices, "''", "code", "1");
			this.addSelectColumn(10, projection, lookupColumns, lookupIndices, "''", "series", "1");
			this.addSelectColumn(15, projection, lookupColumns, lookupIndices , "''", "contributor", "1");
			
			// The five configurable text slots take their field and index from fieldLayoutItems
			// and fieldLayoutColumns; slot 2 feeds the date alias and slot 1 the shelf alias.
			this.addSelectColumn(AppInit.fieldLayoutItems[0], projection, lookupColumns, lookupIndices, "''", "itemtext_series", ""+AppInit.fieldLayoutColumns[0]);
			this.addSelectColumn(AppInit.fieldLayoutItems[2], projection, lookupColumns, lookupIndices, "''", "itemtext_date_released", ""+AppInit.fieldLayoutColumns[2]);
			this.addSelectColumn(AppInit.fieldLayoutItems[1], projection, lookupColumns, lookupIndices, "''", "itemtext_shelf", ""+AppInit.fieldLayoutColumns[1]);
			this.addSelectColumn(AppInit.fieldLayoutItems[3], projection, lookupColumns, lookupIndices, "''", "itemtext_contributor", ""+AppInit.fieldLayoutColumns[3]);
			this.addSelectColumn(AppInit.fieldLayoutItems[4], projection, lookupColumns, lookupIndices, "''", "itemtext_title", ""+AppInit.fieldLayoutColumns[4]);
			
			this.addSelectColumn(5, projection, lookupColumns, lookupIndices, "''", "image", "1");
			this.addSelectColumn(20, projection, lookupColumns, lookupIndices, "''", "color", "1");
			this.addSelectColumn(21, projection, lookupColumns, lookupIndices, "''", "loaned", "1");

			// These columns default to '0' rather than an empty string.
			this.addSelectColumn(6, projection, lookupColumns, lookupIndices, "'0'", "rating", "1");

			this.addSelectColumn(22, projection, lookupColumns, lookupIndices, "'0'", "sequence", "1");
			this.addSelectColumn(8, projection, lookupColumns, lookupIndices, "'0'", ColumnNames.columnName(8,1), "1");
			
			
			// Each enabled field of type 3, other than priority 8 which is already added, gets its
			// own column named by ColumnNames.columnName.
			int iColumns[] = AppInit.columnIds;
			for (int i = 0 ; i < iColumns.length; i++)
			{
				FieldDescriptor f = AppInit.getFieldDescriptor(iColumns[i]);
				if (f.enabled && f.priority != 8 && f.type == 3 && !lookupColumns.contains(f.priority))
					this.addSelectColumn(f.priority, projection, lookupColumns, lookupIndices, "'0'",  ColumnNames.columnName(f.priority,1), "1");
			}
			
			if (sel.startsWith("??"))
			{
				/*
				 * Special search only needs one argument
				 */

				if (selArgs != null && selArgs.length == 1 && selArgs[0] != null && selArgs[0].replace("%","").length() != 0)
				{
					try
					{
						
						// Example: "??0" searches every selected column, and "??10" also restricts
						// the match to column 10; a non-numeric suffix returns null.
						int iColumnID = Integer.parseInt(sel.substring(2)) ;
						// An item matches when one of its text values, lookup texts or numeric
						// values, read as text, matches; the statement has three ? placeholders.
						sel = " {table}._id in (   SELECT DISTINCT    srchvID.item_id   FROM items_data srchvID   LEFT JOIN lookup_values srchlvID     ON srchlvID._id = srchvID.value_id   WHERE       (srchvID.value_text LIKE ?   \tOR srchlvID.value_text LIKE ?   \tOR ('' || srchvID.value_numeric = ?)   \t)   AND srchvID.column_id IN (    {searchcolumns}   )   {and} {limit} )";
						sel = sel.replace("{table}", "i").replace("{limit}", "");
	
						// a column ID other than 0 limits the search to that column
						sel = (iColumnID == 0 ? sel.replace("{and}", "") : sel.replace("{and}", "AND srchvID.column_id = " + iColumnID));
						sel = sel.replace("{searchcolumns}", AppInit.getSelectedColumnIds());
						
						// Example: "%moon%" becomes {"%moon%", "%moon%", "moon"}, the last one for
						// the exact numeric comparison.
						selArgs = new String[] {selArgs[0],selArgs[0],selArgs[0].replace("%","")};
	
						// A search without a shelf reads the sort settings of shelf 0.
						if (lShelfIdSql < 0)
						{
							lShelfIdSql = 0;
						}
						bDistinct = false;
					}
					catch (Exception e)
					{
						return null;
					}
				}
				else
				{
					return null;
				}
			}
			
			// A positive field id asks for items that have the value and a negative one for items
			// that lack it; the id's magnitude names the field.
			if (sel.startsWith("?F"))
			{
				try
				{
					int iColumnID  = Integer.parseInt(sel.substring(2));
					
					// Zero and -2147483647 clear the filter entirely.
					if (iColumnID == 0 || iColumnID == -2147483647)
					{ 
						sel = "";
					}
					else
					{
						int iFieldID = Math.abs(iColumnID);
						FieldDescriptor f = AppInit.getFieldDescriptor(iFieldID);
						
						// Type 3 fields filter on value 1 for a positive id and on value 0 for a
						// negative id.
						if (f.type == 3)
						{
							String filter = ColumnNames.boolFilterSql;
							if (iColumnID > 0)
							{
								sel = filter.replace("{value}","1");
							}
							else
							{
								sel = filter.replace("{value}","0");
							}
						}
						
						// For priority 8 with viewedNotOwned set, a second boolean filter on
						// search column 7 is ANDed on.
						if (f.priority == 8 && AppInit.viewedNotOwned)
						{
							sel += " and " + ColumnNames.boolFilterSql.replace("{value}", "1").replace("{table}", "i").replace("{limit}", "").replace("{and}", "").replace("{join}", "").replace("{searchcolumns}", "7");
						}
						else if (f.priority == 21)
						{
							if (selArgs != null && selArgs.length > 1 && selArgs[1] != null && selArgs[1].length() > 0)
							{
								// A value made only of digits and minus signs uses the numeric
								// template, anything else the text template; quotes are doubled
								// because the value is inlined, so O'Neil becomes O''Neil.
								sel = (selArgs[1].matches("[\\-0123456789]*") ? ColumnNames.numericFilterSql : ColumnNames.textFilterSql).replace("{value}",selArgs[1].replace("'", "''"));
							}
							else if (iColumnID > 0)
							{
								sel = ColumnNames.positiveDefaultSql;
							}
							else
							{
								sel = ColumnNames.negativeDefaultSql;
							}
						}
						else if (f.type != 3)
						{
							// An empty value picks a not-set template by category (1 negative
							// default, 2 boolean 0, otherwise empty text); a non-empty value picks
							// text, boolean or contains templates for the same categories.
							if (selArgs != null && selArgs.length>1 && selArgs[1] != null)
							{
								if (selArgs[1].length() == 0)
								{
									if (f.category == 1)
									{
										sel = ColumnNames.negativeDefaultSql;
									}
									else if (f.category == 2)
									{
										sel = ColumnNames.boolFilterSql.replace("{value}", "0");
									}
									else
									{
										sel = ColumnNames.emptyFilterSql.replace("{value}", "");
									}
								}
								else
								{
									sel = (f.category == 1 ? ColumnNames.textFilterSql : (f.category == 2 ? ColumnNames.boolFilterSql : ColumnNames.containsFilterSql)).replace("{value}", selArgs[1].replace("'", "''"));
								}
							}
						}
							
						// The field id becomes the only search column, and the outer item table is
						// aliased i.
						sel = sel.replace("{table}", "i").replace("{limit}", "").replace("{join}", "").replace("{searchcolumns}", "" +  iFieldID);
						
						// The shelf id is inlined as a parsed long, so a non-numeric value throws
						// and the method returns null.
						if (selArgs != null && selArgs.length > 0 && selArgs[0] != null && selArgs[0].length() > 0 && !selArgs[0].startsWith("-"))
						{
							sel = sel.replace("{and}", "AND IFNULL(srchvS.value_id,0) = " + Long.parseLong(selArgs[0].trim()));
						}
						sel = sel.replace("{and}", "");	
					}
				}
				catch (Exception e)
				{
					return null;
				}
				
				// Every value is now inlined in sel, so no bound arguments remain.
				selArgs = null;
				bDistinct = false;
			}

			// Sort settings come from the shelf in effect, which may be -1 when no shelf applies.
			int sortType = AppInit.getShelfSortType(lShelfIdSql);
			String sortCol = AppInit.getShelfSortCustom(lShelfIdSql);
			
			// The sort builder gets the collected projection and join keys with the i., data_ and
			// lv_ alias prefixes; its result becomes the ORDER BY argument of the final query.
			String sSelect = AppInit.buildSortSql(new ColumnConfig(lookupIndices, lookupColumns, projection, "i.",  "data_", "lv_", "#_$"), 
					sortType,
					sortCol);

			
			if (sel != null && sel.contains("{shelfalias}"))
			{
				// The parentheses keep the ANDs appended later applying to the whole filter;
				// data_1_0 is the join on the item's first shelf row.
				sel = "( " + sel.replace("{shelfalias}", "data_1_0") + " )";
				if (selArgs != null && selArgs.length>0 && selArgs[0].equalsIgnoreCase("0"))
				{
					sel += " AND (data_1_0.column_index = 1)";
				}
			}
			
			// The FROM clause grows by one join for each collected key.
			String sFrom = "items i";
			
			int i = 0;
			// Keys are "column_index" or a bare column, whose index defaults to 1; example: "10_1"
			// passes column 10 and index 1 to buildJoinClause.
			for (String indices : lookupIndices) 
			{
				int idx = indices.indexOf('_');
				int column = 0;
				int index = 1;
				if (idx < 0)
				{
					column = Integer.parseInt(indices);
				}
				else
				{				
					column = Integer.parseInt(indices.substring(0, idx));
					index = Integer.parseInt(indices.substring(idx + 1));
				}
				sFrom += ColumnNames.buildJoinClause("lv_#_$", "data_#_$", "i", ""+column, ""+index);
			
				// Removing the key keeps the data-only loop below from adding a second join for
				// the same key.
				if (lookupColumns.contains(indices))
				lookupColumns.remove(lookupColumns.indexOf(indices));
			}

			for (String indices : lookupColumns) 
			{
				int idx = indices.indexOf('_');
				int column = 0;
				int index = 1;
				if (idx < 0)
				{
					column = Integer.parseInt(indices);
				}
				else
				{
					column = Integer.parseInt(indices.substring(0, idx));
					index = Integer.parseInt(indices.substring(idx + 1));
				}
				sFrom += ColumnNames.buildDataJoin("data_#_$", "i", ""+column, ""+index);
			}

			//put selection columns in array
			String[] lColumns = new String[projection.size()];
			projection.toArray(lColumns);

			//pad selection arguments
			if (selArgs != null)
			{
				// Counts the ? characters in sel and trims or pads selArgs with empty strings to
				// match; example: three ? with one argument gives {arg, "", ""}.
				int count = (sel.length() - sel.replace("?", "").length());
				if (count < selArgs.length)
				{
					selArgs = StringUtils.resizeArray(selArgs, count);
				}
				else if (count > selArgs.length)
				{
					String[] tmSelArgs = StringUtils.resizeArray(selArgs, count);
					
					for(int idx = selArgs.length; idx < count; idx++)
					{
						tmSelArgs[idx] = "";
					}
					selArgs = tmSelArgs;
				}				
			}
			
			// Rows with an _id of zero or less and deleted items (flags 1) are never listed. When
			// sel is empty this leaves a leading AND, which the WHERE cleanup below removes.
			sel = (sel + " AND i._id > 0 AND IFNULL(i.flags,0) = 0").replace("WHERE AND", "WHERE"); //omit special IDs
			
            				
            Cursor cur;
            // Random mode runs the full query first, collects up to randomLimit distinct ids at
            // random positions, then narrows sel to those ids.
            if (bRandomize)
            {
            	
                Logger.logDebug("GET ITEM LIST", "random query");
                
                Cursor strRnd = db.query(sFrom, lColumns, sel, selArgs, null, null, null);
                
                int rndColicolumnIndex = strRnd.getColumnIndex("_id");
                ArrayList<Long> rndID = new ArrayList<Long>();
                
                int rndCount = strRnd.getCount();
                
                Random rndRnd = new Random();
                
                // Sampling happens only when the result has more rows than the limit; otherwise
                // rndID stays empty and the full list is returned unchanged.
                if (rndCount > AppInit.randomLimit)
                {
                    while (rndID.size() < AppInit.randomLimit)
                    {
                        strRnd.moveToPosition(rndRnd.nextInt(rndCount));
                        Long lngRnd = strRnd.getLong(rndColicolumnIndex);
                        if (!rndID.contains(lngRnd)) rndID.add(lngRnd);
                    }
                    
                }
                strRnd.close();
            
                if (rndID.size()>0)
                {
                    String strID = "";
                    
                    strID += "i._id in (";
                    // ArrayList.toString gives "[4, 9]", which becomes "4, 9" inside the IN list.
                    strID += rndID.toString().replace("[", "").replace("]", "");
                    strID += ")";
                    
                    if (sel.length() != 0)
                        sel = "( " + sel + " )"+ " " + " AND " + strID;
                    else
                        sel = strID;
                    
                    // With a null orderBy the sampled rows are returned without ORDER BY.
                    sSelect = null;
                }
                bDistinct = false;
            }
            
            String sqlString = sFrom + " {where} ";
            
            String sqlUnion = "";
            if (bDistinct) // plain listing: append union query
            {
            	String sEmpty1 = "";
                // Five empty columns go in the first padding run and one per projected column from
                // index 17 onward in the second; example: 20 projected columns give three.
                for (i = 1; i <= 5; i++)
                {
                	sEmpty1 += ",''";
                }
                
                String sEmpty2 = "";
                for (i = 17; i < lColumns.length; i++)
                {
                	sEmpty2 += ",''";
                }
                
                sqlUnion = ColumnNames.unionSql.replace("{emptycolumns1}", sEmpty1).replace("{emptycolumns2}", sEmpty2).replace("{shelf}", lShelfIdSql + "").replace("{having}", ""); 
                sqlUnion = " UNION ALL " + sqlUnion;
            }
            
            // The regex cleanups drop the "WHERE AND" and "WHERE ORDER" left by empty filters, and
            // a bare trailing WHERE is cut.
            if (sel != null && sel.length()>0) sel = " WHERE " + sel;
            sqlString = sqlString.replace("{where}", sel.replaceAll("WHERE\\s*AND", "WHERE")).trim().replaceAll("WHERE\\s*AND", "WHERE").replaceAll("WHERE\\s*ORDER", "ORDER");
            
            if (sqlString.endsWith("WHERE"))
            sqlString = sqlString.substring(0,sqlString.length() - 5).trim();
            
            // The complete FROM, WHERE and union text is passed as the table argument with an
            // empty selection, so SQLiteDatabase.query adds no WHERE of its own and only prepends
            // SELECT with the columns and appends ORDER BY.
            cur = db.query(
                    (sqlString + sqlUnion), 
                    lColumns, 
                    "", 
                    selArgs, 
                    null, 
                    null, 
                    sSelect);

            return cur;
		}
		catch (Exception e) {
			Logger.logVerbose("GET ITEM LIST", "error: " + e.getMessage());

		}
		finally {
			Logger.logDebug("GET ITEM LIST", "finished");
		}
		Logger.logDebug("GET ITEM LIST", "return null" );
		return null;
	}

	/**
	 * Uses the same "=" prefix rule as searchByCode; when an item has no title row, the quoted raw
	 * search text stands in as _title, and rows are ordered by the value_id of column 21,
	 * descending when bLentout is set.
	 */
	public Cursor lookupByCode(String codeSearch, boolean bLentout) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try {			
			String codeArg;
			if (codeSearch.startsWith("="))
			{
				codeArg = codeSearch.substring(1);
	            }
			else
			{
				codeArg = "%" + codeSearch + "%";
			}
			String sql = " SELECT v.item_id as _id,IFNULL(t.value_text,{code}) as _title FROM items_data v LEFT JOIN items_data t ON t.column_id = 2 AND t.item_id = v.item_id LEFT JOIN items_data out ON out.column_id = 21 AND out.item_id = v.item_id WHERE v.column_id = 11 AND v.value_text like ? ORDER BY out.value_id".trim().replace("{code}", ShelfDatabaseHelper.quoteString(codeSearch));
			if (bLentout) sql += " desc";
            Cursor cursor = db.rawQuery(sql, new String[] {codeArg});
            return cursor;
		}
		catch (Exception e) {
			Logger.logVerbose("CODE LOOKUP", "error: " + e.getMessage());

		}
		return null;
	}

	/**
	 * Search for items using a query for full list view text finds.
	 */
	public Cursor quickSearch(String selection, String limit) {
		// The selection becomes a contains pattern bound to both ? placeholders, while the limit,
		// column list, image flag and image URI are inlined into the template.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try {			
            	selection = "%" + selection + "%";

            	String sql = ColumnNames.searchSql.trim()
            			.replace("{notdefined}", AppInit.notDefinedText)
            			.replace("{limit}", "LIMIT " + limit).replace("{searchcolumns}", AppInit.getSelectedColumnIds())
            			.replace("{imagesenabled}", AppInit.getFieldDescriptor(5).enabled ? "1" : "0")
            			.replace("{imagecontent}", ShelfContentProvider.imagesUri + "/");
            Cursor cur = db.rawQuery(sql,
									new String[] {selection,selection});

			return cur;
		}
		catch (Exception e) {
			Logger.logVerbose("SEARCH", "error: " + e.getMessage());

		}
		Logger.logDebug("SEARCH", "return null" );
		return null;
	}
	
	/*
	 * Adds (and joins if necessary) a column
	 */
	private void addSelectColumn(int iColumnId, List<String> projection, List<String> columns, List<String> indices, String iDefault, String sAlias, String iIndex) {	
		// The field's type picks the source: priority 1 gives lookup text defaulting to
		// 'unshelved', type 3 a numeric value defaulting to '0', type 21 lookup text, type 22
		// lookup text plus a sequence number, types 7 and 2 a numeric value, and any other type
		// value_text.
		FieldDescriptor f = AppInit.getFieldDescriptor(iColumnId);
		
		
		// The key uses the descriptor's priority, not iColumnId; example: priority 10 with index
		// "1" gives "10_1".
		String sIdx =  "#_$".replace("#", ""+f.priority).replace("$", iIndex);
            		
		if (f.priority == 1) 
		{
			projection.add(ColumnNames.buildSelectColumn("lv_#_$", "'unshelved'", "" + f.priority, "value_text", sAlias, iIndex));
			if (!indices.contains(sIdx)) indices.add(sIdx);
			return;			
		}
		
		if (f.type == 3) 
		{
			projection.add(ColumnNames.buildSelectColumn("data_#_$", "'0'", "" + f.priority, "value_numeric", sAlias, iIndex));
			if (!columns.contains(sIdx)) columns.add(sIdx);
			return;			
		}
		if ((f.type ==  21 ))
		{
			projection.add(ColumnNames.buildSelectColumn("lv_#_$", "''", "" + f.priority, "value_text", sAlias, iIndex));
			if (!indices.contains(sIdx)) indices.add(sIdx);
			return;			
		}
		if ((f.type ==  22 ))
		{
			// Example: lookup text "Saga" with numeric value 3 shows "Saga # 3", while 0 or no
			// number shows "Saga".
			projection.add(ColumnNames.buildSelectColumnAlias("lv_#_$", "''", "" + f.priority, "value_text", null, true, iIndex) + 
							" || " + "(CASE WHEN IFNULL(data_" + sIdx + ".value_numeric,0)=0 " +  //zero is no sequence 
									   "THEN '' " + 
									   "WHEN IFNULL(data_" + sIdx + ".value_numeric,'')='' "  + 
									   "THEN '' " + 
									   "ELSE ' # '" +
									   " || data_" + sIdx + ".value_numeric " +
									   "END) AS " + sAlias);
											
			if (!indices.contains(sIdx)) indices.add(sIdx);
			return;			
		}
		if ((f.type ==  7 ) ||
			(f.type ==  2 ))
		{
			projection.add(ColumnNames.buildSelectColumn("data_#_$", "''", "" + f.priority, "value_numeric", sAlias, iIndex));
			if (!columns.contains(sIdx)) columns.add(sIdx);
			return;			
		}
		projection.add(ColumnNames.buildSelectColumn("data_#_$", "''", "" + f.priority, "value_text", sAlias, iIndex));
		if (!columns.contains(sIdx)) columns.add(sIdx);
	}	
	
	
	/*
	 * Gets one item details
	 */
	public Cursor getItemDetails(long iID) {
	    return queryItemDetails(iID, "");
	}

	/**
	 * Request code 10117 merges the stored values of the item named by "_id" into a new item; the
	 * code key is removed so it is not stored, and saveItem(0) always inserts.
	 */
	public long addItem(ContentValues values) 
	{
		if (values.containsKey("DB_CUSTOM_REQUESTCODE")) //merge if exists
		{
			int code = values.getAsInteger("DB_CUSTOM_REQUESTCODE");
			values.remove("DB_CUSTOM_REQUESTCODE");
			if (code == 10117)
			{
				values = this.mergeExistingValues(values);
			}
		}
		return this.saveItem(0, values);	
	}
	
	/**
	 * An itemID of 0 inserts a new item; a positive id updates that item, or inserts a row with
	 * that id when none exists. Returns the item id used.
	 */
	public long saveItem(long itemID, ContentValues newValues)
	{
		/* initialise */
		SQLiteDatabase dbLookups = lookupStore.getHelper().getWritableDatabase();		
		
		if (newValues.containsKey("_id")) newValues.remove("_id");		//ensure that ID is not passed
		if (newValues.containsKey("_id")) newValues.remove("_id");
		
		String title = null;
		// _title wins over the title column; both keys are removed and the chosen title is put
		// back under the title column name.
		if (newValues.containsKey("_title")) 
		{
			title = newValues.getAsString("_title").trim();
			newValues.remove("_title");
		}

		//fall back to the title column if no title was given
		if (newValues.containsKey(ColumnNames.columnName(2,1))) 
		{ 	
			if (title == null)
				title = newValues.getAsString(ColumnNames.columnName(2,1)).trim();
			newValues.remove(ColumnNames.columnName(2,1));
		}
		
		if (title != null)
		{
			if (AppInit.needsCleaning()) 
			{
				title = ShelfTextParser.normalizeTitle(title);
			}
			
			newValues.put(ColumnNames.columnName(2,1), title);
		}
		
		try 
		{
			/* update table */
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			// The added stamp is date-only, while the modified stamp includes the time.
			String addedDate = DateFormats.dateFormat.format(new Date());
			String modifiedDate = DateFormats.dateTimeFormat.format(new Date());
			
			boolean forceInsert = false;
			
            // getItemField returns "" when no row exists, which forces an insert under the
            // caller's id.
            if (itemID > 0)
            {
        		String lId = this.getItemField(itemID, "_id");
        		forceInsert = (lId == null || lId.isEmpty());
            }
          
            if (itemID == 0 || forceInsert)
			{
				/* ADD */
				ContentValues values = new ContentValues();
	
				values.put("added", addedDate);
				values.put("type_id", AppPrefs.shelfType);
				// A forced insert keeps the caller's id and leaves modified empty.
				if (forceInsert)
				{
					values.put("_id", itemID);
					values.put("modified", "");
				}
				else
				{
					values.put("modified", modifiedDate);
				}
				itemID = db.insert("items", null, values);
				
				// A newly numbered item must not pick up an image cached under the same id.
				if (!forceInsert)
				FileCache.getInstance().removeCachedFile(itemID + ".jpg");
				
				// New items default column 3 to the added date and column 1 to an empty value,
				// which writeColumn stores as an empty lookup.
				if (!newValues.containsKey(ColumnNames.columnName(3,1)))
				newValues.put(ColumnNames.columnName(3,1) , addedDate);
				if (!newValues.containsKey(ColumnNames.columnName(1,1)))
				newValues.put(ColumnNames.columnName(1,1) , "");

				// sequence defaults to the new item ID
				String sequenceName = ColumnNames.columnName(22,1);
				// An empty or "0" sequence, or any sequence on a forced insert, is replaced by the
				// item id; example: new item 57 gets sequence 57.
				if (newValues.containsKey(sequenceName))
				{
					String val = newValues.getAsString(sequenceName);
					if (val == null || val.length() == 0 || val.equalsIgnoreCase("0") || forceInsert) newValues.remove(sequenceName);
				}
				if (!newValues.containsKey(sequenceName))
				newValues.put(sequenceName , itemID);
			}
			else
			{
				// Existing items only get a new modified stamp here; their fields are written
				// below.
				db.execSQL(" UPDATE items SET modified = ? WHERE _id = ?",
								new Object[] {modifiedDate,itemID});
			}
	        
			// Each configured column is offered to writeColumn, which skips keys that are absent.
			for (int field : AppInit.columnIds){
				this.writeColumn(db, dbLookups, itemID, field, newValues);
			}
			touchItem(itemID, db);
		}
		finally {
			// The lookup database is closed even when a write throws; the exception still reaches
			// the caller.
			dbLookups.close();
		}
		return itemID;
	}


	/**
	 * Runs the update templates for one item, or for all items when itemID is 0 or less, since
	 * both WHERE fragments then stay empty; any error is swallowed.
	 */
	public static void touchItem(long itemID, SQLiteDatabase db)
	{
		// A copy: the shared templates keep their placeholders for the next item.
		String[] sqlToExec = ColumnNames.updateSqlTemplates.clone();
		
		String whereMain = "";
		String whereData = "";
		if (itemID > 0) 
		{
			// Example: id 42 gives "AND item_id = 42" and "AND _id = 42".
			whereData = "AND " + "item_id = ?".replace("?", itemID + "");
			whereMain = "AND " + "_id = ?".replace("?", itemID + "");
		}

		String added = DateFormats.dateTimeFormat.format(new Date());
		ShelfDatabaseHelper.replaceAll(sqlToExec,"{wheremain}",whereMain);
		ShelfDatabaseHelper.replaceAll(sqlToExec,"{wheredata}",whereData);
		ShelfDatabaseHelper.replaceAll(sqlToExec,"{modified}",added);
		
		try {
			ShelfDatabaseHelper.executeStatements(db, sqlToExec);
		} catch (Exception e) {			
		}
	}
	
	
	/**
	 * Stamps modified first, then writes a single field index through writeColumn.
	 */
	public void updateValue(long iItemID, int iField, int iIndex, String newValue) 
	{
		/* initialise */
		SQLiteDatabase dbLookups = lookupStore.getHelper().getWritableDatabase();		
    	try {
			/* update table */
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			String modifiedDate = DateFormats.dateTimeFormat.format(new Date());
			
			db.execSQL(" UPDATE items SET modified = ? WHERE _id = ?", 
								new Object[] {modifiedDate,iItemID});
			
			ContentValues newValues = new ContentValues();
			// Only the key for iIndex is set, so writeColumn writes just that index among the
			// field's indices.
			newValues.put(ColumnNames.columnName(iField,iIndex),newValue);
			
			this.writeColumn(db, dbLookups, iItemID, iField, newValues);
			
    		
    	}
		finally {
			dbLookups.close();
		}
	}
	
	
	/*
	 * Insert or update a single field
	 */
	private void writeColumn(SQLiteDatabase db, SQLiteDatabase dbLookups, long iItemID, int iField, ContentValues newValues)
	{
		ContentValues values;
		FieldDescriptor f = AppInit.getFieldDescriptor(iField);
		// Fields of type 0 are never stored.
		if (f.type == 0)
		{
			return;
		}
		else
		{
			String[] dataArgs = new String[] {new String(iItemID + ""), new String( iField + ""), new String("")};
			
			// Indices run from 1 to the field's step; dataArgs is reused with its index slot
			// updated on each pass.
			for (int j = 1; j <= f.step; j++)
			{
				dataArgs[2] = new String(j + "");
				try {
					{
							String text = ColumnNames.columnName(iField,j);
							if (newValues.containsKey(text)) 
							{
								values = new ContentValues();
								
								// Category 2 stores value_numeric, category 1 stores a lookup id
								// in value_id, and any other category stores trimmed value_text.
								if (f.category == 2)
								{
									values.put("value_numeric", newValues.getAsString(text));
									
								}
								else if (f.category != 1)
								{
									values.put("value_text", newValues.getAsString(text).trim());
								}
								else //lookup value
								{
									String val = newValues.getAsString(text);
									
									// The not-defined text, and for field 1 the default shelf name
									// or "unshelved", are all stored as an empty lookup value.
									if ( val.equalsIgnoreCase(AppInit.notDefinedText))
										val = "";

									if ( iField == 1 &&  val.equalsIgnoreCase(AppInit.defaultShelfName))
										val = "";

									if ( iField == 1 &&  val.equalsIgnoreCase("unshelved"))
										val = "";

									// Field 10 text has ignored words removed and is reformatted
									// before the lookup.
									if (iField == 10)
									{
										val  = ShelfTextParser.removeIgnoredWords(val);
										val  = ShelfTextParser.formatTitle(val, AppInit.cleanCapsSeries, false, false, AppInit.cleanEndText);
									}
										
									//find or create value
									long valueID = lookupStore.findOrCreateValueId(dbLookups, val, iField, true);
									
									//if failed store 0
									if (valueID < 0)
									valueID = 0;
									
									// valueID is 0 when findOrCreateValueId reported a failure.
									values.put("value_id", valueID);

									//keep shelf ID in values
									if (iField == 1)
									{
										// The caller's ContentValues ends up carrying the resolved
										// shelf lookup id under shelf_id.
										if (newValues.containsKey("shelf_id")) newValues.remove("shelf_id");
										newValues.put("shelf_id", valueID);
									}
									
								}
									
								
								// Update first, then insert when no row matched; item, column and
								// index together identify a data row.
								if (db.update("items_data", 
										values,
										"item_id = ? AND column_id = ? AND column_index = ? ",
									dataArgs) == 0)
								{
									// no rows affected so insert
									values.put("item_id", iItemID);
									values.put("column_id", iField);
									values.put("column_index", j);
									
									db.insert("items_data", null, values);
								}
								
							}
					}

					// Number-type fields can also carry a numeric value under numericColumnName,
					// written to value_numeric of the same row; inserted rows get empty
					// value_text.
					if (f.isNumberType())
					{
						String text = ColumnNames.numericColumnName(iField,j);
						if (newValues.containsKey(text)) 
						{
								ContentValues valuesNum = new ContentValues();
								valuesNum.put("value_numeric", newValues.getAsString(text));
								
								if (db.update("items_data", 
										valuesNum,
										"item_id = ? AND column_id = ? AND column_index = ? ",
									dataArgs) == 0)
								{
									// no rows affected so insert
									valuesNum.put("item_id", iItemID);
									valuesNum.put("column_id", iField);
									valuesNum.put("column_index", j);
									valuesNum.put("value_text", "");
									
									db.insert("items_data", null, valuesNum);
								}
								
						}
					}
				}
				catch (Exception e)
				{			
					// An error is logged and the loop moves on to the next index.
					Logger.logVerbose("UPDATE ITEM", "Error: " + e.getMessage());
				}
			}
		}
	}
	
	/*
	 * Delete one item by ID
	 */
	public long deleteItem(long iID, ValueStore lo) {
		// Deletion is soft for the items row, which gets flags 1 and a new modified stamp, but
		// hard for its data rows; returns iID only when the items row was updated, else 0.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {			
            String modifiedDate = DateFormats.dateTimeFormat.format(new Date());
			
        	ContentValues values = new ContentValues();
            values.put("modified", modifiedDate);
            values.put("flags", 1);
        	int i = db.update("items", values, "_id = " + iID,  null);
    
        	db.delete("items_data", "item_id = " + iID, null);
            
            if (i>0) 
			{
				// The cached image is kept when alwaysKeepImages is set.
				if (!AppInit.alwaysKeepImages)
				FileCache.getInstance().removeCachedFile(iID + ".jpg");
				return iID;
			}
		}
		catch (Exception e) {
			Logger.logVerbose("DELETE ITEM", "Error: " + e.getMessage());

		}
		
		return 0;
	}

	/*
	 * Gets one field value
	 */
	public String getItemField(long iID, String sName) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();	
		
		String[] selectionArgs = {iID + ""};
		
		// sName is used as a column name; the result is "" when no row matches and null when the
		// column is null.
		Cursor cur = db.query("items", 
				new String[]{sName}, 
				"_id= ?",
				selectionArgs, 
				null, null, null);
		
		if (cur == null) return "";
		
		String value = "";
		if (cur.moveToFirst())
		{	
			value = cur.getString(0);
		}
		cur.close();
		
		
		return value;
	}

	
	/*
	 * queries details for one item
	 */
	private Cursor queryItemDetails(long iID, String sAdditionalWhere) 
	{
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try {
			Logger.logDebug("GET ITEM DETAILS", iID + "");
            // Rows come ordered by column and index, and lookup_value_text is empty when a row has
            // no lookup; sAdditionalWhere is inlined as is.
            String sSelect = " SELECT  v.column_id AS column_id ,v.column_index AS column_index ,v.value_numeric AS value_numeric ,v.value_text AS value_text ,IFNULL(lv.value_text,'') AS lookup_value_text FROM items_data v LEFT JOIN lookup_values lv   ON lv._id = v.value_id WHERE v.item_id= ? {where} ORDER BY column_id ,column_index".replace("{where}", sAdditionalWhere);
            Cursor cursor = db.rawQuery(sSelect,
										new String[] {"" + iID});
			return cursor;
			
		}
		catch (Exception e) {
			Logger.logVerbose("GET ITEM DETAILS", "error: " + e.getMessage());
		}
		Logger.logDebug("GET ITEM DETAILS", "return null" );
		return null;
	}
	
	/**
	 * Builds a fresh ContentValues from the stored data of the item whose id is in newVals, plus
	 * the new title and code; every other key of newVals is dropped.
	 */
	private ContentValues mergeExistingValues(ContentValues newVals) 
	{
		long lID = newVals.getAsLong("_id");
		String code = newVals.getAsString("code");
		String title = newVals.getAsString("_title");
		if (title == null) title = newVals.getAsString(ColumnNames.columnName(2, 1));
		if (title == null) title = "";
		
		ContentValues values = new ContentValues();
		
		SQLiteDatabase dbLookups = lookupStore.getHelper().getWritableDatabase();
		
    	String[] dbColumns = null;

	    // The stored title, and the first code when a new one is given, are skipped so the new
	    // values take their place.
	    String strSelect = " (column_id != 2)";  
	    if (code != null && code.length() > 0)
	    strSelect+= " AND NOT (column_id = 11 AND column_index = 1)";
	    String[] strWhereCodeArg = new String[]{"" + lID};

    	Cursor cur = dbLookups.query(
    			"items_data",
				dbColumns,
				"item_id = ? AND (" + strSelect + ")",
				strWhereCodeArg, 
				null, 
				null, 
				null);      		
    	
		values.put(ColumnNames.columnName(2, 1),title);
		if (code != null && code.length() > 0)
    	values.put(ColumnNames.columnName(11, 1),code);
		
		
        if (cur.moveToFirst())
        {
        	
            int[] mIndex = new int[] { 
            		cur.getColumnIndex("column_id"), 
            		cur.getColumnIndex("column_index"), 
            		cur.getColumnIndex("value_id"), 
            		cur.getColumnIndex("value_numeric"), 
            		cur.getColumnIndex("value_text")};
        	
            do 
            {
            	int iColumn = cur.getInt(mIndex[0]);
            	int iIndex = cur.getInt(mIndex[1]);
            	FieldDescriptor f = AppInit.getFieldDescriptor(iColumn);
            	
            	String text = ColumnNames.columnName(iColumn,iIndex);

            	// Lookup ids are turned back into text so saveItem can look them up again; an id
            	// without text is skipped.
            	if( f.category ==  1)
            	{
            		long lookupID = cur.getLong(mIndex[2]);
            		String lookupValue = lookupStore.getValueText(lookupID);
            		
            		if (lookupValue != null)
            			values.put(text, lookupValue);
            	}
            	else if( f.category == 2 ) 
            	{
            		values.put(text, cur.getString(mIndex[3]));
            	}
            	else
            	{
            		values.put(text, cur.getString(mIndex[4]));           		
            	}
            	// Number-type fields also copy value_numeric under their numeric key.
            	if (f.isNumberType())
            	{
            		text = ColumnNames.numericColumnName(iColumn,iIndex);
            		values.put(text, cur.getString(mIndex[3]));     
            	}
            } while (cur.moveToNext());
        }
        cur.close();
        return values;
	}

	

}
