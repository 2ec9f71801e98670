/*
 * Backs up and restores the app's item database and its settings file through a backup folder,
 * keeping numbered older copies (main_1.db, main_2.db and so on) next to the current ones. Backups
 * copy the live database into main.db and the preferences XML into main_preferences.xml after
 * shifting older files along. Restores pick a numbered database or settings file, preferring the
 * "alt" name where both exist, and copy it back. Database copies run on a background thread in the
 * async paths and report progress through handler. runScheduledBackup ties settings and database
 * backup together for the alarm path.
 */
package com.evvinia.lib.shelfapps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import ad.mediation.BillingManager;

import com.evvinia.lib.centraldata.AlarmBroadcastReceiver;
import com.evvinia.lib.centraldata.AppPrefs;
import com.evvinia.lib.centraldata.CloudSync;
import com.evvinia.lib.utility.AndroidHelper;
import com.evvinia.lib.utility.DateFormats;
import com.evvinia.lib.utility.FileCache;
import com.evvinia.lib.utility.Language;
import com.evvinia.lib.utility.Logger;
import com.evvinia.lib.utility.SyncCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

@SuppressLint("SdCardPath")
public class BackupManager {

	//Protected
	protected Context context;
	/**
	 * Base name of the shared preferences file; backupPrefs appends ".xml" to find it on disk.
	 */
	protected String settingsName;
	
	/**
	 * Receives progress and completion messages from copyDatabase; when null, the final message
	 * falls back to the preferences screen handler and then the active activity handler.
	 */
	public Handler handler=null;

/*
 * Methods - Init
 */

	public BackupManager(Context con,String sn) {
		context=con;
		settingsName=sn;
	}

/*
 * Methods - Backup/Restore
 */
	
