/*
 * Android content provider that maps content URIs for shelves, items, value columns, codes, images
 * and search suggestions onto three stores: ItemDatabase2, ItemDatabase and ValueStore. onCreate
 * calls initUris, which rebuilds the public URIs and MIME types from the inherited authority and
 * fills uriMatcher with numeric codes. Each of delete, insert, query and update calls
 * ensureHelpers, matches the URI to a code and dispatches to one store method. Writes then
 * broadcast through ContentResolver.notifyChange, on the request URI and on a row URI built from
 * the id the store returned. Query cursors register for notifications on their own URI, and
 * openFile serves image files from the file cache.
 */
package com.evvinia.lib.shelfapps;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.evvinia.lib.centraldata.PackageContentProvider;
import com.evvinia.lib.utility.FileCache;
import com.evvinia.lib.utility.Logger;
import com.evvinia.lib.utility.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;

public class ShelfContentProvider extends PackageContentProvider
{
    public ShelfContentProvider()
    {
    }

    /**
     * Called at the start of delete, insert, query and update so the stores exist before any
     * dispatch; AppInit.init runs on every call, while each store is created only while its field
     * is still null, so later calls reuse the same instances.
     */
    public void ensureHelpers(Context context)
    {
        // just in case
        AppInit.init(context);

        if (shelfStore == null)
        {
            this.shelfStore = new ItemDatabase2(context);
        }

        if (itemStore == null)
        {
            this.itemStore = new ItemDatabase(context);
        }

        if (valueStore == null)
        {
            this.valueStore = new ValueStore(context);
        }
    }

    /**
     * Stores built lazily by ensureHelpers and not in onCreate, so they are null until the first
     * data operation.
     */
    protected ItemDatabase itemStore;
    protected ItemDatabase2 shelfStore;
    protected ValueStore valueStore;

    /**
     * Built at class load from the inherited authority and mimeTypeBase; initUris reassigns this
     * and every URI and type below, so code reading them before onCreate runs sees the class-load
     * values.
     */
    public static Uri shelfUri = Uri.parse("content://" + authority + "/shelf");
    protected static String shelfDirType = "vnd.android.cursor.dir/" + mimeTypeBase + ".shelf";
    protected static String shelfItemType = "vnd.android.cursor.item/" + mimeTypeBase + ".shelf";

    public static Uri itemUri = Uri.parse("content://" + authority + "/item");
    protected static String itemDirType = "vnd.android.cursor.dir/" + mimeTypeBase + ".item";
    protected static String itemItemType = "vnd.android.cursor.item/" + mimeTypeBase + ".item";

    public static Uri valueUri = Uri.parse("content://" + authority + "/value");
    protected static String valueDirType = "vnd.android.cursor.dir/" + mimeTypeBase + ".value";
    protected static String valueItemType = "vnd.android.cursor.item/" + mimeTypeBase + ".value";

    public static Uri valuesUri = Uri.parse("content://" + authority + "/values");
    protected static String valuesDirType = "vnd.android.cursor.dir/" + mimeTypeBase + ".values";
    protected static String valuesItemType = "vnd.android.cursor.item/" + mimeTypeBase + ".values";

    public static Uri codesUri = Uri.parse("content://" + authority + "/codes");
    protected static String codesDirType = "vnd.android.cursor.dir/" + mimeTypeBase + ".codes";

    public static Uri imagesUri = Uri.parse("content://" + authority + "/images");
    protected static String imagesItemType = "vnd.android.cursor.item/" + mimeTypeBase + ".images";

    /**
     * Takes the return value of initAuthority, so when that returns false the next initUris call
     * rebuilds every URI and the matcher again.
     */
    protected static boolean initialized = false;

