/*
 * Opens the app's SQLite database, named from dbPrefix plus shelf.db at schema version 16, and
 * hands creation and upgrades to DatabaseMigrator. ensureDatabase opens and closes the database
 * once so SQLiteOpenHelper runs onCreate or onUpgrade. upgradeDatabase runs a migration on demand
 * and records failures in DatabaseMigrator.upgradeState instead of throwing. The static helpers
 * run newline-separated SQL scripts, quote strings and rewrite string arrays.
 */
package com.evvinia.lib.shelfapps;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evvinia.lib.utility.Logger;

import java.util.Locale;

public class ShelfDatabaseHelper extends SQLiteOpenHelper {
  
   public static final int VERS_INT = 16;
   /**
    * Read when a helper is built, so it must be set before construction, e.g. "test_" opens
    * test_shelf.db.
    */
   public static String dbPrefix = "";

   
   public static void ensureDatabase(Context c) {
      Logger.logVerbose("INIT", "create db");
      SQLiteOpenHelper h = null;
      try {
         h = new ShelfDatabaseHelper(c);
         // Opening for writing is what triggers onCreate or onUpgrade; any error is only logged.
         SQLiteDatabase db = h.getWritableDatabase();
         db.close();
      } catch (Exception ex) {
         Logger.logVerbose("create db", "error: " + ex.getMessage());
      } finally {
         if (h != null) {
            h.close();
         }
      }
   }
   public static boolean executeScript (SQLiteDatabase db, String script) {
      if (script != null) {
         // Each line runs as its own statement, so a statement spread over several lines is split
         // apart.
         return executeStatements(db, script.split("\n"));
      } else {
         return true;
      }
   }
   /**
    * Keeps going after a failed statement and returns false if any one failed; null arrays, null
    * entries and blank lines are skipped.
    */
   public static boolean executeStatements (SQLiteDatabase db, String stat[]) {
      boolean ok = true;
      if (stat != null) {
         for (String s : stat) {
            if (s != null) {
               s = s.trim();
               if (s.length() != 0) {
                  try {
                     db.execSQL(s);
                  } catch (Exception ex) {
                     Logger.logVerbose("SQL ERROR", ex.getMessage());
                     ok = false;
                  }
               }
            }
         }
      }
      return ok;
   }
   public static String quoteString (String s) {
      // Doubles single quotes and wraps the text in quotes, e.g. O'Neil becomes 'O''Neil'; a null
      // s throws.
      return ("'" + s.replace("'", "''") + "'");
   }
   /**
    * Replaces within the given array in place.
    */
   public static void replaceAll (String l[], String a, String b) {
      int n;
      for (n = 0; n < l.length; n++) {
         l[n] = l[n].replace(a, b);
      }
   }

   public ShelfDatabaseHelper(Context context) {
      super(context.getApplicationContext(), dbPrefix + "shelf.db", null, VERS_INT);
   }

   public ShelfDatabaseHelper(Context context, String dbName) {
      super(context.getApplicationContext(), dbName, null, VERS_INT);
   }

   public void forceUpgrade () {
      // A non-positive newv selects the refreshSchema path.
      upgradeDatabase(-1, -1);
   }

   public void upgradeDatabase(int oldv, int newv) {
      Logger.logVerbose("INIT", "upgrade db");
      SQLiteDatabase db = null;
      try {
         db = this.getWritableDatabase();
         if (newv > 0) {
            DatabaseMigrator.upgrade(db, oldv, newv);
         } else {
            DatabaseMigrator.refreshSchema(db);
         }
      } catch (Exception ex) {
         Logger.logVerbose("upgrade db", "error: " + ex.getMessage());
         // Only the first error is kept; later failures are logged but leave it unchanged.
         if (DatabaseMigrator.upgradeState.error == null) {
            DatabaseMigrator.upgradeState.error = ex;
            DatabaseMigrator.upgradeState.fromVersion = -1;
         }
      } finally {
         if (db != null) {
            db.close();
         }
      }
   }
   
   @Override
   public void onCreate(SQLiteDatabase db) {
      Logger.logVerbose("db", "create starting database");
      db.setLocale(Locale.getDefault());
      db.execSQL("CREATE TABLE IF NOT EXISTS android_metadata (locale TEXT);\n");
      // A new database runs every migration from version 0 up to VERS_INT.
      onUpgrade(db, 0, VERS_INT);
   }
   
   @Override
   public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      Logger.logVerbose("db", "upgrade starting database");
      DatabaseMigrator.upgrade(db, oldVersion, newVersion);
   }

}