	private boolean restoreSettingsFile(String bufolder,String bufile) throws Exception {
		// The editor is created only after the file has parsed, and it is committed in the finally
		// block, so entries written before a later exception are kept even though false is
		// returned.
		SharedPreferences.Editor editor=null;
		InputStream inputStream=null;
		// Starts at 100, so only pref_column_type_ indexes above 100 with a non-zero value raise
		// it; the result is passed to clearOldCustomPrefs.
		int backupIndex=100;
		boolean restored=false;
		try {
			SharedPreferences sp=AppInit.getPreferences(context);
			File sf=FileCache.getFile(bufolder,bufile);
			inputStream=new FileInputStream(sf);
			DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
			try {
				// Makes the parser reject any document that declares a DOCTYPE; parsers without
				// this feature throw here and parsing goes on without it.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl",true);
			} catch (Exception e) {
				//feature not supported by this parser
			}//end try
			Element prefs=factory.newDocumentBuilder().parse(inputStream).getDocumentElement();
			// Existing preferences are reset only after a successful parse, so an unreadable file
			// leaves the current settings untouched.
			AppInit.resetPreferences(context);
			editor=sp.edit();
			Node child=prefs.getFirstChild();
			while (child!=null) {
				if (child.getNodeType()==Node.ELEMENT_NODE) {
					Element elem=(Element)child;
					// The element name gives the value type (string, boolean, int, long), matching
					// the shared preferences XML layout; other element types are skipped.
					String key=elem.getNodeName().toLowerCase();
					String name=elem.getAttribute("name");
					// Entries without a name, and the listed path, location, identity and consent
					// keys, are read but not written, so those keep their values on this device.
					boolean found=name.length()>0;
					if (name.equalsIgnoreCase("pref_alt_backup_path")) found=false;
					if (name.equalsIgnoreCase("pref_alt_sdcard_path")) found=false;
					if (name.equalsIgnoreCase("pref_alt_sdcard_folder")) found=false;
					if (name.equalsIgnoreCase("pref_images_location")) found=false;
					if (name.equalsIgnoreCase("pref_first_info_version")) found=false;
					if (name.equalsIgnoreCase("pref_settings_file")) found=false;
					if (name.equalsIgnoreCase("pref_instance_id")) found=false;
					if (name.equalsIgnoreCase("pref_scan_override")) found=false;
					if (name.equalsIgnoreCase("pref_gdpr_consent_given")) found=false;
					if (name.equalsIgnoreCase("pref_gdpr_consent_date")) found=false;
					if (name.startsWith("pref_column_type_")) { //track the highest column type index in use
						try {
							// 17 is the length of "pref_column_type_", so "pref_column_type_104"
							// with value "2" yields 104 and raises backupIndex to 104.
							int ti=Integer.parseInt(name.substring(17));
							if (ti>backupIndex && Integer.parseInt(elem.getAttribute("value"))!=0) backupIndex=ti;
						} catch (Exception e) {
							//ignore invalid index
						}
					}
					if (found) {
						if (key.equals("string")) {
							editor.putString(name,elem.getTextContent());
						} else if (key.equals("boolean")) {
							// Any value other than "true", in any case, restores as false.
							editor.putBoolean(name,elem.getAttribute("value").toLowerCase().equals("true"));
						} else if (key.equals("int")) {
							try {
								editor.putInt(name,Integer.parseInt(elem.getAttribute("value")));
							} catch (Exception e) {
								//skip invalid value
							}
						} else if (key.equals("long")) {
							try {
								editor.putLong(name,Long.parseLong(elem.getAttribute("value")));
							} catch (Exception e) {
								//skip invalid value
							}
						}
					}
				}
				child=child.getNextSibling();
			}
			restored=true;
		} catch (Exception e) {
			Logger.logDebug("RESTORE","failed to restore settings:"+e.getMessage());
		} finally {
			if (editor!=null) {
				Logger.logDebug("RESTORE","commit settings");
				editor.commit();
			}//end if
			if (inputStream!=null) inputStream.close();
		}//end try
		// The follow-up reloads run only after a full parse, and only after the editor has been
		// committed.
		if (!restored) return false;
		AppInit.clearOldCustomPrefs(context,backupIndex);
		AppInit.setRefreshRequired(context,true);
		AppInit.setReloadRequired(context,true);
		AppInit.loadSettingsIfNeeded(context,true);
		BillingManager.restorePreferences();
		ShelfContentProvider.notifyUrisChanged(context);
		CloudSync.loadIapReceiptsAsync(context,null,false);
		return true;
	}//end restoreSettingsFile

	public static String getBackupFolder() {
		String bufolder=ShelfStorage.getBackupsPath();
		String altPath=AppInit.altBackupPath==null?"":AppInit.altBackupPath;
		if (altPath.length()>0) bufolder=altPath;
		// The trailing separator lets callers build paths by plain concatenation, as in
		// bufolder+getMainDbName(index).
		if (!bufolder.endsWith(File.separator)) bufolder+=File.separator;
		try {
			// Failures creating the folder are ignored; later file operations show them instead.
			FileCache.makeDirs(bufolder);
			FileCache.createNoMediaFile(bufolder);
		} catch (Exception e) {
		}//end try
		return bufolder;
	}//end getBackupFolder

	/**
	 * Index 0 is the current backup ("alt.db"); higher indexes are rotated copies ("alt_2.db"),
	 * matching the names rotateBackups builds.
	 */
	public static String getAltDbName(int index) {return "alt"+(index==0?"":"_"+index)+".db";}

	public static String getMainDbName(int index) {return "main"+(index==0?"":"_"+index)+".db";}
	
	public static String getAltPrefsName(int index) {return "alt_preferences"+(index==0?"":"_"+index)+".xml";}
	
	public static String getMainPrefsName(int index) {return "main_preferences"+(index==0?"":"_"+index)+".xml";}