    protected void initUris()
    {
        if (initialized)
        {
            return;
        }

        initialized = initAuthority();

        shelfUri = Uri.parse("content://" + authority + "/shelf");
        shelfDirType = "vnd.android.cursor.dir/" + mimeTypeBase + ".shelf";
        shelfItemType = "vnd.android.cursor.item/" + mimeTypeBase + ".shelf";

        itemUri = Uri.parse("content://" + authority + "/item");
        itemDirType = "vnd.android.cursor.dir/" + mimeTypeBase + ".item";
        itemItemType = "vnd.android.cursor.item/" + mimeTypeBase + ".item";

        valueUri = Uri.parse("content://" + authority + "/value");
        valueDirType = "vnd.android.cursor.dir/" + mimeTypeBase + ".value";
        valueItemType = "vnd.android.cursor.item/" + mimeTypeBase + ".value";

        valuesUri = Uri.parse("content://" + authority + "/values");
        valuesDirType = "vnd.android.cursor.dir/" + mimeTypeBase + ".values";
        valuesItemType = "vnd.android.cursor.item/" + mimeTypeBase + ".values";

        codesUri = Uri.parse("content://" + authority + "/codes");
        codesDirType = "vnd.android.cursor.dir/" + mimeTypeBase + ".codes";

        imagesUri = Uri.parse("content://" + authority + "/images");
        imagesItemType = "vnd.android.cursor.item/" + mimeTypeBase + ".images";

        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(authority, "shelf", 1);
        uriMatcher.addURI(authority, "shelf/#", 2);

        uriMatcher.addURI(authority, "item", 11);
        uriMatcher.addURI(authority, "item/#", 12);

        uriMatcher.addURI(authority, "value", 21);
        uriMatcher.addURI(authority, "value/#", 22);
        uriMatcher.addURI(authority, "value/#/#", 23);

        uriMatcher.addURI(authority, "values", 31);
        uriMatcher.addURI(authority, "values/#", 32);

        uriMatcher.addURI(authority, "codes", 41);
        uriMatcher.addURI(authority, "codes/*", 41);

        uriMatcher.addURI(authority, "images/*", 42);

        uriMatcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_QUERY, 50);
        uriMatcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", 50);

