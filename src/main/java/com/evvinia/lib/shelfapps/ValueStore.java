/*
 * Keeps each column's lookup values in lookup_values and keeps the items_data rows pointing at
 * them consistent when values are renamed, merged, cleared or deleted, stamping affected items as
 * modified. Query methods return open cursors that the caller closes. Renames either repoint items
 * onto an existing value through updateColumnValueId and drop the old value, or rewrite the text
 * in place. Column 1 holds slash-separated paths: its text is cleaned, missing ancestors are
 * created and descendants follow a rename.
 */
package com.evvinia.lib.shelfapps;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evvinia.lib.utility.DateFormats;
import com.evvinia.lib.utility.Logger;

import java.util.Date;

public class ValueStore {
    /**
     * close() closes it and sets it to null, so a second close() does nothing.
     */
    private ShelfDatabaseHelper database = null;

    public ValueStore(Context context) {
        database = new ShelfDatabaseHelper(context);
    }

    public ShelfDatabaseHelper getHelper() {
        return database;
    }

    /**
     * Returns the id as _id and the text as _title; renameChildValues and createSubValues read
     * those aliases by name.
     */
    public Cursor queryValuesByColumn(int columnId) {
        SQLiteDatabase db = this.database.getReadableDatabase();
        String sql =
                " SELECT v._id AS _id " +
                        ",v.value_text AS _title " +
                        "FROM lookup_values v " +
                        "WHERE v.column_id = ? " +
                        " ORDER BY v.value_text";
        sql = sql.trim();
        Cursor c = db.rawQuery(sql, new String[]{"" + columnId});
        return c;
    }

    /**
     * A negative source, or source 0 outside column 1, returns -1. A negative target becomes 0, so
     * reassignItems(3, 12, -5) moves column 3's items from value 12 to no value, removes value 12
     * and returns 0.
     */
    public long reassignItems(int columnId, long sourceValueId, long targetValueId) {
        long result = 0;

        if (sourceValueId < 0) {
            return -1;
        }
        if (sourceValueId == 0 && columnId != 1) {
            return -1;
        }
        SQLiteDatabase database = this.database.getWritableDatabase();
        if (targetValueId >= 0) result = targetValueId;
        updateColumnValueId(database, columnId, sourceValueId, result, true);
        return result;
    }

    /**
     * Counts the items_data rows of this column for each value, with zero for unused values
     * through the LEFT JOIN. sort_seq 1 keeps the extra row after all real values whatever its
     * title.
     */
    public Cursor queryValueCounts(int columnId) {
        SQLiteDatabase db = this.database.getReadableDatabase();
        // second part adds a row counting the items that have no value in this column
        String sql =
                " SELECT 0 AS sort_seq" +
                        ", v._id AS _id " +
                        ",v.value_text AS _title " +
                        ",COUNT(i._id) AS count_all " +
                        "FROM lookup_values v " +
                        "LEFT JOIN items_data i " +
                        "ON v._id = i.value_id " +
                        "  AND i.column_id= ? " +
                        "WHERE v.column_id = ? " +
                        " GROUP BY v._id, v.value_text " +
                        "UNION ALL " +
                        "SELECT 1 AS sort_seq" +
                        ", v._id AS _id " +
                        ",v.value_text AS _title " +
                        ",COUNT(i._id) AS count_all " +
                        "FROM ( " +
                        "SELECT 0 AS _id " +
                        ",? AS value_text" +
                        ") v " +
                        "LEFT JOIN items_data i " +
                        "ON v._id = i.value_id " +
                        "  AND i.column_id= ? " +
                        "GROUP BY v._id, v.value_text " +
                        "ORDER BY sort_seq,_title ";
        sql = sql.trim();
        // The arguments follow the placeholders in text order; the third is the title of the extra
        // row.
        Cursor c = db.rawQuery(sql, new String[]{"" + columnId, "" + columnId, AppInit.notDefinedText, "" + columnId});
        return c;
    }

    public static String getValueTextOnce(Context context, long id) {
        ValueStore store = new ValueStore(context);
        String result = store.getValueText(id);
        store.close();
        return result;
    }

    public void close() {
        if (database != null) {
            database.close();
            database = null;
        }
    }

    /**
     * Returns an empty string when no row has that id, and null only when the query yields no
     * cursor.
     */
    public String getValueText(long id) {
        SQLiteDatabase db = this.database.getReadableDatabase();
        Cursor c = db.query("lookup_values", new String[]{"value_text"}, "_id= ?", new String[]{"" + id}, null, null, null);
        if (c == null) {
            return null;
        }
        String noDefined = "";
        if (c.moveToFirst()) {
            noDefined = c.getString(0);
        }
        c.close();
        return noDefined;
    }