	public boolean restoreSettings(int index) throws Exception {
		String bufolder=getBackupFolder();
		boolean main=FileCache.fileExists(bufolder,getMainPrefsName(index));
		boolean alt=FileCache.fileExists(bufolder,getAltPrefsName(index));
		if (!main && !alt) {
			Logger.showToastForResource(context,R.string.pref_action_restore_no_settings);
			return false;
		}
		// The alt file is preferred when both exist; the null branch is unreachable because the
		// check above returned when neither exists.
		return restoreSettingsFile(bufolder,alt?getAltPrefsName(index):(main?getMainPrefsName(index):null));
	}//end restoreSettings

	/**
	 * Only checks that a database file exists for the index, showing a toast when none does.
	 */
	public boolean canRestore(int index) {
		String bufolder=getBackupFolder();
		boolean main=FileCache.fileExists(bufolder,getMainDbName(index));
		boolean alt=FileCache.fileExists(bufolder,getAltDbName(index));
		if (!main && !alt) {
			Logger.showToastForResource(context,R.string.pref_action_restore_no_database);
			return false;
		}
		return true;
	}

	public String getBackupPrefsPath(int index) {
		String bufolder=getBackupFolder();
		File file=FileCache.getFile(bufolder,getMainPrefsName(index));
		// Unlike restoreSettings, this prefers the main file over the alt file.
		if (!file.exists()) file=FileCache.getFile(bufolder,getAltPrefsName(index));
		if (!file.exists()) return null;
		return file.getAbsolutePath();
	}

	public boolean restoreAsync(final int index,final boolean changeModified) throws Exception {
		String bufolder=getBackupFolder();
		boolean main=FileCache.fileExists(bufolder,getMainDbName(index));
		boolean alt=FileCache.fileExists(bufolder,getAltDbName(index));
		if (!main && !alt) {
			Logger.showToastForResource(context,R.string.pref_action_restore_no_database);
			return false;
		}
		String path=alt?bufolder+getAltDbName(index):bufolder+getMainDbName(index); //alt file preferred
		final String finalPath=path;
		// The copy runs on a new thread; true only means a file was found and the thread started,
		// not that the restore succeeded.
		new Thread(() -> restoreFile(finalPath,changeModified)).start();
		return true;
	}//end restoreAsync

	private static void recordBackupDate(Context con) {
		Calendar now=Calendar.getInstance();
		String dstr=DateFormats.dateTimeFormat.format(now.getTime());
		SharedPreferences.Editor editor=AppInit.getPreferences(con).edit();
		editor.putString("pref_last_backup",dstr);
		editor.commit();
	}//end recordBackupDate

	/**
	 * Uses the modification time of the index-0 settings file, main first; the context argument is
	 * not read.
	 */
	public static String getLastBackupTime(Context con) {
		String bufolder=getBackupFolder();
		File file=FileCache.getFile(bufolder,getMainPrefsName(0));
		if (!file.exists()) file=FileCache.getFile(bufolder,getAltPrefsName(0));
		if (!file.exists()) return null; //no file
		Date dt=new Date(file.lastModified());
		return DateFormats.dateTimeFormat.format(dt);
	}//end getLastBackupTime

	public boolean backupAsync() throws Exception {
		// Returns true at once; the outcome of the backup is not reported to the caller.
		new Thread(() -> {performBackup(true);}).start();
		return true;
	}//end backupAsync

	public boolean backup(boolean showProgress) throws Exception {
		return performBackup(showProgress);
	}//end backup

	public boolean restoreFromFolder(String folder,String main,String prefs,boolean changeModified) throws Exception {
		if (folder==null || folder.length()==0) return false;
		if (!folder.endsWith(File.separator)) folder+=File.separator;
		// Settings are restored before the database, and a failed settings restore stops the
		// database copy.
		if (prefs!=null && prefs.length()>0 && !restoreSettingsFile(folder,prefs)) return false;
		if (main!=null && main.length()>0) return copyDatabase(folder+main,"RESTORE",false,R.string.pref_action_restore_progress,10183,changeModified);
		return true;
	}//end restoreFromFolder

/*
 * Methods - Backup/Restore Database
 */ 

