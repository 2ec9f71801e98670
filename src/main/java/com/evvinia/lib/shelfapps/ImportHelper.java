/*
 * Imports item records from a delimited, tabbed, colon, starred, plain or XML text source into the
 * item content provider, then copies matching cover images into the default storage folder.
 * readImportFile, called directly or on a thread by readImportAsync, picks an encoding from
 * leading bytes, reads the first line to choose a format code in info.itemCount, then reopens the
 * source and gives it to a parser that fills the shared SearchState. Rows are stored through
 * importRow, which calls insertRow for each row not yet inserted and records the import id and new
 * item id in info.rows. saveImportAsync drives this over a cursor or by re-reading the file, and
 * finishImages then copies covers named by info.rows. A shared volatile generation counter lets a
 * newer async start stop any older job still running.
 */
package com.evvinia.lib.shelfapps;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.MatrixCursor;
import android.net.Uri;

import com.evvinia.lib.utility.DateFormats;
import com.evvinia.lib.utility.FileCache;
import com.evvinia.lib.utility.Logger;
import com.evvinia.lib.utility.SyncCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.xml.sax.InputSource;

public class ImportHelper {

    //EF:BB == UTF-8 + BOM
    public static final byte[] utf8Bom = new byte[]{(byte)0xEF, (byte)0xBB};
    //FF:FE == UTF-16 little-endian
    public static final byte[] utf16LeBom = new byte[]{(byte)0xFF, (byte)0xFE};
    //FE:FF == UTF-16 big-endian
    public static final byte[] utf16BeBom = new byte[]{(byte)0xFE, (byte)0xFF};
    //FD:FD == also read as 16-bit
    public static final byte[] altMarker = new byte[]{(byte)0xFD, (byte)0xFD};
    /**
     * Each async start increments this counter. A running job compares its callback.requestId
     * against it and stops once a newer job has started: importRow throws "Import Cancelled" and
     * readImportFile returns early.
     */
    public static volatile int importGeneration = 0;

