/*
 * Moves image files and folder trees between storage locations on background threads, and resolves
 * the paths of the app's working folders. Each move request increments a shared counter. Worker
 * loops compare the callback's requestId with that counter and stop once a newer request has
 * started. Progress goes out through the callback: code 10156 with progress and total for each
 * step, then a final finish call with 10155 and a message on failure, otherwise 10154. It also
 * adds or removes .nomedia markers on folders and deletes numbered image files whose ids are not
 * in a keep list.
 */
package com.evvinia.lib.shelfapps;

import android.app.Activity;
import android.content.Context;

import com.evvinia.lib.utility.FileCache;
import com.evvinia.lib.utility.Language;
import com.evvinia.lib.utility.Logger;
import com.evvinia.lib.utility.StringUtils;
import com.evvinia.lib.utility.SyncCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShelfStorage {

	/**
	 * Shared by every move thread; the latest request's value marks which move may keep running.
	 */
	protected static volatile long moveCounter = 0;
	
	/**
	 * Chooses the direction from AppInit.imagesLocation: 2 copies the images root into the app
	 * storage path and 3 copies the storage path into the images root. Any other value moves
	 * nothing but still finishes with 10154.
	 */
	public static void moveImages(final Activity activity, final SyncCallback callback) {
		// Set on the caller's thread before the worker starts, so a move already running sees a
		// different counter at its next check and returns.
		callback.requestId = ++moveCounter;
        new Thread(new Runnable() {
            @Override
            public void run() {
            	// Preset so that a location other than 2 or 3 ends with this code without entering
            	// either branch.
            	callback.code = 10154;
            	switch (AppInit.imagesLocation) {
	            	case 2: {
	            		moveToPhone(activity,callback);
	            		break;
	            	}
	            	case 3: {
	            		moveToSdCard(activity,callback);
	            		break;
	            	}
            	}
    			if (callback.code != 10155) callback.code = 10154;	// a failed move stays reported
            	// Callers get finish once per copied file and then this last time, which carries
            	// the final code.
            	callback.finish();
            }
        
        }, "MoveImages").start();
	}
	
	/**
	 * Move image files to sd card
	 * @param activity
	 * @param callback
	 */
	private static void moveToSdCard(Activity activity,SyncCallback callback) {
		Logger.logInfo("MOVE FILES", "Moving to SD");
		moveFiles(activity,getStoragePath(activity),getRootPath(),callback);
	}
	
	private static void moveToPhone(Activity activity,SyncCallback callback) {
		Logger.logInfo("MOVE FILES", "Moving to Phone");
		moveFiles(activity,getRootPath(),getStoragePath(activity),callback);
	}
	
	public static void moveFolderTreeAsync(final Activity activity,final SyncCallback callback,final String from,final String to,final boolean isGalleryFormat) {
		// Same supersede rule as moveImages: an older folder move stops at its next requestId
		// check.
		callback.requestId = ++moveCounter;
        new Thread(new Runnable() {
            @Override
            public void run() {
            	ShelfStorage.moveFolderTree(activity,callback,from,to,isGalleryFormat);
            	if (callback.code != 10155) callback.code = 10154;	// a failed move stays reported
            	callback.finish();
            }
        
        }, "MoveSDCard").start();
		
	}

	/**
	 * Get file list from an images dir and move files to another location.
	 * @param activity
	 * @param from
	 * @param to
	 * @param callback
	 */
	private static void moveFiles(Activity activity,String from,String to,SyncCallback callback) {
		// Every outcome goes into the callback; nothing is returned or thrown to the caller.
		String	message = "";
		
		callback.progress = 0;
		
		// Without writable external storage, the code is 10155 and the message is the translated
		// no-SD-card text, or the English fallback if translation throws.
		if (!FileCache.isExternalWritable()) {
			callback.code = 10155;
			try {	
				message = Language.getTranslation(activity, ShelfAppResourceIds.error_no_sdcard);
			}
			catch (Exception e) {	message = "Cannot access SD card";		}
			callback.message = message;
			return;
		}

		//Get error string
		String err = "Move Failed";
		// Used as the exception text when a copy fails; it stays "Move Failed" if the translation
		// throws.
		try {
			err = Language.getTranslation(activity, ShelfAppResourceIds.error_import_nofile);
		}
		catch (Exception e) { }
	
		try {
			boolean 	imported = false;
			
			// Listed before the copy, so files already at the destination count toward the total.
			// For example, 3 existing and 5 to move give a total of 8, and progress reports 4
			// through 8.
			String[] extras = FileCache.listFiles(to);
			//Get entries
			String[] entries = FileCache.listFiles(from);
			
			// Creates the destination and adds or removes its .nomedia marker according to
			// AppInit.showImagesInGallery.
			prepareFolder(to);
			
			int extraCount = extras.length;
			int fileTotal = entries.length + extraCount;
			
			for (int i=0; i<entries.length; i++) {
				// A superseded move returns with no code change, so the async wrapper reports
				// 10154.
				if (callback.requestId != moveCounter)	return;
				Logger.logDebug("MOVE FILES", "Moving: " + entries[i]);
				
				// A failed copy throws and ends with 10155; files copied before it remain at the
				// destination.
				imported = FileCache.copyFileIn(from, to, entries[i], entries[i], true);
				//Return now on fail
				if (!imported)	throw new Exception(err);
				
				callback.code = 10156;
				callback.total = fileTotal;
				callback.progress = ++extraCount;
				callback.finish();
			}
			//Reset sd card option
			if (AppInit.imagesLocation == 2)	AppInit.imagesLocation = 0;
			if (AppInit.imagesLocation == 3)	AppInit.imagesLocation = 1;
		
			callback.code = 10154;

			// Media sync runs on the destination only after a full successful copy.
			ShelfDialogs.startMediaSync(activity,to);

		}
		catch (Exception e) {
			message = e.getMessage();
			callback.message = message;
			callback.code = 10155;
		}
	}

	/**
	 * Import files and folders
	 * @param activity
	 * @param callback
	 * @param from
	 * @param to
	 * @param isGalleryFormat
	 */
	protected static void moveFolderTree(Activity activity,SyncCallback callback,String from,String to,Boolean isGalleryFormat) {
		String	message = "";
		
		// A null path, a source of three characters or fewer, or a destination of exactly three
		// characters returns with no code set.
		callback.progress = 0;
		if (from == null || to == null)	return;
		if (from.length() <= 3 || to.length() == 3)	return;
		
		if (!FileCache.isExternalWritable()) {
			callback.code = 10155;
			try {	
				message = Language.getTranslation(activity, ShelfAppResourceIds.error_no_sdcard);
			}
			catch (Exception e) {	message = "Cannot access SD card";		}
			callback.message = message;
			return;
		}

		String err = "Move Failed";
		try {
			err = Language.getTranslation(activity, ShelfAppResourceIds.error_import_nofile);
		}
		catch (Exception e) { }
	
		try {
			boolean 	imported = false;

			//Add app dir to source
			String appDir = FileCache.getAppDirPath(false);
			// In gallery format the given folders are moved directly, without the app subdirectory
			// appended.
			if (isGalleryFormat)	appDir = "";
			String fromRoot = from + appDir;
			String toRoot = to + appDir;
			
			//Make sure these end in /
			if (!fromRoot.endsWith(File.separator))	fromRoot+=File.separator;
			if (!toRoot.endsWith(File.separator))	toRoot+=File.separator;

			Logger.logDebug("MOVE FILES", "from " + fromRoot);
			Logger.logDebug("MOVE FILES", "to " + toRoot);
			
			ArrayList<String>	destExisting = new ArrayList<String>();
			ArrayList<String>	entries = new ArrayList<String>();
			ArrayList<String>	dirs = new ArrayList<String>();
			// The root comes first. If its rename succeeds, the nested paths no longer exist at
			// the old location and the pathExists check below skips them.
			dirs.add(fromRoot);
			//Get list of directories contained in previous location
			FileCache.collectDirectories(fromRoot, dirs);
			int totalFiles = 0;

			Logger.logDebug("MOVE FOLDERS", "* " + dirs.size());
			
			int dirTotal = dirs.size();
			int progress = 0;
			// Provisional total for the folder phase; it is recomputed once the files are counted.
			totalFiles = 100 + dirTotal;
			
			//Move each folder to its new location
			for (int i=0; i<dirs.size(); i++) {
				if (callback.requestId != moveCounter)	return;

				String dirPath = dirs.get(i);
				String newDirPath = dirPath.replace(fromRoot, toRoot);
				
				//Only move dirs that exist and whose target doesn't
				if (FileCache.pathExists(dirPath) && !FileCache.pathExists(newDirPath)) {
					// The rename result is only logged; a failed folder rename does not stop the
					// move, and its files are copied below.
					boolean done = FileCache.renameFile(StringUtils.trimEnd(dirPath,File.separator), StringUtils.trimEnd(newDirPath,File.separator));
					Logger.logDebug("MOVE FILES", "Moved Folder: " + done + " from " + dirPath + " to " + newDirPath);
					
					callback.code = 10156;
					callback.total = totalFiles;
					callback.progress = progress + 1;
					callback.finish();
				}
				// Counts every folder, moved or skipped, so file progress starts after all of
				// them.
				progress++;
			}
			//Remove empty folders
			FileCache.deleteDirRecursive(from,appDir);
			
			//Now move files
			//Collect files in both locations
			FileCache.collectFiles(fromRoot, entries);
			FileCache.collectFiles(toRoot, destExisting);
			//Do the math
			totalFiles = dirTotal + entries.size() + destExisting.size();
			Logger.logDebug("MOVE FILES", "* " + entries.size() + " + " + destExisting.size());

			progress += destExisting.size();
			
			//Loop through all files found in previous location
			for (int i=0; i<entries.size(); i++) {
				if (callback.requestId != moveCounter)	return;

				String fullpath = entries.get(i);
				int lastSlash = fullpath.lastIndexOf(File.separatorChar)+1;
				String name = fullpath.substring(lastSlash);
			
				//path already has ending /
				String newDir = fullpath.substring(0,lastSlash).replace(from, to);
				Logger.logDebug("MOVE FILES", "Moving File: " + fullpath.substring(0,lastSlash) + " " + name + " to " + newDir);
				imported = FileCache.copyFileIfNeeded(fullpath.substring(0,lastSlash), newDir, name, name, true, true);
				//Return now on fail
				if (!imported) throw new Exception(err);
				
				callback.code = 10156;
				callback.total = totalFiles;
				callback.progress = ++progress;
				callback.finish();

			}
			//Remove empty folders
			Logger.logDebug("MOVE FILES", "remove empty");
			// A second pass after the file copies, for folders emptied by the moves.
			FileCache.deleteDirRecursive(from,appDir);

		}
		catch (Exception e) {
			// The callback message is whatever text the thrown exception carries.
			callback.message = e.getMessage();
			callback.code = 10155;
			Logger.logDebug("MOVE FILES", "move error: " + e.getMessage());
		}
	}
	
	/**
	 * Prepare a folder using default settings to turn on/off media scanner
	 * @param path
	 * @return
	 */
	public static boolean prepareFolder(String path) {
		// The show-in-gallery default comes from AppInit.
		return prepareFolder(path,AppInit.showImagesInGallery);
	}
	
	/**
	 * Prepare a folder using show media parameter
	 * @param path
	 * @param showInMediaGallery
	 * @return
	 */
	public static boolean prepareFolder(String path,boolean showInMediaGallery) {
		return createFolder(path,showInMediaGallery);
	}
	
	/**
	 * Create a folder
	 * @param path
	 * @param showInMediaGallery
	 * @return
	 */
	public static boolean createFolder(String path,boolean showInMediaGallery) {
		// An empty or null path creates nothing and returns false.
		if (path == null || path.length() == 0)	return false;
		
		// Directories are made first so the marker can be written inside them. The result is that
		// of the .nomedia delete or create, not of makeDirs.
		FileCache.makeDirs(path);
		//Create or remove .nomedia file based on showInMediaGallery 
		if (showInMediaGallery)
			return FileCache.deleteFileAt(path + "/.nomedia");
		else {
			return FileCache.createNoMediaFile(path);
		}			
	}

	/**
	 * Get the root path
	 * @return
	 */
	public static String getRootPath() {
		// The no-argument path getters all pass create=true to their overloads.
		return getRootPath(true);
	}

	/**
	 * Get the root path
	 * @param create
	 * @return
	 */
	public static String getRootPath(boolean create) {
		return FileCache.getImagesDir(create);
	}
		
	/**
	 * Get the path to store app files
	 * @return
	 */
	public static String getDefaultFolder() {
		return FileCache.cacheDir;
	}

	public static String getStoragePath(Context context) {
		return FileCache.filesPath(context);
	}
	
	public static String getDatabasePath() {
		return getDatabasePath(true);
	}
	
	public static String getDatabasePath(boolean create) {
		// The named subfolder is resolved by FileCache; database, exports, imports, backups and
		// languages each use their own name.
		return FileCache.getDirPath("database",create);
	}

	public static String getExportsPath() {
		return getExportsPath(true);
	}
	
	public static String getExportsPath(boolean create) {
		return FileCache.getDirPath("exports",create);
	}

	public static String getImportsPath() {
		return getImportsPath(true);
	}
	
	public static String getImportsPath(boolean create) {
		return FileCache.getDirPath("imports",create);
	}
	
	public static String getBackupsPath() {
		return getBackupsPath(true);
	}
	
	public static String getBackupsPath(boolean create) {
		return FileCache.getDirPath("backups",create);
	}
	
	public static String getLanguagesPath() {
		return getLanguagesPath(true);
	}
	
	public static String getLanguagesPath(boolean create) {
		return FileCache.getDirPath("languages",create);
	}
	
	public static String getDefaultKey() {
		return ShelfDatabaseHelper.dbPrefix;
	}
	
	public static boolean isImageFile(String filename) {
		// Numeric mode: "123.jpg" and "45.PNG" match, since the name is lowercased first; "a1.jpg"
		// does not. matches() tests the whole name, and a bare ".gif" also matches.
		return isImageName(filename,true);
	}
	
	public static boolean isImageName(String filename,boolean isNumericOnly) {
		String numeric = isNumericOnly ? "[0-9]*" : "";
		return (filename.toLowerCase().matches(numeric + "\\.(jpg|png|gif|jpeg|bmp)"));
	}
	
	public  static void removeUnusedImages(List<String> keepIds) {
		// Defaults to FileCache.cacheDir.
		removeUnusedImages(keepIds,getDefaultFolder());
	}
	
	public static void removeUnusedImages(List<String> keepIds,String path) {
		String[] files = FileCache.listFiles(path);
		for (String path2: files) {
			File file = FileCache.getFile(path,path2);
			String name = file.getName();
			int dot = name.lastIndexOf('.');
			// The stem drops only the last extension, and a name starting with a dot keeps its
			// full text. With keepIds ["12"], "12.jpg" is kept, "13.png" is deleted and
			// "notes.txt" is left alone.
			if (dot > 0)	name = name.substring(0, dot);
			if (isImageFile(path2) && !keepIds.contains(name)) {
				Logger.logDebug("Images", "remove unused image: " + path2);
				FileCache.deleteFileIn(path, path2);
			}
		}		
	}
	
	public static String getBlankPath(Context context) {
		// Always empty; the context is not used.
		return "";
	}
}