	private void restoreFile(String fname,boolean changeModified) {
		copyDatabase(fname,"RESTORE",false,R.string.pref_action_restore_progress,10183,changeModified);
	}//end restoreFile

	//copies items, data and lookup values between the app database (null name) and the given file
	private boolean copyDatabase(String fromDB,String TAG,boolean backup,int stitle,int smessage,boolean changeModified) {
		SQLiteDatabase srcdb=null;
		SQLiteDatabase destdb=null;
		DbCopyHelper destcopy=null;
		DbCopyHelper srccopy=null;
		ItemDatabase2 itemrepo=null;
		SyncCallback callback;
		boolean success=false;
		Cursor cursor=null;
		String message="";

		callback=new SyncCallback(0,stitle,"",handler);
		String toDB=backup?fromDB:null;
		if (backup) fromDB=null;
		// A zero message id, as in silent scheduled backups, skips both the progress completion
		// hook and the final message.
		if (smessage>0) {
			callback.total=0;
			callback.handler=handler;
			callback.onComplete=new Runnable() {
				public void run() {
					// The preferences screen shows copy progress under 10188.
					callback.code=10188;
					callback.sendTo(ShelfPreferences.messageHandler2);
				}
			};//end run
		}//end if
		
		try {
			// 1000 when fast restore is on, otherwise 10; passed to each copyRows call.
			int TRANS_SIZE=AppInit.fastRestore?1000:10;
			Logger.logInfo(TAG,"From "+(fromDB==null?"(this)":fromDB)+" to "+(toDB==null?"(this)":toDB));
			Logger.logInfo(TAG,"Recreate dest db");
			//recreate the destination database first
			itemrepo=new ItemDatabase2(context,toDB);
			// The destination schema is rebuilt first, so it starts empty before rows arrive.
			itemrepo.rebuildSchema();
			itemrepo.close();
			itemrepo=null;
			Logger.logInfo(TAG,"Open source DB");
			srccopy=new DbCopyHelper(context,fromDB,true); //get contents
			Logger.logInfo(TAG,"Open dest db");
			destcopy=new DbCopyHelper(context,toDB);
			Logger.logInfo(TAG,"Connect to db's");
			destdb=destcopy.getHelper().getWritableDatabase();
			srcdb=srccopy.getHelper().getReadableDatabase();
			try {
				ShelfDatabaseHelper.executeScript(destdb,ColumnNames.CREATE_SCRIPT); //ensure
			} catch (Exception e) {
			}//end try
			//set number of entries to copy
			long count=1+srccopy.countRows("items",srcdb)+srccopy.countRows("items_data",srcdb)+srccopy.countRows("lookup_values",srcdb);
			callback.progress=0;
			callback.total=count;
			Logger.logInfo(TAG,"Get Items");
			cursor=srccopy.queryTable("items",srcdb);
			Logger.logInfo(TAG,"Write Items");
			destcopy.copyRows("items",cursor,destdb,callback,TRANS_SIZE);
			Logger.logInfo(TAG,"Finished Items");
			cursor.close();
			Logger.logInfo(TAG,"Get Data");
			cursor=srccopy.queryTable("items_data",srcdb);
			Logger.logInfo(TAG,"Write Data");
			destcopy.copyRows("items_data",cursor,destdb,callback,TRANS_SIZE);
			Logger.logInfo(TAG,"Finished Data");
			cursor.close();
			Logger.logInfo(TAG,"Get Lookup");
			cursor=srccopy.queryTable("lookup_values",srcdb);
			Logger.logInfo(TAG,"Clear Lookup");
			// Only lookup_values is cleared explicitly before copying; items and items_data rely
			// on the rebuilt schema.
			destcopy.clearTable("lookup_values",destdb);
			Logger.logInfo(TAG,"Write Lookup");
			destcopy.copyRows("lookup_values",cursor,destdb,callback,TRANS_SIZE);
			Logger.logInfo(TAG,"Finished Lookup");
			cursor.close();
			// Stamps every copied item with the current time as its modified date.
			if (changeModified) {
				Logger.logInfo(TAG,"reset modified dates");
				String lastChange=DateFormats.dateTimeFormat.format(new Date());
				String sql=" UPDATE items SET modified = '{modified}'";
				sql=sql.replace("{modified}",lastChange);
				ShelfDatabaseHelper.executeScript(destdb,sql);
			}//end if
			Logger.logInfo(TAG,"upgrade data");
			// Runs after all rows are in, so the upgrade sees the complete copied data.
			destcopy.upgrade(destdb);
			Logger.logInfo(TAG,"Finished upgrade");
			success=true;
		} catch (Exception e) {
			message=e.getMessage();
		} finally {
			if (cursor!=null) cursor.close();
			if (srcdb!=null) srcdb.close();
			if (destdb!=null) destdb.close();
			if (itemrepo!=null) itemrepo.close();
			if (destcopy!=null) destcopy.close();
			if (srccopy!=null) srccopy.close();
		}//end try
		try {
			// Runs whether or not the copy succeeded; its errors are ignored.
			AppInit.checkVacuum(null,context,true,false);
		} catch (Exception e) {
		}//end try
		if (smessage>0) try {
			Handler callbackHandler=handler==null?ShelfPreferences.messageHandler2:handler;
			if (callbackHandler==null) callbackHandler=BaseShelfActivity.activeHandler;
			// The exception message, empty on success, travels with the completion message so the
			// receiver can show it.
			new SyncCallback(0,smessage,message,callbackHandler).finish();
		} catch (Exception e) {
		}//end try
		return success;
	}//end copyDatabase