        Logger.logDebug("ContentProvider", "init from " + authority + " ,  , " + mimeTypeBase + " , " + baseUri.toString());
    }

    /**
     * Returns 1 when the store call yields a non-negative id, 0 otherwise, and -1 for unmatched
     * URIs. For values/# commands it returns the store's own result with no notification.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        ensureHelpers(getContext());

        long id = -1;
        long id2 = 0;
        int parentId = 0;
        int count = 0;
        Uri pointer = null;

        switch (uriMatcher.match(uri))
        {
            case 2: // shelf/#
                pointer = shelfUri;
                id = Long.parseLong(uri.getPathSegments().get(1));
                // A full delete is requested only when the first selection argument equals
                // "delete" ignoring case; any other or missing argument passes false to
                // removeFromShelf.
                boolean deleteAll = (selectionArgs != null && selectionArgs.length > 0 && selectionArgs[0].equalsIgnoreCase("delete"));
                id2 = shelfStore.removeFromShelf(id, valueStore, deleteAll);
                break;
            case 12: // item/#
                pointer = itemUri;
                id = Long.parseLong(uri.getPathSegments().get(1));
                id2 = itemStore.deleteItem(id,valueStore);
                break;
            case 22: // value/#
                pointer = valueUri;
                parentId = Integer.parseInt(uri.getPathSegments().get(1));
                id2 = valueStore.deleteColumnValues(parentId);
                // Setting id to 0 makes a store result of 0 suppress the extra row notification
                // below, because id2 must differ from id.
                id = 0;
                break;
            case 23: // value/#/#
                pointer = valueUri;
                parentId = Integer.parseInt(uri.getPathSegments().get(1));
                id = Long.parseLong(uri.getPathSegments().get(2));
                id2 = valueStore.reassignValue(parentId, id);
                break;
            // Here selection carries a command marker rather than a SQL clause: "?DU" runs
            // migrateIfNeeded and "?DC" runs applyTemplate with the selection args. The parent
            // path segment is not read, and nothing is notified.
            case 32: // values/#
                if(selection != null && selection.equalsIgnoreCase("?DU"))
                {
                    return valueStore.migrateIfNeeded();
                }
                else if(selection != null && selection.equalsIgnoreCase("?DC"))
                {
                    return valueStore.applyTemplate(selectionArgs);
                }
                return -1;
            default:
                return -1;
        }

        getContext().getContentResolver().notifyChange(uri, null);
        // A second notification goes to the row named by the store's result when it is
        // non-negative and differs from the URI id. For example, deleting value/5/7 where
        // reassignValue returns 9 notifies .../value/5/9; parentId inserts its segment only when
        // positive.
        if (pointer != null && id2 >= 0 && id2 != id)
        {
            Uri outUri = pointer;
            if (parentId > 0)
            {
                outUri = ContentUris.withAppendedId(pointer, parentId);
            }
            Uri notifyUri = ContentUris.withAppendedId(outUri, id2);
            getContext().getContentResolver().notifyChange(notifyUri, null);
        }

        if (id2 >= 0)
        {
            return 1;
        }

        return count;
    }

    @Override
    public String getType(Uri uri)
    {
        // getType never touches the stores. Every match code has a type, and only unmatched URIs
        // throw.
        switch (uriMatcher.match(uri))
        {
            case 1:
                return shelfDirType;
            case 11:
                return itemDirType;
            case 21:
                return valueDirType;
            case 22:
                return valueItemType;
            case 23:
                return valueItemType;
            case 31:
                return valuesDirType;
            case 32:
                return valuesItemType;
            case 41:
                return codesDirType;
            case 42:
                return imagesItemType;
            case 2:
                return shelfItemType;
            case 12:
                return itemItemType;
            case 50:
                return SearchManager.SUGGEST_MIME_TYPE;
            default:
                throw new IllegalArgumentException("Unknown (type) URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        // Returns the row URI of the new or found record; an id of 0 or less ends in SQLException.
        ensureHelpers(getContext());

        long id = 0;
        Uri pointer = null;
        String colTitle = null;
        int parentId = 0;

        switch (uriMatcher.match(uri))
        {
            case 22: // value/#
                // Value and shelf inserts both need a "_title" entry; it is trimmed before the
                // lookup, so titles that differ only by surrounding spaces reach the store as the
                // same key.
                if (values != null && values.containsKey("_title"))
                {
                    colTitle = values.getAsString("_title").trim();
                }
                else
                {
                    throw new IllegalArgumentException("title not provided");
                }

                parentId = Integer.parseInt(uri.getPathSegments().get(1));
                id = valueStore.ensureValue(parentId, colTitle);
                // The pointer already carries the parent column id, so a success notifies and
                // returns .../value/<parentId>/<id>.
                pointer = ContentUris.withAppendedId(valueUri, parentId);

                break;
            case 1: // shelf
                if (values != null && values.containsKey("_title"))
                {
                    colTitle = values.getAsString("_title").trim();
                }
                else
                {
                    throw new IllegalArgumentException("title not provided");
                }

                // lookupByKey returns the shelf row for this title, and that id forms the returned
                // URI.
                id = shelfStore.lookupByKey(colTitle, valueStore);
                pointer = shelfUri;
                break;
            case 11: // item
            // Both item paths add a new item; the number in item/# is not read.
            case 12: // item/#
                id = itemStore.addItem(values);

                // When the new item names a shelf_id, that shelf's row URI is notified as well, so
                // observers of the shelf see the added item.
                if (id > 0 && values.containsKey("shelf_id"))
                {
                    long shelfId = values.getAsLong("shelf_id");
                    Uri notifyUri = ContentUris.withAppendedId(shelfUri, shelfId);
                    getContext().getContentResolver().notifyChange(notifyUri, null);
                }

                pointer = itemUri;
                break;

            default:
                throw new IllegalArgumentException("Unknown (insert) URI " + uri);
        }
        // For example, a shelf insert whose lookup returns 4 notifies and returns .../shelf/4; any
        // id of 0 or less raises SQLException.
        if (id > 0)
        {
            Uri notifyUri = ContentUris.withAppendedId(pointer, id);
            getContext().getContentResolver().notifyChange(notifyUri, null);
            return notifyUri;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public boolean onCreate()
    {
        Logger.logVerbose("CONTENTPROVIDER", "Init");
        // The base onCreate runs before initUris builds URIs from the authority; the stores are
        // not built here.
        super.onCreate();
        AppInit.init(getContext());
        AppInit.scheduleAlarms(getContext());

        initUris();

        Logger.logVerbose("CONTENTPROVIDER", "Init finished");
        return true;
    }

    /**
     * The requested mode is ignored, and the file is always opened read-only; a null from
     * openImageFile becomes FileNotFoundException.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        File file = openImageFile(uri, mode);
        if (file == null)
        {
            throw new FileNotFoundException("No image for " + uri);
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        // A null cursor is returned as-is for a codes flag other than "1" or "2", or whenever a
        // store returns null.
        Cursor cursor = null;

        ensureHelpers(getContext());

        int parentId = 0;
        long id = 0;

        switch (uriMatcher.match(uri))
        {
            case 1: // shelf
                cursor = shelfStore.queryItems(selection, selectionArgs);
                break;
            case 32: // values/#
                parentId = Integer.parseInt(uri.getPathSegments().get(1));
                cursor = valueStore.queryValuesByColumn(parentId);
                break;
            case 22: // value/#
                parentId = Integer.parseInt(uri.getPathSegments().get(1));
                cursor = valueStore.queryValueCounts(parentId);
                break;
            case 41: // codes, codes/*
                String flags = null;

                // For "codes" the segment list has one entry, so flags stays null and searchByCode
                // uses selection and its args. With "codes/1" or "codes/2", lookupByCode gets the
                // selection alone, with false or true respectively.
                if (uri.getPathSegments().size() >= 2)
                {
                    flags = uri.getPathSegments().get(1);
                }

                if (flags == null || flags.length() == 0)
                {
                    cursor = itemStore.searchByCode(selection, selectionArgs);
                }
                else
                {
                    if (flags.equalsIgnoreCase("1"))
                    {
                        cursor = itemStore.lookupByCode(selection, false);
                    }
                    else if (flags.equalsIgnoreCase("2"))
                    {
                        cursor = itemStore.lookupByCode(selection, true);
                    }
                }
                break;
            case 50: // search suggestions
                AppInit.init(getContext());

                // For the bare suggestion path with no trailing segment, getLastPathSegment
                // returns the path name itself, and that is what gets searched. The limit defaults
                // to "100" when the request sets none.
                String query = uri.getLastPathSegment();
                String limit = uri.getQueryParameter(SearchManager.SUGGEST_PARAMETER_LIMIT);
                if (limit == null || limit.length() == 0)
                {
                    limit = "100";
                }
                cursor = itemStore.quickSearch(query, limit);
                break;
            case 11: // item
                cursor = itemStore.queryItemList(selection, selectionArgs);
                break;
            case 12: // item/#
                // The row id is parsed as an int and then widened to long for getItemDetails.
                id = Integer.parseInt(uri.getPathSegments().get(1));
                cursor = itemStore.getItemDetails(id);

                break;
            default:
                Logger.logDebug("ContentProvider", "unknown query" + uri.toString());
                throw new IllegalArgumentException("Unknown (query) URI " + uri);
        }
        if (cursor != null)
        {
            // Make sure that potential listeners are getting notified
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        long id = -1;
        long id2 = 0;
        int parentId = 0;
        Uri pointer = null;
        int count = 0;

        ensureHelpers(getContext());

        int uriType = uriMatcher.match(uri);

        switch (uriType)
        {
            case 2: // shelf/#
                pointer = shelfUri;

                id2 = Long.parseLong(uri.getPathSegments().get(1));
                // Shelf and value updates read "_title" from values and trim it; id2 is the row id
                // from the URI and id is the id the store reports.
                String colTitle = values.getAsString("_title").trim();
                id = shelfStore.lookupByIdAndKey(id2, colTitle, valueStore);
                break;
            case 12: // item/#
                pointer = itemUri;
                id2 = Long.parseLong(uri.getPathSegments().get(1));
                id = itemStore.saveItem(id2, values);
                break;
            case 23: // value/#/#
                pointer = valueUri;
                parentId = Integer.parseInt(uri.getPathSegments().get(1));
                id2 = Long.parseLong(uri.getPathSegments().get(2));
                colTitle = values.getAsString("_title").trim();
                id = valueStore.updateValueWithPath(parentId, id2, colTitle);
                break;
            case 1: // shelf
            case 11: // item
                break;
            default:
                throw new IllegalArgumentException("Unknown (update) URI " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        // When the store reports a different row, that row's URI is notified, e.g. value/3/10
        // updated to row 12 notifies .../value/3/12. Otherwise the request URI is notified a
        // second time.
        if (pointer != null && id > 0 && id != id2)
        {
            Uri outUri = pointer;
            if (parentId > 0)
            {
                outUri = ContentUris.withAppendedId(pointer, parentId);
            }
            Uri notifyUri = ContentUris.withAppendedId(outUri, id);
            getContext().getContentResolver().notifyChange(notifyUri, null);
        }
        else
        {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        if (id > 0)
        {
            return 1;
        }

        return count;
    }

    /**
     * Notifies the five collection URIs so observers of any list refresh; a resolver notifies
     * descendant URIs, so row-level observers registered with descendants enabled also hear it.
     */
    public static void notifyUris(ContentResolver resolver)
    {
        resolver.notifyChange(itemUri, null);
        resolver.notifyChange(shelfUri, null);
        resolver.notifyChange(valueUri, null);
        resolver.notifyChange(valuesUri, null);
        resolver.notifyChange(codesUri, null);
    }

    /**
     * Turns an images URI into a cache file, or returns null when the file is missing or any step
     * throws. "/images/42" becomes cache file "42.jpg", "/images/0" becomes "temp.jpg" and
     * "/images/-5" becomes "temp_5.jpg". Names already ending in ".jpg" are used unchanged.
     */
    private File openImageFile(Uri uri, String mode)
    {
        AppInit.init(getContext());
        
        try
        {
            // open file from uri
            String path = uri.getPath();

            // strip the leading "/images/"
            if (path.toLowerCase().startsWith("/" + "images".toLowerCase()))
            {
                // Eight characters cover "/images/" including the trailing slash, leaving only the
                // name or relative path.
                path = path.substring(8);
            }
            
            if(path.equals("0"))
            {
                path = "temp";
            }
            if(path.startsWith("-"))
            {
                path = "temp_" + path.substring(1);
            }
            Logger.logDebug("Content", "Image Requested: " + path);

            File file = null;

            // A remaining slash means a nested path, which StringUtils.resolvePath turns into a
            // full path instead of a cache lookup.
            if (path.contains("/"))
            {
                file = new File(StringUtils.resolvePath(path, true));
            }
            else
            {
                if (path.toLowerCase().endsWith(".jpg"))
                {
                    file = FileCache.getCacheFile(path);
                }
                else
                {
                    file = FileCache.getCacheFile(path + ".jpg");
                }
            }

            if (file != null && file.exists())
            {
                return file;
            }
        }
        catch (Exception ex)
        {
            Logger.logVerbose("Content", "OpenFile Error: " + ex.getMessage());
        }

        return null;
    }


    /**
     * Convenience wrapper for callers that have a Context rather than a ContentResolver.
     */
    public static void notifyUrisChanged(Context context)
    {
        ShelfContentProvider.notifyUris(context.getContentResolver());
    }


}
