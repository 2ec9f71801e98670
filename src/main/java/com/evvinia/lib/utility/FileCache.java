/*
 * Provides static file-system helpers used by an Android app (path building under an app folder,
 * text and byte read/write/append, copy/move/rename, directory listing, MD5 hashing), plus a
 * singleton that caches decoded drawables in memory. The instance's loadDrawableFromUrl path
 * checks the in-memory cache, then a file under the given directory, and otherwise streams or
 * downloads the source, optionally storing and shrinking it before decoding. Memory entries are
 * weak references keyed by file name plus "_" plus maxWidth, and recentKeys keeps their insertion
 * order so trimToSize can evict the oldest first. The lock object guards both collections and the
 * background deletions of clearDirInBackground. cacheDir, maxCacheSize and maxAgeSeconds are
 * public statics the caller must set before the caching and resize methods are useful.
 */
package com.evvinia.lib.utility;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Pattern;

public class FileCache {

	/**
	 * Root for getAppDirPath when external paths are requested; null or empty makes getExternalDir
	 * fall back to the external storage root.
	 */
	public static String externalDir = "";
	/**
	 * Folder name under the storage root; null or empty makes getAppFolder fall back to the
	 * lower-cased AppConfig.appName.
	 */
	public static String appFolder = "";
	
	/**
	 * Created lazily by the synchronized getInstance and never replaced afterwards.
	 */
	private static FileCache instance = null;

	/**
	 * Directory used by loadDrawable, getCacheFile, saveBitmap and as the temp location in
	 * resizeImage; saveBitmap refuses to write while it is empty.
	 */
	public static String cacheDir = "";
	/**
	 * Highest number of in-memory drawable entries; values of 1 or less, including the default 0,
	 * disable storing because cacheDrawable only inserts when it is above 1.
	 */
	public static int maxCacheSize;
	/**
	 * Zero disables expiry; for example 600 makes loadDrawableFromUrl re-download any file
	 * modified more than ten minutes ago.
	 */
	public static int maxAgeSeconds = 0;
	
	/**
	 * Guards drawableCache and recentKeys, and serialises file deletion in clearDirInBackground.
	 */
	private final Object lock = new Object();
	/**
	 * Oldest key sits at index 0; cacheDrawable removes a key before appending it, so re-caching
	 * moves it to the end and trimToSize evicts from the front.
	 */
	private ArrayList<String> recentKeys = new ArrayList<String>();
	
	/**
	 * Values are weak references, so the garbage collector may clear an entry at any time;
	 * getCachedDrawable drops cleared ones when it finds them.
	 */
	private HashMap<String, WeakReference<Drawable>> drawableCache = 
		new HashMap<String, WeakReference<Drawable>>();
	