	private boolean performBackup(boolean notify) {
		String bufolder=getBackupFolder();
		String mfile=getMainDbName(0);
		String afile=getAltDbName(0);
		// Both stems are rotated before the current files are deleted, so the previous backup
		// survives as _1 when history is kept.
		rotateBackups(bufolder,mfile);
		rotateBackups(bufolder,afile);
		FileCache.deleteFileIn(bufolder,mfile);
		FileCache.deleteFileIn(bufolder,afile);
		// Only main.db is written; alt.db is rotated and deleted but never recreated here.
		boolean success=copyDatabase(bufolder+mfile,"BACKUP",true,notify?R.string.pref_action_backup_progress:0,notify?10230:0,false);
		// pref_last_backup is updated only on success; runScheduledBackup reads it to decide
		// whether a backup is due.
		if (success) recordBackupDate(context);
		return success;
	}//end performBackup

	public boolean backupPrefs() throws Exception {
		String bufolder=getBackupFolder();
		String mfile=getMainPrefsName(0);
		String afile=getAltPrefsName(0);
		rotateBackups(bufolder,mfile);
		rotateBackups(bufolder,afile);
		FileCache.deleteFileIn(bufolder,mfile);
		FileCache.deleteFileIn(bufolder,afile);
		String packagen=context.getPackageName();
		String prefn=settingsName+".xml";
		// The shared_prefs folder is looked for beside the internal files folder first, then under
		// /data/data; the alt copy comes from a third location and is made only if that file
		// exists.
		String prefloc=FileCache.internalFilesPath(context)+"/../shared_prefs/";
		if (FileCache.fileExists(prefloc,prefn)) {
			// Any failed copy throws, so runScheduledBackup reports the backup as failed.
			if (!FileCache.copyFileTo(prefloc,bufolder,prefn,mfile,false)) throw new Exception("Copy Main Pref Failed");
		} else {
			prefloc="/data/data/"+packagen+"/shared_prefs/";
			if (FileCache.fileExists(prefloc,prefn)) if (!FileCache.copyFileTo(prefloc,bufolder,prefn,mfile,false)) throw new Exception("Copy Main2 Pref Failed");
		}//end if
		prefloc="/dbdata/databases/"+packagen+"/shared_prefs/";
		if (FileCache.fileExists(prefloc,prefn)) if (!FileCache.copyFileTo(prefloc,bufolder,prefn,afile,false)) throw new Exception("Copy Alt Pref Failed");
		return true;
	}//end backupPrefs