    /**
     * Matches case-insensitively, so with "Books" stored, "books" returns the id of "Books"
     * instead of adding a row. Ancestors are not created here; ensureValue does that first.
     */
    public long findOrInsertValue(int columnId, String value) {
        SQLiteDatabase db = this.database.getWritableDatabase();
        if (columnId == 1) {
            value = ShelfTextParser.cleanPath(value);
        }
        long id = findIdByColumnAndText(db, columnId, value);
        if (id > 0)
            return id;
        ContentValues initialValues = new ContentValues();
        initialValues.put("column_id", columnId);
        initialValues.put("value_text", value);
        id = db.insert("lookup_values", null, initialValues);
        return id;
    }

    /**
     * Lookup only: the false flag returns 0 for a missing value instead of creating it.
     */
    public long findValueId(String value, int columnId) {
        SQLiteDatabase database = this.database.getReadableDatabase();
        return findOrCreateValueId(database, value, columnId, false);
    }

    /**
     * Creates the missing ancestors of a column 1 path, never the path itself: for "a/b/c" it
     * checks "a" and then "a/b". A prefix that differs only in case from a stored one is reused by
     * findOrInsertValue rather than duplicated.
     */
    private void createParentValues(int columnId, String value) {
        if (columnId == 1) {
            String path = value;
            if (columnId == 1) {
                path = ShelfTextParser.cleanPath(value);
            }
            String[] names = path.split("[\\/]");
            String prefix = "";
            for (int i = 0; i < names.length - 1; i++) {
                String parent = prefix + names[i];
                long parentId = findValueId(parent, columnId);
                if (parentId == 0) {
                    findOrInsertValue(columnId, parent);
                }
                prefix = parent + "/";
            }
        }
    }

    /**
     * Matching here is exact and case-sensitive. Column 0 or empty text gives 0. A missing value
     * also gives 0 unless createOnly is true, in which case the value and its ancestors are
     * created.
     */
    public long findOrCreateValueId(SQLiteDatabase database, String value, int columnId, boolean createOnly) {
        value = value.trim();
        if (columnId == 1) {
            value = ShelfTextParser.cleanPath(value);
        }
        if (columnId == 0 || value.length() == 0) {
            return 0;
        }
        String sQuery = "column_id = ?" +
                " AND value_text = ? ";
        long id = queryFirstId(database, sQuery, new String[]{"" + columnId, value});
        if (id == 0) {
            if (!createOnly) {
                return id;
            }
            id = ensureValue(columnId, value);
            return id;
        }
        return id;
    }

    /**
     * Children are renamed first because renameChildValues reads the old text by id; after
     * updateValueText runs, that id holds the new text or has been merged away.
     */
    public long updateValueWithPath(int columnId, long targetValueId, String value) {
        renameChildValues(columnId, targetValueId, value);
        createParentValues(columnId, value);

        return updateValueText(columnId, targetValueId, value);
    }

    /**
     * Renames each column 1 value whose text starts with the old text plus "/", ignoring case:
     * with old "Books" and new "Library/Books", "books/SciFi" becomes "Library/Books/SciFi". Each
     * child may merge into an existing value through updateValueText.
     */
    private void renameChildValues(int columnId, long valueId, String value) {
        if (columnId == 1) {
            if (columnId == 1) {
                value = ShelfTextParser.cleanPath(value);
            }
            String oldValueText = getValueText(valueId);
            if (oldValueText.length() == 0) {
                return;
            }
            oldValueText = oldValueText.toLowerCase();
            oldValueText += "/";

            Cursor cTarget = queryValuesByColumn(columnId);
            try {
                int valIndex = cTarget.getColumnIndex("_title");
                int idIndex = cTarget.getColumnIndex("_id");
                while (cTarget.moveToNext()) {
                    String text = cTarget.getString(valIndex);
                    if (text.toLowerCase().startsWith(oldValueText)) {
                        long childId = cTarget.getLong(idIndex);
                        String newText = value + "/" + text.substring(oldValueText.length());
                        updateValueText(columnId, childId, newText);
                    }
                }
            } catch (Exception e) {
                // errors end the renaming silently
            } finally {
                if (cTarget != null)
                    cTarget.close();
            }

        }
    }

