package com.evvinia.lib.shelfapps;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evvinia.lib.utility.SyncCallback;

/**
 * Copies tables row by row between the app database (a null name) and a database file, for
 * backup and restore. Rows keep their ids.
 */
public class DbCopyHelper {
	private ShelfDatabaseHelper helper;

	public DbCopyHelper(Context context, String name) {
		this(context, name, false);
	}

	/**
	 * readOnly only documents the use: SQLiteOpenHelper opens the file either way, creating the
	 * schema for a new file.
	 */
	public DbCopyHelper(Context context, String name, boolean readOnly) {
		helper = name == null ? new ShelfDatabaseHelper(context) : new ShelfDatabaseHelper(context, name);
	}

	public SQLiteOpenHelper getHelper() {
		return helper;
	}

	public long countRows(String table, SQLiteDatabase db) {
		return DatabaseUtils.queryNumEntries(db, table);
	}

	public Cursor queryTable(String table, SQLiteDatabase db) {
		return db.query(table, null, null, null, null, null, "_id");
	}

	/**
	 * Inserts every row of the cursor, batchSize rows per transaction, counting each in
	 * callback.progress.
	 */
	public void copyRows(String table, Cursor cursor, SQLiteDatabase db, SyncCallback callback, int batchSize) {
		if (batchSize < 1) batchSize = 1;
		String[] names = cursor.getColumnNames();
		int n = 0;
		db.beginTransaction();
		try {
			for (boolean next = cursor.moveToFirst(); next; next = cursor.moveToNext()) {
				ContentValues values = new ContentValues();
				for (int i = 0; i < names.length; i++) {
					switch (cursor.getType(i)) {
						case Cursor.FIELD_TYPE_NULL: values.putNull(names[i]); break;
						case Cursor.FIELD_TYPE_INTEGER: values.put(names[i], cursor.getLong(i)); break;
						case Cursor.FIELD_TYPE_FLOAT: values.put(names[i], cursor.getDouble(i)); break;
						case Cursor.FIELD_TYPE_BLOB: values.put(names[i], cursor.getBlob(i)); break;
						default: values.put(names[i], cursor.getString(i));
					}
				}
				db.insertOrThrow(table, null, values);
				if (callback != null) callback.progress++;
				if (++n % batchSize == 0) {
					if (callback != null) callback.notifyListener();
					db.setTransactionSuccessful();
					db.endTransaction();
					db.beginTransaction();
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void clearTable(String table, SQLiteDatabase db) {
		db.delete(table, null, null);
	}

	/** Brings the copied data to the current schema. */
	public void upgrade(SQLiteDatabase db) {
		DatabaseMigrator.refreshSchema(db);
	}

	public void close() {
		if (helper != null) helper.close();
		helper = null;
	}
}
