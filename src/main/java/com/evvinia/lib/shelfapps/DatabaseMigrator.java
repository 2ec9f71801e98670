package com.evvinia.lib.shelfapps;

import android.database.sqlite.SQLiteDatabase;

import com.evvinia.lib.utility.Logger;

/**
 * Brings a database to the current schema. Every version has the same tables, so an upgrade
 * creates whatever is missing. The first failure is kept in upgradeState for the start screen.
 */
public final class DatabaseMigrator {

	public static class State {
		public Exception error = null;
		public int fromVersion = 0;
	}

	public static final State upgradeState = new State();

	public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.logVerbose("db", "migrate " + oldVersion + " to " + newVersion);
		try {
			refreshSchema(db);
		} catch (RuntimeException ex) {
			if (upgradeState.error == null) {
				upgradeState.error = ex;
				upgradeState.fromVersion = oldVersion;
			}
			throw ex;
		}
	}

	public static void refreshSchema(SQLiteDatabase db) {
		for (String s : ColumnNames.CREATE_SCRIPT.split("\n")) {
			if (s.trim().length() > 0) db.execSQL(s);
		}
	}

	private DatabaseMigrator() { }
}
