/*
 * Wraps a ShelfDatabaseHelper to count items, build the schema, run maintenance, build the cursor
 * for an item or shelf list, and take items off a shelf. The helper is created in the constructor
 * and set to null by close(). Every other method dereferences it, so they must run before close().
 * queryItems fills placeholders in ShelfSRL query templates, either with literal text or with bind
 * arguments. removeFromShelf and the lookup methods also hand work to a ValueStore passed in by
 * the caller.
 */
package com.evvinia.lib.shelfapps;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evvinia.lib.utility.DateFormats;

import java.util.Date;

public class ItemDatabase2 {
	
	private ShelfDatabaseHelper helper = null;

	public ItemDatabase2(Context context) {
		helper = new ShelfDatabaseHelper(context);
	}

	/**
	 * A null key gives the same helper as the one-argument constructor; any other key is passed to
	 * the helper.
	 */
	public ItemDatabase2(Context context, String key) {
		if (key==null) {
			helper = new ShelfDatabaseHelper(context);
		} 
		else {
			helper = new ShelfDatabaseHelper(context, key);			
		}
	}

	/**
	 * Repeated calls do nothing because helper is already null after the first.
	 */
	public void close() {
		if (helper!=null) {
			helper.close();
			helper = null;
		}
	}
	
	/**
	 * Returns -1 if the cursor is null or any exception is thrown, 0 if the query yields no row,
	 * else the count; the database is closed in finally even on the early return.
	 */
	public long countItems() {
		SQLiteDatabase db = helper.getReadableDatabase();
		long result = -1;
		try {
			Cursor c = db.rawQuery("SELECT COUNT(_id) FROM items;" , null);
			if (c==null) return -1;
			result = 0;
			if (c.moveToFirst()) result = c.getLong(0);
			c.close();
		} 
		catch (Exception e) { result = -1; }
		finally { db.close(); }		
		return result;
	}
	
	public void rebuildSchema() {
		// Establishes the schema
		SQLiteDatabase db = this.helper.getWritableDatabase();
		
		ShelfDatabaseHelper.executeScript(db, ShelfSRL.SCHEMA_SCRIPT);
		// Migrating from version 0 to 16 right after the base script applies every upgrade step to
		// the new schema.
		DatabaseMigrator.upgrade(db,0,16);
	}
	
	public void runMaintenance() {
		// Executes script that runs some database maintenance tasks
		ShelfDatabaseHelper.executeScript(this.helper.getWritableDatabase(), ShelfSRL.MAINTENANCE_SCRIPT);
	}
	
	/**
	 * tagid "?:T" (any case) lists all items, "?:F<n>" applies favourite entry n, and anything
	 * else, including null, returns the shelves query; the caller must close the returned cursor,
	 * and the database stays open for it.
	 */
	public Cursor queryItems(String tagid, String[] selectionArgs) {	
		SQLiteDatabase db = this.helper.getWritableDatabase();
		
		String sql = null;
		String[] whereArgs = null;
		tagid = (tagid==null?"":tagid);
		
		if (tagid.equalsIgnoreCase("?:T")) {
			sql = ShelfSRL.ITEMS_QUERY.trim().replace("{join}", "").replace("{where}", "");
			
		} else if (tagid.startsWith("?:F")) {
			// For example "?:F12" gives 12; a non-numeric suffix throws NumberFormatException.
			int shelfId = Integer.parseInt(tagid.substring(3));
			// Becomes "and " once a shelf condition is inserted, so the column filter below is
			// chained onto the same WHERE clause.
			String wherestring = "where ";
			Record s = AppInit.getFavouriteEntry(shelfId);
			sql = ShelfSRL.ITEMS_QUERY.trim();
			if (s.flags==3) {
				sql = sql.replace("{where}", "where " + " {table}._id in (   SELECT DISTINCT    srchvID.item_id   FROM items_data srchvID   LEFT JOIN lookup_values srchlvID     ON srchlvID._id = srchvID.value_id   WHERE       (srchvID.value_text LIKE ?   \tOR srchlvID.value_text LIKE ?   \tOR ('' || srchvID.value_numeric = ?)   \t)   AND srchvID.column_id IN (    {searchcolumns}   )   {and} {limit} )");
				sql = sql.replace("{table}", "src");
				sql = sql.replace("{join}", "");
				sql = sql.replace("{and}", "");
				sql = sql.replace("{limit}", "");
				sql = sql.replace("{searchcolumns}", AppInit.getSelectedColumnIds());
				
				String termFilter = "%" + s.label + "%";
				// For label "ab" the args are "%ab%", "%ab%", "ab": two LIKE matches on text and
				// lookup values, plus an exact match against the numeric value read as text.
				whereArgs = new String[] { termFilter, termFilter, "" + s.label };
			}
			else {
				if ((s.timestamp>=0)) {
					sql = sql.replace("{join}", ShelfSRL.dataIdColumn("lv_shelf", "src", "1", "0") + " {join}");
					sql = sql.replace("{where}", "where " + " IFNULL(lv_shelf.value_id,0) = ? {where} ");
					// Every "?" then in the SQL becomes the literal value id, so the shelf
					// condition needs no bind argument and whereArgs stays null.
					sql = sql.replace("?", "" + s.timestamp);
					wherestring = "and ";
				}
				whereArgs = null;
			}
			if (s.flags==2) {
				int columnId = s.count;
				// 0 and -2147483647 mean no filter column
				if (columnId!=0 && columnId!=-2147483647) {
					FieldDescriptor fd = AppInit.getFieldDescriptor(columnId);
					if (fd.type == 3) {
						sql = sql.replace("{join}", ShelfSRL.dataIdColumn("lv_filter", "src", "" + fd.priority, "1") + " {join}");
						sql = sql.replace("{where}", wherestring + " IFNULL(lv_filter.value_numeric,0) = ? {where} ");
						// The sign of the column id picks the value: a negative id compares
						// against 0, a positive one against 1.
						sql = sql.replace("?", "" + (s.count < 0 ? 0 : 1));
					}
					else if (fd.category == 2) {
						sql = sql.replace("{join}", ShelfSRL.dataIdColumn("lv_filter", "src", "" + fd.priority, "1") + " {join}");
						sql = sql.replace("{where}", wherestring + " IFNULL(lv_filter.value_numeric,0) = CAST(? AS NUMERIC) {where} ");
						// An empty label compares against 0.
						whereArgs = new String[] { "" + (s.label.length() == 0 ? "0" : s.label) };
					}
					else if (fd.category == 1) {
						if (s.label.length() == 0) {
							sql = sql.replace("{join}", ShelfSRL.dataIdColumn("lv_filter", "d_filter", "src", "" + fd.priority, "") + " {join}");
							sql = sql.replace("{where}", wherestring + " IFNULL(lv_filter.value_text,'') ='?' {where} ");
							// Dropping the placeholder turns '?' into '', matching items with no
							// text for this column.
							sql = sql.replace("?", "");
						} else {
							sql = sql.replace("{join}", ShelfSRL.dataIdColumn("lv_filter", "d_filter", "src", "" + fd.priority, "") + " {join}");
							sql = sql.replace("{where}", wherestring + " IFNULL(lv_filter.value_text,'') LIKE ? {where} ");
							whereArgs = new String[] { "%" + s.label + "%" };
						}
					} 
					else {
						if (s.label.length() == 0) {
							sql = sql.replace("{join}", ShelfSRL.dataIdColumn("lv_filter", "src", "" + fd.priority, "") + " {join}");
							sql = sql.replace("{where}", wherestring + " IFNULL(lv_filter.value_text,'') = '?' {where} ");
							sql = sql.replace("?", "");
						} else {
							sql = sql.replace("{join}", ShelfSRL.dataIdColumn("lv_filter", "src", "" + fd.priority, "") + " {join}");
							sql = sql.replace("{where}", wherestring +" IFNULL(lv_filter.value_text,'') LIKE ? {where} ");
							whereArgs = new String[] { "%" + s.label + "%" };
						}
					}
				}
			}
			// Clears any placeholder left unused so the SQL is valid.
			sql = sql.replace("{join}", "");
			sql = sql.replace("{where}", "");
		}
		else {
			sql = ShelfSRL.SHELVES_QUERY.trim();
			// When unshelved items are shown, HAVING keeps shelves that have items or a nonzero
			// v._id.
			sql = sql.replace("{having}", (!AppInit.hideUnshelved ? " HAVING ( COUNT(src._id) > 0 OR IFNULL(v._id,0) != 0 ) ".trim() : ""));
			sql = sql.replace("{hideunshelved}", (!AppInit.hideUnshelved ? "0" : "1"));
		}
		return db.rawQuery(sql, whereArgs);
	}