    /**
     * Uses the same -1 guards as reassignItems. If the cleaned text already exists exactly, items
     * move onto that value and the old one is removed: renaming value 7 to "Fiction" held by 9
     * returns 9. Renaming 7 to its own text moves nothing and returns 7. Otherwise row 7 is
     * renamed in place and 7 is returned, or 0 if no row was updated.
     */
    public long updateValueText(int columnId, long sourceValueId, String text) {
        if (sourceValueId < 0) return -1;
        if (sourceValueId == 0 && columnId != 1) {
            return -1;
        }
        SQLiteDatabase database = this.database.getWritableDatabase();

        String value = text;
        if (columnId == 1) {
            value = ShelfTextParser.cleanPath(text);
        }
        // Given the guards above, creation happens only for source 0 in column 1; otherwise a
        // missing, non-empty text is renamed in place.
        long targetValueId = findOrCreateValueId(database, value, columnId, sourceValueId <= 0);
        if (targetValueId > 0) {
            updateColumnValueId(database, columnId, sourceValueId, targetValueId, true);
            return targetValueId;
        } else if (value != null && value.length() != 0) {
            String timeNow = DateFormats.dateTimeFormat.format(new Date());
            if (sourceValueId != 0) {
                // Inside this guard the last parameter is nonzero, so every item using the value
                // is stamped.
                database.execSQL(
                        " UPDATE items " +
                                "SET modified = ? " +
                                "WHERE _id IN ( " +
                                "  SELECT DISTINCT i.item_id " +
                                "  FROM items_data i " +
                                "  WHERE i.column_id = ? " +
                                "  AND i.value_id = ? " +
                                "  AND (column_index = 1 OR ? != 0) " +
                                ")"
                        , new Object[]{timeNow, columnId, sourceValueId, sourceValueId});
            }

            ContentValues initialValues = new ContentValues();
            initialValues.put("value_text", value);
            // Returns the renamed value's id, as the merge branch returns its target's.
            return database.update("lookup_values", initialValues, "_id = ?", new String[]{"" + sourceValueId}) > 0 ? sourceValueId : 0;

        } else {
            if (columnId == 1) {
                // empty value: move items off the old value and delete it
                updateColumnValueId(database, columnId, sourceValueId, targetValueId, true);
            }
        }
        return 0;
    }

    private long findIdByColumnAndText(SQLiteDatabase database, int columnId, String text) {
        String sQuery = "column_id = ? AND value_text = ? COLLATE NOCASE";
        sQuery = sQuery.trim();
        long id = queryFirstId(database, sQuery, new String[]{"" + columnId, text});
        return id;
    }

    /**
     * Returns 0 when no row matches and -1 when the query yields no cursor; callers treat only
     * positive ids as found.
     */
    private long queryFirstId(SQLiteDatabase database, String sQuery, String[] parameters) {
        Cursor cursor = database.query("lookup_values", new String[]{"_id"}, sQuery
                , parameters
                , null, null, null);
        long id = 0;
        if (cursor == null) return -1;
        if (cursor.moveToFirst()) {
            id = cursor.getLong(0);
        }
        cursor.close();
        return id;
    }

    /**
     * Only descendants referenced by at least one items_data row count, so unused ones do not
     * block deleting the parent.
     */
    private boolean hasChildValues(SQLiteDatabase database, int columnId, String text) {
        if (columnId != 1) return false;
        String textSearch = text;
        if (columnId == 1) {
            textSearch = ShelfTextParser.cleanPath(text);
        }
        String sQuery =
                "column_id = " + columnId +
                        " " +
                        "AND value_text LIKE ?" +
                        "\t" +
                        "AND EXISTS ( " +
                        "  SELECT 1 FROM items_data i2 " +
                        "  WHERE i2.value_id = lookup_values._id " +
                        ")";
        long id = queryFirstId(database, sQuery, new String[]{textSearch + "/%"});

        return id != 0;

    }

    /**
     * Returns the rows updated plus the rows deleted. Moving column 1 value 5 "A", which has three
     * item rows, to value 8, where "A/x" exists but is unused, gives 3 + 1 + 1 = 5.
     */
    private int updateColumnValueId(SQLiteDatabase database, int columnId, long sourceValueId, long targetValueId, boolean removeOldValue) {
        if (sourceValueId == targetValueId) return 0;// no change
        // The text is read before any change, because the source row may be deleted below.
        String oldValueText = getValueText(sourceValueId);
        boolean bHasValueChildren = hasChildValues(database, columnId, oldValueText);
        int rowsAffected = 0;
        ContentValues values = new ContentValues();
        if (sourceValueId != 0) {
            String timeNow = DateFormats.dateTimeFormat.format(new Date());
            database.execSQL(
                    " UPDATE items " +
                            "SET modified = ? " +
                            "WHERE _id IN ( " +
                            "  SELECT DISTINCT i.item_id " +
                            "  FROM items_data i " +
                            "  WHERE i.column_id = ? " +
                            "  AND i.value_id = ? " +
                            "  AND (column_index = 1 OR ? != 0) " +
                            ")"
                    , new Object[]{timeNow, columnId, sourceValueId, sourceValueId});

        }

        // For source 0 the OR clause is false, so only rows with column_index 1 move; for any
        // other source, every row of the value moves.
        String sQuery = "value_id = " + sourceValueId +
                " AND column_id = " + columnId +
                " AND (column_index = 1 OR " + sourceValueId + " != 0)";
        values.clear();
        values.put("value_id", targetValueId);
        rowsAffected += database.update("items_data", values, sQuery, null);

        // The source and its descendants stay when the caller asks for that, or when items still
        // reference a descendant.
        if (!removeOldValue || bHasValueChildren) return rowsAffected;
        if (columnId == 1) {
            rowsAffected += database.delete("lookup_values", "column_id = ? AND value_text LIKE ?", new String[]{"" + columnId, oldValueText + "/%"});
        }
        rowsAffected += database.delete("lookup_values", "_id = ?", new String[]{"" + sourceValueId});

        return rowsAffected;
    }