	public static boolean deleteFileAt(String path) {
		try {
			File file = new File(path.replace("file://",""));
			if (file.exists()) {
				Logger.logDebug("File Cache", "delete file: " + file.getName());
				file.delete();
				return true;
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Private so callers go through getInstance.
	 */
	private FileCache() {
		super();
		new HashMap<String, Bitmap>();
	}
	
	/**
	 * Absolute path of the app's internal files directory, without a trailing separator.
	 */
	public static String filesPath(Context Context) {
		return Context.getFilesDir().getAbsolutePath();
	}
	
	/**
	 * Deletes the top-level entries of dir on a new thread and returns at once; names starting
	 * with "." (such as .nomedia) are kept, non-empty subdirectories survive because File.delete
	 * fails on them, and the in-memory drawable cache is left as it is.
	 */
	private void clearDirInBackground(final String dir) {
		new Thread(new Runnable() {
            @Override
            public void run() {
		        File[] list = new File(dir).listFiles();
		        if (list == null || list.length == 0)
		        	return;
		        for (int i=0; i<list.length; i++) {
		        	File file = list[i];
		        	if (!file.getName().startsWith(".")) {
			        	Logger.logDebug("File Cache", "remove file: " + file.getName());
			        	synchronized(lock) {
			        		file.delete();
			        	}
		        	}
		        }
            }
		}, "clear file cache").start();
	}
	
	/**
	 * Never overwrites: returns false when the source is missing or the target already exists,
	 * otherwise the result of File.renameTo, which can also be false, for example when moving
	 * across file systems.
	 */
	public static boolean renameFile(String existingPath, String newPath) {
		try {
			File existingFile = new File(existingPath);
			if (existingFile.exists()) {
				File newFile = new File(newPath);
				if (!newFile.exists())
					return existingFile.renameTo(newFile);
				else
					return false;
			} else
				return false;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Lower-cased name without the last extension, e.g. "/a/B.Photo.JPG" gives "b.photo".
	 */
	public static String getBaseName(String pathOnly) {
		return getFileName(pathOnly, false);
	}
	
	/**
	 * Returns entry names with directories marked by a leading "/", e.g. a folder holding "img"
	 * and "a.txt" gives ["/img", "a.txt"]; filterFiles and filterDirectories depend on this
	 * marker. A missing or unreadable directory yields an empty array, never null.
	 */
	public static String[] listDirEntries(String directory) {
		File files[] = new File(directory).listFiles();
		if (files == null || files.length == 0)
			return new String[0];
		String[] list = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			list[i] = file.getName();
			if (file.isDirectory())
				list[i] = "/" + list[i];
		}
		return list;
	}
	
	/**
	 * Hashes the string's platform-default-charset bytes; BigInteger.toString(16) drops leading
	 * zero digits, so the hex result can be shorter than 32 characters. If MD5 is unavailable the
	 * input itself is returned.
	 */
	public static String hashMd5(String value)  {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(value.getBytes());
			return new BigInteger(1, digest.digest()).toString(16);
		}
		catch (NoSuchAlgorithmException E) {
			return value;
		}
	}
	
	/**
	 * Reads the whole file in 2048-char chunks using the platform default charset; any failure,
	 * including a missing file, returns null.
	 */
	public static String readTextFile(String pathname) {
		FileReader reader = null;
		try {
			StringBuilder builder = new StringBuilder();
			int count;
			char[] buffer = new char[2048];
			reader = new FileReader(pathname);
			while ((count = reader.read(buffer)) > 0)
				builder.append(String.copyValueOf(buffer, 0, count));
			return builder.toString();
		} catch (Exception e) {
			return null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {/*ignore*/}
			}
		}
	}
	
	public static void makeDirs(String path) {
		new File(path).mkdirs();
	}
	
	private void removeFromCaches(String fileName) {
		synchronized (lock) {
			if (drawableCache.containsKey(fileName))
				drawableCache.remove(fileName);
			if (recentKeys.contains(fileName))
				recentKeys.remove(fileName);
		}
	}
	
	/**
	 * Creates the directory if needed and an empty ".nomedia" file in it, which tells the Android
	 * media scanner to skip the folder. Returns true when the file was absent beforehand and no
	 * IOException occurred, false when it already existed.
	 */
	public static boolean createNoMediaFile(String path) {
		try {
			File file = new File(path, ".nomedia");
			if (!file.exists()) {
				File dir = new File(path);
				dir.mkdirs();
				file.createNewFile();
				Logger.logInfo("File Cache", ".nomedia written to" + path);
				return true;
			} else
				return false;
		} catch (IOException e) {
			Logger.logVerbose("File Cache", "cannot create nomedia: " + e.getMessage());
			return false;
		}
	}
	
	public static String internalFilesPath(Context Context) {
		return Context.getFilesDir().getAbsolutePath();
	}
	
	/**
	 * E.g. with external root "/sdcard/" and folder "myapp" this gives "/sdcard/myapp/images/".
	 */
	public static String getImagesDir(boolean includeExternal) {
		return getDirPath("images", includeExternal);
	}
	
	/**
	 * Only builds the File; existence is not checked.
	 */
	public static File getCacheFile(String fileName) {
		return new File(cacheDir, fileName);
	}
	
	public static boolean writeTextFile(String pathname, String text) {
		boolean result = false;
		try {
			File file = new File( pathname.replace("file://",""));
			if (file.exists())
				file.delete();
			else
				file.getParentFile().mkdirs();
			if (file.createNewFile()) {
				FileOutputStream oStream = new FileOutputStream(file);
				OutputStreamWriter writer = new OutputStreamWriter(oStream, "UTF-8");
				writer.write(text);
				writer.flush();
				writer.close();
				oStream.close();
				Logger.logDebug("File Cache", "Saved text file: " + file.getAbsolutePath());
				result = true;
			}
		} catch (Exception e) {
			Logger.logVerbose("File Cache", "Error saving text file: " + e.getMessage());
		}
		return result;
	}
  
  
	/**
	 * Always ends with a separator. Without external it is relative, e.g. "myapp/"; with external
	 * it becomes e.g. "/sdcard/myapp/", since getExternalDir's fallback already ends with a
	 * separator.
	 */
	public static String getAppDirPath(boolean includeExternal) {
		String dirPath = getAppFolder() + File.separator;
		if (includeExternal)
			dirPath = getExternalDir() + dirPath;
		return dirPath;
	}
	
	/**
	 * Lower-cases the result, cuts at the last "/" and then the last "\\", and with keepType false
	 * drops everything from the last dot; e.g. "C:\\Dir\\File.tar.gz" gives "file.tar".
	 */
	public static String getFileName(String fullPath, boolean keepType) {
		String tPath = fullPath.toLowerCase();
		int i = tPath.lastIndexOf("/");
		if (i >= 0)
			tPath = tPath.substring(i + 1);
		i = tPath.lastIndexOf("\\");
		if (i >= 0)
			tPath = tPath.substring(i + 1);
		if (!keepType) {
			i = tPath.lastIndexOf(".");
			if (i >= 0)
				tPath = tPath.substring(0, i);
		}
		return tPath;
	}

	/**
	 * A separator is appended only when the matching file name is non-empty, so an empty name uses
	 * the path as given; the move itself is renameFile and therefore never overwrites.
	 */
	public static boolean moveFileToDir(String pathSource, String pathDestination, String fileSource, String fileDest) {
	    if (!pathSource.endsWith(File.separator) && fileSource.length() > 0)
	    	pathSource += File.separator;
	    if (!pathDestination.endsWith(File.separator) && fileDest.length() > 0)
	    	pathDestination += File.separator;
	    return renameFile(pathSource + fileSource, pathDestination + fileDest);
	}
	
	/**
	 * The map is read under the lock but the reference is dereferenced outside it; a cleared
	 * reference removes the key from both collections and returns null.
	 */
	private Drawable getCachedDrawable(String fileName) {
		WeakReference<Drawable> ref = null;
		synchronized (lock) {
			if (drawableCache.containsKey(fileName))
				ref = drawableCache.get(fileName);
		}
		if (ref != null) {
			Drawable drawable = ref.get();
			if (drawable == null) 
				removeFromCaches(fileName);
			return drawable;
		} else
			return null;
	}
	
	/**
	 * Newest lastModified (epoch milliseconds) among direct entries whose name fully matches the
	 * regex namePattern, with null matching everything; 0 when the directory is missing, empty or
	 * nothing matches.
	 */
	public static long getLatestModified(String directory, String namePattern) {
		if (!(new File(directory)).exists())
			return 0;
		File path = new File(directory);
		if (!path.exists())
			return 0;
		long result = 0;
		File files[] = path.listFiles();
		if (files == null || files.length == 0)
			return 0;
		for (int i = 0; i < files.length; i++) {
			if (namePattern != null && !Pattern.matches(namePattern, files[i].getName()))
				continue;
			long newDate = files[i].lastModified();
			if (newDate > result)
				result = newDate;
		}
		return result;
	}

	/**
	 * Shrinks an image file in place so its shorter side is 800 pixels, re-encoding as JPEG
	 * through a temp file in cacheDir, then copying back with the temp file's date. Example: a 1
	 * MB 3200x2400 file gets nh 800, scale 0.333, nw 1066, inSampleSize min(3, 3) = 3, and is
	 * saved at 1066x800. Files below the size threshold, images whose shorter side is 800 or less,
	 * and reductions of under 10% return false untouched.
	 */
	public static boolean resizeImage(String path, String fileName) {
		boolean result = false;
		try {
			File file = new File(path, fileName);
			if (!file.exists())
				return false;
			long sourceSize = file.length();
			// Threshold of 309,248 bytes; smaller files are left as they are.
			long targetSize = 302 * 1024;
			if (sourceSize < targetSize)
				return false;
			//measure:
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Bounds-only decode fills outWidth and outHeight without allocating pixel memory.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getAbsolutePath(), options);
			int w = options.outWidth;
			int h = options.outHeight;
			int nw = 0;
			float scale = 1;
			int neededSize = (int) targetSize;
			int nh = 0;
			//resize to 800 wide:
			if (w <= h && w > 800) {
				nw = 800;
				scale = nw / (float) w;
				nh = (int) (h * scale);
				//test size:
				neededSize = (int) Math.pow((double) nw * nh, 0.912f);
			} else if (h <= w && h > 800) {
				nh = 800;
				scale = nh / (float) h;
				nw = (int) (w * scale);
				neededSize = (int) Math.pow((double) nw * nh, 0.912f);
			} else if (sourceSize == sourceSize)
				return false;
			else {
				//scale down as needed:
				nh = h;
				nw = w;
				while (scale > 0.02f) {
					scale -= 0.01f;
					nw = (int) (w * scale);
					nh = (int) (h * scale);
					neededSize = (int) Math.pow((double) nw * nh, 0.912f);
					if (neededSize <= targetSize)
						break;
				}
			}
			// A scale above 0.9 saves less than 10%, e.g. a shorter side of 850 gives 0.94, so the
			// file is kept.
			if (scale > 0.9f)
				return false;
			//decode and resize
			BitmapFactory.Options options2 = new BitmapFactory.Options();
			// Subsampled decoding first keeps memory low (BitmapFactory rounds inSampleSize down
			// to a power of two); createScaledBitmap then produces the exact nw by nh size.
			options2.inSampleSize = Math.max(1, Math.min(w / nw, h / nh));
			Bitmap b2 = BitmapFactory.decodeFile(file.getAbsolutePath(), options2);
			Bitmap b3 = Bitmap.createScaledBitmap(b2, nw, nh, true);
			// Writes into cacheDir as JPEG at quality 90, so the file copied back is JPEG whatever
			// the original name suggests.
			result = saveBitmap("temp_size.jpg", b3);
			if (result) {
				Logger.logDebug("FileCache", "resized " + fileName + " to " + getCacheFile("temp_size.jpg").length() + " " + b3.getWidth() + "," + b3.getHeight());
				// copyFileTo deletes the original before copying the temp file over it and keeps
				// the temp file's modification time.
				result = copyFileTo(cacheDir, path, "temp_size.jpg", fileName, true);
			}
			return result;
		} catch (Exception e) {
			Logger.logDebug("FileCache", "Error resizing image: " + e.getMessage());
			return false;
		} finally {
			//clear temp file:
			if (fileExists(cacheDir, "temp_size.jpg"))
				deleteFileIn(cacheDir, "temp_size.jpg");
		}
	}

	/**
	 * Removes folderName and its subfolders bottom-up, but only those that end up empty; regular
	 * files are never deleted, so any folder containing a file survives along with all its
	 * ancestors.
	 */
	public static void deleteDirRecursive(String dirPath, String folderName) {
		String sourcePath = dirPath;
		if (!sourcePath.endsWith(File.separator))
			sourcePath += File.separator;
		String[] files = filterDirectories(listDirEntries(sourcePath + folderName));
		for (int i=0; i<files.length; i++) {
			// Each entry from filterDirectories carries the "/" marker from listDirEntries, which
			// is trimmed before it is used as a folder name.
			deleteDirRecursive(sourcePath + folderName, StringUtils.trimStart(files[i], File.separator));
		}
		String[] existingFiles = listDirEntries(sourcePath + folderName);
		if (existingFiles == null || existingFiles.length == 0)
			(new File(sourcePath + folderName)).delete();
	}
	
	public static String getDirPath(String subfolder, boolean includeExternal) {
		String dirPath = getAppDirPath(includeExternal) + subfolder + File.separator;
		return dirPath;
	}
	
	public static File getFile(String path, String name) {
		return new File(path, name);
	}
	
	public static String getPathFromUri(Activity Activity, Uri uri) {
		Cursor cursor = null;
		try {
			String[] proj = {"_data"};
			cursor = Activity.getContentResolver().query(uri, proj,
					null, null, null);
			int column_index = cursor.getColumnIndexOrThrow("_data");
			if (cursor.moveToFirst()) {
				String str = cursor.getString(column_index);
				return StringUtils.isEmpty(str)
						? uri.toString()
						: "file://" + cursor.getString(column_index);
			} else
				return uri.toString();
		} catch (Exception e) {
			return uri.toString();
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
	
	public static boolean fileExists(String path, String fileName) {
		File file = new File(path, fileName);
		if (!file.exists())
			return false;
		else
			return true;
	}
	
	private void trimCache() {
		// Evicts oldest entries until no more than maxCacheSize remain.
		trimToSize(maxCacheSize);
	}

	public static long getCacheLastModified(String fileName) {
		return  getFileLastModified(cacheDir, fileName);
	}

	public static boolean isExternalWritable() {
		if (!isExternalMounted())
			return false;
		// Requires the media to be mounted before asking whether the storage root is writable.
		return Environment.getExternalStorageDirectory().canWrite();
	}

	/**
	 * Epoch milliseconds, or 0 when the file does not exist.
	 */
	public static long getFileLastModified(String path, String fileName) {
		File file = new File(path, fileName);
		if (file.exists())
			return file.lastModified();
		else
			return 0;
	}
	
	/**
	 * Same contract as deleteFileAt but for a directory and name: true whenever the file existed,
	 * regardless of the delete's own result.
	 */
	public static boolean deleteFileIn(String path, String fileName) {
		try {
			File file = new File(path, fileName);
			if (file.exists()) {
				Logger.logDebug("File Cache", "delete file: " + file.getName());
				file.delete();
				return true;
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean pathExists(String path) {
		File file = new File(path.replace("file://",""));
		if (!file.exists())
			return false;
		else
			return true;
	}
	
	/**
	 * Names of non-directory entries only; subdirectories are not searched.
	 */
	public static String[] listFiles(String directory) {
		return filterFiles(listDirEntries(directory));
	}
	
	public static String getAppFolder() {
		if (appFolder == null || appFolder.length() <= 0)
			return AppConfig.appName.toLowerCase();
		else
			return appFolder;
	}
	
	public static synchronized FileCache getInstance()
	{
	      if (instance == null)
	      {
	    	  instance = new FileCache();
	      }
	      return instance;
	}
	
	/**
	 * Writes "test" to test.txt in path, reads it back (case-insensitively compared) and deletes
	 * it; returns null on success or an Exception naming the first step that failed. The finally
	 * block deletes again so a failed check leaves no file, and an existing test.txt there is
	 * overwritten.
	 */
	public static Exception testDirectoryWritable(String path) {
		if (!path.endsWith(File.separator))
			path += File.separator;
		try {
			boolean success = writeTextFile(path + "test.txt", "test");
			if (!success) {
				throw new Exception("cannot write file");
			}
			String _test = readTextFile(path + "test." + "txt");
			if (!"test".equalsIgnoreCase(_test)) {
				throw new Exception("cannot read file");
			}
			success = deleteFileIn(path, "test." + "txt");
			if (!success) {
				throw new Exception("Cannot delete file");
			}
			return null;
		} catch (Exception e) {
			return e;
		} finally {
			deleteFileIn(path, "test." + "txt");
		}
	}

	public void clearCache() {
		// Runs asynchronously and touches only files; drawables already held in memory stay
		// cached.
		clearDirInBackground(cacheDir);
	}

	public static String getExternalDir() {
		if (externalDir == null || externalDir.length() <= 0)
			return getExternalStorageRoot();
		else
			return externalDir;
	}
  
	/**
	 * Appends the full path of every regular file below path, recursing into subdirectories;
	 * directories themselves are not added, paths already in fileList are skipped, and the order
	 * follows listFiles.
	 */
	public static void collectFiles(String path, ArrayList<String> fileList) {
		if (!path.endsWith(File.separator))
			path += File.separator;
		File[] files = new File(path).listFiles();
		if (files == null || files.length == 0)
			return;
		for (int i=0; i<files.length; i++) {
			File file = files[i];
			String filePath = path + file.getName();
			if (file.isDirectory())
				collectFiles(filePath, fileList);
	        else {
	        	if (!fileList.contains(filePath))
	        		fileList.add(filePath);
	        }
		}
	}
	
	/**
	 * Adds each subdirectory before its own children (pre-order), with no duplicate check.
	 */
	public static void collectDirectories(String path, ArrayList<String> fileList) {
		if (!path.endsWith(File.separator))
			path += File.separator;
		File[] files = new File(path).listFiles();
		if (files == null || files.length == 0)
			return;
		for (int i=0; i<files.length; i++) {
			File file = files[i];
			String filePath = path + file.getName();
			if (file.isDirectory()) {
				fileList.add(filePath);
				collectDirectories(filePath, fileList);
	        }
		}
	}
  
	public static String getExternalStorageRoot() {
		// Ends with a separator so getAppDirPath can append the folder name directly.
		return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
	}
  
	/**
	 * Two passes, the first counting entries without the "/" directory marker, so the result array
	 * has exactly the needed size.
	 */
	public static String[] filterFiles(String[] directories) {
		int count = 0;
		for (int i=0; i<directories.length; i++) {
			if (!directories[i].startsWith("/"))
				count++;
		}
		String[] result = new String[count];
		int j = 0;
		for (int i=0; i<directories.length; i++) {
			if (!directories[i].startsWith("/")) {
				result[j] = directories[i];
				j++;
			}	
		}
		return result;
	}

	/**
	 * Unlike renameFile this replaces an existing target by deleting it first; because the delete
	 * happens before renameTo, a failed rename still leaves the old target removed.
	 */
	public static boolean renameFileIn(String path, String oldName, String newName) {
		try {
			File file = new File(path, oldName);
			if (file.exists()) {
				deleteFileIn(path, newName); //delete existing if any
				return file.renameTo(new File(path, newName));
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Keeps entries with the "/" marker, marker included.
	 */
	public static String[] filterDirectories(String[] directories) {
		int count = 0;
		for (int i=0; i<directories.length; i++) {
			if (directories[i].startsWith("/"))
				count++;
		}
		String[] result = new String[count];
		int j = 0;
		for (int i=0; i<directories.length; i++) {
			if (directories[i].startsWith("/")) {
				result[j] = directories[i];
				j++;
			}	
		}
		return result;
	}
  
	/**
	 * Moves the file rather than copying: hidden source names return true unless copyHiddenFiles
	 * is set, a missing source returns resultIfMissing, and a rename is tried first. Because
	 * renameFile refuses an existing target, that case falls through to copyFileTo, which
	 * overwrites the target, and the source is deleted only after a successful copy.
	 */
	public static boolean copyFileIfNeeded(String pathSource, String pathDestination, String fileSource, String fileDest, boolean copyHiddenFiles, boolean resultIfMissing) {
		if (fileSource.startsWith(".") && !copyHiddenFiles)
			return true;
		if (!fileExists(pathSource, fileSource))
			return resultIfMissing;
		boolean result = moveFileToDir(pathSource, pathDestination, fileSource, fileDest);
		if (!result) {
			//try copy:
			result = copyFileTo(pathSource, pathDestination, fileSource, fileDest, true);
			if (result) {
				deleteFileIn(pathSource, fileSource);
			}
		}
		return result;
	}


	public static boolean copyFile(String pathSource, String pathDestination, String fileSource, String fileDest) {
		// Moves the file (source removed on success), skips hidden names and reports a missing
		// source as failure.
		return copyFileIfNeeded(pathSource, pathDestination, fileSource, fileDest, false, false);
	}

	public static boolean copyFileIn(String pathSource, String pathDestination, String fileSource, String fileDest, boolean copyHiddenFiles) {
		// Same move, with hidden names controlled by the flag and a missing source counted as
		// success.
		return copyFileIfNeeded(pathSource, pathDestination, fileSource, fileDest, copyHiddenFiles, true);
	}

	public static boolean isExternalMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	public static boolean copyFileKeepDate(String pathSource, String pathDestination, String fileSource, String fileDest) {
		// Copies without removing the source and gives the target the source's modification time.
		return copyFileTo(pathSource, pathDestination, fileSource, fileDest, true);
	}
	
	/**
	 * Copies with a 100 KiB buffer, replacing any existing target and creating parent directories.
	 * Hidden source names and missing sources return true without copying; a null fileDest reuses
	 * the source name; any exception returns false. Both streams are closed in finally whichever
	 * path is taken.
	 */
	public static boolean copyFileTo(String pathSource, String pathDestination, String fileSource, String fileDest, boolean keepDate) {
		if (fileSource.startsWith("."))
			return true; //hidden files are skipped
		String fileToDest = fileDest;
		if (fileToDest == null)
			fileToDest = fileSource;
		File sourceFile = new File(pathSource, fileSource);
		File targetFile = new File(pathDestination, fileToDest);
		FileOutputStream destOutStream = null;
		FileInputStream sourceInStream = null;
		try {
			if (!sourceFile.exists())
				return true;
			if (targetFile.exists())
				targetFile.delete();
			else
				targetFile.getParentFile().mkdirs();
			sourceInStream = new FileInputStream(sourceFile);
			destOutStream = new FileOutputStream(targetFile);
			byte[] buffer = new byte[100 * 1024];
			int count;
			while ((count = sourceInStream.read(buffer)) > 0)
				destOutStream.write(buffer, 0, count);
			destOutStream.flush();
			destOutStream.close();
			if (keepDate)
				targetFile.setLastModified(sourceFile.lastModified());
			return true;
		} catch (Exception e) {
			Logger.logDebug("FILE COPY", "Copy failed: " + e.getMessage());
			e.printStackTrace();
			return false;
		} finally {
			if (destOutStream != null) {
				try {
					destOutStream.close();
				} catch (IOException e) {/*ignore*/}
			}
			if (sourceInStream != null) {
				try {
					sourceInStream.close();
				} catch (IOException e) {/*ignore*/}
			}
		}
	}

  
	/**
	 * Removes the exact key from the memory cache and deletes the matching file in cacheDir,
	 * ignoring every error.
	 */
	public void removeCachedFile(String fileName) {
		removeFromCaches(fileName);
		try {
			File file = new File(cacheDir, fileName);
			if (file.exists()) {
				Logger.logDebug("File Cache", "delete file: " + file.getName());
				file.delete();
			}
		} catch (Exception e) {
			//ignore
		}
	}
  
	/**
	 * Appends text with FileWriter (platform default charset), creating parent directories and the
	 * file when absent; returns false on any exception.
	 */
	public static boolean appendTextFile(String pathname, String text) {
		boolean result = false;
		try {
			File file = new File( pathname.replace("file://",""));
			if (!file.exists())
				file.getParentFile().mkdirs();
			if (file.exists() || file.createNewFile()) {
				FileWriter oStream = new FileWriter(file, true);
				BufferedWriter writer = new BufferedWriter(oStream);
				writer.append(text);
				writer.flush();
				writer.close();
				oStream.close();
				result = true;
			}
		} catch (Exception e) {
			Logger.logWarning("File Cache", "Error appending text file: " + e.getMessage());
		}
		return result;
	}
	
	public static boolean appendBytesToPath(String path, byte[] value, int count) {
		return appendBytes(new File(path.replace("file://", "")), value, count);
	}
	
	/**
	 * Appends the first count bytes of buffer, creating the file and its parent directories if
	 * needed.
	 */
	public static boolean appendBytes(File file, byte[] buffer, int count) {
		boolean result = false;
		try {
			if (!file.exists())
				file.getParentFile().mkdirs();
			if (file.exists() || file.createNewFile()) {
				FileOutputStream oStream = new FileOutputStream(file, true);
				oStream.write(buffer, 0, count);
				oStream.close();
				result = true;
			}
		} catch (Exception e) {
			Logger.logWarning("File Cache", "Error appending binary file: " + e.getMessage());
		}
		return result;
	}
	
	/**
	 * Reads in 2048-char chunks until at least minLength characters are collected, then returns
	 * exactly minLength of them, or the whole text if the file is shorter. E.g. minLength 10 on a
	 * 5000-char file reads one chunk and returns 10 characters; minLength 0 returns "" without
	 * reading. Errors return null.
	 */
	public static String readTextPrefix(String pathname, int minLength) {
		FileReader reader = null;
		try {
			StringBuilder builder = new StringBuilder();
			int count;
			char[] buffer = new char[2048];
			reader = new FileReader(pathname);
			while (builder.length() < minLength && (count = reader.read(buffer)) > 0) {
				builder.append(String.copyValueOf(buffer, 0, count));
				continue;
			}
			if (builder.length() < minLength) {
				return builder.toString();
			}
			return builder.substring(0, minLength);
		} catch (Exception e) {
			return null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {/*ignore*/}
			}
		}
	}
	
	/**
	 * Works only when fileName already exists in cacheDir. If fileName equals urlSource (ignoring
	 * case) the file is simply decoded from disk; otherwise the cached file becomes the source
	 * with forceDownload set, bypassing the memory cache, and with isCachedOk it is stored again
	 * under the name urlSource. Any exception yields null.
	 */
	public Drawable loadCachedDrawable(String fileName, String urlSource, boolean isCachedOk, ContentResolver resolver) {
		File file = new File(cacheDir, fileName);
		if (file.exists()) {
			try {
				Drawable drawable = null;
				if (fileName.equalsIgnoreCase(urlSource))
					drawable = loadDrawable("file://" + file.getAbsolutePath(), fileName, false, false, true, resolver, 0, 0);
				else
					drawable = loadDrawable("file://" + file.getAbsolutePath(), urlSource, true, isCachedOk, false, resolver, 0, 0);
				return drawable;
			} catch (Exception e) {
				return null;
			}
		} else
			return null;
	}
	
	/**
	 * Writes into cacheDir as JPEG at quality 90, replacing any existing file; returns false when
	 * cacheDir is unset, creation fails or compression fails.
	 */
	public static boolean saveBitmap(String fileName, Bitmap theBitmap) {
		boolean result = false;
		if (cacheDir == null || cacheDir.length() == 0)
			return result;
		try {
			File file = new File(cacheDir, fileName);
			if (file.exists())
				file.delete();
			else
				file.getParentFile().mkdirs();
			if (file.createNewFile()) {
				FileOutputStream oStream = new FileOutputStream(file);
				result = theBitmap.compress(Bitmap.CompressFormat.JPEG, 90, oStream);
				oStream.flush();
				oStream.close();
				if (result)
					Logger.logDebug("File Cache", "Saved bitmap: " + file.getAbsolutePath());
			}
		} catch (Exception e) {
			Logger.logVerbose("File Cache", "Error saving bitmap: " + e.getMessage());
		}
		return result;
	}

	/**
	 * Does nothing without a callback. The load runs on a new thread and notifyListener is called
	 * from that worker thread, with drawable set and errorMessage null, or with drawable null and
	 * the exception's message when anything throws.
	 */
	public void loadDrawableAsync(final String urlSource, final String fileName, final boolean forceDownload, final boolean storeLocally, final boolean showNotFound, final ContentResolver resolver, final SyncCallback callback, final int maxWidth, final int maxHeight) {
		if (callback == null)
			return;
		Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
				try {
					callback.errorMessage = null;
					callback.drawable = loadDrawable(urlSource, fileName, forceDownload, storeLocally, showNotFound, resolver, maxWidth, maxHeight);
					callback.notifyListener();
				} catch (Exception e) {
					Logger.logVerbose("File Cache", "Async Load Error: " + e.getMessage());
					if (callback != null) {
						callback.drawable = null;
						callback.errorMessage = e.getMessage();
						callback.notifyListener();
					}
				}
            }
		}, "File Cache load: " + fileName);
		thread.start();
	}
	
	public Drawable loadDrawable(String urlSource, String fileName, boolean forceDownload, boolean storeLocally, boolean showNotFound, ContentResolver resolver, int maxWidth, int maxHeight) {
			// Same as loadDrawableFromUrl with cacheDir as the storage directory.
			return loadDrawableFromUrl(urlSource, cacheDir, fileName, forceDownload, storeLocally, showNotFound, resolver, maxWidth, maxHeight);
	}
	
	public Drawable loadDrawableFromUrl(String urlSource, String path, String fileName, boolean forceDownload, boolean storeLocally, boolean showNotFound, ContentResolver resolver, int maxWidth, int maxHeight) {
		if (urlSource == null || urlSource.length() == 0)
			return null;
		if (urlSource.startsWith("deleted"))
			return null;
		HttpURLConnection connection = null;
		InputStream stream = null;
		try {
			Logger.logDebug("File Cache", "Image Load Request: " + fileName + (forceDownload ? " forced" : " not forced") + (storeLocally ? " local" : " remote") + " = " + urlSource);
			Drawable drawable = null;
			if (!forceDownload && !showNotFound) {
				// Key includes maxWidth, so one file decoded at different widths has separate
				// entries; maxHeight is not part of the key.
				drawable = getCachedDrawable(fileName + "_" + maxWidth);
	        	if (drawable != null) {
	        		Logger.logDebug("File Cache", "Image in Cache: " + fileName);
	        		return drawable;
	        	}
			}
			// Multiplying as long avoids int overflow, e.g. 3,000,000 seconds is 3e9 ms, beyond
			// Integer.MAX_VALUE.
			long maxAge = maxAgeSeconds * 1000L;
			// Sources starting with "camera" are never fetched; only an existing file is read.
			if (urlSource.startsWith("camera")) {
	        	forceDownload = false;
	        	showNotFound = true;
			}
			// only downloads into a file when storing locally and a target path is given
			boolean downloadToFile = false;
			if ((!showNotFound && !storeLocally) || (path != null && path.length() != 0))
				downloadToFile = storeLocally;
			File file = new File(path, fileName);
			// When the source is the target file itself, it is read from disk instead of being
			// fetched over itself.
			if (urlSource.startsWith("file:") && ("file://" + file.getAbsolutePath()).equalsIgnoreCase(urlSource))
				showNotFound = true;
			// Example: with maxAgeSeconds 600, a file modified 15 minutes ago forces a fresh
			// download, unless showNotFound has already chosen the disk branch.
			if (maxAge > 0 && file.exists() && (file.lastModified() + maxAge < (new Date()).getTime()))
				forceDownload = true; //refresh cache
			// With showNotFound set this branch never touches the network: a missing file simply
			// yields null.
			if (showNotFound || (!forceDownload && file.exists())) {
				if (file.exists()) {
					Logger.logDebug("File Cache", "Load Drawable from File: " + file.getAbsolutePath());
					try {
						// Bounded decode: a bounds-only pass measures the image, calcSampleSize
						// picks the integer reduction, then the real decode runs.
						if (maxWidth > 0 && maxHeight > 0) {
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inJustDecodeBounds = true;
							Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
							options.inSampleSize = calcSampleSize(options, maxWidth, maxHeight);
							options.inJustDecodeBounds = false;
							
							// Non-positive dimensions mean the file could not be decoded, so
							// drawable stays null.
							if (options.outWidth > 0 && options.outHeight > 0) {
								bmp  = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
								drawable = new BitmapDrawable(bmp);
							}
						} else {
							drawable = Drawable.createFromPath(file.getAbsolutePath());
						}
						cacheDrawable(fileName + "_" + maxWidth, drawable);
						return drawable;
					} catch (OutOfMemoryError e) {
						Logger.logVerbose("File Cache", "Load Image Disk Memory Error: " + e.getMessage());
					} catch (Exception e) {
						Logger.logVerbose("File Cache", "Load Image Disk Error: " + e.getMessage());
					}
					// Passing null only removes the key, clearing any stale entry after a failed
					// decode.
					cacheDrawable(fileName + "_" + maxWidth, null);
				}
				Logger.logDebug("File Cache", "Image file not found: " + fileName);
				return null;
			}
			Logger.logDebug("File Cache", "Not loading image File: " + fileName);
    		// Without local storage the stream is decoded directly and nothing is written to disk.
    		if (!downloadToFile) {
    			Logger.logDebug("File Cache", "Get Image Stream directly (local): " + urlSource);
				connection = NetUtils.openConnection(urlSource, false);
    			stream = connection.getInputStream();
    			drawable = Drawable.createFromStream(stream, urlSource);
				cacheDrawable(fileName + "_" + maxWidth, drawable);
    			return drawable;
			} else if (!urlSource.toLowerCase().startsWith("http")) {
				Logger.logInfo("File Cache", "Download image file: " + urlSource);
				stream = new ParcelFileDescriptor.AutoCloseInputStream(resolver.openFileDescriptor(Uri.parse(urlSource), "r"));
			}
			else {
				Logger.logDebug("File Cache", "Download image stream: " + urlSource);
				connection = NetUtils.openConnection(NetUtils.encodeUrl(urlSource), false);
				stream = connection.getInputStream();
			}
    		Logger.logDebug("File Cache", "Delete image file for download: " + file.getAbsolutePath());
    		// The old file is removed before writing the new content.
    		file.delete();
    		Logger.logDebug("File Cache", "Write image file: " + file.getAbsolutePath());
    		file.getParentFile().mkdirs();
    		if (!file.createNewFile())
    			throw new Exception("Cannot write image file");
			FileOutputStream oStream = new FileOutputStream(file);
			try {
				int count;
				byte[] buffer = new byte[8192];
				while ((count = stream.read(buffer)) > 0)
					oStream.write(buffer, 0, count);
				oStream.flush();
			} finally {
				oStream.close();
			}
			Logger.logDebug("File Cache", "Saved image: " + file.getAbsolutePath());
			// May rewrite the file as a smaller JPEG; its result is ignored and the file is
			// decoded either way, without applying maxWidth or maxHeight.
			resizeImage(path, fileName);
			drawable = Drawable.createFromPath(file.getAbsolutePath());
			cacheDrawable(fileName + "_" + maxWidth, drawable);
			return drawable;
    	} catch (OutOfMemoryError e) {
    		Logger.logVerbose("File Cache", "Memory Error: " + e.getMessage());
    		// Out of memory drops all but the newest cached drawable to release references.
    		trimToSize(1);
    	} catch (Exception e) {
    		Logger.logVerbose("File Cache", "Error: " + e.getMessage());
    	} finally {
    		if (stream != null) {
    			try {
    				stream.close();
    			} catch (IOException e) {/*ignore*/}
    		}
    		if (connection != null)
    			connection.disconnect();
    	}
		return null;
	}

	/**
	 * Evicts keys from the front of recentKeys until the map holds no more than targetSize
	 * entries; e.g. 5 entries with target 3 removes the two oldest keys. The count is decremented
	 * per eviction rather than re-read from the map.
	 */
	private void trimToSize(int targetSize) {
		synchronized (lock) {
            int size = drawableCache.size();
            while (size > targetSize && size > 0) {
                    String key = recentKeys.get(0);
                    if (drawableCache.containsKey(key))
                    	drawableCache.remove(key);
                    if (recentKeys.contains(key))
                    	recentKeys.remove(key);
                    size--;
            }
		}
	}
	
	/**
	 * Removing first moves a re-cached key to the end of recentKeys; null drawables or
	 * maxCacheSize of 1 or less leave the key removed, and trimCache then enforces the limit, so
	 * with maxCacheSize 20 the 21st insert evicts the oldest.
	 */
	private void cacheDrawable(String key, Drawable drawable) {
		removeFromCaches(key);
		synchronized (lock) {
			if (drawable != null && maxCacheSize > 1) {
				drawableCache.put(key, new WeakReference<Drawable>(drawable));
				recentKeys.add(key);
			}
		}
		trimCache();
	}
	
	/**
	 * Takes the larger of the rounded height and width ratios, e.g. 4000x3000 into 1000x1000 gives
	 * max(3, 4) = 4. Rounding means results can exceed the request: 1400x1000 into 1000x1000 gives
	 * round(1.4) = 1, the full size. Non-positive requests or images already within bounds give 1.
	 */
	private static int calcSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		//width and height of image:
		if (reqHeight <= 0 || reqWidth <= 0)
			return 1;
		int imgWidth = options.outWidth;
		int imgHeight = options.outHeight;
		int inSampleSize = 1;
		if (imgHeight > reqHeight || imgWidth > reqWidth)
			inSampleSize = Math.max(Math.round((float) imgHeight / (float) reqHeight), Math.round((float) imgWidth / (float) reqWidth));
		Logger.logDebug("image", "calc sampling: " + inSampleSize + " " + imgWidth + "," + imgHeight + " vs " + reqWidth + "," + reqHeight);
		return Math.max(1, inSampleSize);
	}

	/**
	 * Reads the file into a single array and returns its MD5 hex, or null when the file is missing
	 * or reading fails.
	 */
	public String hashFile(File file) {
		if (!file.exists())
			return null;
		try {
            int size = (int) file.length();
            byte[] bytes = new byte[size];
		    FileInputStream buf = new FileInputStream(file);
		    buf.read(bytes, 0, bytes.length);
		    buf.close();
		    return hashBytes(bytes);
		} catch (Exception E) {
			return null;
		}
	}

	/**
	 * MD5 as hex with leading zeros dropped; any exception gives null.
	 */
	public static String hashBytes(byte[] bytes) {
		try {
	        MessageDigest digest = MessageDigest.getInstance("MD5");
	        digest.update(bytes, 0, bytes.length);
	        return new BigInteger(1, digest.digest()).toString(16);
		} catch (Exception E) {
			return null;
		}
	}
	
}