	public long lookupByKey(String key, ValueStore dbh) {
		return dbh.ensureValue(1, key);
	}
	
	public long lookupByIdAndKey(long colid, String key, ValueStore dbh) {
		return dbh.updateValueWithPath(1, colid, key);
	}
	
	/**
	 * With clearPositions, the script marks affected items with flags 1 and the current time and
	 * deletes all of their items_data rows. A failed script is rolled back and returns 0. Shelf 0
	 * then returns 1; any other shelf returns dbh.reassignItems(1, shelfId, -1).
	 */
	public long removeFromShelf(long shelfId, ValueStore dbh, boolean clearPositions) {
		if (clearPositions) {
			String now = DateFormats.dateTimeFormat.format(new Date());
			SQLiteDatabase db = this.helper.getWritableDatabase();
			// UPDATE must run before DELETE, because once the column-1 rows are deleted the
			// subquery matches no items.
			String script = " BEGIN TRANSACTION\n"
					+ " UPDATE items SET flags = 1 , modified = {modified} WHERE _id in (   SELECT DISTINCT item_id   FROM items_data data   WHERE data.column_id = 1   AND data.value_id = {shelfid}  ) \n"
					+ " DELETE FROM items_data WHERE item_id in (   SELECT DISTINCT item_id   FROM items_data data   WHERE data.column_id = 1   AND data.value_id = {shelfid}  ) \n"
					+ " COMMIT\n";
			// Shelf 0 means items with no column-1, index-1 value. Deleting first still leaves
			// them matched by the UPDATE, since they still have no such value.
			if (shelfId==0) script = " BEGIN TRANSACTION\n DELETE FROM items_data WHERE item_id in (   SELECT DISTINCT srchvFI._id   FROM items srchvFI   LEFT JOIN items_data srchvS   ON srchvS.item_id = srchvFI._id   AND srchvS.column_id = 1   AND srchvS.column_index = 1   WHERE IFNULL(srchvS.value_id,0) = 0  ) \n UPDATE items SET flags = 1 , modified = {modified} WHERE _id in (   SELECT DISTINCT srchvFI._id   FROM items srchvFI   LEFT JOIN items_data srchvS   ON srchvS.item_id = srchvFI._id   AND srchvS.column_id = 1   AND srchvS.column_index = 1   WHERE IFNULL(srchvS.value_id,0) = 0  ) \n COMMIT\n";
			script = script.replace("{shelfid}", ""+shelfId).replace("{modified}",ShelfDatabaseHelper.quoteString(now)).trim();
			if (!ShelfDatabaseHelper.executeScript(db, script)) {
				db.execSQL("ROLLBACK");
				return 0;
			}
		}
		if (shelfId==0) return 1;
		else return dbh.reassignItems(1, shelfId, -1L);
	}
		
}