    /**
     * Claims a new generation number before the thread starts, so any older job still running sees
     * its requestId differ and stops. runSaveImport catches exceptions and records them in the
     * callback, so callback.finish runs after both success and failure.
     */
    public static void saveImportAsync(final Context context, final SyncCallback callback) {
        callback.requestId = ++ImportHelper.importGeneration;
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                ImportHelper.runSaveImport(context, callback);
                callback.finish();
            }
        }, "ImportSave");
        thread.start();
    }

    /**
     * Expects callback.resolver to hold a ContentResolver and callback.data a SearchState; a
     * failed cast is caught like any other error. Ends with result 0, or with result -1 and
     * errorMessage set, except on a parse error, where only errorMessage is set.
     */
    private static void runSaveImport(Context context, SyncCallback callback) {
        ContentResolver cr = null;
        SearchState info = null;
        try {
            cr = (ContentResolver) callback.resolver;
            info = (SearchState) callback.data;
            // Single-pass loop: break jumps past the success path while keeping the -1 result set
            // just before it.
            do {
                if (info == null || info.cursor == null) {
                    callback.result = -1;
                    callback.errorMessage = "No Import Data";
                    break;
                }
                // An empty source string becomes null, so finishImages and insertRow treat it as
                // "no image folder".
                if (info.source != null && info.source.length() == 0) {
                    info.source = null;
                }
                int iRows = info.cursor.getCount();
                // A positive pending count overrides the cursor size. For example, with 50 cursor
                // rows and pending 200, rows gets 200 slots, so every matchCount - 1 index used by
                // insertRow fits.
                if (info.pending > 0) {
                    iRows = info.pending;
                }
                // Slot 0 of each row receives the import id and slot 1 the new item id, both
                // filled by insertRow. The array is reused when its length already matches, so
                // entries from an earlier pass survive.
                if (info.rows == null || info.rows.length != iRows)
                    info.rows = new String[iRows][2];
                // With total 0 the rows come straight from the cursor; otherwise the file at
                // info.sortKey, recorded by an earlier readImportFile, is read again. matchCount
                // restarts at 0 but lastIndex is kept, so rows counted at or below lastIndex are
                // passed over, not inserted twice.
                if (info.total == 0) {
                    info.matchCount = 0;
                    for (boolean b = info.cursor.moveToFirst(); b; b = info.cursor.moveToNext()) {
                        ImportHelper.importRow(info, cr, callback);
                    }
                } else {
                    info.total = 2;
                    info.matchCount = 0;
                    // Lets importRow calls made with a null callback during the re-read, such as
                    // from flushRows, find this callback; the finally block clears it again.
                    info.callback = callback;
                    ImportHelper.readImportFile(info.sortKey, info, callback, context);
                    // readImportFile returns silently when superseded, so the generation is
                    // checked here to turn that into a "Import Cancelled" error.
                    if (callback.requestId != importGeneration)
                        throw new Exception("Import Cancelled");
                    // A read or parse error is already in callback.errorMessage; returning skips
                    // the image copy and leaves result as it was.
                    if (callback.errorMessage != null)
                        return;
                }
                // Images are copied only after all rows are stored, because finishImages takes the
                // destination names from the item ids recorded in info.rows.
                if (info.source != null) {
                    ImportHelper.finishImages(info);
                }
                callback.result = 0;
            } while (false); //end while
        } catch (Exception ex) {
            callback.errorMessage = ex.getMessage();
            callback.result = -1;
        } finally {
            // Cleared on every exit so the SearchState keeps no reference to a finished job's
            // callback.
            if (info != null) {
                info.callback = null;
            }
        }
    }

    /**
     * Creates a custom column for each enabled field that has no column id yet, and stores the
     * chosen type and returned column number in the field. Returns null when all succeed, or the
     * first error message; fields handled before a failure keep their new ids. The "_id_" field is
     * always disabled, since insertRow reads it as the row's import id rather than as a stored
     * value.
     */
    public static String createMissingColumns(Context context, SearchState info) {
        SharedPreferences preferences = AppInit.getPreferences(context);

        for (FieldSchema field : info.items) {
            if (field.name.equalsIgnoreCase("_id_")) {
                field.enabled = false;
                continue;
            }
            if (!field.enabled) {
                continue;
            }
            if (field.fieldId > 0) {
                continue;
            }

            try {
                int type = field.type;
                // An unset type is replaced by one of two defaults, picked by whether the field
                // holds numbers.
                if (type <= 0) {
                    if (field.hasNumber) {
                        type = 22;
                    } else {
                        type = 21;
                    }
                }
                int customNo = AppInit.addCustomColumn(context, preferences, field.name, type,
                        field.count, 0, 0);
                // A non-positive column number counts as failure and stops the loop at this field.
                if (customNo <= 0) {
                    String msg = "Unable to create field: " + field.name;
                    return msg;
                } else {
                    field.type = type;
                    field.fieldId = customNo;
                }
            } catch (Exception e) {
                String errmsg = e.getMessage();
                return errmsg;
            }
        }
        return null;
    }

    /**
     * Returns where finishImages should read covers from: null when there is no source or no
     * default folder, and the source folder itself when it differs from the default folder. When
     * both are the same folder, each cover is first copied to "temp_" plus its name, and the
     * result is the default folder plus "temp_". That result is a name prefix, not a folder, so
     * the copy step reads the temporary copies instead of files in the folder it writes to.
     */
    private static String prepareImages(SearchState info) {
        if (info.source == null) {
            return null;
        }
        //Safety checks on image import
        String defaultFolder =  ShelfStorage.getDefaultFolder();
        if (defaultFolder == null) {
            return null;
        }
        String sourceFolder = info.source;
        // A trailing slash is added to both paths before the case-insensitive compare, so
        // "/x/Shelf" and "/x/Shelf/" count as the same folder.
        if (!sourceFolder.endsWith("/")) {
            sourceFolder = sourceFolder + "/";
        }
        if (!defaultFolder.endsWith("/")) {
            defaultFolder = defaultFolder + "/";
        }
        if (!defaultFolder.equalsIgnoreCase(sourceFolder)) {
            //can proceed normally
            return sourceFolder;
        }

        //proceed differently: copy first
        for (int j = 0; j < info.rows.length; j++) {
            String cover = info.rows[j][0];
            if (cover == null) {
                continue;
            }
            // ".jpg" is appended unless the name already contains it in any case. For example,
            // "dune" becomes "dune.jpg", while "Dune.JPG" is left unchanged.
            if (!cover.toLowerCase().contains(".jpg")) {
                cover = cover + ".jpg";
            }
            String tempFilename = "temp_" + cover;
            // Names that would resolve outside the source folder, such as "../other.jpg", are
            // skipped.
            if (!isInsideFolder(sourceFolder, cover) || !isInsideFolder(sourceFolder, tempFilename)) {
                continue;
            }

            //making a copy of the file
            if (FileCache.fileExists(sourceFolder, cover)) {
                Logger.logVerbose("Prep Image Import", "copy " + cover + " to " + tempFilename);
                //delete an existing temp file (if there is)
                if (FileCache.fileExists(sourceFolder, tempFilename)) {
                    FileCache.deleteFileIn(sourceFolder, tempFilename);
                }
                FileCache.copyFileKeepDate(sourceFolder, sourceFolder, cover, tempFilename);
            }
        }
        // For example, the default folder "/x/Shelf/" gives "/x/Shelf/temp_", which finishImages
        // splits into the folder "/x/Shelf/" and the prefix "temp_".
        String tempPath = defaultFolder + "temp_";
        return tempPath;
    }

    /**
     * Resolves both paths canonically and requires the target to start with the base path plus a
     * separator. For example, base "/a/b" with "../c.jpg" gives "/a/c.jpg", which is rejected. The
     * added separator keeps "/a/bc" from matching "/a/b", and any IOException answers false.
     */
    private static boolean isInsideFolder(String folder, String name) {
        try {
            File base = new File(folder).getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            String basePath = base.getPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return target.getPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Counts one row per call in matchCount and inserts the cursor's current row only when the
     * count passes lastIndex. A null resolver or callback falls back to callback.resolver and
     * info.callback. The cancel check comes after the insert, so the row in progress is stored
     * before "Import Cancelled" is thrown.
     */
    public static void importRow(SearchState info, ContentResolver cr, SyncCallback callback) throws Exception {
        if (callback == null)
            callback = info.callback;
        if (callback == null) {
            throw new Exception("No Import Info");
        }
        if (cr == null)
            cr = (ContentResolver) callback.resolver;
        if (cr == null) {
            throw new Exception("No Import CR");
        }
        //do import
        info.matchCount++;
        // For example, with lastIndex 40 from an earlier pass, rows 1 to 40 only advance the
        // count. Row 41 is inserted at rows index 40, and lastIndex becomes 41.
        if (info.matchCount > info.lastIndex) {
            //insert row
            if (!insertRow(cr, info, info.matchCount - 1)) {
                throw new Exception("Error importing row " + info.matchCount);
            }
            info.lastIndex = info.matchCount;
        }
        if (callback.requestId != importGeneration) {
            throw new Exception("Import Cancelled");
        }
        //update progress
        SyncCallback progress = info.thumbRequest;
        // On every tenth row, when pending is known, reports matchCount out of pending through
        // info.thumbRequest and then pauses 10 ms. A failing report is ignored and never aborts
        // the import.
        if (progress != null && info.pending > 0 && info.matchCount % 10 == 0) {
            progress.progress = info.matchCount;
            progress.total = info.pending;
            try {
                progress.finish();
                Thread.sleep(10);
            } catch (Exception ex) {
            }
        }
    }

    //region read from file
    private static void parseTabbed(SearchState info, InputSource inputsource) {
        ImportParser parser = new ImportParser();
        parser.state = info;
        parser.columnar = true;
        parser.tabbed = true;
        parser.colonFormat = false;
        parser.starFormat = false;
        parser.textOnly = false;
        info.filter = parser.parse(inputsource);
    }

    /**
     * Line-based "name:value" style parsing, chosen when the first line contains a colon.
     */
    private static void parseColon(SearchState info, InputSource inputsource) {
        ImportParser parser = new ImportParser();
        parser.state = info;
        parser.columnar = false;
        parser.tabbed = false;
        parser.colonFormat = true;
        parser.starFormat = false;
        parser.textOnly = false;
        info.filter = parser.parse(inputsource);
    }

    /**
     * After parsing, column ids of 100 and above are reset to 0, so createMissingColumns, which
     * skips ids above 0, will create those columns anew.
     */
    private static void parseXml(SearchState info, InputSource inputsource) {
        ItemCursorXmlHandler parser = new ItemCursorXmlHandler(info);
        info.filter = parser.parse(inputsource);
        //reset column numbers of 100 and above
        for (FieldSchema field : info.items) {
            if (field.fieldId < 100) {
                continue;
            }
            field.fieldId = 0;
        }
    }

    /**
     * Text-only parsing with no header row; the parser is given default column markers and three
     * default header names in place of a header line.
     */
    private static void parseStarred(SearchState info, InputSource inputsource) {
        ImportParser parser = new ImportParser();
        parser.state = info;
        parser.columnar = false;
        parser.tabbed = false;
        parser.colonFormat = false;
        parser.starFormat = true;
        parser.textOnly = true;
        parser.hasHeaderRow = false;
        String[] defaultColumns = new String[]{"", "*", "* ...", "...", "Show More"};
        parser.defaultColumns = defaultColumns;
        String[] defaultHeaders = new String[]{"Title", "Author", "Date Released"};
        parser.defaultHeaders = defaultHeaders;
        info.filter = parser.parse(inputsource);
    }

    /**
     * All format flags off: the fallback for a first line with no tab, colon, comma, leading star
     * or leading "<".
     */
    private static void parsePlain(SearchState info, InputSource inputSource) {
        ImportParser parser = new ImportParser();
        parser.state = info;
        parser.columnar = false;
        parser.tabbed = false;
        parser.colonFormat = false;
        parser.starFormat = false;
        parser.textOnly = false;
        info.filter = parser.parse(inputSource);
    }

    /**
     * Columnar without tabs: used for ".csv" names, quoted first lines with commas, and first
     * lines with commas that fall through the earlier checks.
     */
    private static void parseDelimited(SearchState info, InputSource inputsource) {
        ImportParser parser = new ImportParser();
        parser.state = info;
        parser.columnar = true;
        parser.tabbed = false;
        parser.colonFormat = false;
        parser.starFormat = false;
        parser.textOnly = false;
        info.filter = parser.parse(inputsource);
    }

    /**
     * Copies each recorded cover to the item id plus ".jpg" in the default folder. Returns true
     * when there is no source or every attempted copy succeeds, and false if any copy fails.
     * Missing source files, unsafe names and rows with a null slot are skipped without changing
     * the result.
     */
    public static Boolean finishImages(SearchState info) {
        if (info.source == null) {
            return true;
        }
        String sourceFolder = prepareImages(info);
        String defaultFolder = ShelfStorage.getDefaultFolder();
        String prepath = "";
        // A path not ending in "/" is split at its last slash. For example, "/x/Shelf/temp_" gives
        // the folder "/x/Shelf/" and the name prefix "temp_".
        if (!sourceFolder.endsWith("/")) {
            int i = sourceFolder.lastIndexOf('/');
            if (i > 0) {
                //get everything from '/' to end
                prepath = sourceFolder.substring(i + 1);
            }
            //get everything up to following '/'
            sourceFolder = sourceFolder.substring(0, i + 1);
        }
        boolean b = true;
        for (int j = 0; j < info.rows.length; j++) {
            String cover = info.rows[j][0];
            String alt = info.rows[j][1];
            if (cover == null || alt == null) {
                continue;
            }
            // For example, cover "dune" with item id 57 and prefix "temp_" copies "temp_dune.jpg"
            // to "57.jpg".
            String _source = prepath + cover;
            if (!cover.toLowerCase().contains(".jpg"))
                _source = _source + ".jpg";
            String _dest = alt + ".jpg";
            if (!isInsideFolder(sourceFolder, _source) || !isInsideFolder(defaultFolder, _dest)) {
                continue;
            }
            //if file exists
            if (FileCache.fileExists(sourceFolder, _source)) {
                //delete an existing file in the image folder (if one exists with the same name)
                if (FileCache.fileExists(defaultFolder, _dest)) {
                    FileCache.deleteFileIn(defaultFolder, _dest);
                }
                //copy the source file
                if (prepath.length() > 0) {
                    if (FileCache.copyFile(sourceFolder, defaultFolder, _source, _dest) != true) {
                        b = false;
                    }
                } else {
                    //with preserve
                    Logger.logVerbose("Finish Image Import", "copy " + _source + " to " + _dest);
                    if (FileCache.copyFileKeepDate(sourceFolder, defaultFolder, _source, _dest) != true) {
                        b = false;
                    }
                }
            }
        }
        return b;
    }

    /**
     * Imports the cursor's last row through importRow with null arguments, so info.callback must
     * be set, or "No Import Info" is thrown. It then swaps in an empty cursor with the same
     * columns, so the row cannot be imported twice. A null or empty cursor does nothing.
     */
    public static void flushRows(SearchState info) throws Exception {
        if (info.cursor == null)
            return;
        if (!info.cursor.moveToLast())
            return;
        importRow(info, null, null);
        //clear matrix to prevent duplicate
        info.cursor = new MatrixCursor(info.cursor.getColumnNames());
    }

    /**
     * Builds ContentValues from the cursor's current row, where column i matches entry i of
     * info.extraItems. Returns true when the row is stored or skipped as a duplicate, and false
     * when no item id was obtained.
     */
    private static boolean insertRow(ContentResolver cr, SearchState info, int rowIndex) {
        ContentValues values = new ContentValues();
        String assignLookupValue = "";
        String importId = "";
        String imageSource = "";
        String sortValue = info.sortOrder;

        int colindex = 0;
        for (FieldSchema field : info.extraItems) {
            String columnValue = info.cursor.getString(colindex++);
            // Empty values add nothing, and an empty "_id_" value does not end the loop because
            // this check comes first.
            if (columnValue == null || columnValue.length() == 0) {
                continue;
            }
            //the id column ends the row and names the cover image
            if (field.name.equalsIgnoreCase("_id_")) {
                importId = columnValue;
                break;
            }
            FieldSchema column = field.parent;
            if (!column.enabled) {
                continue;
            }
            // Only first entries (count 1) get special handling. Field 11 is held back for the
            // duplicate lookup, field 1 also becomes the lookup sort value and is still stored,
            // and field 5 is kept as the image source rather than stored as is.
            if (column.fieldId == 11 && field.count == 1) {
                assignLookupValue = columnValue;
                continue;
            }
            if (field.parent.fieldId == 1
                    && field.count == 1) {
                sortValue = columnValue;
            }
            //for image import columns
            if (field.parent.fieldId == 5
                    && field.count == 1) {
                imageSource = columnValue;
                //skip as an image column
                continue;
            }

            // Values of fieldType 1 are passed through DateFormats.normalizeDate before storing.
            if (field.parent.type == 1) {
                columnValue = DateFormats.normalizeDate(columnValue);
            }

            // Numeric sub-fields are stored only when their parent is numeric too, under the
            // numeric column name; text sub-fields go under columnName(parent id, count).
            if (field.hasNumber) {
                if (field.parent.hasNumber) {
                    String columnName = ColumnNames.numericColumnName(field.parent.fieldId, field.count);
                    values.put(columnName, columnValue);
                }
            } else {
                String columnName = ColumnNames.columnName(field.parent.fieldId, field.count);
                values.put(columnName, columnValue);
            }
        }

        //append the file extension
        if (info.source != null && importId.length() > 0 && imageSource.length() == 0
                ) {
            String cover = info.source + importId;
            if (!cover.toLowerCase().contains(".jpg")) {
                cover = cover + ".jpg";
            }
            if (FileCache.pathExists(cover)) {
                imageSource = "imported";
            }
        }
        if (imageSource.length() > 0) {
            String imagename = ColumnNames.columnName(5, 1);
            //imagepath contains a flag
            values.put(imagename, imageSource);
        }

        //look up assign value before inserting
        if (assignLookupValue.length() > 0) {
            // selectedIndex of 0 or more overrides AppInit.scanDuplicates. With index 1, a
            // duplicate gets "." and dupflag appended unless it already has a dot, so "Dune" with
            // dupflag 2 becomes "Dune.2", and the row is still inserted. Any other index skips the
            // row but returns true; when dupflag is 1 while loading with an import id, the
            // existing item's id is recorded so its cover is still copied.
            int assignIndex = AppInit.scanDuplicates;
            if (info.selectedIndex >= 0) {
                assignIndex = info.selectedIndex;
            }
            int dupflag = ShelfDialogs.lookupItemIdWith(cr, assignLookupValue, true, assignIndex, sortValue, info.callback2);
            if (dupflag > 0) {
                if (assignIndex == 1) {
                    //add dup to name
                    if (!assignLookupValue.contains(".")) {
                        assignLookupValue = assignLookupValue + "." + dupflag;
                    }
                } else {
                    //id, cannot be duplicate -- skip
                    long lookupId = -1;
                    if (dupflag == 1 && info.loading && importId.length() > 0) {
                        lookupId = ShelfDialogs.lookupItemIdLong(cr, assignLookupValue, true, assignIndex,
                                sortValue, true, info.callback2);
                        if (lookupId > 0) {
                            //substitute cover pointer with item Id
                            info.rows[rowIndex][0] = importId;
                            info.rows[rowIndex][1] = "" + lookupId;
                        }
                    }
                    Logger.logDebug("IMPORT ", "Duplicate " + assignLookupValue + " *" + dupflag + " ("
                            + importId + ") = " + lookupId
                    );
                    //return true if a match was found
                    return true;
                }
            }
            String columnName = ColumnNames.columnName(11, 1);
            values.put(columnName, assignLookupValue);
        }

        //order important simple adds
        String columnName = ColumnNames.columnName(7, 1);
        if (AppInit.setOwned && values.containsKey(columnName) != true) {
            values.put(columnName, "1");
        }
        columnName = ColumnNames.columnName(9, 1);
        if (AppInit.setWanted && values.containsKey(columnName) != true) {
            values.put(columnName, "1");
        }
        columnName = ColumnNames.columnName(8, 1);
        if (AppInit.setViewed && values.containsKey(columnName) != true) {
            values.put(columnName, "1");
        }

        columnName = ColumnNames.columnName(13, 1);
        if (AppInit.defaultFormat != null && AppInit.defaultFormat.length() > 0
                && values.containsKey(columnName) != true) {
            values.put(columnName, AppInit.defaultFormat);
        }

        columnName = ColumnNames.columnName(1, 1);
        if (info.sortOrder != null && info.sortOrder.length() > 0 && values.containsKey(columnName) != true) {
            values.put(columnName, info.sortOrder);
        }

        columnName = ColumnNames.columnName(2, 1);
        if (values.containsKey(columnName) != true) {
            if (assignLookupValue.length() == 0) {
                assignLookupValue = "new";
            }
            values.put(columnName, assignLookupValue);
        }

        long id = (long) 0;
        // info.callback2 is tried first. If it throws, it is closed and set to null, so every
        // later row in this import goes through the content provider. A non-positive id also falls
        // back to cr.insert, and the id is parsed from the returned URI.
        if (info.callback2 != null) {
            try {
                id = info.callback2.addItem(values);
            } catch (Exception exdb) {
                //id = 0 if no id
                Logger.logDebug("Import", "Closing quick DB:" + exdb.getMessage());
                try {
                    info.callback2.close();
                } catch (Exception ignore) {
                }
                info.callback2 = null;
            }
        }
        if (id <= 0) {
            //insert normally
            Uri result = cr.insert(ShelfContentProvider.itemUri, values);
            if (result != null) {
                id = ContentUris.parseId(result);
            }
        }
        if (id <= 0) {
            return false;
        }
        //substitute cover pointer with item Id
        info.rows[rowIndex][0] = importId;
        info.rows[rowIndex][1] = "" + id;
        Logger.logDebug("IMPORT ", "Added " + id + " (" + importId + ")");
        return true;
    }

    /**
     * Uses the same generation scheme as saveImportAsync; callback.finish runs after the read
     * whether it succeeded or not, with any error in callback.errorMessage and info.filter.
     */
    public static void readImportAsync(final Context context, final String path, final SearchState state, final SyncCallback callback) {
        callback.requestId = ++ImportHelper.importGeneration;
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                ImportHelper.readImportFile(path, state, callback, context);
                callback.finish();
            }
        }, "ImportRead");
        thread.start();
    }

    /**
     * Works in two passes: the first opens the source only to read its first line and pick the
     * format, then closes it; the second reopens it for the parser. "content:" paths are opened
     * through the ContentResolver and get no byte sniffing. Stores the path in info.sortKey so
     * runSaveImport can read it again. Errors and cancellation end the method quietly; the outcome
     * is left in callback.errorMessage and info.filter.
     */
    public static void readImportFile(String path, SearchState info, SyncCallback callback, Context context) {
        String defaultEncoding;
        InputSource input = null;
        if (info == null) {
            callback.errorMessage = "internal error: no data supplied";
            return;
        }
        info.sortKey = path;
        BufferedReader reader = null;
        String line = null;

        //Try reading and detecting
        if (info.resultCount == 1) {
            defaultEncoding = "UTF-16";
        } else {
            defaultEncoding = "UTF-8";
        }
        File file = null;
        boolean skipBom = false;	// a UTF-8 byte order mark is no text for either pass
        String lower = path.toLowerCase();
        try {
            if (lower.startsWith("content:")
                    ) {
                reader = new BufferedReader(
                        new InputStreamReader(context.getContentResolver().openInputStream(Uri.parse(path)), defaultEncoding));
            } else {
                file = new File(path);
                if (!file.exists()) {
                    throw new Exception("file not found");
                }
                int type = detectFileType(file);
                if (type == 16) {
                    defaultEncoding = "UTF-16";
                    info.resultCount = 1;
                }
                // When the leading bytes match the UTF-8 marker, three bytes are skipped from the
                // stream in both passes, so the marker never reaches the first line or the parser.
                skipBom = type == 8;
                FileInputStream fin = new FileInputStream(file);
                if (skipBom) fin.skip(3);
                reader = new BufferedReader(
                        new InputStreamReader(fin, defaultEncoding));
            }

            line = reader.readLine();
            if (line == null)
                throw new Exception("no data in file");
            // The first matching test wins, so order matters. For example, "\"Time: 10\",x" is
            // delimited because the quote test precedes the colon test, and "*Dune, Herbert" is
            // starred because the star test precedes the plain comma test.
            if (line.startsWith("<") || lower.endsWith(".xml")) {
                info.itemCount = 3;
            } else if (lower.endsWith(".csv")) {
                info.itemCount = 1;
            } else if (line.contains("\t")) {
                info.itemCount = 2;
            } else if (line.startsWith("\"") && line.contains(",")) {
                info.itemCount = 1;
            } else if (line.contains(":")) {
                info.itemCount = 5;
            } else if (line.startsWith("*")) {
                info.itemCount = 6;
            } else if (line.contains(",")) {
                info.itemCount = 1;
            } else {
                info.itemCount = 4;
            }
        } catch (Exception e) {
            Logger.logDebug("import error", " read file header failed " + e.getMessage());
            e.printStackTrace();
            callback.errorMessage = e.getMessage();
            info.filter = callback.errorMessage;
            return;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                }
            }
        }
        // A superseded job stops before parsing and sets no error.
        if (callback.requestId != importGeneration) {
            return;
        }

        //Continue processing file according to type
        try {
            if (lower.startsWith("content:")
                    ) {
                input = new InputSource(new InputStreamReader(
                        context.getContentResolver().openInputStream(Uri.parse(path)), defaultEncoding));
            } else {
                FileInputStream fin = new FileInputStream(file);
                if (skipBom) fin.skip(3);
                input = new InputSource(new InputStreamReader(
                        fin, defaultEncoding));
            }
            //finish parsing input stream
            switch (info.itemCount) {
                case 1:
                    parseDelimited(info, input);
                    break;
                case 2:
                    parseTabbed(info, input);
                    break;
                case 3:
                    parseXml(info, input);
                    break;
                case 4:
                    parsePlain(info, input);
                    break;
                case 5:
                    parseColon(info, input);
                    break;
                case 6:
                    parseStarred(info, input);
                    break;
            }
            if (info.filter != null) {
                throw new Exception(info.filter);
            }
        } catch (Exception e) {
            Logger.logDebug("import error", " read file data failed " + e.getMessage());
            e.printStackTrace();
            callback.errorMessage = e.getMessage();
            info.filter = callback.errorMessage;
            return;
        } finally {
            // Closing the character stream also closes the file or content stream beneath it.
            if (input != null) {
                try {
                    input.getCharacterStream().close();
                } catch (Exception ex2) {
                }
            }
        }
        if (callback.requestId != importGeneration) {
            return;
        }
        return;
    }

    /**
     * Reads the first two bytes and classifies them; any read failure gives 0, which leaves the
     * default encoding in place and skips nothing.
     */
    private static int detectFileType(final File file) {
        FileInputStream fis = null;
        int type = 0;
        try {
            fis = new FileInputStream(file);
            byte[] b = new byte[2];
            fis.read(b, 0, 2);
            type = detectBytesType(b);
        } catch (Exception ex) {
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex) {
                }
            }
        }
        return type;
    }

    //returns 16 for the UTF-16 markers (and FD:FD), 8 for the UTF-8 BOM, else 0
    private static int detectBytesType(byte[] b) {
        //for detecting unicode and encoding from first 2 bytes of file
        int type = 0;
        // Fewer than two bytes give 0; the result is also logged with the two byte values.
        if (b == null || b.length < 2) {
            return type;
        }
        if (b[0] == utf16BeBom[0] && b[1] == utf16BeBom[1]) {
            type = 16;
        }
        if (b[0] == utf16LeBom[0] && b[1] == utf16LeBom[1]) {
            type = 16;
        }
        if (b[0] == altMarker[0] && b[1] == altMarker[1]) {
            type = 16;
        }
        if (b[0] == utf8Bom[0] && b[1] == utf8Bom[1]) {
            type = 8;
        }
        Logger.logDebug("READ IMPORT FILE", "start=" + b[0] + "," + b[1] + " = " + type);
        return type;
    }
    //endregion
}