	public String getBackupDbPath(int index) {
		String bufolder=getBackupFolder();
		File file=FileCache.getFile(bufolder,getMainDbName(index));
		if (!file.exists()) file=FileCache.getFile(bufolder,getAltDbName(index));
		if (!file.exists()) return null;
		return file.getAbsolutePath();
	}

	/**
	 * Same as getLastBackupTime but uses the database file rather than the settings file.
	 */
	public static String getLastBackupDate(Context con) {
		String bufolder=getBackupFolder();
		File file=FileCache.getFile(bufolder,getMainDbName(0));
		if (!file.exists()) file=FileCache.getFile(bufolder,getAltDbName(0));
		if (!file.exists()) return null; //no file
		Date dt=new Date(file.lastModified());
		return DateFormats.dateTimeFormat.format(dt);
	}

	/**
	 * Counts down from 9 so each file is moved before its slot is overwritten. Every slot from 9
	 * to 1 is first deleted, then filled only when its index is within the keep limit. With keep 3
	 * and stem "main.db": main_9.db to main_4.db are deleted, main_2 becomes main_3, main_1
	 * becomes main_2, and main.db becomes main_1.db.
	 */
	private void rotateBackups(final String bufolder,final String stem) {
		final String backups="BACKUPS";
		int keep=AppInit.backupKeepHistory;
		String oldFile;
		String newFile;
		for (int index=9;index>0;index--) {
			// replace changes every dot, so the stem should contain only the extension dot.
			oldFile=stem.replace(".","_"+index+".");
			if (FileCache.fileExists(bufolder,oldFile)) {
				Logger.logDebug(backups,"delete backup "+oldFile);
				FileCache.deleteFileIn(bufolder,oldFile);
			}//end if
			//rotate existing backups
			if (index>keep) continue;
			newFile=stem.replace(".","_"+(index-1)+".");
			if (index==1) newFile=stem;
			if (FileCache.fileExists(bufolder,newFile)) {
				Logger.logDebug(backups,"archive backup "+newFile);
				FileCache.renameFileIn(bufolder,newFile,oldFile);
			}//end if
		}//end for
	}//end rotateBackups

	public static void runScheduledBackup(Context context) {
		boolean success=false;
		String message=""; //only for error
		
		// The alarm keeps running: it also drives sync and sign-in refresh.
		if (AppInit.backupInterval==0) { //0 indicates no backups
			return;
		}//end if
		SharedPreferences prefs=AppInit.getPreferences(context);
		// Converts the interval in days to hours less one, so 7 days gives 167 hours and a backup
		// near the same hour each week is not skipped by a small timing difference.
		int checkDays=AppInit.backupInterval*24-1; //make 1hr less
		// A non-null result from the check is taken as meaning a backup is due.
		boolean needs=(CloudSync.checkSyncDatePref(prefs,context,"pref_last_backup",checkDays,false)!=null);
		if (!needs) return;

		BackupManager helper=new BackupManager(context,AppPrefs.getSettingsFile(context,prefs,true));
		try {
			// If backupPrefs throws, the database backup is skipped and the error text is added to
			// the failure notification.
			boolean success2=helper.backupPrefs();
			success=helper.performBackup(false);
			success=success && success2;
		} catch (Exception e) {
			message=": "+e.getMessage();
		}//end try
		Logger.logDebug("alarm","backed up "+success);
		// The notification is shown only when enabled, and only after a backup was attempted.
		if (AppInit.backupNotification) {
			String msg1=Language.getTranslation(context,R.string.pref_action_backup_done);
			if (!success) msg1=Language.getTranslation(context,R.string.pref_action_backup_failed)+message;
			AndroidHelper.showNotification(context,Language.getTranslation(context,R.string.app_name),msg1);
		}//end if
	}//end runScheduledBackup

}//end class