    /**
     * Returns the rows deleted. For column 2 the item data is reset by two scripts instead, which
     * add 1 to the count however many rows they touch.
     */
    public int deleteColumnValues(int columnId) {
        int totalRows = 0;
        SQLiteDatabase database = this.database.getWritableDatabase();
        if (columnId != 0) {
            String timeNow = DateFormats.dateTimeFormat.format(new Date());
            // Items are stamped first, since the subquery reaches them through items_data rows
            // that are deleted afterwards.
            database.execSQL(
                    " UPDATE items " +
                            "SET modified = ? " +
                            "WHERE _id IN ( " +
                            "  SELECT DISTINCT i.item_id " +
                            "  FROM items_data i " +
                            "  WHERE i.column_id = ? " +
                            ")"
                    , new Object[]{timeNow, columnId});

        }
        totalRows += database.delete("lookup_values", "column_id = ?", new String[]{"" + columnId});

        if (columnId == 2) {
            ShelfDatabaseHelper.executeScript(database, ColumnNames.clearColumnTwoScript);
            ShelfDatabaseHelper.executeScript(database, ColumnNames.resetColumnTwoScript);
            totalRows += 1;
        } else {
            totalRows += database.delete("items_data", "column_id = ?", new String[]{"" + columnId});
        }
        return totalRows;
    }

    public int migrateIfNeeded() {
        SQLiteDatabase database = this.database.getWritableDatabase();
        if (ShelfDatabaseHelper.executeScript(database, ColumnNames.migrationScript)) {
            return 1;
        }
        return 0;
    }

    /**
     * Needs exactly two settings, filling {id} and {index}, with {modified} set to the current
     * time; any other input returns 0 without touching the database.
     */
    public int applyTemplate(String[] settings) {
        if (settings == null || settings.length != 2) {
            return 0;
        }

        String timeNow = DateFormats.dateTimeFormat.format(new Date());
        SQLiteDatabase database = this.database.getWritableDatabase();
        // A copy: the shared templates keep their placeholders for the next call.
        String[] scripts = ColumnNames.templateScript.clone();
        ShelfDatabaseHelper.replaceAll(scripts, "{modified}", timeNow);
        ShelfDatabaseHelper.replaceAll(scripts, "{id}", settings[0]);
        ShelfDatabaseHelper.replaceAll(scripts, "{index}", settings[1]);
        if (ShelfDatabaseHelper.executeStatements(database, scripts)) {
            return 1;
        }

        return 0;
    }

    public static void rebuildSubValues(Context context) {
        ValueStore valueStore = new ValueStore(context);
        valueStore.createSubValues(1);
        valueStore.close();
    }

    /**
     * Creates the missing ancestors of every text containing "/", so "a/b/c" ensures "a" and
     * "a/b".
     */
    public void createSubValues(int columnId) {
        Cursor c = queryValuesByColumn(columnId);
        try {
            int valIndex = c.getColumnIndex("_title");
            while (c.moveToNext()) {
                String text = c.getString(valIndex);
                if (text.contains("/")) {
                    // only create new folders if the separator exists
                    Logger.logDebug("UPDATE", "create sub values for " + text);
                    createParentValues(columnId, text);
                }
            }
        } catch (Exception e) {
            // errors end the scan silently
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Works as reassignItems with target 0, so the items end up with no value.
     */
    public long reassignValue(int columnId, long valueId) {
        return reassignItems(columnId, valueId, 0);
    }

    /**
     * Creates the ancestors first, then finds or inserts the value itself and returns its id.
     */
    public long ensureValue(int columnId, String value) {
        createParentValues(columnId, value);
        return findOrInsertValue(columnId, value);
    }
}
