/*
 * Shows the items of one shelf in a GridView that works either as a one-column list or as a
 * thumbnail grid, or shows all items when shelfId is -1. Rows come from a content-provider cursor
 * that a background CursorLoadTask queries, and setViewValue binds them field by field. Dialogs,
 * scans and background jobs report back through SyncCallback objects, and handleCallback
 * dispatches on their code. Multi-select mode keeps adapter positions in selectedPositions, and
 * that set drives the options menu, the action bar and every bulk action. Lookups, image reloads
 * and bulk updates run off the UI thread, report progress as 10151 and finish as 10150, and stop
 * or are ignored once LookupHelper.lookupId moves past their requestId.
 */
package com.evvinia.lib.shelfapps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.evvinia.lib.centraldata.AppPrefs;
import com.evvinia.lib.utility.AndroidHelper;
import com.evvinia.lib.utility.ContextHolder;
import com.evvinia.lib.utility.CursorUtils;
import com.evvinia.lib.utility.DateFormats;
import com.evvinia.lib.utility.FileCache;
import com.evvinia.lib.utility.Language;
import com.evvinia.lib.utility.Logger;
import com.evvinia.lib.utility.NetUtils;
import com.evvinia.lib.utility.NetworkChecker;
import com.evvinia.lib.utility.PathUtils;
import com.evvinia.lib.utility.ServerSession;
import com.evvinia.lib.utility.StringUtils;
import com.evvinia.lib.utility.SyncCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ad.mediation.AdManager;
import app.theme.InstanceState;
import app.theme.ThemeManager;

/**
 * Serves as its own view binder, item-click listener and long-click listener. Rows whose _id is -1
 * are shelf rows, which open a nested ShelfItems; every other row is an item that opens the
 * editor.
 */
public class ShelfItems extends BaseShelfActivity implements SimpleCursorAdapter.ViewBinder, AdapterView.OnItemClickListener, View.OnLongClickListener {

    /**
     * Key for View.setTag(int, Object) that holds the row title. onCreate sets it once from a view
     * id, and zero means it has not been set yet.
     */
    private static int titleTagKey;
    /**
     * Key under which bindTags stores the shelf_id of a shelf row or the _id of an item row. It is
     * set in onCreate the same way as titleTagKey.
     */
    private static int shelfTagKey;
    /**
     * Shared by every instance of the screen. onCreate and onResume replace its session, and
     * addItemByType and the 10125 scan branch pass it on to ItemActions.
     */
    protected static ContextHolder sharedState = new ContextHolder();
    /**
     * Static image loader shared by all instances. onCreate and onResume point its handler at the
     * current activity's handler, so that image results reach the screen the user is looking at.
     */
    protected static ImageLoader imageCache = new ImageLoader(2, null);

    /**
     * Only read by buildActionBar, where a value of 2 switches the scan button's label to the
     * scan-search text.
     */
    protected int viewMode = 0;

    /**
     * A value of -1 means the screen shows all items, and queryItems then applies no shelf filter.
     * Otherwise it is the shelf id matched in the query, and it is saved under "shelfID".
     */
    protected long shelfId = -1;
    protected String shelfName = "";
    protected String subtitle = "";

    /**
     * When not empty, openNewItemEditor sends it as both the code and the title of the new item.
     * It survives configuration changes under the key "code".
     */
    protected String lookupCode = "";

    /**
     * The same GridView serves both layouts. applyGridLayout gives it one stretched column in list
     * mode and AUTO_FIT columns of thumbWidth in grid mode.
     */
    protected GridView listView = null;

    protected SimpleCursorAdapter adapter = null;

    /**
     * Passed to ItemActions.addScannedItem for each code scanned in the 10125 batch loop. The scan
     * button and the multi-scan menu reset it to 0.
     */
    protected int scanMode = 0;
    /**
     * True while a lookup, image reload or bulk update is running. The bind methods then show
     * image placeholders instead of loading images, and onResume shows the progress dialog again.
     */
    protected boolean inLookupList = false;
    /**
     * Only created when useProgressDialog is true. When it is null, showSearchProgress shows the
     * inline prg_items spinner instead.
     */
    protected ProgressDialog progressDialog = null;
    protected boolean useProgressDialog = false;
    /**
     * Reused across runs. Cancelling it calls cancelLookup, and onPause dismisses it and sets it
     * to null, so that showLookupProgress builds a fresh one when the screen comes back.
     */
    protected AlertDialog lookupDialog = null;
    /**
     * Both callbacks survive a configuration change through saveState and restoreState.
     */
    protected SyncCallback pendingRequest = null;
    /**
     * Set from ItemActions.restoreScan and ItemActions.handleScanResult, and cleared when the
     * 10172 scan result is processed.
     */
    protected SyncCallback pendingCallback = null;

    /**
     * True for the single-column list, false for the grid. createAdapter reads it to pick the row
     * layout, so a change only takes effect once the adapter is rebuilt.
     */
    protected Boolean inListView = true;
    /**
     * Borrower name used by the loan-out scan loop (request 10194). Each scanned code gets this
     * name, and the scanner restarts for as long as the name is not empty.
     */
    protected String loanedTo = "";
    /**
     * While true, the checkboxes are shown, clicks toggle the selection instead of opening a row,
     * and the back and home actions leave multi-select mode before anything else.
     */
    protected boolean inMultiMode = false;
    /**
     * Maps an adapter position to the checkbox view that was last bound for it. toggleSelection
     * uses it to tick or untick a single box without redrawing the whole grid.
     */
    protected SparseArray<View> checkViews = new SparseArray<View>();
    /**
     * Adapter positions, not ids. They are turned into ids, titles and codes only when an action
     * runs, through collectSelected, which reads each position from the current cursor.
     */
    protected ArrayList<Integer> selectedPositions = new ArrayList<Integer>();
    /**
     * Index into FieldConstants.gridSizes. setGridSize clamps negative values to 0 and recomputes
     * the thumbnail size from the chosen row.
     */
    private int gridSize = AppInit.gridSize;
    /**
     * Pixel sizes used by the grid cells. They start at fixed defaults and setGridSize replaces
     * them with dp-converted values from FieldConstants.gridSizes.
     */
    private int thumbWidth = 75;
    private int thumbHeight = 95;
    private int thumbTextSize = 12;
    /**
     * 1 when AppInit.useShelfSort stores the view mode per shelf, 0 when one global grid size is
     * used, and -1 until onCreate sets it.
     */
    private int gridPrefMode = -1;
    /**
     * Id of the item most recently added by type. When a 10130 image result for this id is not
     * displayed, the list is reloaded once and the id is reset to -1.
     */
    private long pendingItemId = -1;
    /**
     * Built during construction, so handler must already be assigned then. A null handler makes
     * ContentObserver deliver onChange on the notifying thread.
     */
    protected ListContentObserver listObserver = new ListContentObserver(handler);

    /**
     * Runs after the lookup confirmation (10231) returns 1. In multi-select mode it looks up only
     * the selected rows; otherwise it first asks whether to look up all items or only the empty
     * ones.
     */
    private void lookupFromSelection() {
        if (this.inMultiMode) {
            this.lookupSelectedItems();
        } else {
            this.showLookupMenu();
        }
    }

    /**
     * Clears inLookupList before dismissing, so that the rows bound afterwards load their images
     * again. dismiss can throw IllegalArgumentException when the dialog's window is no longer
     * attached, and that exception is ignored.
     */
    private void dismissLookupDialog() {
        this.inLookupList = false;
        AndroidHelper.setProgressVisible(this, false);
        if (this.lookupDialog != null) {
            try {
                this.lookupDialog.dismiss();
            } catch (IllegalArgumentException ia) {
            }
        }
    }

    /**
     * Undoes showSearchProgress: it hides the grid when the adapter has no rows and puts back the
     * "no results" text that replaced the searching text. It needs a non-null adapter.
     */
    private void hideListLoading() {
        AndroidHelper.setProgressVisible(this, false);
        int count = this.adapter.getCount();
        this.findViewById(R.id.items_listview).setVisibility(count == 0 ? View.GONE : View.VISIBLE);
        TextView emptyView = (TextView) this.findViewById(R.id.list_empty);
        String emptyText = Language.getTranslation(this, ShelfAppResourceIds.no_results);
        emptyView.setText(emptyText);
        this.findViewById(R.id.prg_items).setVisibility(View.GONE);
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
    }

    /**
     * Builds the add menu with three entries, plus a fourth "add shelf" entry inside a real shelf
     * (shelfId > 0). In the 10202 case, index 0 opens the editor, 1 the type dialog, 2 the lookup
     * list and 3 the new-shelf dialog.
     */
    private void showAddMenu() {
        String[] items = new String[this.shelfId > 0 ? 4 : 3];
        items[0] = Language.getTranslation(this, ShelfAppResourceIds.menu_add_item);
        items[1] = Language.getTranslation(this, ShelfAppResourceIds.menu_add_type);
        items[2] = Language.getTranslation(this, ShelfAppResourceIds.menu_find_add);
        if (this.shelfId > 0) {
            items[3] = Language.getTranslation(this, ShelfAppResourceIds.menu_add_shelf);
        }

        SyncCallback callback = new SyncCallback(0, 10202, "", handler);
        dialog = AndroidHelper.showItemsDialog(this, Language.getTranslation(this, ShelfAppResourceIds.menu_add), items, callback);
    }

    /**
     * Opens the editor on item id 0 for a new item, filling the code and title from lookupCode
     * when one is set. Raising lookupId stops a running reloadImages loop at its next check and
     * makes onLookupFinished ignore older completions.
     */
    private void openNewItemEditor() {
        Uri itemUri = ContentUris.withAppendedId(ShelfContentProvider.itemUri, 0);
        Intent intent = new Intent(Intent.ACTION_EDIT, itemUri);
        intent.putExtra("shelf", this.shelfName);
        String code = this.lookupCode;
        if (code != null && code.length() > 0) {
            intent.putExtra("code", this.lookupCode);
            intent.putExtra("_title", this.lookupCode);
        }
        // Every child activity started with 10264 returns through handleActivityResult, which
        // reloads the list and calls onReturnFromChild.
        LookupHelper.lookupId++;
        startActivityForResult(intent, 10264);
    }

    /**
     * Opens the lookup-list screen for the current shelf. It also raises lookupId and uses request
     * 10264, so the list is reloaded on return.
     */
    private void openLookupList() {
        Intent intent = new Intent(this, ShelfListLookup.class);
        intent.putExtra("shelf", this.shelfName);
        intent.putExtra("shelf_id", this.shelfId);
        LookupHelper.lookupId++;
        startActivityForResult(intent, 10264);
    }

    /**
     * The text input accepts numbers only when AppInit.allNumberInputs is set. The entered value
     * goes to addItemByType through callback 10147.
     */
    private void showAddItemTypeDialog() {
        dialog = AndroidHelper.showTextInputDialog(this, 2, AppInit.allNumberInputs, Language.getTranslation(this, ShelfAppResourceIds.dlg_add_item_type_title), Language.getTranslation(this, ShelfAppResourceIds.dlg_add_item_type_msg), new SyncCallback(0, 10147, "", handler));
    }

    /**
     * The entered name returns as callback 10101 and is created by createShelf below the current
     * shelf.
     */
    private void showNewShelfDialog() {
        dialog = AndroidHelper.showTextInputDialog(this, 3, false, Language.getTranslation(this, ShelfAppResourceIds.dlg_new_shelf_title), Language.getTranslation(this, ShelfAppResourceIds.dlg_new_shelf_msg), new SyncCallback(0, 10101, "", handler));
    }

    /**
     * Opens the custom sort-column picker. Its result code 10240 only reloads the list.
     */
    private void openSortColumns() {
        Intent intent = new Intent(this, SortColumnsSelect.class);
        intent.putExtra("shelf", this.shelfName);
        intent.putExtra("shelf_id", this.shelfId);
        LookupHelper.lookupId++;
        startActivityForResult(intent, 10240);
    }

    /**
     * Sends one of three scopes to the export screen. In multi-select mode it sends the selected
     * ids; with all items shown it sends every id in the cursor; inside a shelf it sends the shelf
     * id and name with an empty id list. For example, selected rows with ids 14 and 30 give the
     * list "14,30".
     */
    private void exportSelectedItems() {
        List<Long> items = new ArrayList<Long>();
        String selText = Language.getTranslation(this, ShelfAppResourceIds.txt_selected_items).replace("{items}", Language.getTranslation(this, ShelfAppResourceIds.nameof_items));
        // -998 is the shelf id passed whenever the export is driven by an id list instead of by a
        // shelf. Only the shelf branch below replaces it.
        long shelfId = -998;
        if (this.inMultiMode) {
            // Returns without any message when nothing is selected or when the only selection is a
            // shelf row.
            if (this.isSingleNewSelected() || this.isSelectionEmpty()) {
                return;
            }
            items = new ArrayList<Long>();
            this.collectSelected(items, new ArrayList<String>(), new ArrayList<String>());
            if (items.size() == 0) {
                Logger.showToastForText(this, Language.getTranslation(this, ShelfAppResourceIds.error_no_multi).replace("{items}", Language.getTranslation(this, ShelfAppResourceIds.nameof_items)));
                this.clearSelection(true);
                return;
            }
        } else if (this.shelfId == -1) {
            // With every item shown, the ids are read from the adapter's current cursor, so any
            // sort or filter in force decides what is exported.
            items = ExportDialogs.collectIds(this.adapter.getCursor());
        } else {
            selText = this.shelfName;
            shelfId = this.shelfId;
        }
        // Joins the ids with commas and no spaces. The list stays empty in the shelf branch.
        StringBuilder list = new StringBuilder();
        if (items != null) {
            for (long item : items) {
                if (list.length() > 0) {
                    list.append(",");
                }
                list.append("" + item);
            }
        }
        ExportDialogs.launchExportAssign(this, selText, shelfId, list.toString());
    }

    /**
     * Builds three parallel lists (label, action code, field priority) that must stay the same
     * length. The 10203 case reads codes and fields at the chosen index: 10 filters by field, 11
     * by empty field, 4 by loaned, 2 by tag set and 1 by tag not set.
     */
    private void showFilterMenu() {
        String asFilter = Language.getTranslation(this, ShelfAppResourceIds.menu_filter_field);
        String noFilter = Language.getTranslation(this, ShelfAppResourceIds.menu_filter_empty);

        List<String> items = new ArrayList<String>();
        List<Integer> codes = new ArrayList<Integer>();
        List<Integer> fields = new ArrayList<Integer>();
        items.add(asFilter);
        codes.add(10);
        fields.add(0);
        items.add(noFilter);
        codes.add(11);
        fields.add(0);
        // The loaned filter entry is only added when field descriptor 21 is enabled.
        FieldDescriptor field = AppInit.getFieldDescriptor(21);
        if (field.enabled) {
            String fieldText = Language.getTranslation(this, ShelfAppResourceIds.menu_filter_loaned).replace("{items}", Language.getTranslation(this, ShelfAppResourceIds.nameof_items));
            items.add(fieldText);
            codes.add(4);
            fields.add(field.priority);
        }
        String requiredText = Language.getTranslation(this, ShelfAppResourceIds.app_title_filter_items_yes);
        String unwantedText = Language.getTranslation(this, ShelfAppResourceIds.app_title_filter_items_no);

        // Each enabled toggle field (type 3) adds two entries, "has" and "lacks". For example, two
        // enabled toggle fields add four entries after the fixed ones.
        for (int i = 0; i < AppInit.columnIds.length; i++) {
            field = AppInit.getFieldDescriptor(AppInit.columnIds[i]);
            if (field.enabled) {
                // toggle fields can be filtered both ways
                if (field.type == 3) {
                    items.add(requiredText.replace("{field}", field.caption));
                    codes.add(2);
                    fields.add(field.priority);
                    items.add(unwantedText.replace("{field}", field.caption));
                    codes.add(1);
                    fields.add(field.priority);
                }
            }
        }

        // The code and field lists ride on the callback, so the handler needs no state on the
        // activity to decode the chosen index.
        SyncCallback callback = new SyncCallback(0, 10203, "", handler);
        callback.extra = codes;
        callback.data = fields;

        String[] aItems = new String[items.size()];
        items.toArray(aItems);

        dialog = AndroidHelper.showItemsDialog(this, Language.getTranslation(this, ShelfAppResourceIds.menu_filter), aItems, callback);
    }

    /**
     * Starts the return scan loop. Each 10193 result with a code clears the loan on that code and
     * starts the scanner again, and an empty code ends the loop.
     */
    private void startLibraryIn() {
        ItemActions.startScan(this, 10193);
    }

    /**
     * Opens the loan dialog with option 2. The chain continues through callbacks 10196 and 10197
     * to showLoanDialog and then setLoanedTo.
     */
    private void startLibraryOut() {
        dialog = ShelfDialogs.buildLoanItemDialog(this, "", 0, 2, null, handler);
    }

    /**
     * adapter.getItem moves the adapter's shared cursor to the position and returns that same
     * cursor, so the value must be read before any other getItem call.
     */
    private String getCodeAt(int position) {
        Cursor cursor = (Cursor) this.adapter.getItem(position);
        return cursor.getString(cursor.getColumnIndex("code"));
    }

    /**
     * Asks for confirmation first. A result of 1 in case 10231 continues with lookupFromSelection.
     */
    private void startLookupList() {
        dialog = ShelfDialogs.buildConfirmDialog(this, handler, 10231, true);
    }

    private Cursor getCursorAt(int position) {
        return (Cursor) this.adapter.getItem(position);
    }

    /**
     * Collects rows that need an image on the UI thread, then downloads or finds those images on a
     * worker thread. It sends 10151 updates with each title and a final 10150 that
     * onLookupFinished handles.
     */
    private void reloadImages() {
        final SyncCallback callback = new SyncCallback(this.shelfId, 10150, "", handler);
        final Message message = new Message();
        message.obj = callback;
        // dispatchMessage handles the message at once on the calling thread, not through the
        // handler's queue. The 10150 case of handleCallback therefore moves its work onto the UI
        // thread itself.
        callback.onComplete = new Runnable() {
            @Override
            public void run() {
                handler.dispatchMessage(message);
            }
        };

        // The progress dialog is shown before the checks, and the early exits below report through
        // the same callback with errorMessage set.
        this.showLookupProgress();
        Cursor cur = this.adapter.getCursor();
        // Raising the shared lookupId makes this request the current one. Any later raise (cancel,
        // opening an editor) makes the worker loop return at its next check.
        callback.requestId = ++LookupHelper.lookupId;
        callback.errorMessage = null;

        // Without a network connection, nothing is queued and the error text is reported at once.
        if (!NetworkChecker.isConnected(this)) {
            String noNet = Language.getTranslation(this, ShelfAppResourceIds.error_no_connection);
            callback.errorMessage = noNet;
            callback.notifyListener();
            return;
        }

        // Gallery mode needs writable external storage for the image cache, so the reload stops
        // with the no-card message when it is missing.
        if (AppInit.isGalleryViewMode() && !FileCache.isExternalWritable()) {
            // no external cache available
            String msgNoCard = Language.getTranslation(this, ShelfAppResourceIds.error_no_sdcard);
            callback.errorMessage = msgNoCard;
            callback.notifyListener();
            return;
        }

        // Snapshot of the cache folder's file names. A row counts as cached when a file named
        // "<id>.jpg" is in this list.
        final String[] cachedFiles = FileCache.listFiles(FileCache.cacheDir);

        ArrayList<String> cached = new ArrayList<String>();
        for (String file : cachedFiles) {
            cached.add(file);
        }

        // Column indexes are looked up once. The whole cursor is then read here on the UI thread,
        // so the worker thread never touches the adapter's cursor.
        int idCol = cur.getColumnIndex("_id");
        int imageCol = cur.getColumnIndex("image");
        int titleCol = cur.getColumnIndex("_title");
        int codeCol = cur.getColumnIndex("code");

        final ArrayList<Long> ids = new ArrayList<Long>();
        final ArrayList<String> images = new ArrayList<String>();
        final ArrayList<String> titles = new ArrayList<String>();
        final ArrayList<String> codes = new ArrayList<String>();

        boolean hasRow = cur.moveToFirst();
        while (hasRow) {
            String image = cur.getString(imageCol);
            String title = cur.getString(titleCol);
            String code = cur.getString(codeCol);
            Long id = cur.getLong(idCol);

            // In multi-select mode, only rows whose cursor position is selected are processed.
            if (this.inMultiMode && !this.selectedPositions.contains(cur.getPosition())) {
                hasRow = cur.moveToNext();
                continue;
            }

            // only web images that are not cached yet, or items without any image
            boolean process = true;
            // An empty image path means search for an image by code. A path starting with "http"
            // is downloaded unless cached, and any other path is skipped. For example, id 42 with
            // an http path and "42.jpg" already in the cache is skipped.
            if (image.length() > 0) {
                process = image.toLowerCase().startsWith("http");
                String cachedName = id + ".jpg";
                if (cached.contains(cachedName)) {
                    process = false;
                }
            }
            if (process) {
                ids.add(id);
                images.add(image);
                titles.add(title);
                codes.add(code);
            }
            hasRow = cur.moveToNext();
        }

        // Everything the worker needs is captured in final locals, because the anonymous Runnable
        // can only read effectively final values.
        final ServerSession session = new ServerSession(this);
        final ContentResolver resolver = this.getContentResolver();
        final ShelfItems self = this;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // The code is switched to 10151 so that notifyListener inside the loop sends
                // progress updates. The finally block restores the saved code so that the last
                // notify completes the request.
                int userOption = callback.code;
                callback.code = 10151;

                SearchOptions options = new SearchOptions("", "", false, false, true, null, false, null, false);
                options.sortOrder = session;
                options.locked = true;

                try {
                    Logger.logDebug("RELOAD IMAGES", "start");

                    for (int i = 0; i < ids.size(); i++) {
                        // Cancellation check: when another request has raised lookupId, the loop
                        // stops. The finally block still runs, so listeners are notified once
                        // more.
                        if (callback.requestId != LookupHelper.lookupId) {
                            return;
                        }

                        try {
                            // The connection is checked before each item, so that losing the
                            // network stops the loop with the no-connection message instead of
                            // failing every remaining download.
                            if (!NetworkChecker.isConnected(self)) {
                                String noNet = Language.getTranslation(self, ShelfAppResourceIds.error_no_connection);
                                callback.errorMessage = noNet;
                                return;
                            }
                        } catch (Exception e2) {
                        }

                        Long id = ids.get(i);
                        String image = images.get(i);
                        String title = titles.get(i);
                        String code = codes.get(i);

                        String webPath = StringUtils.emptyIfNull(image);
                        callback.text = title;
                        callback.notifyListener();
                        // A row without an image is looked up by its code. A row with no code, or
                        // with a lookup that finds nothing, is skipped.
                        if (webPath.length() == 0) {
                            Logger.logDebug("FIND IMAGE", id + ": " + code);
                            if (code.length() > 0) {
                                webPath = fetchImageForItem(id, code, title, options);
                            }
                            if (webPath.length() == 0) {
                                continue;
                            }
                        }

                        Logger.logDebug("RELOAD IMAGES", id + ": " + webPath);
                        callback.text = title;
                        callback.notifyListener();
                        // The image is cached as "<id>.jpg", matching the names checked against
                        // the cache snapshot, and then saved into the default shelf folder.
                        String file = id + ".jpg";
                        FileCache.getInstance().loadDrawable(webPath, file, true, AppInit.largeImages, false, resolver, 0, 0);
                        AndroidHelper.saveImage(self, ShelfStorage.getDefaultFolder(), file);
                    }
                } catch (Exception e) {
                    callback.errorMessage = e.getMessage();
                } finally {
                    Logger.logDebug("RELOAD IMAGES", "finish");
                    // Notifying the provider URIs fires the cursor observers, so the item count
                    // refreshes even when the loop stopped early or failed.
                    ShelfContentProvider.notifyUris(resolver);
                    callback.code = userOption;
                    callback.notifyListener();
                }
            }
        }, "Async List Update");
        t.start();
    }

    /**
     * Reads _id at the position through the adapter's shared cursor.
     */
    private long getIdAt(int position) {
        Cursor cursor = (Cursor) this.adapter.getItem(position);
        return cursor.getLong(cursor.getColumnIndex("_id"));
    }

    /**
     * Index 0 calls startListLookup(true) and index 1 calls startListLookup(false), through
     * callback 10206.
     */
    private void showLookupMenu() {
        String lookup_all_title = Language.getTranslation(this, ShelfAppResourceIds.menu_lookup_all);
        String lookup_empty_title = Language.getTranslation(this, ShelfAppResourceIds.menu_lookup_empty);

        String[] items = new String[]{lookup_all_title, lookup_empty_title};
        SyncCallback callback = new SyncCallback(0, 10206, "", handler);
        dialog = AndroidHelper.showItemsDialog(this, Language.getTranslation(this, ShelfAppResourceIds.menu_lookup_list), items, callback);
    }

    /**
     * A row with _id -1 is a shelf row, as onItemClick shows by opening a shelf for it. Any
     * exception, for example from a position outside the cursor, is treated as "not a shelf row".
     */
    private boolean isNewItemAt(int position) {
        boolean ret = false;
        try {
            Cursor cursor = (Cursor) this.adapter.getItem(position);
            if (cursor.getLong(cursor.getColumnIndex("_id")) == -1) {
                ret = true;
            }
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Copies the selected rows into an in-memory cursor with _id, code and _title, and hands it to
     * LookupHelper with allItems true, so that exactly these rows are looked up.
     */
    private void lookupSelectedItems() {
        String[] columns = new String[]{"_id", "code", "_title"};
        MatrixCursor mcursor = new MatrixCursor(columns);

        ArrayList<Long> codeIds = new ArrayList<Long>();
        ArrayList<String> codeItems = new ArrayList<String>();
        ArrayList<String> codeValues = new ArrayList<String>();
        this.collectSelected(codeIds, codeItems, codeValues);

        // Row i combines the entries at index i of the three aligned lists filled by
        // collectSelected.
        for (int i = 0; i < codeIds.size(); i++) {
            try {
                String[] rows = new String[3];
                rows[0] = "" + codeIds.get(i);
                rows[1] = codeValues.get(i);
                rows[2] = codeItems.get(i);
                mcursor.addRow(rows);
            } catch (Exception e) {
            }
        }
        // When nothing could be collected, it shows the no-selection message and clears the
        // selection instead of starting an empty lookup.
        if (mcursor.getCount() == 0) {
            Logger.showToastForText(this, Language.getTranslation(this, ShelfAppResourceIds.error_no_multi).replace("{items}", Language.getTranslation(this, ShelfAppResourceIds.nameof_items)));
            this.clearSelection(true);
            return;
        }

        // Same completion pattern as reloadImages: code 10150 with onComplete dispatching the
        // message on the calling thread.
        final SyncCallback callback = new SyncCallback(this.shelfId, 10150, "", handler);
        final Message message = new Message();
        message.obj = callback;
        callback.onComplete = new Runnable() {
            @Override
            public void run() {
                handler.dispatchMessage(message);
            }
        };

        this.showLookupProgress();
        LookupHelper.startListUpdate(this, imageCache, this.shelfId, mcursor, true, callback, false, new ServerSession(this));
        // The matrix cursor is closed as soon as startListUpdate returns.
        mcursor.close();
    }

    /**
     * Reads _title at the position through the adapter's shared cursor.
     */
    private String getTitleAt(int position) {
        Cursor cursor = (Cursor) this.adapter.getItem(position);
        return cursor.getString(cursor.getColumnIndex("_title"));
    }

    /**
     * Starts the batch scan loop (10125): each scanned code is added to the current shelf and the
     * scanner opens again.
     */
    private void startScan() {
        ItemActions.startScan(this, 10125);
    }

    /**
     * Confirmation for reloading all images. A result of 1 in case 10232 runs reloadImages.
     */
    private void startReloadAll(int actionId) {
        dialog = ShelfDialogs.buildConfirmDialogFor(this, handler, 10232, true, actionId);
    }

    /**
     * Asks for the borrower name with option 2, so that case 10197 goes on to setLoanedTo and the
     * loan-out scan loop.
     */
    private void showLoanDialog() {
        SyncCallback callback = new SyncCallback(0, 10197, "", this.handler);
        callback.data = "";
        callback.option = 2;

        dialog = AndroidHelper.showTextInputDialog(this, 3, false, Language.getTranslation(this, ShelfAppResourceIds.dlg_loan_item_title), Language.getTranslation(this, ShelfAppResourceIds.dlg_loan_item_msg), callback);
    }

    /**
     * The requestCode picks the branch of case 10172 that handles the scanned code.
     */
    private void startScanActivity(int requestCode) {
        ItemActions.startScan(this, requestCode);
    }

    /**
     * Entry 0 is the list view, and entry n is grid size n - 1. The preselected entry is the
     * shelf's view mode plus 1, or 0 in list mode; for example, view mode 2 preselects entry 3.
     */
    private void showGridSizeDialog() {
        String[] items = Language.getTranslationsArray(this, R.array.array_grid_sizes);
        int selected = AppInit.getShelfViewMode(this.shelfId) + 1;
        if (inListView) {
            selected = 0;
        }
        SyncCallback callback = new SyncCallback(0, 10174, "", handler);
        callback.extra = items;
        dialog = AndroidHelper.showListDialog(this, Language.getTranslation(this, ShelfAppResourceIds.dlg_pref_sel_grid_size), items, selected, callback);
    }

    /**
     * The string resource ids double as the option ids. Optional entries for fields 15 and 4 shift
     * the indexes, so case 10275 matches the chosen id instead of its position.
     */
    private void showSortMenu() {
        List<Integer> sortCodes = new ArrayList<Integer>();

        sortCodes.add(ShelfAppResourceIds.menu_sort_series);
        sortCodes.add(ShelfAppResourceIds.menu_sort_title);
        sortCodes.add(ShelfAppResourceIds.menu_sort_seriestitle);
        if (AppInit.getFieldDescriptor(15).enabled) {
            sortCodes.add(ShelfAppResourceIds.menu_sort_contributor);
        }
        if (AppInit.getFieldDescriptor(4).enabled) {
            sortCodes.add(ShelfAppResourceIds.menu_sort_released);
        }
        sortCodes.add(ShelfAppResourceIds.menu_sort_contributordate);
        sortCodes.add(ShelfAppResourceIds.menu_sort_custom);

        String[] items = new String[sortCodes.size()];
        for (int i = 0; i < sortCodes.size(); i++) {
            items[i] = Language.getTranslation(this, sortCodes.get(i));
        }

        SyncCallback callback = new SyncCallback(0, 10275, "", handler);
        callback.data = sortCodes;
        dialog = AndroidHelper.showItemsDialog(this, Language.getTranslation(this, ShelfAppResourceIds.menu_sort), items, callback);
    }

    /**
     * Reads the shelf title and shelf_id of a shelf row and opens a nested ShelfItems screen for
     * it.
     */
    private void openShelfAt(int position) {
        Cursor cursor = (Cursor) this.listView.getAdapter().getItem(position);
        String title = cursor.getString(cursor.getColumnIndex("_title"));
        long id = cursor.getLong(cursor.getColumnIndex("shelf_id"));
        this.openShelfItems(title, id);
    }

    private boolean isSelectionEmpty() {
        return this.selectedPositions.size() == 0;
    }

    /**
     * idlist maps each dialog entry to its index in AppInit.webLookupLinks, keeping only links for
     * the current shelf types. For example, with links 0 to 3 where only 1 and 3 match, idlist is
     * [1, 3] and the second entry means link 3.
     */
    private void showWeblinkMenu(int option) {
        List<Integer> idlist = new ArrayList<Integer>();
        AppInit.reloadLookupLinks(false);
        for (int i = 0; i < AppInit.webLookupLinks.size(); i++) {
            RecordLine link = AppInit.webLookupLinks.get(i);
            if (link.containsAnyType(AppPrefs.shelfTypes)) {
                idlist.add(i);
            }
        }
        String[] items = new String[idlist.size()];
        for (int i = 0; i < idlist.size(); i++) {
            RecordLine link = AppInit.webLookupLinks.get(idlist.get(i));
            if (link.containsAnyType(AppPrefs.shelfTypes)) {
                items[i] = StringUtils.emptyIfNull(link.title);
            }
        }

        // The option is the callback code (10124 scan, 10160 typed). handleLookupResult maps the
        // chosen index back through idlist.
        SyncCallback callback = new SyncCallback(0, option, "", handler);
        callback.data = idlist;
        dialog = AndroidHelper.showItemsDialog(this, Language.getTranslation(this, ShelfAppResourceIds.dlg_select_weblink), items, callback);
    }

    /**
     * True when the selection is exactly one shelf row. Shelf rows can only be selected on their
     * own, which toggleSelection enforces.
     */
    private boolean isSingleNewSelected() {
        return this.selectedPositions.size() == 1 && this.isNewItemAt(this.selectedPositions.get(0));
    }

    /**
     * Used to choose between single-row menus and multi-row menus.
     */
    private boolean isSingleSelected() {
        return this.selectedPositions.size() == 1;
    }

    /**
     * Marks a lookup as running and shows the progress dialog. Cancelling the dialog raises
     * lookupId through cancelLookup and shows the cancelled message.
     */
    private void showLookupProgress() {
        inLookupList = true;
        AndroidHelper.setProgressVisible(this, true);
        if (lookupDialog == null) {
            lookupDialog = new ProgressDialog(this);
        }
        lookupDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                try {
                    cancelLookup(true);
                } catch (Exception ex) {
                }
            }
        });
        lookupDialog.setTitle(Language.getTranslation(this, ShelfAppResourceIds.dlg_lookup_list_title));
        String msg = Language.getTranslation(this, ShelfAppResourceIds.dlg_lookup_list_msg);
        lookupDialog.setMessage(msg);
        lookupDialog.show();
    }

    /**
     * Replaces the list with a progress indicator while a query runs. An existing progress dialog
     * is closed first through hideListLoading, then either a new dialog or the inline spinner is
     * shown.
     */
    private void showSearchProgress() {
        if (progressDialog != null) {
            this.hideListLoading();
        }
        AndroidHelper.setProgressVisible(this, true);

        // A dialog is only used when useProgressDialog is set; otherwise the inline spinner hides
        // the grid.
        if (this.useProgressDialog) {
            progressDialog = new ProgressDialog(this);
        }
        TextView emptyView = (TextView) this.findViewById(R.id.list_empty);
        String emptyText = Language.getTranslation(this, ShelfAppResourceIds.dlg_prg_search_text);
        emptyView.setText(emptyText);

        // findViewById can fail before the content view is set, so each view change is wrapped on
        // its own.
        if (progressDialog != null) {
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(Language.getTranslation(this, ShelfAppResourceIds.dlg_prg_search_text));
            progressDialog.show();
        } else {
            try {
                this.findViewById(R.id.prg_items).setVisibility(View.VISIBLE);
            } catch (Exception ex) {
            }
            try {
                this.findViewById(R.id.items_listview).setVisibility(View.GONE);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * runOnUiThread runs the code at once when already on the UI thread and posts it otherwise.
     * Either way showSearchProgress runs on the UI thread, and its errors are ignored.
     */
    private void postSearchProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    showSearchProgress();
                } catch (Exception ex) {
                }
            }
        });
    }

    /**
     * Refreshes the layout through reloadContent. It does not query the list again.
     */
    private void refreshAfterChange() {
        this.reloadContent();
    }

    /**
     * Applies the view mode stored for this shelf. A negative setting while in grid mode switches
     * to the list through setListMode, which calls back here with inListView true.
     */
    private void applyGridLayout() {
        int gridLayoutSetting = AppInit.getShelfViewMode(this.shelfId);

        if (gridLayoutSetting < 0 && !inListView) {
            this.setListMode(true);
            return;
        }
        // List mode: one stretched column with column width 0.
        if (this.inListView) {
            if (this.listView != null) {
                listView.setNumColumns(1);
                listView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
                listView.setColumnWidth(0);
            }
        } else {
            // Grid mode: thumbWidth is recomputed first, so AUTO_FIT can fit as many columns of
            // that width as the screen allows.
            setGridSize(gridLayoutSetting);
            if (this.listView != null) {
                listView.setNumColumns(GridView.AUTO_FIT);
                listView.setStretchMode(GridView.STRETCH_SPACING_UNIFORM);
                listView.setColumnWidth(this.thumbWidth);
            }
        }
    }

    /**
     * Re-applies the window flags, then the grid size, then records the current useShelfSort mode,
     * then reloads the app settings if needed.
     */
    private void onSettingsChanged() {
        this.applyWindowFlags();
        this.updateGridSizeIfChanged();
        this.gridPrefMode = AppInit.useShelfSort ? 1 : 0;
        AppInit.loadSettingsIfNeeded(this, true);
    }

    /**
     * Keeps the screen on according to AppPrefs.keepScreenOn and turns fast scroll off. It also
     * refreshes the layout and restarts the image loader that onCreate and onPause stop.
     */
    private void applyWindowFlags() {
        if (AppPrefs.keepScreenOn) {
            this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            this.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if (this.listView != null) {
            this.listView.setFastScrollEnabled(false);
        }
        this.refreshAfterChange();
        imageCache.startLoader();
    }

    /**
     * Delegates to refreshLayout.
     */
    private void reloadContent() {
        this.refreshLayout();
    }

    /**
     * Replaces a null or empty name with the default shelf name, so shelfName is never null
     * afterward. Callers such as createShelf and the title binding rely on this when they call
     * length().
     */
    protected void updateTitle() {
        if (this.shelfName == null || this.shelfName.length() == 0) {
            this.shelfName = AppInit.defaultShelfName;
        }
        this.setTitle(shelfName);
    }

    /**
     * Creates a fresh adapter without a cursor (createAdapter passes null) and routes every column
     * binding to setViewValue. It runs on start and whenever the list must switch between the list
     * and grid row layouts.
     */
    protected void bindListAdapter() {
        adapter = this.createAdapter();
        adapter.setViewBinder(this);
        listView.setAdapter(adapter);
    }

    /**
     * Restores the retained state on a configuration change; otherwise it lets handleIntent and
     * acceptsAction react to the intent. Then it binds the adapter and the click handlers. Any
     * exception is logged and shown as a notice instead of ending the activity.
     */
    protected void initItems() {
        try {
            Intent intent = getIntent();
            // Items are queried through ShelfContentProvider.itemUri, so an intent without data
            // gets that URI as its default.
            if (intent.getData() == null) {
                intent.setData(ShelfContentProvider.itemUri);
            }
            Boolean orientationChanged = true;
            Logger.logDebug("INIT ITEMS", "get config");

            // Retained state means a configuration change. The intent has already been handled
            // once, so it is not processed again.
            InstanceState state = getRetainedState();
            if (state != null) {
                orientationChanged = false;
                this.restoreState(state);
            }
            Logger.logDebug("INIT ITEMS", "handle action");
            if (orientationChanged) {
                Boolean handled = handleIntent(intent);
                if (handled) {
                    orientationChanged = false;
                }
            }
            if (orientationChanged) {
                acceptsAction(orientationChanged);
            }

            Logger.logDebug("INIT ITEMS", "bind listview");

            // Must run after findViews has set listView, because the adapter is attached to it
            // here.
            this.bindListAdapter();

            Logger.logDebug("INIT ITEMS", "misc");

            listView.setOnItemClickListener(this);

            listView.setLongClickable(true);
            // A long press enters multi-select mode with the pressed row selected. Returning true
            // consumes the event, so no item click follows.
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    if (!inMultiMode) {
                        setMultiMode(true, "" + id, position);
                    }
                    return true;
                }
            });

        } catch (Exception ex) {
            Logger.logVerbose("INIT ITEMS error", ex.getMessage());
            ex.printStackTrace();
            Logger.showNoticeText(this, ex.getMessage());
        }

        Logger.logInfo("INIT ITEMS", "ready");
    }

    /**
     * Reads shelfId and shelfName from the intent before setContentView, so the title is set
     * before the list is built.
     */
    protected void setupContent() {
        this.readIntentExtras();

        this.setContentView(R.layout.list_items);
        this.setEmptyTexts();
    }

    /**
     * Rebuilds the button strip from scratch on each call, because the button set depends on
     * inMultiMode. The tags added here are matched case-insensitively in action_button_clicked.
     */
    protected void buildActionBar() {
        LinearLayout toolbar = (LinearLayout) this.findViewById(R.id.action_bar_area);
        LinearLayout buttons = null;
        if (toolbar != null) {
            buttons = (LinearLayout) toolbar.findViewById(R.id.action_buttons);

            // The strip is only visible when AppInit.actionBar is set and the button container
            // exists.
            if (AppInit.actionBar && buttons != null) {
                toolbar.setVisibility(View.VISIBLE);
            } else {
                toolbar.setVisibility(View.GONE);
            }
        }

        if (buttons == null) {
            return;
        }

        // Old buttons are removed first, so calling this again after a mode change does not add a
        // second set.
        buttons.removeAllViews();

        // The arrows at each end have a blank label and a "NONE" tag, which matches no branch in
        // action_button_clicked.
        this.addActionButton(buttons, "NONE", ShelfAppResourceIds.txt_blank_string, R.drawable.arrow_left, true);

        // Multi-select mode shows only the actions that work on the selection.
        if (this.inMultiMode) {
            this.addActionButton(buttons, "NOMULTI", ShelfAppResourceIds.btn_cancel, R.drawable.btn_color_cancel, true);
            this.addActionButton(buttons, "DELETE", ShelfAppResourceIds.btn_delete, R.drawable.btn_color_delete, true);
            this.addActionButton(buttons, "SHELF", ShelfAppResourceIds.btn_shelf, R.drawable.btn_color_shelf, true);
            this.addActionButton(buttons, "UPDATE", ShelfAppResourceIds.btn_update, R.drawable.btn_color_update, true);
            this.addActionButton(buttons, "LOOKUP", ShelfAppResourceIds.btn_lookup, R.drawable.btn_color_lookup, true);
            this.addActionButton(buttons, "EXPORT", ShelfAppResourceIds.btn_export, R.drawable.btn_color_exportimport, true);

        } else {
            this.addActionButton(buttons, "MULTI", ShelfAppResourceIds.btn_multi, R.drawable.btn_color_multi, true);
            this.addActionButton(buttons, "ADD", ShelfAppResourceIds.btn_add, R.drawable.btn_color_add, true);
            this.addActionButton(buttons, "SCAN", this.viewMode == 2 ? ShelfAppResourceIds.btn_scan_search : ShelfAppResourceIds.btn_scan_item, R.drawable.btn_color_scan2, true);

            // The return and loan-out scan buttons appear only when field descriptor 21 is
            // enabled.
            if (AppInit.getFieldDescriptor(21).enabled) {
                this.addActionButton(buttons, "LIBIN", ShelfAppResourceIds.btn_library_in, R.drawable.btn_color_scan_in, true);
                this.addActionButton(buttons, "LIBOUT", ShelfAppResourceIds.btn_library_out, R.drawable.btn_color_scan_out, true);
            }
            this.addActionButton(buttons, "SORT", ShelfAppResourceIds.btn_sort, R.drawable.btn_color_sort, true);
            this.addActionButton(buttons, "FILTER", ShelfAppResourceIds.btn_filter, R.drawable.btn_color_filter, true);
            this.addActionButton(buttons, "UPDATE", ShelfAppResourceIds.btn_update, R.drawable.btn_color_update, true);
            this.addActionButton(buttons, "LOOKUP", ShelfAppResourceIds.btn_lookup, R.drawable.btn_color_lookup, true);
            this.addActionButton(buttons, "EXPORT", ShelfAppResourceIds.btn_export, R.drawable.btn_color_exportimport, true);
            this.addActionButton(buttons, "SEARCH", ShelfAppResourceIds.btn_search, R.drawable.btn_color_search, true);

        }
        this.addActionButton(buttons, "NONE", ShelfAppResourceIds.txt_blank_string, R.drawable.arrow_right, true);
    }

    /**
     * The from and to arrays pair up by index, and each of the 32 list pairs yields its own
     * setViewValue call. For example, shelf_count_owned receives the "contributor" column. Columns
     * repeat because the binder chooses what to show from the view id.
     */
    protected SimpleCursorAdapter createAdapter() {
        if (this.inListView) {
            return new SimpleCursorAdapter(this, R.layout.item_listitem_list, null, new String[]{
                    "_title", "rating", "itemtext_series", "itemtext_shelf", "itemtext_contributor", "itemtext_date_released",
                    "image",
                    "_id", "_id", "_id",
                    "_title",
                    "code", "code", "code", "code", "code", "code", "code", "code",
                    "contributor", "contributor", "contributor",
                    "image", "image", "image",
                    "color", "color", "color",
                    "loaned", "loaned", "loaned",
                    "_id"
            }, new int[]{
                    R.id.listitem_title,
                    R.id.listitem_rating, R.id.listitem_series, R.id.listitem_shelf, R.id.listitem_contributor, R.id.listitem_released,
                    R.id.listitem_image,
                    R.id.listitem_tags,
                    R.id.shelf_multi,
                    R.id.shelf_total_row,
                    R.id.shelf_title,
                    R.id.shelf_spacer,
                    R.id.spacer_total,
                    R.id.shelf_count_all,
                    R.id.shelf_image_total_left, R.id.shelf_count_total_right, R.id.shelf_image_total_right, R.id.shelf_count_total_right_top, R.id.shelf_image_total_right_top,
                    R.id.shelf_count_owned, R.id.shelf_caption_owned, R.id.shelf_image_owned,
                    R.id.shelf_count_wanted, R.id.shelf_caption_wanted, R.id.shelf_image_wanted,
                    R.id.shelf_count_not_viewed, R.id.shelf_caption_not_viewed, R.id.shelf_image_not_viewed,
                    R.id.shelf_count_loaned, R.id.shelf_caption_loaned, R.id.shelf_image_loaned,
                    R.id.shelf_item
            });
        } else {
            // The grid layout binds only the title, the image and the selection checkbox.
            return new SimpleCursorAdapter(this, R.layout.item_listitem_grid, null, new String[]{
                    "_title",
                    "image",
                    "_id"
            }, new int[]{
                    R.id.listitem_title,
                    R.id.listitem_image,
                    R.id.shelf_multi
            });
        }
    }

    /**
     * A shelfId of -1 queries every item. Otherwise only rows whose shelf value equals shelfId are
     * returned.
     */
    protected Cursor queryItems() {

        if (shelfId == -1) {
            return getContentResolver().query(ShelfContentProvider.itemUri, null, null, null, null);
        }
        // Concatenating with '' turns the id into text, so it compares equal to the string
        // argument, and IFNULL makes an item without a shelf count as shelf 0. For example,
        // shelfId 7 passes "7", and shelfId 0 matches items without a shelf.
        String where = "'' || IFNULL({shelfalias}.value_id,0) = ?";
        String[] args = {
                "" + shelfId
        };

        return getContentResolver().query(ShelfContentProvider.itemUri, null, where, args, null);
    }

    protected void readIntentExtras() {
        Intent intent = getIntent();
        // Reads the "_id" and "_title" extras only when no shelf is set yet. A missing id gives -1
        // (all items), and a missing title falls back to the default name in updateTitle.
        if (shelfId == -1 || shelfId == 0) {
            this.shelfId = intent.getLongExtra("_id", -1);
            this.shelfName = intent.getStringExtra("_title");
        }
        this.updateTitle();
    }

    /**
     * Also sets list_empty as the grid's empty view.
     */
    protected void findViews() {
        listView = (GridView) this.findViewById(R.id.items_listview);
        listView.setEmptyView(this.findViewById(R.id.list_empty));
        listView.setFastScrollEnabled(false);
    }

    /** Stops a running fling of the item list before its state is kept. */
    protected void pauseList() {
        if (listView != null) {
            listView.smoothScrollBy(0, 0);
        }
    }

    /**
     * Queries again but keeps the current adapter and layout (clearFirst false).
     */
    protected void reloadList() {
        reloadItems(false);
    }

    /**
     * Selects every item row, or clears the selection when every eligible row is already selected.
     * Shelf rows take part only when the adapter has a single row. For example, with 3 items and 1
     * selected, all 3 become selected; with all 3 selected, the selection is cleared.
     */
    public void selectAll() {
        boolean isSelected = false;
        if (this.selectedPositions.size() > 0) {
            isSelected = true;
        }
        List<Integer> items = new ArrayList<Integer>();

        // isSelected starts true only when something is selected, and turns false as soon as an
        // eligible row is found that is not selected.
        for (int i = 0; i < adapter.getCount(); i++) {
            Cursor cursor = (Cursor) adapter.getItem(i);
            boolean isNewItem = cursor.getLong(cursor.getColumnIndex("_id")) == -1;

            if (!isNewItem || adapter.getCount() == 1) {
                items.add(i);
                if (!this.selectedPositions.contains(i)) {
                    isSelected = false;
                }
            }
        }
        // Clears without redrawing, because invalidateViews below redraws once for both steps.
        this.clearSelection(false);
        // selecting all again when everything is already selected clears the selection
        if (!isSelected) {
            this.selectedPositions.addAll(items);
        }

        this.listView.invalidateViews();
        invalidateOptionsMenu();
    }

    /**
     * Only unregisters the content observer. The cursor stays open and still belongs to the
     * adapter.
     */
    protected void releaseAdapterCursor() {
        if (adapter != null) {
            Cursor cursor = adapter.getCursor();
            this.detachCursor(cursor);
        }
    }

    /**
     * Called by the content observer. It refreshes only the subtitle count from the current
     * cursor, or shows "0" when no adapter exists yet.
     */
    protected void onCursorChanged() {
        if (adapter != null) {
            Cursor cursor = adapter.getCursor();
            this.refreshCount(cursor);
        } else {
            this.setSubtitle("0");
        }
    }

    /**
     * In grid mode, applies a view mode that changed elsewhere without rebuilding the adapter; the
     * list view is left alone.
     */
    protected void updateGridSizeIfChanged() {
        int gridLayoutSetting = AppInit.getShelfViewMode(this.shelfId);
        if (gridLayoutSetting != this.gridSize && !this.inListView) {
            this.setGridSize(gridLayoutSetting);
            if (listView != null) {
                listView.setColumnWidth(this.thumbWidth);
            }
        }
    }

    /**
     * Localizes the empty-list texts and the search hint.
     */
    protected void setEmptyTexts() {
        Language.applyTranslations(this, android.R.id.empty, ShelfAppResourceIds.no_results, 0);
        Language.applyTranslations(this, R.id.list_empty, ShelfAppResourceIds.no_results, 0);
        Language.applyTranslations(this, R.id.search_text, 0, ShelfAppResourceIds.hint_search_enter);
    }

    /**
     * Layout onClick handler for the action-bar buttons, dispatching on each button's tag. Delete
     * and reshelf pass id 0 with the "n items" text, and their multi-select branches then act on
     * the selection.
     */
    public void action_button_clicked(View view) {
        String tag = view.getTag().toString().toLowerCase();
        String itemsMsg = Language.getTranslation(this, ShelfAppResourceIds.txt_multi_items).replace("{items}", Language.getTranslation(this, ShelfAppResourceIds.nameof_items));

        if (tag.equalsIgnoreCase("MULTI")) {
            this.setMultiMode(true, "", -1);
        } else if (tag.equalsIgnoreCase("NOMULTI")) {
            this.setMultiMode(false, "", -1);
        } else if (tag.equalsIgnoreCase("ADD")) {
            this.showAddMenu();
        } else if (tag.equalsIgnoreCase("SCAN")) {
            this.scanMode = 0;
            this.startScan();
        } else if (tag.equalsIgnoreCase("SORT")) {
            this.showSortMenu();
        } else if (tag.equalsIgnoreCase("FILTER")) {
            this.showFilterMenu();
        } else if (tag.equalsIgnoreCase("LIBIN")) {
            this.startLibraryIn();
        } else if (tag.equalsIgnoreCase("LIBOUT")) {
            this.startLibraryOut();
        } else if (tag.equalsIgnoreCase("SEARCH")) {
            ShelfDialogs.startItemSearch(this, "");
        } else if (tag.equalsIgnoreCase("LOOKUP")) {
            this.startLookupList();
        } else if (tag.equalsIgnoreCase("UPDATE")) {
            this.showBulkUpdateMenu(this.inMultiMode);
        } else if (tag.equalsIgnoreCase("EXPORT")) {
            dialog = ExportDialogs.showExportImportDialog(this, this.shelfId, handler);
        } else if (tag.equalsIgnoreCase("DELETE")) {
            // Confirmation comes back as 10115, and deleteItems deletes every selected row because
            // multi-select mode is on.
            this.confirmDeleteItem(itemsMsg, 0);
        } else if (tag.equalsIgnoreCase("SHELF")) {
            this.showReshelfDialog(itemsMsg, this.shelfName, 0);
        } else if (tag.equalsIgnoreCase("SETTINGS")) {
            ShelfDialogs.openPreferences(this);
        }
    }

    /**
     * Layout onClick handler that opens the editor for a new item.
     */
    public void add_item_clicked(View view) {
        this.openNewItemEditor();
    }

    /**
     * Keeps the two pending callbacks and the screen state across a configuration change. It
     * returns null when building the state fails.
     */
    @Override
    public Object saveState() {
        try {
            Logger.logDebug("ITEMS", "SAVE DATA");
            InstanceState state = new InstanceState();
            // Order matters: restoreState reads index 0 as pendingRequest and index 1 as
            // pendingCallback.
            state.data = new Object[]{this.pendingRequest, this.pendingCallback};
            state.values.put("inLookupList", this.inLookupList);
            state.values.put("shelfID", this.shelfId);
            state.values.put("shelfName", this.shelfName);
            state.values.put("code", this.lookupCode);
            state.values.put("inListView", this.inListView);
            state.values.put("currentScanningLoanedTo", this.loanedTo);
            state.values.put("inMultiMode", this.inMultiMode);
            // Selected positions are stored as a comma-separated string, for example "2,5", and
            // restoreState parses them back.
            String posList = StringUtils.join(this.selectedPositions, ",");
            state.values.put("multiSelectList", posList);

            return state;

        } catch (Exception ex) {
            Logger.logVerbose("InstanceData", ex.getMessage());
            return null;
        }
    }

    /**
     * onActivityResult already runs on the UI thread, so runOnUiThread calls handleActivityResult
     * at once.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleActivityResult(requestCode, resultCode, data);
            }
        });
    }

    /**
     * Back leaves multi-select mode first and only finishes the screen when not in it.
     */
    @Override
    public void onBackPressed() {
        if (this.inMultiMode) {
            this.setMultiMode(false, "", 0);
        } else {
            finish();
        }
    }

    /**
     * Setup order matters: findViews must set listView before initItems binds the adapter.
     * initItems restores inMultiMode before buildActionBar reads it, and the view mode is settled
     * before applyGridLayout and the first load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static image cache must report to this activity's handler before anything can load.
        imageCache.setHandler(handler);
        imageCache.enabled = true;
        sharedState.session = new ServerSession(this);
        // Zero means the tag keys have not been set. They are fixed once to view ids, which are
        // valid keys for View.setTag(int, Object).
        if (titleTagKey == 0) {
            titleTagKey = R.id.listitem_title;
        }
        if (shelfTagKey == 0) {
            shelfTagKey = R.id.listitem_shelf;
        }
        this.screenName = "screen-items";
        super.onCreate(savedInstanceState);

        // Loading stays stopped until onResume calls applyWindowFlags, which starts the loader
        // again.
        imageCache.stopLoader();
        this.setResult(Activity.RESULT_OK, this.getIntent());
        this.gridPrefMode = AppInit.useShelfSort ? 1 : 0;

        // The minimum image size is 85 dp wide and twice that high until setGridSize replaces it
        // with the thumbnail size.
        imageCache.minWidth = AndroidHelper.dpToPx(this, 85);
        imageCache.minHeight = imageCache.minWidth * 2;

        this.setupContent();
        this.findViews();

        this.initItems();
        this.buildActionBar();

        // A non-negative view setting for this shelf means grid mode, and it overrides any
        // inListView value restored earlier.
        if (AppInit.getShelfViewSetting(this.shelfId) >= 0) {
            inListView = false;
        }
        imageCache.centerCrop = true;
        imageCache.showDefaultIcon = this.inListView;
        this.applyGridLayout();

        // The first load runs with clearFirst true, so the adapter is rebuilt with the row layout
        // of the chosen mode.
        this.reloadItems(true);

        // Picks up a scan that was still running when the activity was recreated.
        this.pendingCallback = ItemActions.restoreScan(this, handler, this.pendingCallback);
    }

    /**
     * In multi-select mode the inflated menu depends on the selection: none, one shelf row, one
     * item, or several rows.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        if (this.inMultiMode) {
            if (this.isSelectionEmpty()) {
                inflater.inflate(ResourceIds.menu_shelf_context_none, menu);
            } else if (this.isSingleNewSelected()) {
                inflater.inflate(ResourceIds.menu_items_context_shelf, menu);
            } else if (this.isSingleSelected()) {
                inflater.inflate(ResourceIds.menu_items_context, menu);
            } else {
                inflater.inflate(ResourceIds.menu_items_context_multi, menu);
            }
        } else {
            inflater.inflate(ResourceIds.menu_items, menu);
        }
        ShelfDialogs.localizeMenu(this, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The lookup is cancelled only when the activity is really finishing. On a configuration
     * change it keeps running and its state is restored.
     */
    @Override
    protected void onDestroy() {
        if (this.isFinishing()) {// if quitting, cancel the lookup
            this.cancelLookup(false);
        }
        AdManager.init();

        super.onDestroy();
    }

    /**
     * A click toggles the row in multi-select mode; otherwise a shelf row (id -1) opens that shelf
     * and an item opens its editor.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (inMultiMode) {
            toggleSelection(position);
        } else {
            boolean newItem = id == -1;
            if (newItem) {
                openShelfAt(position);
            } else {
                openEditor(id);
            }
        }
    }

    /**
     * Stores the new intent so later getIntent calls see it.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * In multi-select mode the selection size picks the handler: with none only "select all"
     * works, with one row handleMultiMenuItem gets that row's title, and with several
     * handleSingleShelfMenuItem gets -998 and the "n items" text.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        int group = item.getGroupId();

        // Built once here because both multi-row paths below pass it on as the title.
        if (this.inMultiMode) {
            String selItemsMsg = Language.getTranslation(this, ShelfAppResourceIds.txt_multi_items).replace("{items}", Language.getTranslation(this, ShelfAppResourceIds.nameof_items));

            if (this.isSelectionEmpty()) {
                // With nothing selected, every entry but "select all" shows the no-selection
                // message and reports the item as not handled.
                if (id == R.id.menu_shelf_select_all) {
                    return this.handleMultiMenuItem(id, group, selItemsMsg);
                }
                String moreText = Language.getTranslation(this, ShelfAppResourceIds.error_no_multi).replace("{items}", Language.getTranslation(this, ShelfAppResourceIds.nameof_items));
                Logger.showToastForText(this, moreText);
                return false;
            }

            if (this.isSingleSelected()) {
                return this.handleMultiMenuItem(id, group, this.getTitleAt(this.selectedPositions.get(0)));
            }

            return this.handleSingleShelfMenuItem(id, group, -998, selItemsMsg);
        }

        if (id == R.id.menu_grid_list) {
            this.showGridSizeDialog();
            return true;
        } else if (id == R.id.menu_home_favourites_set) {
            // The first argument is the slot (0 for the favourite, 1 to 3 for the quick lists,
            // matching the menu ids), and the boolean is true for the random variants.
            AppInit.saveFavourite(this, 0, 2, this.shelfId, 0, false, "");
            return true;
        } else if (id == R.id.menu_home_quicklist_set) {
            AppInit.saveFavourite(this, 1, 2, this.shelfId, 0, false, "");
            return true;
        } else if (id == R.id.menu_home_quicklist_2_set) {
            AppInit.saveFavourite(this, 2, 2, this.shelfId, 0, false, "");
            return true;
        } else if (id == R.id.menu_home_quicklist_3_set) {
            AppInit.saveFavourite(this, 3, 2, this.shelfId, 0, false, "");
            return true;
        } else if (id == R.id.menu_home_quicklist_set_random) {
            AppInit.saveFavourite(this, 1, 2, this.shelfId, 0, true, "");
            return true;
        } else if (id == R.id.menu_home_quicklist_2_set_random) {
            AppInit.saveFavourite(this, 2, 2, this.shelfId, 0, true, "");
            return true;
        } else if (id == R.id.menu_home_quicklist_3_set_random) {
            AppInit.saveFavourite(this, 3, 2, this.shelfId, 0, true, "");
            return true;
        } else if (id == R.id.menu_help) {
            dialog = ShelfDialogs.buildHelpMenuDialog(this, handler);
            return true;
        } else if (id == R.id.menu_shelf_options) {
            ShelfDialogs.openPreferences(this);
            return true;
        } else if (id == R.id.menu_shelf_search) {
            ShelfDialogs.startItemSearch(this, "");
            return true;
        } else if (id == R.id.menu_shelf_add) {
            this.showAddMenu();
            return true;
        } else if (id == R.id.menu_shelf_bulk) {
            this.showBulkUpdateMenu(false);
            return true;
        } else if (id == R.id.menu_shelf_filter) {
            this.showFilterMenu();
            return true;
        } else if (id == R.id.menu_shelf_library_in) {
            this.startLibraryIn();
            return true;
        } else if (id == R.id.menu_shelf_library_out) {
            this.startLibraryOut();
            return true;
        } else if (id == R.id.menu_shelf_sort) {
            this.showSortMenu();
            return true;
        } else if (id == R.id.menu_shelf_scan) {
            this.startScanActivity(10105);
            return true;
        } else if (id == R.id.menu_shelf_multi_scan) {
            this.scanMode = 0;
            this.startScan();
            return true;
        } else if (id == R.id.menu_shelf_scan_search) {
            this.startScanActivity(10158);
            return true;
        } else if (id == R.id.menu_shelf_scan_web) {
            this.showWeblinkMenu(10124);
            return true;
        } else if (id == R.id.menu_shelf_type_search) {
            this.showFindDialog(10159);
            return true;
        } else if (id == R.id.menu_shelf_type_web) {
            this.showWeblinkMenu(10160);
            return true;
        } else if (id == R.id.menu_export_import) {
            this.exportSelectedItems();
            return true;
        } else if (id == R.id.menu_shelf_lookup_list) {
            this.startLookupList();
            return true;
        } else if (id == R.id.menu_shelf_reload_all) {
            this.startReloadAll(id);
            return true;
        }
        // Ids not listed here go to the base class.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops loading, closes both dialogs and unregisters the cursor observer. inLookupList keeps
     * its value, so onResume can show the progress dialog again.
     */
    @Override
    protected void onPause() {
        imageCache.stopLoader();
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
                progressDialog = null;
            } catch (Exception ex) {
            }
        }

        if (lookupDialog != null) {
            try {
                lookupDialog.dismiss();
                lookupDialog = null;
            } catch (Exception ex) {
            }
        }

        // The cursor stays attached to the adapter; only the observer is removed.
        if (adapter != null) {
            this.releaseAdapterCursor();
        }
        super.onPause();
    }

    /**
     * Adjusts menu visibility to the enabled fields and settings on each display.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean ret = super.onPrepareOptionsMenu(menu);

        MenuItem item = menu.findItem(R.id.menu_shelf_sort);
        if (item != null) {
            item.setTitle(Language.getTranslation(this, ShelfAppResourceIds.menu_sort));
        }

        FieldDescriptor imageField = AppInit.getFieldDescriptor(5);
        // The reload-all entry needs field descriptor 5 enabled and images shown in the list.
        boolean visible = imageField.enabled && AppInit.showListImages;

        if (item != null) {
            item = menu.findItem(R.id.menu_shelf_reload_all);
            item.setVisible(visible);
        }

        boolean loanVisible = AppInit.getFieldDescriptor(21).enabled;
        if (item != null) {
            item = menu.findItem(R.id.menu_shelf_library);
            item.setVisible(loanVisible);
        }

        visible = AppInit.displayQuicklist2;
        if (item != null) {
            menu.findItem(R.id.menu_home_quicklist_2_set).setVisible(visible);
            item = menu.findItem(R.id.menu_home_quicklist_2_set_random);
            item.setVisible(visible);
        }

        visible = AppInit.displayQuicklist3;
        if (item != null) {
            menu.findItem(R.id.menu_home_quicklist_3_set).setVisible(visible);
            menu.findItem(R.id.menu_home_quicklist_3_set_random).setVisible(visible);
        }

        // The refresh-image and reload-image entries follow the same rule as reload-all.
        visible = AppInit.getFieldDescriptor(5).enabled && AppInit.showListImages;
        if (visible) {
            item = menu.findItem(R.id.menu_shelf_refresh_image);
            if (item != null) {
                item.setVisible(true);
            }

            item = menu.findItem(R.id.menu_shelf_reload_image);
            if (item != null) {
                item.setVisible(true);
            }
        } else {
            item = menu.findItem(R.id.menu_shelf_refresh_image);
            if (item != null) {
                item.setVisible(false);
            }

            item = menu.findItem(R.id.menu_shelf_reload_image);
            if (item != null) {
                item.setVisible(false);
            }
        }

        // The description entry is titled with the caption of field descriptor 17 and shown only
        // when that field is enabled.
        FieldDescriptor field = AppInit.getFieldDescriptor(17);

        item = menu.findItem(R.id.menu_shelf_view_description);
        if (item != null) {
            item.setVisible(field.enabled);

            String desctext = Language.getTranslation(this, ShelfAppResourceIds.menu_view_field).replace("{field}", field.caption);
            item.setTitle(desctext);
        }
        // In multi-select mode the update submenu is rebuilt for the current selection by
        // updateMenu.
        if (this.inMultiMode) {
            item = menu.findItem(R.id.menu_shelf_update);
            if (item != null) {
                this.updateMenu(item);
            }
        }
        return ret;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Takes over the shared image cache and session again, because another instance may have used
     * them while this screen was in the background.
     */
    @Override
    protected void onResume() {
        imageCache.setHandler(handler);
        sharedState.session = new ServerSession(this);
        super.onResume();

        // Recomputes the thumbnail size in case the view mode changed while the screen was away.
        this.setGridSize(AppInit.getShelfViewMode(this.shelfId));
        this.applyWindowFlags();
        // Shows the progress dialog again, since onPause closed it while the lookup kept running.
        if (this.inLookupList) {
            this.showLookupProgress();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Home, like back, leaves multi-select mode before anything else.
     */
    @Override
    protected boolean onHomeSelected() {
        if (this.inMultiMode) {
            this.setMultiMode(false, "", 0);
            return true;
        } else {
            return super.onHomeSelected();
        }
    }

    public void scan_item_clicked(View view) {
        this.startScan();
    }

    /**
     * Always returns true, so SimpleCursorAdapter never applies its own binding. The checkbox is
     * bound here, and other views go to bindListItemView for shelf rows (_id -1) or bindGridItem
     * for items.
     */
    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        // A missing view or cursor is reported as handled, which leaves the view as it is.
        if (view == null || cursor == null) {
            return true;
        }
        try {
            boolean isNewItem = cursor.getLong(cursor.getColumnIndex("_id")) == -1;
            int viewId = view.getId();

            // The checkbox records its position in checkViews, is visible only in multi-select
            // mode, carries the row id as its tag, and is ticked when its position is selected.
            if (viewId == R.id.shelf_multi) {
                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                int position = cursor.getPosition();
                checkViews.put(position, view);
                if (this.inMultiMode) {
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.GONE);
                }
                view.setTag(id);
                ((CompoundButton) view).setChecked(this.selectedPositions.contains(position));
            } else if (isNewItem) {
                // bindListItemView handles the shelf rows, whose count columns are laid out
                // differently from item rows.
                this.bindListItemView(viewId, view, cursor, columnIndex);
            } else {
                this.bindGridItem(viewId, view, cursor, columnIndex);
            }
        } catch (Exception ex) {
            Logger.logVerbose("Item UPDATE", "Error in SetViewValue: " + ex.getMessage());
            ex.printStackTrace();
        }
        return true;
    }

    public void view_clicked(View view) {
        this.showGridSizeDialog();
    }

    /**
     * Runs when the image-reload confirmation (10238) returns 1. A callback id above 0 means
     * reload. The callback holds weak references to the image and title views, so it does nothing
     * when those views no longer exist.
     */
    private void applyImageResult(SyncCallback callback) {
        // handleMultiMenuItem creates the callback with id 1 for reload, so id > 0 selects a
        // reload and 0 a refresh from the cache.
        boolean hasImage = (callback.id > 0);
        String file = callback.text;
        WeakReference<View> reference = callback.viewRef;
        if (reference == null) {
            return;
        }
        View imageView = reference.get();
        if (imageView == null) {
            return;
        }
        // extra holds a WeakReference to the title view, set alongside viewRef in
        // handleMultiMenuItem.
        Object textKey = callback.extra;
        if (textKey == null) {
            return;
        }
        View textView = (View) ((WeakReference) textKey).get();
        if (textView == null) {
            return;
        }
        this.bindImageForView(imageView, textView, hasImage, file);
    }

    /**
     * Hook that returns true when it consumes the intent. Here it does nothing, so initItems goes
     * on to acceptsAction.
     */
    protected Boolean handleIntent(Intent intent) {
        return false;
    }

    /**
     * Switches between list and grid: it shows progress, updates the image cache flags and the
     * layout, saves the mode per shelf when gridPrefMode is 1, then reloads with clearFirst so
     * createAdapter picks the matching row layout.
     */
    private void setListMode(boolean list) {
        this.postSearchProgress();
        this.inListView = list;
        imageCache.centerCrop = true;
        imageCache.showDefaultIcon = this.inListView;

        this.applyGridLayout();
        // The saved value is -1 for the list or the current grid size; a negative setting later
        // makes applyGridLayout choose the list.
        if (this.gridPrefMode == 1) {
            AppInit.saveShelfView(this, this.shelfId, this.inListView ? -1 : this.gridSize);
        }
        // A full rebuild is needed because the adapter's row layout depends on inListView.
        this.reloadItems(true);
    }

    /**
     * Opens the chosen web link with the entered or scanned value. The dialog index maps through
     * the idlist in callback.data to a link, and {keywords} in the link's first value is replaced
     * by the URL-encoded value. For example, picking the second entry when idlist is [1, 3] opens
     * link 3.
     */
    private void handleLookupResult(SyncCallback callback) {
        // The pending request is cleared before the checks, so even an invalid choice does not
        // reach a later 10161 or 10172.
        this.pendingRequest = null;
        int index = callback.result;
        List entries = (List) callback.data;
        if (index < 0 || index >= entries.size()) {
            return;
        }
        String launchMessage;
        String noLaunchMessage;

        String value = callback.value;
        if (value == null || value.length() == 0) {
            return;
        }
        // entries is the idlist built by showWeblinkMenu or openWebLookup, holding indexes into
        // AppInit.webLookupLinks.
        int entry = (Integer) entries.get(index);
        RecordLine line = AppInit.webLookupLinks.get(entry);
        launchMessage = StringUtils.emptyIfNull(line.values[0]);

        noLaunchMessage = Language.getTranslation(this, ShelfAppResourceIds.error_no_launch);

        // The value is encoded before it is put into the link, so spaces and symbols in a title or
        // code do not break the address.
        launchMessage = launchMessage.replace("{keywords}", NetUtils.urlEncode(callback.value));
        AndroidHelper.openUrl(this, launchMessage, noLaunchMessage);
    }

    /**
     * Clears the positions; refresh redraws the rows so their checkboxes untick.
     */
    private void clearSelection(boolean refresh) {
        this.selectedPositions.clear();
        if (refresh) {
            this.listView.invalidateViews();
        }
    }

    /**
     * An empty name ends the loan-out scan loop. Otherwise the name is kept and the scanner opens
     * again with request 10194.
     */
    private void setLoanedTo(String to) {
        if (to != null && to.length() > 0) {
            this.loanedTo = to;
            ItemActions.startScan(this, 10194);
        }
    }

    /**
     * The row position is sent as text. If the dialog returns 1, case 10236 passes it to
     * lookupSingle, which parses it back.
     */
    private void startCodeLookup(String code) {
        ShelfDialogs.showActionDialog(this, new SyncCallback(0, 10236, code, handler), false);
    }

    /**
     * Unregistering can throw when the observer was never registered on this cursor, so any
     * exception is ignored.
     */
    protected void detachCursor(Cursor cursor) {
        if (cursor == null) {
            return;
        }
        try {
            cursor.unregisterContentObserver(this.listObserver);
        } catch (Exception ex) {
        }
    }

    /**
     * Each reload runs a new CursorLoadTask, because an AsyncTask can only execute once. showPopup
     * becomes clearFirst.
     */
    protected void reloadItems(boolean showPopup) {
        this.postSearchProgress();
        CursorLoadTask loader = new CursorLoadTask();
        loader.execute(showPopup);
    }

    /**
     * Binds shelf rows: item-only views are hidden and the shelf summary views (title, totals, tag
     * counts) are shown according to the display settings. Each branch returns true.
     */
    private boolean bindListItemView(int viewId, View view, Cursor cursor, int columnIndex) {

        if (viewId == R.id.listitem_image) {
            view.setVisibility(View.GONE);
            return true;
        }
        if (viewId == R.id.listitem_rating) {
            view.setVisibility(View.GONE);
            return true;
        }
        if (viewId == R.id.listitem_series) {
            view.setVisibility(View.GONE);
            return true;
        }
        if (viewId == R.id.listitem_shelf) {
            view.setVisibility(View.GONE);
            return true;
        }
        if (viewId == R.id.listitem_contributor) {
            view.setVisibility(View.GONE);
            return true;
        }
        if (viewId == R.id.listitem_released) {
            view.setVisibility(View.GONE);
            return true;
        }
        if (viewId == R.id.listitem_tags) {
            view.setVisibility(View.GONE);
            return true;
        }

        // In compact view the spacers are removed so shelf rows take less height.
        if (viewId == R.id.shelf_spacer) {
            view.setVisibility((AppInit.compactViews ? View.GONE : View.VISIBLE));
            return true;
        }

        if (viewId == R.id.spacer_total) {
            view.setVisibility((AppInit.compactViews ? View.GONE : View.VISIBLE));
            return true;
        }

        if (viewId == R.id.shelf_total_row) {
            view.setVisibility(View.VISIBLE);
            return true;
        }

        // With hideEmptyShelves, a shelf row whose "code" column holds 0 is hidden; the same
        // column feeds the total count views.
        if (viewId == R.id.shelf_item) {
            if (cursor.getLong(columnIndex) == -1) {
                if (AppInit.hideEmptyShelves && cursor.getLong(cursor.getColumnIndex("code")) == 0) {
                    view.setVisibility(View.GONE);
                } else {
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                view.setVisibility(View.VISIBLE);
            }
            return true;
        }

        // Nested shelf titles are shown relative to the current shelf.
        if (viewId == R.id.shelf_title) {
            String title = cursor.getString(columnIndex);
            String caption = title;
            // show the sub shelf name relative to the current shelf
            if (shelfName.length() > 0 && title.length() > shelfName.length()) {
                // For example, while showing "Books", the row "Books/Novels" is shown as
                // "/Novels"; a title no longer than the current name is shown unchanged.
                caption = title.substring(shelfName.length());
            }

            ((TextView) view).setText(caption);
            return true;
        }

        // The total comes from the "code" column. With excludeWantedTotal and field 9 enabled, the
        // value in the "image" column is subtracted and the result clamped at 0. For example, 12 -
        // 5 gives 7, and 3 - 5 gives 0.
        if (viewId == R.id.shelf_count_all || viewId == R.id.shelf_count_total_right || viewId == R.id.shelf_count_total_right_top) {
            long total = cursor.getLong(columnIndex);
            if (AppInit.excludeWantedTotal) {
                if (AppInit.getFieldDescriptor(9).enabled) {
                    int unviewedColumnIndex = cursor.getColumnIndex("image");
                    if (unviewedColumnIndex >= 0) {
                        long unviewed = cursor.getLong(unviewedColumnIndex);
                        total = total - unviewed;
                    }
                    if (total < 0) {
                        total = 0;
                    }
                }
            }

            // displayShelfTotal chooses where the total appears: 1 in shelf_count_all, 0 at the
            // right, 2 at the top right.
            if (viewId == R.id.shelf_count_all) {
                view.setVisibility((AppInit.compactViews ? View.GONE : View.VISIBLE));
                if (AppInit.displayShelfTotal == 1) {
                    ((TextView) view).setText("" + total);
                } else {
                    ((TextView) view).setText("");
                }
                return true;
            }
            if (viewId == R.id.shelf_count_total_right) {
                view.setVisibility((AppInit.displayShelfTotal == 0 && !AppInit.compactViews) ? View.VISIBLE : View.GONE);
                ((TextView) view).setText("" + total);
                return true;
            }
            if (viewId == R.id.shelf_count_total_right_top) {
                view.setVisibility((AppInit.displayShelfTotal == 2) ? View.VISIBLE : View.GONE);
                ((TextView) view).setText("" + total);
                return true;
            }
        }

        if (viewId == R.id.shelf_image_total_right || viewId == R.id.shelf_image_total_right_top || viewId == R.id.shelf_image_total_left) {
            if (viewId == R.id.shelf_image_total_right && AppInit.displayShelfTotal == 0) {
            }
            if (viewId == R.id.shelf_image_total_left && AppInit.displayShelfTotal == 1) {
            }
            if (viewId == R.id.shelf_image_total_right_top && AppInit.displayShelfTotal == 2) {
            }

            // Only the left total image keeps its space, being invisible instead of gone. In
            // compact view every total image except the top right one is gone.
            boolean visible = AppInit.tagIcons;

            // the folder icon is no longer shown, only empty space for alignment
            if (viewId == R.id.shelf_image_total_left) {
                view.setVisibility(View.INVISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }

            if (AppInit.compactViews) {
                if (viewId != R.id.shelf_image_total_right_top) {
                    view.setVisibility(View.GONE);
                }
            }
            return true;
        }

        // Each tag-count block uses its own field descriptor: 9 wanted and 7 owned with the "yes"
        // icon, 8 not viewed with the "no" icon, and 21 loaned.
        if (viewId == R.id.shelf_count_wanted || viewId == R.id.shelf_caption_wanted || viewId == R.id.shelf_image_wanted) {
            return this.bindCountOrImage(viewId, view, 9, true, R.id.shelf_caption_wanted, R.id.shelf_image_wanted);
        }
        if (viewId == R.id.shelf_count_not_viewed || viewId == R.id.shelf_caption_not_viewed || viewId == R.id.shelf_image_not_viewed) {
            this.bindCountOrImage(viewId, view, 8, false, R.id.shelf_caption_not_viewed, R.id.shelf_image_not_viewed);
            // With notViewedShowsRating, the not-viewed count text is overwritten by the row's
            // rating column.
            if (AppInit.notViewedShowsRating) {
                if (viewId == R.id.shelf_count_not_viewed) {
                    long rating = cursor.getLong(cursor.getColumnIndex("rating"));
                    ((TextView) view).setText("" + rating);
                }
            }

            return true;
        }
        if (viewId == R.id.shelf_count_owned || viewId == R.id.shelf_caption_owned || viewId == R.id.shelf_image_owned) {
            return this.bindCountOrImage(viewId, view, 7, true, R.id.shelf_caption_owned, R.id.shelf_image_owned);
        }
        if (viewId == R.id.shelf_count_loaned || viewId == R.id.shelf_caption_loaned || viewId == R.id.shelf_image_loaned) {
            return this.bindCountOrImage(viewId, view, 21, true, R.id.shelf_caption_loaned, R.id.shelf_image_loaned);
        }
        int textColour = ThemeManager.getDefaultTextColor(this);

        if (viewId == R.id.listitem_image) {
            this.bindTags(view, cursor, true);

            ImageView imageView = (ImageView) view;

            if (!inLookupList) {
                imageCache.loadImage(this, imageView, "", 0, true);
            } else {
                imageCache.showPlaceholder(imageView);
            }
            return true;
        }

        // Shelf row titles get the shelf tags and are shown relative to the current shelf, like
        // shelf_title.
        if (viewId == R.id.listitem_title) {
            this.bindTags(view, cursor, true);

            TextView textView = (TextView) view;
            String title = cursor.getString(columnIndex);
            String shelf_title = title;
            if (this.shelfName.length() > 0 && title.length() > this.shelfName.length()) {
                shelf_title = title.substring(this.shelfName.length());
            }
            textView.setText(shelf_title);

            // In grid mode the title fills the whole thumbnail cell. Its size and text size are
            // set only when they differ, so recycled views are not laid out again without need.
            if (!this.inListView) {
                ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
                if (layoutParams.width != this.thumbWidth || layoutParams.height != this.thumbHeight) {
                    layoutParams.width = this.thumbWidth;
                    layoutParams.height = this.thumbHeight;
                    textView.setLayoutParams(layoutParams);
                    textView.setTextSize(this.thumbTextSize);
                }
                textView.setVisibility(View.VISIBLE);
            }
            // Resets or applies the row colours, so a recycled view does not keep another row's
            // colours.
            this.applyItemColours(textView, cursor, textColour);

            // The tag holds the row id as text.
            textView.setTag("" + cursor.getInt(cursor.getColumnIndex("_id")));
        }

        return true;
    }

    /**
     * When field 20 is enabled, the "color" column is parsed into a background and foreground
     * pair. A foreground of 0 falls back to the theme text colour.
     */
    private void applyItemColours(TextView textView, Cursor cursor, int textColour) {
        if (AppInit.getFieldDescriptor(20).enabled) {
            // pair[0] is the background and pair[1] the text colour.
            int[] pair = ShelfTextParser.parseIntPair(cursor.getString(cursor.getColumnIndex("color")));

            int backgroundColour = pair[0];
            int foregroundColour = pair[1];

            if (inListView) {
                textView.setBackgroundColor(backgroundColour);
            } else {
                // In grid mode the background must be a GradientDrawable. mutate() gives this view
                // its own drawable state, so changing its colour does not recolour other cells
                // that share it.
                GradientDrawable shape = (GradientDrawable) textView.getBackground().mutate();
                shape.setColor(backgroundColour);
                shape.setStroke(1, textColour);
                textView.setBackgroundDrawable(shape);
            }
            if (foregroundColour == 0) {
                foregroundColour = textColour;
            }

            textView.setTextColor(foregroundColour);

        } else {
            // reset the colours left from a recycled view
            if (inListView) {
                textView.setBackgroundColor(0);
            } else {
                GradientDrawable shape = (GradientDrawable) textView.getBackground().mutate();
                shape.setColor(0);
                shape.setStroke(1, textColour);
                textView.setBackgroundDrawable(shape);
            }
            textView.setTextColor(textColour);
        }
    }

    /**
     * Opens the editor for a new item prefilled with the scanned code and the current shelf.
     */
    private void openEditorByCode(String code) {
        Uri itemUri = ContentUris.withAppendedId(ShelfContentProvider.itemUri, 0);
        Intent intent = new Intent(Intent.ACTION_EDIT, itemUri);
        intent.putExtra("code", code);
        intent.putExtra("shelf", this.shelfName);
        LookupHelper.lookupId++;
        startActivityForResult(intent, 10264);
    }

    /**
     * A null cursor leaves the subtitle as it is.
     */
    protected void refreshCount(Cursor cursor) {
        if (cursor == null) {
            return;
        }
        this.setSubtitle("" + cursor.getCount());
    }

    /**
     * Closes the dialog and raises lookupId, so a running worker stops at its next check and its
     * late 10150 is ignored by onLookupFinished.
     */
    private void cancelLookup(boolean showMessage) {
        this.dismissLookupDialog();
        ++LookupHelper.lookupId;
        if (showMessage) {
            Logger.showToastForResource(this, ShelfAppResourceIds.dlg_lookup_list_cancelled);
        }
    }

    /**
     * Does nothing when the activity has no action bar.
     */
    protected void setSubtitle(String itemCountText) {
        if (this.getActionBar() == null) {
            return;
        }

        // The count comes before the subtitle text, and trim drops the space when subtitle is
        // empty, for example "12 " becomes "12".
        String title = itemCountText + " " + this.subtitle;
        this.getActionBar().setSubtitle(title.trim());
    }

    private void lookupOrCreateCode(String code) {
        // show existing items with the code, else open the editor for a new one
        if (ShelfDialogs.lookupItemId(this.getContentResolver(), code, false, AppInit.scanDuplicates, this.shelfName) > 0) {
            ShelfDialogs.openItemSearch(this, StringUtils.normalize(code), code, "code", 0);
        } else {
            this.openEditorByCode(code);
        }
    }

    /**
     * Rebuilds the update submenu. Group 12 updates fields, group 2 sets a tag, 1 clears it, 4
     * loans out and 3 returns, and each item id is the field priority. The handlers read the same
     * groups. With one row selected, only the change away from its current value is offered.
     */
    private void updateMenu(MenuItem item) {
        int[] ids = AppInit.columnIds;

        String tagYesText = Language.getTranslation(this, ShelfAppResourceIds.menu_update_tag_yes);
        String tagNoText = Language.getTranslation(this, ShelfAppResourceIds.menu_update_tag_no);
        Cursor singleItem = null;
        // Only a single selection narrows the choices; with several rows both directions stay
        // available.
        if (this.isSingleSelected()) {
            singleItem = this.getCursorAt(this.selectedPositions.get(0));
        }

        int order = 1;
        SubMenu menu = item.getSubMenu();
        menu.clear();
        String fieldsText = Language.getTranslation(this, ShelfAppResourceIds.menu_update_fields);
        // The first entry opens the general field update dialog (group 12).
        menu.add(12, -1, 0, fieldsText).setIcon(ThemeManager.getThemeDrawable(this, R.attr.myDrawableIconRename, R.drawable.baseline_edit_black_18));

        for (int i = 0; i < ids.length; i++) {
            FieldDescriptor field = AppInit.getFieldDescriptor(ids[i]);
            if (!field.enabled) {
                continue;
            }
            // For a toggle field, the current value of a single row decides the entry: 0 offers
            // only "set", anything else only "clear".
            if (field.type == 3) {
                String colName = ColumnNames.columnName(field.priority, 1);

                boolean allowAdd = true;
                boolean allowRemove = true;
                int colIndex = -1;
                // Without a single row, or when the tag column is missing, both entries are added.
                if (singleItem != null) {
                    colIndex = singleItem.getColumnIndex(colName);
                    if (colIndex >= 0) {
                        allowAdd = singleItem.getInt(colIndex) == 0;
                        allowRemove = !allowAdd;
                    }
                }

                if (allowAdd) {
                    menu.add(2, field.priority, order++, tagYesText.replace("{tag}", field.caption)).setIcon(ThemeManager.getThemeDrawable(this, R.attr.myDrawableIconAdd, R.drawable.baseline_edit_black_18));
                }
                if (allowRemove) {
                    menu.add(1, field.priority, order++, tagNoText.replace("{tag}", field.caption)).setIcon(ThemeManager.getThemeDrawable(this, R.attr.myDrawableIconMinus, R.drawable.baseline_edit_black_18));
                }
            }
            // For the loaned field, a single row with a borrower shows only the return entry with
            // that name, and an empty borrower shows only loan out.
            if (field.priority == 21) {// loaned field
                String loanedOutText = Language.getTranslation(this, ShelfAppResourceIds.menu_loan_out).replace("{item}", Language.getTranslation(this, ShelfAppResourceIds.nameof_item));
                String loanedInText = Language.getTranslation(this, ShelfAppResourceIds.menu_loan_in).replace("{item}", Language.getTranslation(this, ShelfAppResourceIds.nameof_item));

                boolean allowAdd = true;
                boolean allowRemove = true;
                String loanedName = Language.getTranslation(this, ShelfAppResourceIds.nameof_anyone);

                int colIndex = -1;
                if (singleItem != null) {
                    colIndex = singleItem.getColumnIndex("loaned");
                    if (colIndex >= 0) {
                        loanedName = singleItem.getString(colIndex);
                    }
                    allowRemove = !StringUtils.isEmpty(loanedName);
                    allowAdd = !allowRemove;
                }

                if (allowAdd) {
                    menu.add(4, field.priority, order++, loanedOutText).setIcon(ThemeManager.getThemeDrawable(this, R.attr.myDrawableIconAdd, R.drawable.baseline_edit_black_18));
                }
                if (allowRemove) {
                    menu.add(3, field.priority, order++, loanedInText.replace("{name}", loanedName)).setIcon(ThemeManager.getThemeDrawable(this, R.attr.myDrawableIconMinus, R.drawable.baseline_edit_black_18));
                }
            }
        }

        if (order > 0) {
            item.setVisible(true);
        } else {
            item.setVisible(false);
        }
    }

    private void openUploadForItem(long itemId, String value) {
        ShelfDialogs.showActionDialog(this, new SyncCallback(itemId, 10234, value, handler), false);
    }

    /**
     * Hook called on a fresh start without retained state. Here it accepts every action.
     */
    protected Boolean acceptsAction(Boolean isNew) {
        return true;
    }

    /**
     * Builds three aligned lists (label, mode, field priority) for the bulk update menu. Mode 12
     * updates fields, 6 sets a tag, 5 clears a tag, 7 returns all loans and 8 loans out;
     * runBulkUpdate maps these modes onto the update modes.
     */
    private void showBulkUpdateMenu(boolean useMultiMode) {

        List<String> items = new ArrayList<String>();
        List<Integer> modes = new ArrayList<Integer>();
        List<Integer> options = new ArrayList<Integer>();
        items.add(Language.getTranslation(this, ShelfAppResourceIds.menu_update_fields));
        modes.add(12);
        options.add(-1);

        String tagYesText = Language.getTranslation(this, ShelfAppResourceIds.menu_update_tag_yes);
        String tagNoText = Language.getTranslation(this, ShelfAppResourceIds.menu_update_tag_no);

        // Each enabled toggle field adds a "set" and a "clear" entry; the loaned field adds return
        // and loan out.
        for (int i = 0; i < AppInit.columnIds.length; i++) {
            FieldDescriptor field = AppInit.getFieldDescriptor(AppInit.columnIds[i]);
            if (field.enabled) {
                if (field.type == 3) {
                    items.add(tagYesText.replace("{tag}", field.caption));
                    modes.add(6);
                    options.add(field.priority);
                    items.add(tagNoText.replace("{tag}", field.caption));
                    modes.add(5);
                    options.add(field.priority);
                }
                if (field.priority == 21) {
                    items.add(Language.getTranslation(this, ShelfAppResourceIds.menu_loan_in_any).replace("{items}", Language.getTranslation(this, ShelfAppResourceIds.nameof_items)));
                    modes.add(7);
                    options.add(field.priority);
                    String loanedOutText = Language.getTranslation(this, ShelfAppResourceIds.menu_loan_out).replace("{item}", Language.getTranslation(this, ShelfAppResourceIds.nameof_items));
                    items.add(loanedOutText);
                    modes.add(8);
                    options.add(field.priority);
                }
            }
        }
        // The callback id is 1 for the selection and 0 for all items, and case 10205 passes it on
        // as selectMode.
        SyncCallback callback = new SyncCallback(useMultiMode ? 1 : 0, 10205, "", handler);
        callback.extra = modes;
        callback.data = options;

        String[] aItems = new String[items.size()];
        items.toArray(aItems);
        dialog = AndroidHelper.showItemsDialog(this, Language.getTranslation(this, ShelfAppResourceIds.menu_bulk_update), aItems, callback);
    }

    /**
     * Every child screen uses 10264, so the list reloads when the nested shelf closes.
     */
    private void openShelfItems(String title, long id) {
        Intent intent = new Intent(ShelfItems.this, ShelfItems.class);
        intent.putExtra("_id", id);
        intent.putExtra("_title", title);
        startActivityForResult(intent, 10264);
    }

    /**
     * Registers the observer so provider changes refresh the count, then shows the count at once.
     * Registering twice on the same cursor throws, and that is ignored.
     */
    protected void attachCursor(Cursor cursor) {
        if (cursor == null) {
            return;
        }
        try {
            cursor.registerContentObserver(this.listObserver);
        } catch (Exception ex) {
        }
        this.refreshCount(cursor);
    }

    /**
     * In multi-select mode an empty selection shows a message instead of a dialog. The result
     * returns as 10102 with the old title as text.
     */
    private void renameShelfDialog(String title, long id) {
        if (this.inMultiMode) {
            if (this.isSelectionEmpty()) {
                Logger.showToastForText(this, Language.getTranslation(this, ShelfAppResourceIds.error_no_multi).replace("{items}", Language.getTranslation(this, ShelfAppResourceIds.nameof_shelfs_full)));
                return;
            }
        }

        dialog = AndroidHelper.showTextInputDialog(this, 3, false, Language.getTranslation(this, ShelfAppResourceIds.dlg_rename_shelf_title) + ": " + title, Language.getTranslation(this, ShelfAppResourceIds.dlg_rename_shelf_msg), new SyncCallback(id, 10102, title, handler));
    }

    /**
     * Each row of FieldConstants.gridSizes holds a width and a height in dp and a text size. The
     * thumbnail size is converted to pixels and also becomes the image cache's minimum size.
     */
    protected void setGridSize(int grid) {
        if (grid < 0) {
            grid = 0;
        }
        this.gridSize = grid;
        this.thumbWidth = AndroidHelper.dpToPx(this, FieldConstants.gridSizes[grid][0]);
        // gridSize has already been clamped, so this row lookup uses the same index as the width
        // above.
        this.thumbHeight = AndroidHelper.dpToPx(this, FieldConstants.gridSizes[this.gridSize][1]);
        imageCache.minWidth = this.thumbWidth;
        imageCache.minHeight = this.thumbHeight;
        this.thumbTextSize = FieldConstants.gridSizes[this.gridSize][2];
    }

    /**
     * The input is prefilled with the last text entered in any input dialog.
     */
    private void showFindDialog(int option) {
        SyncCallback callback = new SyncCallback(0, option, "", handler);
        // Case 10159 remembers the new text through AndroidHelper.rememberText, so the next find
        // dialog offers it again.
        callback.initialValue = AndroidHelper.lastInputText;
        dialog = AndroidHelper.showTextInputDialog(this, 3, false, Language.getTranslation(this, ShelfAppResourceIds.menu_find), Language.getTranslation(this, ShelfAppResourceIds.dlg_add_item_type_msg), callback);
    }

    /**
     * Keys and the order of values must match saveState. An empty selection string splits
     * to one empty entry, which is skipped.
     */
    protected void restoreState(InstanceState restored) {
        // A ClassCastException here means the saved order and the restored order no longer match.
        Object[] data = (Object[]) restored.data;
        this.pendingRequest = (SyncCallback) data[0];
        this.pendingCallback = (SyncCallback) data[1];

        this.inLookupList = (Boolean) restored.values.get("inLookupList");
        this.lookupCode = (String) restored.values.get("code");
        this.shelfId = (Long) restored.values.get("shelfID");
        this.shelfName = (String) restored.values.get("shelfName");

        this.loanedTo = restored.values.get("currentScanningLoanedTo").toString();
        this.inMultiMode = (Boolean) restored.values.get("inMultiMode");
        this.selectedPositions.clear();
        // For example, "2,5" restores positions 2 and 5. Positions only stay right if the
        // requeried cursor has the same row order.
        for (String item : restored.values.get("multiSelectList").toString().split(",")) {
            if (!StringUtils.isEmpty(item)) {
                this.selectedPositions.add(Integer.parseInt(item));
            }
        }

        // inListView is restored last, and the image cache's default-icon flag follows it.
        this.inListView = (Boolean) restored.values.get("inListView");
        imageCache.centerCrop = true;
        imageCache.showDefaultIcon = this.inListView;
        this.updateTitle();
    }

    /**
     * Looks up items from the adapter's current cursor; allItems false passes on the "empty only"
     * choice from the lookup menu.
     */
    private void startListLookup(boolean allItems) {
        final SyncCallback callback = new SyncCallback(this.shelfId, 10150, "", handler);
        final Message message = new Message();
        message.obj = callback;
        callback.onComplete = new Runnable() {
            @Override
            public void run() {
                handler.dispatchMessage(message);
            }
        };

        this.showLookupProgress();
        // This cursor still belongs to the adapter, so it is not closed here.
        LookupHelper.startListUpdate(this, imageCache, this.shelfId, this.adapter.getCursor(), allItems, callback, false, new ServerSession(this));
    }

    /**
     * Adds the current item's title to the progress message; nothing changes when no dialog exists
     * or no title was sent.
     */
    private void updateLookupMessage(SyncCallback callback) {
        if (this.lookupDialog == null || callback.text == null) {
            return;
        }
        this.lookupDialog.setMessage(Language.getTranslation(this, ShelfAppResourceIds.dlg_lookup_list_msg) + " " + callback.text);
    }

    /**
     * In multi-select mode, a single shelf row is renamed as chosen; otherwise each selected row
     * is renamed with its own title as the old name and the same new name. Failures of single rows
     * are skipped.
     */
    private void applyShelfRename(long shelfIdValue, String from, String to) {
        if (this.inMultiMode) {
            // A single shelf row uses the id and old title carried by the callback.
            if (this.isSingleNewSelected()) {
                this.renameShelf(shelfIdValue, from, to);
            } else {
                ArrayList<Long> codeIds = new ArrayList<Long>();
                ArrayList<String> codeItems = new ArrayList<String>();
                this.collectSelected(codeIds, codeItems, new ArrayList<String>());

                // Rows are renamed one by one, and each rename reloads the list.
                for (int i = 0; i < codeIds.size(); i++) {
                    try {
                        this.renameShelf(codeIds.get(i), codeItems.get(i), to);
                    } catch (Exception e) {
                    }
                }
            }
            this.setMultiMode(false, "", 0);
        } else {
            this.renameShelf(shelfIdValue, from, to);
        }
    }

    /**
     * Loan dialog with option 0 for this item. Case 10196 then asks for the borrower's name, and
     * 10186 stores it.
     */
    private void showLoanOut(String title, long id) {
        dialog = ShelfDialogs.buildLoanItemDialog(this, title, id, 0, null, handler);
    }

    /**
     * Handles a menu entry for exactly one selected row. It reads the row's title, id and shelf_id
     * once, then dispatches first on shelf actions, then on submenu groups from updateMenu, then
     * on item actions.
     */
    private boolean handleMultiMenuItem(int id, int group, String selItemsMsg) {
        if (id == R.id.menu_shelf_select_all) {
            this.selectAll();
            return true;
        }

        // Every entry except "select all" needs exactly one selected row.
        if (this.selectedPositions.size() != 1) {
            return false;
        }

        int position = this.selectedPositions.get(0);
        Cursor cursor = this.getCursorAt(position);

        // A missing column gives index -1. Only the shelf column is checked before it is read.
        int itemIndex = cursor.getColumnIndex("_title");
        int shelfIndex = cursor.getColumnIndex("shelf");
        int shelfIdIndex = cursor.getColumnIndex("shelf_id");
        int codeIndex = cursor.getColumnIndex("code");
        int contributorIndex = cursor.getColumnIndex("contributor");

        String title = cursor.getString(itemIndex);
        long itemId = cursor.getLong(cursor.getColumnIndex("_id"));
        long shelfIdValue = cursor.getLong(shelfIdIndex);

        if (id == R.id.menu_shelf_delete_shelf) {
            this.confirmDeleteShelf(title, shelfIdValue);
            return true;
        }
        if (id == R.id.menu_shelf_delete_shelf_items) {
            this.confirmDeleteShelfItems(title, shelfIdValue);// title has shelf value here
            return true;
        }

        if (id == R.id.menu_shelf_rename_shelf) {
            this.renameShelfDialog(title, shelfIdValue);// title has shelf value here
            return true;
        }

        // Group numbers come from updateMenu: 12 opens the field update dialog, 4 loans out, and
        // 1, 2 and 3 change the tag or loan value of the item whose priority is the menu id.
        if (group == 12) {
            this.updateShelfField(itemId, 0);
            return true;
        }

        if (group == 4)// loan out
        {
            this.showLoanOut(cursor.getString(itemIndex), itemId);
            return true;
        }
        if (group == 1 || group == 2 || group == 3)// field update
        {
            this.bulkUpdateSingle(itemId, group, id, cursor.getString(itemIndex));
            return true;
        }

        // Changes the image only when the row is on screen, because the views are found by their
        // child index. For example, position 12 with first visible position 10 is child 2.
        if (id == R.id.menu_shelf_refresh_image || id == R.id.menu_shelf_reload_image) {
            try {
                int imageIndex = cursor.getColumnIndex("image");
                int firstVisible = this.listView.getFirstVisiblePosition();

                int visibleIndex = position - firstVisible;
                if (visibleIndex >= 0 && visibleIndex < this.listView.getChildCount()) {
                    View rootView = this.listView.getChildAt(visibleIndex);
                    boolean reloadChosen = (id == R.id.menu_shelf_reload_image);
                    View imageView = rootView.findViewById(R.id.listitem_image);
                    View textView = rootView.findViewById(R.id.listitem_title);
                    String imagePath = cursor.getString(imageIndex);
                    // Reloading asks for confirmation first and keeps weak references to the row's
                    // views for applyImageResult; refreshing loads from the cache at once.
                    if (reloadChosen) {
                        final SyncCallback imgCallback = new SyncCallback(reloadChosen ? 1 : 0, 10238, imagePath, handler);
                        imgCallback.viewRef = new WeakReference<View>(imageView);
                        imgCallback.extra = new WeakReference<View>(textView);
                        ShelfDialogs.showActionDialog(this, imgCallback, false);
                    } else {
                        this.bindImageForView(imageView, textView, reloadChosen, imagePath);
                    }
                }
            } catch (Exception ex) {
            }

            return true;
        }

        if (id == R.id.menu_shelf_copy) {
            this.openCopyItem(cursor.getString(itemIndex), itemId, cursor.getString(codeIndex));
            return true;
        }

        if (id == R.id.menu_shelf_upload) {
            this.openUploadForItem(itemId, cursor.getString(codeIndex));
            return true;
        }

        if (id == R.id.menu_shelf_edit) {
            this.openEditor(itemId);
            return true;
        }
        if (id == R.id.menu_shelf_rename) {
            this.renameItemDialog(cursor.getString(itemIndex), itemId);
            return true;
        }
        if (id == R.id.menu_shelf_delete) {
            this.confirmDeleteItem(cursor.getString(itemIndex), itemId);
            return true;
        }
        if (id == R.id.menu_shelf_reshelf) {
            String shelfName = "";
            if (shelfIndex >= 0) {
                shelfName = cursor.getString(shelfIndex);
            }
            this.showReshelfDialog(cursor.getString(itemIndex), shelfName, itemId);
            return true;
        }

        if (id == R.id.menu_shelf_view_description) {
            ShelfDialogs.showFieldHint(this, itemId, 17, 1, cursor.getString(itemIndex));
            return true;
        }

        if (id == R.id.menu_shelf_web_code) {
            this.openWebLookup(cursor.getString(codeIndex), 0);
            return true;
        }

        if (id == R.id.menu_shelf_web_title) {
            this.openWebLookup(cursor.getString(itemIndex), 1);
            return true;
        }

        // The position is the row to look up, carried as text to case 10236.
        if (id == R.id.menu_shelf_lookup) {
            this.startCodeLookup("" + cursor.getPosition());
            return true;
        }

        if (id == R.id.menu_shelf_web_contributor) {
            this.openWebLookup(cursor.getString(contributorIndex), 2);
            return true;
        }
        if (id == R.id.menu_export_import) {
            this.exportSelectedItems();
            return true;
        }
        return false;
    }

    /**
     * Adds an item by its typed code into the current shelf and remembers its id, so that the
     * later image callback 10130 can trigger one reload for it. A failure shows the failed message
     * with the code.
     */
    private void addItemByType(String code) {
        try {
            long itemId = ItemActions.addItemByCode(sharedState, this, imageCache, code, this.shelfName);
            this.hideListLoading();
            // An id of 0 or below means nothing was added, so no reload is waited for.
            if (itemId > 0) {
                this.pendingItemId = itemId;
            }
        } catch (Exception ex) {
            try {
                Logger.showToastForText(this, Language.getTranslation(this, ShelfAppResourceIds.dlg_add_item_type_failed) + " " + code);
            } catch (Exception ex2) {
            }
        }
    }

    /**
     * Ends a lookup, image reload or bulk update on the UI thread. The dialog always closes, but a
     * result whose requestId no longer matches lookupId is only logged.
     */
    private void onLookupFinished(SyncCallback callback) {
        this.dismissLookupDialog();
        LookupHelper.clearCursor(callback);
        // A cancel or a newer request has raised lookupId since this one started.
        if (callback.requestId != LookupHelper.lookupId) {
            Logger.logVerbose("LOOKUP LIST RETURN", "callback id mismatch");
            return;
        }
        if (callback.errorMessage != null) {
            Logger.showNoticeText(this, Language.getTranslation(this, ShelfAppResourceIds.dlg_lookup_list_error) + " " + callback.errorMessage);
        } else {
            Logger.showNoticeText(this, Language.getTranslation(this, ShelfAppResourceIds.dlg_lookup_list_done));
        }
        // A finished bulk action leaves multi-select mode and reloads, so the rows show the new
        // values.
        if (this.inMultiMode) {
            this.setMultiMode(false, "", 0);
        }
        this.reloadList();
    }

    /**
     * In multi-select mode, uploads each selected item with its code; otherwise uploads the id and
     * text carried by the callback.
     */
    private void uploadSelected(SyncCallback callback) {
        if (this.inMultiMode) {
            ArrayList<Long> codeIds = new ArrayList<Long>();
            ArrayList<String> codeItems = new ArrayList<String>();
            ArrayList<String> codeValues = new ArrayList<String>();
            this.collectSelected(codeIds, codeItems, codeValues);
            for (int i = 0; i < codeIds.size(); i++) {
                try {
                    // Each upload starts on its own, and an item that fails to start is skipped.
                    CloudSync.uploadItemAsync(this, codeIds.get(i), codeValues.get(i), null);
                } catch (Exception e) {
                }
            }
            this.setMultiMode(false, "", 0);
        } else {
            CloudSync.uploadItemAsync(this, Long.valueOf(callback.id), callback.text, null);
        }
    }

    /**
     * Cleans the entered path and creates it below the current shelf. An empty result creates
     * nothing.
     */
    private void createShelf(String name) {
        if (name == null) {
            return;
        }
        // cleanPath normalizes the entered shelf path; the shelf is only created when something is
        // left.
        String shelf = ShelfTextParser.cleanPath(name);
        if (shelf.length() == 0) {
            return;
        }
        // new shelves are created below the current shelf
        if (this.shelfName.length() > 0) {
            shelf = this.shelfName + "/" + shelf;
        }
        // For example, inside "Books" the name "Novels" creates "Books/Novels".
        ContentValues values = new ContentValues();
        values.put("_title", shelf);
        getContentResolver().insert(ShelfContentProvider.shelfUri, values);
        Logger.showToastForText(activity, Language.getTranslation(this, ShelfAppResourceIds.dlg_new_shelf_done) + " " + shelf);
        this.reloadList();
    }

    /**
     * Confirmation for deleting a shelf together with its items. A result of 1 in case 10148 calls
     * deleteShelves with deleteItems true.
     */
    private void confirmDeleteShelfItems(String title, long id) {
        dialog = AndroidHelper.showConfirmDialog(this, Language.getTranslation(this, ShelfAppResourceIds.dlg_delete_shelf_title) + ": " + title, Language.getTranslation(this, ShelfAppResourceIds.dlg_delete_shelf_items_msg), new SyncCallback(id, 10148, title, handler));
    }

    /**
     * Saves a trimmed new title; an empty title or one equal to the old title changes nothing.
     */
    private void renameItem(long itemId, String oldTitle, String newTitle) {
        if (newTitle == null) {
            return;
        }
        String title = newTitle.trim();
        // On success the toast names the old title, and multi-select mode ends.
        if (title.length() != 0 && !oldTitle.equals(title)) {
            ContentValues values = new ContentValues();
            values.put("_title", title);
            Uri uri = ContentUris.withAppendedId(ShelfContentProvider.itemUri, itemId);
            getContentResolver().update(uri, values, null, null);
            Logger.showToastForText(activity, Language.getTranslation(this, ShelfAppResourceIds.dlg_rename_item_done) + " " + oldTitle);
            if (this.inMultiMode) {
                this.setMultiMode(false, "", 0);
            }
        }
    }

    /**
     * Renames a shelf through the provider. Entering the default shelf name or "unshelved" (either
     * case) gives an empty name, and a name equal to the old one changes nothing.
     */
    private void renameShelf(long shelfIdValue, String oldName, String newName) {
        if (newName == null) {
            return;
        }
        String cleaned = ShelfTextParser.cleanPath(newName);
        String name = "";
        // For example, "Unshelved" becomes "" on the next check.
        if (cleaned.equalsIgnoreCase(AppInit.defaultShelfName)) {
            cleaned = "";
        }
        if (!cleaned.equalsIgnoreCase("unshelved")) {
            name = cleaned;
        }
        if (oldName.equals(name)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("_title", name);
        Uri uri = ContentUris.withAppendedId(ShelfContentProvider.shelfUri, shelfIdValue);
        getContentResolver().update(uri, values, null, null);
        Logger.showToastForText(activity, Language.getTranslation(this, ShelfAppResourceIds.dlg_rename_shelf_done) + " " + oldName);
        this.reloadList();
    }

    /**
     * Finds which shelf slot of the item holds the given shelf name: among the item's value rows,
     * the first with column_id 1 and matching text (case-insensitive) gives its column_index. An
     * empty name, no match or a failed query gives slot 1.
     */
    private int findShelfIndex(long itemId, String shelf) {
        if (shelf != null && shelf.length() != 0) {
            Uri uri = ContentUris.withAppendedId(ShelfContentProvider.itemUri, itemId);
            Cursor cursor = null;
            try {
                cursor = getContentResolver().query(uri, null, null, null, null);
                boolean hasRow = cursor.moveToFirst();
                int columnIdIndex = cursor.getColumnIndex("column_id");
                int textIndex = cursor.getColumnIndex("lookup_value_text");
                int columnIndexIndex = cursor.getColumnIndex("column_index");
                while (hasRow) {
                    // Shelf names match regardless of case, as in renameShelf.
                    if (cursor.getInt(columnIdIndex) == 1 && cursor.getString(textIndex).equalsIgnoreCase(shelf)) {
                        return cursor.getInt(columnIndexIndex);
                    }
                    hasRow = cursor.moveToNext();
                }
            } catch (Exception ex) {
                Logger.logDebug("LOOKUP", "failed to lookup shelf index: " + ex.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Slot 1 is also the fallback when the query fails, so a move then writes the first
            // shelf value.
            return 1;
        }
        return 1;
    }

    /**
     * The result returns as 10114 with the old title as text.
     */
    private void renameItemDialog(String title, long id) {
        dialog = AndroidHelper.showTextInputDialog(this, 3, false, Language.getTranslation(this, ShelfAppResourceIds.dlg_rename_item_title) + ": " + title, Language.getTranslation(this, ShelfAppResourceIds.dlg_rename_item_msg), new SyncCallback(id, 10114, title, handler));
    }

    /**
     * Used when several rows are selected. itemId is -998 and title is the "n items" text; the
     * delete, reshelf, loan and update paths then act on the whole selection, because multi-select
     * mode is on.
     */
    private boolean handleSingleShelfMenuItem(int id, int group, int itemId, String title) {
        if (id == R.id.menu_shelf_select_all) {
            this.selectAll();
            return true;
        }
        if (id == R.id.menu_shelf_lookup) {
            this.startLookupList();
            return true;
        }
        if (id == R.id.menu_shelf_upload) {
            this.openUploadForItem(itemId, title);
            return true;
        }
        if (id == R.id.menu_shelf_delete) {
            this.confirmDeleteItem(title, (long) itemId);
            return true;
        }
        if (id == R.id.menu_shelf_reshelf) {
            this.showReshelfDialog(title, this.shelfName, itemId);
            return true;
        }
        if (group == 12) {
            this.updateShelfField(itemId, 0);
            return true;
        }
        if (group == 4) {
            this.showLoanOut(title, itemId);
            return true;
        }
        // Entries outside the tag and loan groups are handled here or reported as not handled.
        if (group != 1 && group != 2 && group != 3) {
            if (id == R.id.menu_shelf_reload_all) {
                this.startReloadAll(id);
                return true;
            }
            if (id == R.id.menu_export_import) {
                this.exportSelectedItems();
                return true;
            }
            return false;
        }
        // Groups 1, 2 and 3 update every selected row through bulkUpdateSingle.
        this.bulkUpdateSingle((long) itemId, group, id, title);
        return true;
    }

    /**
     * Fills three aligned lists in selection order. Each getter moves the adapter's shared cursor,
     * and all three outputs are cleared first, so callers can pass lists they reuse.
     */
    private void collectSelected(List<Long> ids, List<String> titles, List<String> codes) {
        ids.clear();
        titles.clear();
        codes.clear();
        // Position order, not adapter order: for example, selecting 5 and then 2 yields the ids of
        // rows 5 and 2 in that order.
        for (Integer position : this.selectedPositions) {
            ids.add(Long.valueOf(this.getIdAt(position.intValue())));
            titles.add(this.getTitleAt(position.intValue()));
            codes.add(this.getCodeAt(position.intValue()));
        }
    }

    /**
     * Looks up a single row by swapping in a one-row selection, calling lookupSelectedItems, then
     * putting the old selection back. This works because lookupSelectedItems reads the selection
     * before it returns.
     */
    private void lookupSingle(SyncCallback callback) {
        ArrayList<Integer> saved = new ArrayList<Integer>(this.selectedPositions);
        this.selectedPositions.clear();
        this.selectedPositions.add(Integer.valueOf(Integer.parseInt(callback.text)));
        this.lookupSelectedItems();
        this.selectedPositions.clear();
        // The saved positions come back, so multi-select mode keeps its selection after a
        // single-row lookup.
        this.selectedPositions.addAll(saved);
    }

    /**
     * Routes results by request code: 10104 re-applies the settings, the scan codes go to
     * ItemActions.handleScanResult, 10240 reloads the list, and 10264 reloads it and calls
     * onReturnFromChild. Other codes are ignored.
     */
    private void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 10104) {
            // Scan request codes, and below them 10193 and 10194, share the scan handling, which
            // leads to case 10172.
            if (requestCode != 10105 && requestCode != 10125 && requestCode != 10129 && requestCode != 10158) {
                if (requestCode == 10240) {
                    this.reloadList();
                    return;
                }
                if (requestCode == 10264) {
                    this.reloadList();
                    this.onReturnFromChild();
                    return;
                }
                if (requestCode != 10193 && requestCode != 10194) {
                    return;
                }
            }
            // The returned callback is kept so a scan in progress can survive a configuration
            // change.
            this.pendingCallback = ItemActions.handleScanResult(this, handler, requestCode, resultCode, data);
            return;
        }
        // The action bar is rebuilt because its buttons depend on settings such as
        // AppInit.actionBar.
        this.onSettingsChanged();
        this.buildActionBar();
        int lastMode = this.gridPrefMode;
        if (lastMode >= 0 && lastMode != (AppInit.useShelfSort ? 1 : 0)) {
            this.reloadList();
        }
        this.gridPrefMode = AppInit.useShelfSort ? 1 : 0;
        this.onReturnFromChild();
    }

    /**
     * Deletes a shelf through the provider, with "delete" or "keep" as the selection argument for
     * its items. A null title does nothing, and shelf 0 is only processed when its items are
     * deleted. Ids are collected before the delete, so their cached "<id>.jpg" files can be
     * removed after success unless AppInit.alwaysKeepImages is set.
     */
    static void deleteShelf(Activity activity, long shelfIdValue, String title, boolean deleteItems) {
        if (title == null) {
            return;
        }
        // Shelf id 0 with deleteItems false would keep the items and delete nothing, so it returns
        // at once.
        if (shelfIdValue == 0 && !deleteItems) {
            return;
        }
        List<Long> list = new ArrayList<Long>();
        // The ids must be read before the delete, while the items still exist.
        if (deleteItems && !AppInit.alwaysKeepImages) {
            Cursor cursor = ExportDialogs.queryShelfItems(activity, shelfIdValue);
            list = ExportDialogs.collectIds(cursor);
            cursor.close();
        }
        FileCache cache = FileCache.getInstance();
        Uri uri = ContentUris.withAppendedId(ShelfContentProvider.shelfUri, shelfIdValue);
        // Cached images are only removed when the provider reports at least one deleted row.
        if (activity.getContentResolver().delete(uri, null, new String[]{deleteItems ? "delete" : "keep"}) > 0) {
            Logger.showToastForText(activity, Language.getTranslation(activity, ShelfAppResourceIds.dlg_delete_shelf_done) + " " + title);
            Iterator<Long> iterator = list.iterator();
            while (iterator.hasNext()) {
                cache.removeCachedFile(iterator.next() + ".jpg");
            }
        } else {
            Logger.showToastForText(activity, Language.getTranslation(activity, ShelfAppResourceIds.dlg_delete_shelf_failed) + " " + title);
        }
    }

    /**
     * Every dialog result except the 10151 progress update clears dialog, so progress
     * messages keep the reference to the open dialog. The base class handles shared codes first.
     */
    @Override
    protected boolean handleCallback(final SyncCallback callback) {
        // See the class note above on progress messages; every other result clears dialog.
        if (callback.code != 10151) {
            dialog = null;
        }
        // Codes handled by the base class never reach the switch below.
        if (super.handleCallback(callback)) {
            return true;
        }
        switch (callback.code) {
            case 10101:
                this.createShelf(callback.value);
                return true;
            // Result 0 exports the current selection or shelf; any other result goes to
            // ExportDialogs.dispatchExportImportChoice.
            case 10265:
                // export: the selection, or the shelf shown; import: ImportAssign
                if (callback.result == 0) {
                    this.exportSelectedItems();
                } else {
                    dialog = ExportDialogs.dispatchExportImportChoice(this, handler, callback, this.shelfName, "");
                }
                return true;
            case 10102:
                this.applyShelfRename(callback.id, callback.text, callback.value);
                return true;
            case 10103:
                if (callback.result == 1) {
                    this.deleteShelves(callback.id, callback.text, false);
                }
                return true;
            case 10114:
                this.renameItem(callback.id, callback.text, callback.value);
                return true;
            case 10115:
                if (callback.result == 1) {
                    this.deleteItems(callback.id, callback.text);
                }
                return true;
            case 10116:
                this.reshelfItems(callback.id, callback.text, callback.value);
                return true;
            case 10117:
                this.copyItem(callback.id, callback.value, callback.data.toString());
                return true;
            // The chosen link waits in pendingRequest while the scanner runs, and case 10172 with
            // request 10129 fills in the scanned code.
            case 10124: {
                int index = callback.result;
                if (index >= 0 && index < AppInit.webLookupLinks.size()) {
                    this.pendingRequest = callback;
                    this.startScanActivity(10129);
                }
                return true;
            }
            // Image result for a loaded item. If displayImage does not show it and it belongs to
            // the item just added by type, the list reloads once so the new row appears.
            case 10130:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // pendingItemId is reset before the reload, so later results for the same
                        // id do not reload again.
                        if (!imageCache.displayImage(callback) && callback.id == pendingItemId) {
                            pendingItemId = -1;
                            if (adapter != null) {
                                reloadList();
                            }
                        }
                    }
                });
                return true;
            case 10147:
                this.addItemByType(callback.value);
                return true;
            case 10148:
                if (callback.result == 1) {
                    this.deleteShelves(callback.id, callback.text, true);
                }
                return true;
            // Background jobs call this from their worker thread, so the result is moved to the UI
            // thread before dialogs and the list are touched.
            case 10150:
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onLookupFinished(callback);
                    }
                });
                return true;
            // Progress updates also come from the worker thread and change the dialog message on
            // the UI thread.
            case 10151:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateLookupMessage(callback);
                    }
                });
                return true;
            // Remembers the typed text and searches the items for it; an empty query only
            // remembers.
            case 10159: {
                String query = callback.value.trim();
                AndroidHelper.rememberText(activity, query);
                if (query != null && query.length() > 0) {
                    ShelfDialogs.startItemSearch(activity, query);
                }
                return true;
            }
            // The chosen link is kept in pendingRequest while a second text dialog (10161) asks
            // for the value to look up.
            case 10160: {
                int index = callback.result;
                if (index >= 0 && index < AppInit.webLookupLinks.size()) {
                    this.pendingRequest = callback;
                    this.showFindDialog(10161);
                }
                return true;
            }
            // Relies on pendingRequest set by case 10160, which also survives a configuration
            // change through saveState.
            case 10161: {
                this.pendingRequest.value = callback.value.trim();
                AndroidHelper.rememberText(activity, this.pendingRequest.value);
                this.handleLookupResult(this.pendingRequest);
                return true;
            }
            case 10164:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startScan();
                    }
                });
                return true;
            case 10166:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            handleLookupResult(callback);
                        } catch (Exception ex) {
                            Logger.showToastForResource(activity, ShelfAppResourceIds.error_dialog_setvalue);
                        }
                    }
                });
                return true;
            // Handles one scan result. callback.id holds the original request code, which picks
            // the action; scanState 1 means scan again without using the code.
            case 10172: {
                this.pendingCallback = null;
                // The scan is complete, so pendingCallback is cleared and no longer restored after
                // a configuration change.
                int scanState = ItemActions.getScanState(this, callback, true);
                String code = callback.text;
                boolean rescan = scanState == 1;
                // For example, 10105 opens an existing item or a new editor, 10125 adds the item
                // and keeps scanning, and 10158 searches by the code.
                int scanRequest = (int) callback.id;
                if (scanRequest == 10105) {
                    if (rescan) {
                        this.startScanActivity(10105);
                    } else {
                        this.lookupOrCreateCode(code);
                    }
                } else if (scanRequest == 10125) {
                    // In the batch loop a rescan skips adding the item, but the scanner opens
                    // again in both cases.
                    if (!rescan) {
                        ItemActions.addScannedItem(sharedState, activity, imageCache, this.scanMode, code, this.shelfName);
                    }
                    this.startScan();
                } else if (scanRequest == 10129) {
                    if (rescan) {
                        this.startScanActivity(10129);
                    } else if (this.pendingRequest != null && code != null && code.length() > 0) {
                        // The scanned code becomes the value of the web link chosen in case 10124.
                        this.pendingRequest.value = code;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                handleLookupResult(pendingRequest);
                            }
                        });
                    }
                } else if (scanRequest == 10158) {
                    if (rescan) {
                        this.startScanActivity(10158);
                    } else {
                        ShelfDialogs.openItemSearch(this, code, code, "code", 0);
                    }
                } else if (scanRequest == 10193) {
                    // An empty code ends the return scan loop; otherwise the loaned field (21) is
                    // cleared for that code and scanning continues.
                    if (code != null && code.length() > 0) {
                        ShelfDialogs.updateItemField(this, code, 3, 21, "", Boolean.valueOf(true));
                        this.startLibraryIn();
                    }
                } else if (scanRequest == 10194 && this.loanedTo.length() > 0 && code != null && code.length() > 0) {
                    // The borrower kept in loanedTo is stored for the scanned code, then
                    // setLoanedTo starts the next scan.
                    ShelfDialogs.updateItemField(this, code, 4, 21, this.loanedTo, Boolean.valueOf(true));
                    // setLoanedTo only restarts the scanner while loanedTo is not empty.
                    this.setLoanedTo(this.loanedTo);
                }
                return true;
            }
            // Handles the grid size choice: index 0 is the list and index n is grid size n - 1. It
            // is saved per shelf or globally depending on gridPrefMode.
            case 10174: {
                int index = callback.result;
                if (index >= 0) {
                    // For example, choosing entry 3 saves view mode 2 for this shelf.
                    if (this.gridPrefMode == 1) {
                        AppInit.saveShelfView(this, this.shelfId, index - 1);
                    }
                    if (this.gridPrefMode == 0) {
                        ShelfPreferences.setGridSize(this, callback.result - 1);
                    }
                    // first entry is the list view, the others are grid sizes
                    if (this.inListView.booleanValue() != (callback.result == 0)) {
                        // The layout is rebuilt only when switching between list and grid; a
                        // change of grid size alone is applied by onSettingsChanged.
                        this.gridSize = AppInit.getShelfViewMode(this.shelfId);
                        this.setListMode(callback.result == 0);
                    }
                    this.onSettingsChanged();
                }
                return true;
            }
            // Option 0 sets the loan on one item, or on the selection in multi-select mode. Any
            // other option applies the name to the bulk selection carried in extra.
            case 10186:
                if (callback.option == 0) {
                    this.updateLoan(callback.id, 4, 21, callback.value, callback.data.toString());
                } else {
                    this.applyLoanName(callback.extra, callback.value);
                }
                return true;
            // Answer of the loan dialog: options 0 and 3 ask for a borrower's name, and any other
            // option opens the plain loan dialog used by the loan-out scan loop.
            case 10196: {
                long option = callback.option;
                if (option == 0) {
                    this.showLoanNameDialog(callback.text, "", callback.id, 0, callback.items);
                } else if (option == 3) {
                    this.showLoanNameDialog(callback.text, "", callback.id, (int) option, callback.items);
                } else {
                    this.showLoanDialog();
                }
                return true;
            }
            // Entered borrower: option 0 sets it on the item, 3 on the bulk selection, and any
            // other option starts the loan-out scan loop.
            case 10197: {
                long option = callback.option;
                if (option == 0) {
                    this.updateLoan(callback.id, 4, 21, callback.value, callback.text);
                } else if (option == 3) {
                    this.applyLoanName(callback.items, callback.value);
                } else {
                    this.setLoanedTo(callback.value);
                }
                return true;
            }
            // Index 3 only exists inside a real shelf; see showAddMenu.
            case 10202:
                if (callback.result == 0) {
                    this.openNewItemEditor();
                }
                if (callback.result == 1) {
                    this.showAddItemTypeDialog();
                }
                if (callback.result == 2) {
                    this.openLookupList();
                }
                if (callback.result == 3) {
                    this.showNewShelfDialog();
                }
                return true;
            // Decodes the filter choice through the parallel lists from showFilterMenu.
            case 10203: {
                int index = callback.result;
                if (index >= 0) {
                    int code = (Integer) ((List) callback.extra).get(index);
                    int fieldId = (Integer) ((List) callback.data).get(callback.result);
                    // Codes 1 and 2 filter on a toggle field: 1 passes the negated field id for
                    // "lacks" and 2 the field id for "has".
                    if (code != 1 && code != 2) {
                        if (code == 4) {
                            ShelfDialogs.openItemFilter(this, fieldId, this.shelfId, this.shelfName);
                        } else if (code == 10) {
                            dialog = ShelfDialogs.buildFilterFieldDialog(this, handler, this.shelfId <= 0, false, 0);
                        } else if (code == 11) {
                            dialog = ShelfDialogs.buildFilterFieldDialog(this, handler, true, true, 1);
                        }
                    } else {
                        // For example, field 7 with code 1 opens the filter with -7.
                        ShelfDialogs.openItemFilter(this, code != 2 ? -fieldId : fieldId, this.shelfId, this.shelfName);
                    }
                }
                return true;
            }
            // Decodes the bulk update choice; callback.id carries the select mode (0 all items, 1
            // selection).
            case 10205: {
                int index = callback.result;
                if (index >= 0) {
                    int mode = (Integer) ((List) callback.extra).get(index);
                    int fieldId = (Integer) ((List) callback.data).get(callback.result);
                    // Mode 12 opens the field update dialog, modes 5 and 6 clear or set a tag, 7
                    // returns all loans at once, and 8 asks for a borrower first.
                    if (mode == 12) {
                        this.updateShelfField(fieldId, (int) callback.id);
                    } else if (mode != 5 && mode != 6) {
                        if (mode == 7) {
                            this.bulkUpdateSelection(mode, fieldId, "", (int) callback.id);
                        } else if (mode == 8) {
                            this.showLoanSelect(mode, fieldId, (int) callback.id);
                        }
                    } else {
                        // Mode 6 writes "1" and mode 5 writes "0".
                        this.bulkUpdateSelection(mode, fieldId, mode == 6 ? "1" : "0", (int) callback.id);
                    }
                }
                return true;
            }
            // Result 0 looks up all items and 1 only the empty ones.
            case 10206:
                if (callback.result == 0) {
                    this.startListLookup(true);
                }
                if (callback.result == 1) {
                    this.startListLookup(false);
                }
                return true;
            // A field was picked for filtering. Mode 0 asks for a value and mode 1 filters on an
            // empty field through a negated field id.
            case 10213:
                if (callback.result >= 0) {
                    List fields = (List) callback.itemIds;
                    CharSequence[] names = (CharSequence[]) callback.items;
                    String title = Language.getTranslation(this, ShelfAppResourceIds.dlg_filter_select).replace("{field}", names[callback.result]);
                    int fieldId = (Integer) fields.get(callback.result);
                    callback.text = title;
                    int mode = callback.mode;
                    // Field types 21 and 22 choose from existing values in a select dialog, while
                    // other types ask for free text.
                    if (mode == 0) {
                        long fieldValue = fieldId;
                        SyncCallback valueCallback = new SyncCallback(fieldValue, 10214, "", handler);
                        int type = AppInit.getFieldDescriptor(fieldId).type;
                        // Free-text fields return their value as 10214 through a text input
                        // dialog.
                        if (type != 21 && type != 22) {
                            dialog = AndroidHelper.showTextInputDialog(this, 3, false, title, Language.getTranslation(this, ShelfAppResourceIds.dlg_filter_value), valueCallback);
                            return true;
                        }
                        // The select dialog starts with result -999 and carries the title, so that
                        // case 10214 can show a free-text dialog instead.
                        valueCallback.option = fieldValue;
                        valueCallback.text = title;
                        valueCallback.result = -999;
                        dialog = ShelfDialogs.buildSelectValueDialog(this, title, fieldId, true, valueCallback);
                        return true;
                    }
                    if (mode == 1) {
                        ShelfDialogs.openItemFilterFor(this, -fieldId, this.shelfId, this.shelfName, null, "", 0);
                    }
                }
                return true;
            // Result -100 asks for a typed value instead: the same callback is reset to 0 and
            // shown in a text input. Any non-empty value opens the filter for callback.id.
            case 10214:
                if (callback.result == -100) {
                    callback.result = 0;
                    dialog = AndroidHelper.showTextInputDialog(this, 3, false, callback.text, Language.getTranslation(this, ShelfAppResourceIds.dlg_filter_value), callback);
                } else {
                    String text = callback.value;
                    if (text != null && text.length() > 0) {
                        ShelfDialogs.openItemFilterFor(this, (int) callback.id, this.shelfId, this.shelfName, null, callback.value, 0);
                    }
                }
                return true;
            // Result 1 confirms the lookup dialog opened by startLookupList.
            case 10231:
                if (callback.result == 1) {
                    this.lookupFromSelection();
                }
                return true;
            case 10232:
                if (callback.result == 1) {
                    this.reloadImages();
                }
                return true;
            case 10234:
                if (callback.result == 1) {
                    this.uploadSelected(callback);
                }
                return true;
            case 10236:
                if (callback.result == 1) {
                    this.lookupSingle(callback);
                }
                return true;
            case 10238:
                if (callback.result == 1) {
                    this.applyImageResult(callback);
                }
                return true;
            // Field picked for a bulk value update. The item id and select mode are copied onto
            // the value callback, so case 10274 knows what to update.
            case 10273:
                if (callback.result >= 0) {
                    List fields = (List) callback.itemIds;
                    CharSequence[] names = (CharSequence[]) callback.items;
                    String title = Language.getTranslation(this, ShelfAppResourceIds.dlg_update_select).replace("{field}", names[callback.result]);
                    int fieldId = (Integer) fields.get(callback.result);
                    long fieldValue = fieldId;
                    SyncCallback valueCallback = new SyncCallback(fieldValue, 10274, "", handler);
                    valueCallback.itemId = callback.itemId;
                    valueCallback.mode = callback.mode;
                    valueCallback.option = fieldValue;
                    dialog = AndroidHelper.showTextInputDialog(this, 3, false, title, Language.getTranslation(this, ShelfAppResourceIds.dlg_update_value), valueCallback);
                }
                return true;
            // A non-empty value updates the field (mode 12) for the item or the selection carried
            // on the callback.
            case 10274: {
                String text = callback.value;
                if (text != null && text.length() > 0) {
                    this.bulkUpdate(12, (int) callback.option, callback.value, callback.mode, callback.itemId);
                }
                return true;
            }
            // Matches the chosen string id, not the index, because the optional sort entries shift
            // the index. Each choice stores its sort key for this shelf and reloads; the custom
            // entry opens the column picker.
            case 10275: {
                int index = callback.result;
                if (index >= 0) {
                    int sortCode = (Integer) ((List) callback.data).get(index);
                    if (sortCode == ShelfAppResourceIds.menu_sort_series) {
                        AppInit.saveSortPrefs(this, 10, this.shelfId, "");
                        this.reloadList();
                    } else if (sortCode == ShelfAppResourceIds.menu_sort_title) {
                        AppInit.saveSortPrefs(this, 2, this.shelfId, "");
                        this.reloadList();
                    } else if (sortCode == ShelfAppResourceIds.menu_sort_seriestitle) {
                        AppInit.saveSortPrefs(this, -99, this.shelfId, "");
                        this.reloadList();
                    } else if (sortCode == ShelfAppResourceIds.menu_sort_contributordate) {
                        AppInit.saveSortPrefs(this, -98, this.shelfId, "");
                        this.reloadList();
                    } else if (sortCode == ShelfAppResourceIds.menu_sort_contributor) {
                        AppInit.saveSortPrefs(this, 15, this.shelfId, "");
                        this.reloadList();
                    } else if (sortCode == ShelfAppResourceIds.menu_sort_released) {
                        AppInit.saveSortPrefs(this, 4, this.shelfId, "");
                        this.reloadList();
                    } else if (sortCode == ShelfAppResourceIds.menu_sort_custom) {
                        this.openSortColumns();
                    }
                }
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Shelf id 0 outside multi-select mode cannot be deleted, and a message is shown instead of
     * the confirmation.
     */
    private void confirmDeleteShelf(String title, long id) {
        if (id == 0 && !this.inMultiMode) {
            Logger.showToastForResource(this, ShelfAppResourceIds.dlg_delete_shelf_not_unshelved);
            return;
        }
        dialog = AndroidHelper.showConfirmDialog(this, Language.getTranslation(this, ShelfAppResourceIds.dlg_delete_shelf_title) + ": " + title, Language.getTranslation(this, ShelfAppResourceIds.dlg_delete_shelf_msg), new SyncCallback(id, 10103, title, handler));
    }

    /**
     * Lets the user pick the target shelf from the existing shelf values, with the current shelf
     * preselected. OK with nothing checked moves the item to no shelf, and the neutral button
     * switches to a free-text shelf name.
     */
    private void showReshelfDialog(final String title, final String currentShelf, final long itemId) {
        // valuesUri with id 1 lists the values of the shelf column, the same column number
        // moveItemToShelf writes.
        Uri uri = ContentUris.withAppendedId(ShelfContentProvider.valuesUri, 1);
        final Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(Language.getTranslation(this, ShelfAppResourceIds.dlg_reshelf_item_title) + ": " + title);
        // A current shelf that is not in the list gives the position returned by findRowPosition;
        // setItemChecked below uses the same value.
        int selected = CursorUtils.findRowPosition(cursor, currentShelf, "_title");
        builder.setSingleChoiceItems(new IndexedCursorAdapter(this, cursor, R.layout.select_dialog_singlechoice, "_title"), selected,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.setNegativeButton(Language.getTranslation(this, ShelfAppResourceIds.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        // The neutral button closes this dialog and opens a text input for a new shelf name.
        builder.setNeutralButton(Language.getTranslation(this, ShelfAppResourceIds.menu_add_shelf),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        showReshelfInput(title, currentShelf, itemId);
                    }
                });
        builder.setPositiveButton(Language.getTranslation(this, ShelfAppResourceIds.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reads the checked row from the dialog's own list, because the single-choice
                // listener above does nothing.
                int checkedItemPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                String shelf;
                // The cursor is moved to the checked row, and its _title is the target shelf name.
                if (checkedItemPosition >= 0 && cursor.moveToPosition(checkedItemPosition)) {
                    shelf = cursor.getString(cursor.getColumnIndex("_title"));
                } else {
                    shelf = "";
                }
                dialog.dismiss();
                reshelfItems(itemId, title, shelf);
            }
        });
        (dialog = builder.create()).getListView().setItemChecked(selected, true);
        // The cursor stays open while the dialog is shown and is closed when it is dismissed.
        CursorUtils.closeOnDismiss(dialog, cursor);
        dialog.getListView().setFastScrollEnabled(true);
        dialog.show();
    }

    /**
     * Deletes one item through the provider and toasts the result. A null title or id 0 is
     * skipped, and a success ends multi-select mode.
     */
    private void deleteItem(long itemId, String title) {
        if (title != null && itemId != 0) {
            Uri uri = ContentUris.withAppendedId(ShelfContentProvider.itemUri, itemId);
            if (getContentResolver().delete(uri, null, null) > 0) {
                Logger.showToastForText(activity, Language.getTranslation(this, ShelfAppResourceIds.dlg_delete_item_done) + " " + title);
            } else {
                Logger.showToastForText(activity, Language.getTranslation(this, ShelfAppResourceIds.dlg_delete_item_failed) + " " + title);
            }
            if (this.inMultiMode) {
                this.setMultiMode(false, "", 0);
            }
        }
    }

    /**
     * In multi-select mode, moves every selected row to the shelf without single toasts and shows
     * one summary message; otherwise it moves the one item with its own message.
     */
    private void reshelfItems(long itemId, String title, String shelf) {
        if (this.inMultiMode) {
            ArrayList<Long> codeIds = new ArrayList<Long>();
            ArrayList<String> codeItems = new ArrayList<String>();
            this.collectSelected(codeIds, codeItems, new ArrayList<String>());
            for (int i = 0; i < codeIds.size(); i++) {
                try {
                    this.moveItemToShelf(codeIds.get(i), codeItems.get(i), shelf, false);
                } catch (Exception e) {
                }
            }
            this.setMultiMode(false, "", 0);
            String doneText = (Language.getTranslation(this, ShelfAppResourceIds.dlg_reshelf_item_done) + " "
                    + Language.getTranslation(this, ShelfAppResourceIds.txt_multi_items))
                    .replace("{items}", Language.getTranslation(this, ShelfAppResourceIds.nameof_items));
            Logger.showToastForText(activity, doneText);
        } else {
            this.moveItemToShelf(itemId, title, shelf, true);
        }
        // Restores the list, or the empty text, after the change.
        this.hideListLoading();
    }

    /**
     * Stores the row title and an id in the view's keyed tags: shelf rows keep their shelf_id and
     * items keep their _id.
     */
    private void bindTags(View view, Cursor cursor, boolean isShelfRow) {
        view.setTag(titleTagKey, cursor.getString(cursor.getColumnIndex("_title")));
        if (isShelfRow) {
            view.setTag(shelfTagKey, Long.valueOf(cursor.getLong(cursor.getColumnIndex("shelf_id"))));
        } else {
            view.setTag(shelfTagKey, Long.valueOf(cursor.getLong(cursor.getColumnIndex("_id"))));
        }
    }

    /**
     * Binds an item row in both list and grid modes. The detail text views are filled from the
     * field ids in AppInit.fieldLayoutItems and only shown in list mode when their field is
     * enabled. setViewValue ignores the false returns.
     */
    private boolean bindGridItem(int viewId, View view, Cursor cursor, int columnIndex) {
        if (viewId == R.id.shelf_total_row) {
            view.setVisibility(View.GONE);
            return true;
        }
        if (viewId == R.id.shelf_count_total_right_top) {
            view.setVisibility(View.GONE);
            return true;
        }
        if (viewId == R.id.shelf_image_total_right_top) {
            view.setVisibility(View.GONE);
            return true;
        }
        if (viewId == R.id.listitem_rating) {
            ((RatingBar) view).setRating(cursor.getInt(columnIndex));
            if (AppInit.getFieldDescriptor(6).enabled) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
            return true;
        }
        // fieldLayoutItems holds the field ids of the configurable text slots: index 0 series, 1
        // shelf, 2 released, 3 contributor and 4 title text.
        if (viewId == R.id.listitem_contributor) {
            if (!this.inListView) {
                return false;
            }
            // The slot shows whichever field the user chose, formatted as a date when that field's
            // type is 1.
            int fieldId = AppInit.fieldLayoutItems[3];
            if (AppInit.getFieldDescriptor(fieldId).enabled) {
                ((TextView) view).setText(this.formatField(fieldId, cursor.getString(columnIndex)));
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
            return true;
        }
        if (viewId == R.id.listitem_shelf) {
            if (!this.inListView) {
                return false;
            }
            int fieldId = AppInit.fieldLayoutItems[1];
            if (AppInit.getFieldDescriptor(fieldId).enabled) {
                ((TextView) view).setText(this.formatField(fieldId, cursor.getString(columnIndex)));
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
            return true;
        }
        if (viewId == R.id.listitem_series) {
            if (!this.inListView) {
                return false;
            }
            int fieldId = AppInit.fieldLayoutItems[0];
            if (AppInit.getFieldDescriptor(fieldId).enabled) {
                ((TextView) view).setText(this.formatField(fieldId, cursor.getString(columnIndex)));
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
            return true;
        }
        if (viewId == R.id.listitem_released && this.inListView) {
            int fieldId = AppInit.fieldLayoutItems[2];
            if (AppInit.getFieldDescriptor(fieldId).enabled) {
                ((TextView) view).setText(this.formatField(fieldId, cursor.getString(columnIndex)));
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
            return true;
        }
        // Up to six tag icons for the item's toggle and text fields; see bindTagIcons.
        if (viewId == R.id.listitem_tags) {
            view.setVisibility(View.VISIBLE);
            this.bindTagIcons((ViewGroup) view, cursor);
            return true;
        }
        // The image is shown when the row has a path, field 5 is enabled, list images are on and
        // no lookup is running. In grid mode it is sized to the thumbnail.
        if (viewId == R.id.listitem_image) {
            this.bindTags(view, cursor, false);
            ImageView imageView = (ImageView) view;
            String path = cursor.getString(columnIndex);
            long itemId = cursor.getLong(cursor.getColumnIndex("_id"));
            // All four conditions must hold; otherwise the view is gone, and the cache still gets
            // the load or placeholder request below.
            if (path != null && path.length() != 0 && AppInit.getFieldDescriptor(5).enabled && AppInit.showListImages && !this.inLookupList) {
                view.setVisibility(View.VISIBLE);
                if (!this.inListView) {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if (layoutParams.width != this.thumbWidth || layoutParams.height != this.thumbHeight) {
                        layoutParams.width = this.thumbWidth;
                        layoutParams.height = this.thumbHeight;
                        view.setLayoutParams(layoutParams);
                    }
                }
            } else {
                view.setVisibility(View.GONE);
            }
            // While a lookup runs, only placeholders are shown, so the worker and the loader do
            // not fetch the same images at once.
            if (!this.inLookupList) {
                imageCache.loadImage(this, imageView, path, itemId, true);
            } else {
                imageCache.showPlaceholder(imageView);
            }
            return true;
        }
        int textColour = ThemeManager.getDefaultTextColor(this);
        // List mode shows the title or the chosen title field. Grid mode shows the title with its
        // series number, and only for items without an image.
        if (viewId == R.id.listitem_title) {
            this.bindTags(view, cursor, false);
            TextView textView = (TextView) view;
            if (this.inListView) {
                textView.setText(cursor.getString(columnIndex));
                // When the fifth layout slot's field is enabled and not empty, its formatted value
                // replaces the plain title.
                int itemFieldIndex = AppInit.fieldLayoutItems[4];
                if (AppInit.getFieldDescriptor(itemFieldIndex).enabled) {
                    String itemText = cursor.getString(cursor.getColumnIndex("itemtext_title"));
                    if (!StringUtils.isEmpty(itemText)) {
                        textView.setText(this.formatField(itemFieldIndex, itemText));
                    }
                }
            } else {
                // An item counts as having an image only when images are enabled and the row has
                // an image name.
                boolean hasImage = AppInit.showListImages && AppInit.getFieldDescriptor(5).enabled;
                String fileName = cursor.getString(cursor.getColumnIndex("image"));
                if (fileName == null || fileName.length() == 0) {
                    hasImage = false;
                }

                ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
                if (layoutParams.width != this.thumbWidth || layoutParams.height != this.thumbHeight) {
                    layoutParams.width = this.thumbWidth;
                    layoutParams.height = this.thumbHeight;
                    textView.setLayoutParams(layoutParams);
                    textView.setTextSize(this.thumbTextSize);
                }
                // A null series becomes "", so indexOf below needs no null check.
                String seriesData = cursor.getString(cursor.getColumnIndex("series"));
                if (seriesData == null) {
                    seriesData = "";
                }
                // append the series number to the title
                int pos = seriesData.indexOf("#");
                // For example, series "Saga #3" gives the suffix " #3"; a series starting with "#"
                // or without one adds nothing.
                String suffix = pos <= 0 ? "" : " " + seriesData.substring(pos);
                textView.setText(cursor.getString(columnIndex) + suffix);

                // In grid mode the title takes the cell only when there is no image to show.
                textView.setVisibility((!hasImage ? View.VISIBLE : View.GONE));
            }
            // Colours are applied on every bind, including the reset branch, so recycled cells do
            // not keep old colours.
            this.applyItemColours(textView, cursor, textColour);

            textView.setTag("" + cursor.getInt(cursor.getColumnIndex("_id")));
        }
        return true;
    }

    /**
     * Binds one of three views (count, caption, icon) for a tag-count block. The icon is the
     * field's groupId for "yes" blocks or subgroupId for "no" blocks, used only when
     * AppInit.tagIcons is set. Caption and icon stand in for each other, and a disabled field or
     * compact view hides all three.
     */
    private boolean bindCountOrImage(int viewId, View view, int fieldId, boolean tagYes, int captionId, int imageId) {
        FieldDescriptor field = AppInit.getFieldDescriptor(fieldId);
        if (field.enabled && !AppInit.compactViews) {
            int icon = 0;
            view.setVisibility(View.VISIBLE);
            // For example, a "yes" block with tag icons off has icon 0, so the icon view is hidden
            // and the caption text is shown.
            int fieldIcon = tagYes ? field.groupId : field.subgroupId;
            if (AppInit.tagIcons) {
                icon = fieldIcon;
            }
            // The icon view is hidden when there is no icon.
            if (viewId == imageId) {
                if (icon == 0) {
                    view.setVisibility(View.GONE);
                } else {
                    ((ImageEmojiView) view).setImageResource(icon);
                }
                return true;
            }
            if (viewId == captionId) {
                // show a text caption when there is no icon
                if (icon == 0) {
                    String caption = Language.getTranslation(this, tagYes ? ShelfAppResourceIds.opt_tagyes : ShelfAppResourceIds.opt_tagno)
                            .replace("{tag}", field.caption).trim();
                    ((TextView) view).setText(caption);
                } else {
                    view.setVisibility(View.GONE);
                }
                return true;
            }
            // What remains is the count view, which wraps its width when no icons are shown.
            this.fitWidth(view);
            return true;
        }
        view.setVisibility(View.GONE);
        return true;
    }

    /**
     * Without tag icons the count view wraps its content instead of keeping the layout's width.
     */
    private void fitWidth(View view) {
        if (!AppInit.tagIcons) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            view.setLayoutParams(layoutParams);
        }
    }

    /**
     * Date fields (type 1) are reformatted with the user's chosen date pattern; any parsing
     * failure shows the raw value.
     */
    private String formatField(int fieldId, String value) {
        if (AppInit.getFieldDescriptor(fieldId).type == 1) {
            try {
                return ShelfTextParser.reformatDate(value, DateFormats.patterns[AppPrefs.dateFormat]);
            } catch (Exception ex) {
                return value;
            }
        }
        return value;
    }

    /**
     * Fills up to six icon slots in order of the enabled fields, then hides the slots that were
     * not used. The group must hold at least six icon views as its first children, plus
     * listitem_tag_text.
     */
    private void bindTagIcons(ViewGroup group, Cursor cursor) {
        int[] ids = AppInit.columnIds;
        group.findViewById(R.id.listitem_tag_text).setVisibility(View.GONE);
        int shown = 0;
        // Toggle fields pass their column value, while text fields pass 1 for a non-empty value
        // and 0 for an empty one.
        for (int i = 0; i < ids.length && shown < 6; i++) {
            FieldDescriptor field = AppInit.getFieldDescriptor(ids[i]);
            if (field.enabled) {
                int value = 1;
                // For a toggle field, a missing column adds no icon.
                if (field.type == 3) {
                    int colIndex = cursor.getColumnIndex(ColumnNames.columnName(field.priority, 1));
                    if (colIndex >= 0) {
                        shown = this.addTagIcon(group, shown, cursor.getInt(colIndex), field);
                    }
                } else if (field.hasTextValue()) {
                    // The loaned field (priority 21) reads the "loaned" column instead of its slot
                    // column.
                    int colIndex = cursor.getColumnIndex(ColumnNames.columnName(field.priority, 1));
                    if (field.priority == 21) {
                        colIndex = cursor.getColumnIndex("loaned");
                    }
                    if (colIndex >= 0) {
                        if (cursor.getString(colIndex).length() <= 0) {
                            value = 0;
                        }
                        shown = this.addTagIcon(group, shown, value, field);
                    }
                }
            }
        }
        // For example, with two icons shown, children 2 to 5 are hidden.
        for (; shown < 6; shown++) {
            group.getChildAt(shown).setVisibility(View.GONE);
        }
    }

    /**
     * Puts one icon into the slot at position and returns the next free slot. A field with no icon
     * leaves the slot free.
     */
    private int addTagIcon(ViewGroup group, int position, int value, FieldDescriptor field) {
        int icon;
        if (value == 1) {
            icon = field.groupId;
        } else {
            icon = field.subgroupId;
        }
        // With tag icons switched off, no icon slot is used.
        if (!AppInit.tagIcons) {
            icon = 0;
        }
        if (icon == 0) {
            // In list mode, an unset field 8 shows its "no" caption as text when it has no icon.
            if (this.inListView && field.priority == 8 && value == 0) {
                TextView textView = (TextView) group.findViewById(R.id.listitem_tag_text);
                textView.setText(Language.getTranslation(this, ShelfAppResourceIds.opt_tagno).replace("{tag}", field.caption).trim());
                textView.setVisibility(View.VISIBLE);
            }
            return position;
        }
        // The slot must be an ImageEmojiView.
        ImageEmojiView child = (ImageEmojiView) group.getChildAt(position);
        child.setImageResource(icon);
        child.setVisibility(View.VISIBLE);
        return position + 1;
    }

    /**
     * Every mode change starts with an empty selection. Entering with an id selects that row, then
     * the rows, the menu and the action bar are refreshed.
     */
    private void setMultiMode(boolean multi, String id, int position) {
        this.inMultiMode = multi;
        this.clearSelection(false);
        // The long-press path passes the row id, so the pressed row starts selected; the MULTI
        // button passes "" and starts empty.
        if (multi && !StringUtils.isEmpty(id)) {
            this.selectedPositions.add(Integer.valueOf(position));
        }
        this.listView.invalidateViews();
        invalidateOptionsMenu();
        this.buildActionBar();
    }

    /**
     * Toggles one row. Shelf rows are exclusive: selecting one clears all other rows, and
     * selecting an item while a shelf row is selected clears that shelf row. The options menu is
     * refreshed when the selection size reaches or leaves one, and any exception still refreshes
     * the menu.
     */
    public void toggleSelection(Integer position) {
        try {
            View view = this.checkViews.get(position.intValue());
            boolean isNewItem = this.isNewItemAt(position.intValue());
            // Remembers whether exactly one row was selected before the change, because the menu
            // differs between one and several rows.
            boolean menuChanged = this.isSingleSelected();
            boolean contains = this.selectedPositions.contains(position);
            boolean refreshAll;
            if (contains) {
                this.selectedPositions.remove(position);
                ((CompoundButton) view).setChecked(false);
                refreshAll = false;
            } else {
                // a new item (shelf row) can only be selected on its own
                if (!this.isSingleNewSelected() && !isNewItem) {
                    // Adding an item to an item selection needs neither a redraw nor a clear.
                    refreshAll = false;
                } else {
                    this.clearSelection(false);
                    refreshAll = true;
                    menuChanged = true;
                }
                this.selectedPositions.add(position);
                ((CompoundButton) view).setChecked(true);
            }
            // For example, going from {3} to {3, 5} refreshes the menu because the old selection
            // was single.
            if (menuChanged || this.isSingleSelected()) {
                invalidateOptionsMenu();
            }
            if (refreshAll) {
                this.listView.invalidateViews();
            }
        } catch (Exception ex) {
            // For example, a position without a bound checkbox in checkViews ends here.
            invalidateOptionsMenu();
        }
    }

    /**
     * In grid mode the title is hidden so the image takes the cell. reload true forces a fresh
     * load, and false allows the cached copy.
     */
    private void bindImageForView(View imageView, View textView, boolean reload, String path) {
        if (!this.inListView) {
            textView.setVisibility(View.GONE);
        }
        imageView.setVisibility(View.VISIBLE);
        imageCache.loadImageDirect(this, (ImageView) imageView, path, reload, !reload);
    }

    /**
     * Lists the web links for the current shelf types and opens the chosen one with the value
     * through case 10166. lookupType tells whether the value is a code (0), a title (1) or a
     * contributor (2).
     */
    private void openWebLookup(String value, int lookupType) {
        if (value != null && value.length() != 0) {
            List<Integer> idlist = new ArrayList<Integer>();
            AppInit.reloadLookupLinks(false);
            for (int i = 0; i < AppInit.webLookupLinks.size(); i++) {
                if (AppInit.webLookupLinks.get(i).containsAnyType(AppPrefs.shelfTypes)) {
                    idlist.add(i);
                }
            }
            String[] items = new String[idlist.size()];
            for (int i = 0; i < idlist.size(); i++) {
                RecordLine link = AppInit.webLookupLinks.get(idlist.get(i));
                if (link.containsAnyType(AppPrefs.shelfTypes)) {
                    items[i] = StringUtils.emptyIfNull(link.title);
                }
            }
            // callback.data holds the idlist that maps the dialog index to a link, as in
            // showWeblinkMenu.
            SyncCallback callback = new SyncCallback(0, 10166, value, handler);
            callback.mode = lookupType;
            callback.value = value;
            callback.data = idlist;
            dialog = AndroidHelper.showItemsDialog(this, Language.getTranslation(this, ShelfAppResourceIds.dlg_select_weblink), items, callback);
        }
    }

    /**
     * Opens the editor for an existing item; raising lookupId stops a running reload as in
     * openNewItemEditor.
     */
    private void openEditor(long itemId) {
        Uri uri = ContentUris.withAppendedId(ShelfContentProvider.itemUri, itemId);
        LookupHelper.lookupId++;
        startActivityForResult(new Intent(Intent.ACTION_EDIT, uri), 10264);
    }

    /**
     * In multi-select mode, a single shelf row is deleted with its own title; otherwise each
     * selected row's _id and title go to deleteShelf. The list reloads afterward.
     */
    private void deleteShelves(long shelfIdValue, String title, boolean deleteItems) {
        if (this.inMultiMode) {
            // For a single shelf row, the id carried by the callback and the selected row's title
            // are used.
            if (this.isSingleNewSelected()) {
                deleteShelf(this, shelfIdValue, this.getTitleAt(this.selectedPositions.get(0)), deleteItems);
            } else {
                ArrayList<Long> codeIds = new ArrayList<Long>();
                ArrayList<String> codeItems = new ArrayList<String>();
                this.collectSelected(codeIds, codeItems, new ArrayList<String>());
                for (int i = 0; i < codeIds.size(); i++) {
                    try {
                        deleteShelf(this, codeIds.get(i), codeItems.get(i), deleteItems);
                    } catch (Exception e) {
                    }
                }
            }
            this.setMultiMode(false, "", 0);
        } else {
            deleteShelf(this, shelfIdValue, title, deleteItems);
        }
        this.reloadList();
    }

    /**
     * The code travels in callback.data so case 10117 can copy the item with its code.
     */
    private void openCopyItem(String title, long itemId, String code) {
        SyncCallback callback = new SyncCallback(itemId, 10117, title, handler);
        callback.data = code;
        dialog = AndroidHelper.showTextInputDialog(this, 3, false, Language.getTranslation(this, ShelfAppResourceIds.dlg_copy_item_title), Language.getTranslation(this, ShelfAppResourceIds.dlg_copy_item_msg), callback);
    }

    /**
     * The result returns as 10115 with the title as text.
     */
    private void confirmDeleteItem(String title, long itemId) {
        dialog = AndroidHelper.showConfirmDialog(this, Language.getTranslation(this, ShelfAppResourceIds.dlg_delete_item_title) + ": " + title, Language.getTranslation(this, ShelfAppResourceIds.dlg_delete_item_msg), new SyncCallback(itemId, 10115, title, handler));
    }

    /**
     * The default shelf and "unshelved" are shown as an empty field, so the user does not edit
     * those names.
     */
    private void showReshelfInput(String title, String currentShelf, long itemId) {
        String shelf = currentShelf.equalsIgnoreCase(AppInit.defaultShelfName) || currentShelf.equalsIgnoreCase("unshelved") ? "" : currentShelf;
        dialog = AndroidHelper.showTextInputDialog(this, 3, false, Language.getTranslation(this, ShelfAppResourceIds.dlg_reshelf_item_title) + ": " + title, Language.getTranslation(this, ShelfAppResourceIds.dlg_reshelf_item_msg), new SyncCallback(itemId, 10116, shelf, handler));
    }

    /**
     * Shows the borrower input. extra carries the bulk options or field list, data carries the
     * item title and option the branch that case 10186 takes.
     */
    private void showLoanNameDialog(String title, String name, long itemId, int option, Object fields) {
        String value = name == null ? "" : name;
        SyncCallback callback = new SyncCallback(itemId, 10186, value, handler);
        callback.extra = fields;
        callback.data = title;
        callback.option = option;
        dialog = AndroidHelper.showTextInputDialog(this, 3, false, Language.getTranslation(this, ShelfAppResourceIds.dlg_loan_item_title) + ": " + title, Language.getTranslation(this, ShelfAppResourceIds.dlg_loan_item_msg), callback);
    }

    /**
     * Inserts a copy of the item under a new trimmed title through the provider. A null title or
     * id 0 does nothing, and an empty title after trimming does nothing.
     */
    private void copyItem(long itemId, String title, String code) {
        if (title != null && itemId != 0) {
            String newTitle = title.trim();
            if (newTitle.length() == 0) {
                return;
            }
            ContentValues values = new ContentValues();
            // The request code and the source _id travel in the values passed to the provider
            // insert.
            values.put("DB_CUSTOM_REQUESTCODE", Integer.valueOf(10117));
            values.put("_title", newTitle);
            values.put("_id", Long.valueOf(itemId));
            values.put("code", code);
            // The values pass through setCodeValue, together with the duplicate-scan setting and
            // the current shelf, before they are inserted.
            ShelfDialogs.setCodeValue(getContentResolver(), values, AppInit.scanDuplicates, this.shelfName);
            getContentResolver().insert(ShelfContentProvider.itemUri, values);
            Logger.showToastForText(activity, Language.getTranslation(this, ShelfAppResourceIds.dlg_copy_item_done) + " " + newTitle);
            if (this.inMultiMode) {
                this.setMultiMode(false, "", 0);
            }
        }
    }

    /**
     * In multi-select mode, deletes every selected row and ends the mode; otherwise deletes the
     * one item. Rows that fail are skipped.
     */
    private void deleteItems(long itemId, String title) {
        if (this.inMultiMode) {
            ArrayList<Long> codeIds = new ArrayList<Long>();
            ArrayList<String> codeItems = new ArrayList<String>();
            this.collectSelected(codeIds, codeItems, new ArrayList<String>());
            for (int i = 0; i < codeIds.size(); i++) {
                try {
                    this.deleteItem(codeIds.get(i), codeItems.get(i));
                } catch (Exception e) {
                }
            }
            this.setMultiMode(false, "", 0);
        } else {
            this.deleteItem(itemId, title);
        }
        this.hideListLoading();
    }

    /**
     * Writes the cleaned shelf name into one shelf slot of the item. Inside a shelf, moving to
     * that same shelf does nothing. Each move reloads the list.
     */
    private void moveItemToShelf(long itemId, String title, String shelf, boolean showMessage) {
        if (shelf == null) {
            return;
        }
        String newShelf = ShelfTextParser.cleanPath(shelf);
        // A move to the shelf already shown is skipped; with all items shown (shelfId -1) no move
        // is skipped.
        if (this.shelfId > 0 && this.shelfName.equals(newShelf)) {
            return;
        }
        ContentValues values = new ContentValues();
        // Inside a shelf the slot holding the current shelf name is replaced; with all items
        // shown, the title is matched against the shelf values instead.
        values.put(ColumnNames.columnName(1, this.findShelfIndex(itemId, this.shelfId > 0 ? this.shelfName : title)), newShelf);
        Uri uri = ContentUris.withAppendedId(ShelfContentProvider.itemUri, itemId);
        getContentResolver().update(uri, values, null, null);
        if (showMessage) {
            Logger.showToastForText(activity, Language.getTranslation(this, ShelfAppResourceIds.dlg_reshelf_item_done) + " " + title);
        }
        // The list reloads after every single move, including each row of a multi-row move.
        this.reloadList();
    }

    /**
     * Opens the field update dialog for one item (itemId > 0) or a selection mode. Item id 0 with
     * mode 0 does nothing.
     */
    private void updateShelfField(long itemId, int mode) {
        if (itemId == 0 && mode == 0) {
            return;
        }
        ShelfDialogs.buildUpdateFieldsDialog(this, handler, itemId, mode);
    }

    /**
     * An item id above 0 updates that one item. Otherwise the selection is used in multi-select
     * mode, and bulkUpdateSelection decides from selectMode outside it.
     */
    private void bulkUpdate(int mode, int fieldId, String value, int selectMode, long itemId) {
        Logger.logDebug("BULK UPDATE", "update itm/sel " + itemId + "/" + selectMode + "  " + fieldId + "=" + value);
        // Case 10274 passes the item id copied from the field choice, so 0 or below means no
        // single item.
        if (itemId <= 0) {
            if (this.inMultiMode) {
                ArrayList<Long> list = new ArrayList<Long>();
                this.collectSelected(list, new ArrayList<String>(), new ArrayList<String>());
                this.runBulkUpdate(mode, fieldId, value, list);
            } else {
                this.bulkUpdateSelection(mode, fieldId, value, selectMode);
            }
        } else {
            List<Long> list = new ArrayList<Long>();
            list.add(Long.valueOf(itemId));
            this.runBulkUpdate(mode, fieldId, value, list);
        }
    }

    /**
     * selectMode 0 updates every item in the current cursor, 1 the selection, and any other value
     * nothing. An empty selection shows the no-selection message.
     */
    private void bulkUpdateSelection(int mode, int fieldId, String value, int selectMode) {
        List<Long> list;
        // For example, all 40 rows of a filtered list update when selectMode is 0.
        if (selectMode == 0) {
            list = ExportDialogs.collectIds(this.adapter.getCursor());
            Logger.logDebug("BULK UPDATE", "update all *" + list.size() + "  " + fieldId + "=" + value);
        } else if (selectMode == 1) {
            list = new ArrayList<Long>();
            this.collectSelected(list, new ArrayList<String>(), new ArrayList<String>());
            if (list.size() == 0) {
                Logger.showToastForText(this, Language.getTranslation(this, ShelfAppResourceIds.error_no_multi).replace("{items}", Language.getTranslation(this, ShelfAppResourceIds.nameof_items)));
                return;
            }
        } else {
            list = null;
        }
        if (list != null && list.size() != 0) {
            this.runBulkUpdate(mode, fieldId, value, list);
            if (selectMode == 1) {
                this.setMultiMode(false, "", 0);
            }
        }
    }

    /**
     * Maps the bulk menu modes onto the update modes used by BulkUpdate (6 to 2, 5 to 1, 7 to 3, 8
     * to 4) and runs the update on a worker thread. Progress and completion come back like a
     * lookup, as 10150 with the progress dialog shown.
     */
    private void runBulkUpdate(int mode, int fieldId, String value, List<Long> list) {
        String allItemsText = Language.getTranslation(this, ShelfAppResourceIds.txt_all_items).replace("{items}", Language.getTranslation(this, ShelfAppResourceIds.nameof_items));
        // map the menu modes onto the update modes
        if (mode == 6) {
            mode = 2;
        }
        if (mode == 5) {
            mode = 1;
        }
        if (mode == 7) {
            mode = 3;
        }
        // The mapped numbers match the groups of updateMenu: 2 sets, 1 clears, 3 returns and 4
        // loans out.
        int updateMode = mode == 8 ? 4 : mode;
        // Completion arrives as 10150 through onLookupFinished, which ends multi-select mode and
        // reloads the list.
        final SyncCallback callback = new SyncCallback(this.shelfId, 10150, "", handler);
        final Message message = new Message();
        message.obj = callback;
        callback.onComplete = new Runnable() {
            @Override
            public void run() {
                handler.dispatchMessage(message);
            }
        };
        this.showLookupProgress();
        // The thread name matches the one used for the image reload.
        new Thread(new BulkUpdate(this, list, fieldId, value, updateMode, allItemsText, callback), "Async List Update").start();
    }

    /**
     * Asks for a borrower with option 3. The mode, field and select mode ride along as an int[3]
     * that applyLoanName reads back in the same order.
     */
    private void showLoanSelect(int mode, int fieldId, int selectMode) {
        dialog = ShelfDialogs.buildLoanItemDialog(this, "", 0, 3, new int[]{mode, fieldId, selectMode}, handler);
    }

    /**
     * In multi-select mode, sets the loan on every selected row, ends the mode and shows one
     * summary toast; otherwise it updates the one item.
     */
    private void updateLoan(long itemId, int mode, int fieldId, String name, String title) {
        boolean multi = this.inMultiMode;
        Boolean notify = true;
        if (multi) {
            ArrayList<Long> list = new ArrayList<Long>();
            this.collectSelected(list, new ArrayList<String>(), new ArrayList<String>());
            for (int i = 0; i < list.size(); i++) {
                try {
                    ShelfDialogs.updateItemValue(this, list.get(i).longValue(), mode, fieldId, name, title, notify);
                } catch (Exception e) {
                }
            }
            this.setMultiMode(false, "", 0);
            AppInit.getFieldDescriptor(fieldId);
            Logger.showToastForText(this, Language.getTranslation(this, ShelfAppResourceIds.dlg_update_loan_set).replace("{item}", title).replace("{name}", name));
        } else {
            ShelfDialogs.updateItemValue(this, itemId, mode, fieldId, name, title, notify);
        }
    }

    /**
     * options must be the int[3] from showLoanSelect holding mode, field id and select mode. Any
     * cast or index failure shows the save error.
     */
    private void applyLoanName(Object options, String name) {
        try {
            int[] values = (int[]) options;
            this.bulkUpdateSelection(values[0], values[1], name, values[2]);
        } catch (Exception ex) {
            Logger.showToastForResource(this, ShelfAppResourceIds.error_save_item);
        }
    }

    /**
     * Group 2 writes "1", group 1 writes "0" and group 3 writes "". In multi-select mode each row
     * is updated without its own notice, and one summary toast follows.
     */
    private void bulkUpdateSingle(long itemId, int group, int fieldId, String title) {
        boolean multi = this.inMultiMode;
        Boolean notify = true;
        // Rows that fail are skipped, so one bad row does not stop the others.
        if (multi) {
            ArrayList<Long> list = new ArrayList<Long>();
            this.collectSelected(list, new ArrayList<String>(), new ArrayList<String>());
            for (int i = 0; i < list.size(); i++) {
                try {
                    long id = list.get(i).longValue();
                    if (group == 2) {
                        ShelfDialogs.updateItemValue(this, id, group, fieldId, "1", title, Boolean.valueOf(false));
                    }
                    if (group == 1) {
                        ShelfDialogs.updateItemValue(this, id, group, fieldId, "0", title, Boolean.valueOf(false));
                    }
                    if (group == 3) {
                        ShelfDialogs.updateItemValue(this, id, group, fieldId, "", title, Boolean.valueOf(false));
                    }
                } catch (Exception e) {
                }
            }
            this.setMultiMode(false, "", 0);
            FieldDescriptor field = AppInit.getFieldDescriptor(fieldId);
            Logger.showToastForText(this, Language.getTranslation(this, ShelfAppResourceIds.dlg_update_field_done).replace("{field}", field.caption));
        } else {
            if (group == 2) {
                ShelfDialogs.updateItemValue(this, itemId, group, fieldId, "1", title, notify);
            }
            if (group == 1) {
                ShelfDialogs.updateItemValue(this, itemId, group, fieldId, "0", title, notify);
            }
            if (group == 3) {
                ShelfDialogs.updateItemValue(this, itemId, group, fieldId, "", title, notify);
            }
        }
    }

    /**
     * Called on the reload worker thread. It looks the item up by code and title, stores the first
     * image found (column_id 5) in the item's image slot, and returns that path; no result or any
     * failure returns "".
     */
    private String fetchImageForItem(long itemId, String code, String title, SearchOptions options) {
        options.title = code;
        options.subtitle = title;
        MatrixCursor cursor = null;
        try {
            // options is reused for every item, and only title and subtitle change per call.
            cursor = LookupHelper.lookup(options);
            if (cursor == null) {
                return "";
            }
            int columnIndex = cursor.getColumnIndex("column_id");
            boolean hasRow = cursor.moveToFirst();
            while (hasRow) {
                // column 5 holds the image
                if (cursor.getInt(columnIndex) == 5) {
                    String image = cursor.getString(cursor.getColumnIndex("value_text"));
                    ContentValues values = new ContentValues();
                    // The image path is saved on the item before it is returned, so the downloaded
                    // file and the item's image field refer to the same source.
                    values.put(ColumnNames.columnName(5, 1), image);
                    Uri uri = ContentUris.withAppendedId(ShelfContentProvider.itemUri, itemId);
                    getContentResolver().update(uri, values, null, null);
                    return image;
                }
                hasRow = cursor.moveToNext();
            }
            return "";
        } catch (Exception ex) {
            return "";
        } finally {
            // The lookup cursor is released on every path, including the early returns.
            LookupHelper.closeCursor(cursor);
        }
    }

    /**
     * Returning false leaves long clicks to the grid's item long-click listener.
     */
    @Override
    public boolean onLongClick(View view) {
        return false;
    }

    /**
     * Runs on handler. It only refreshes the item count and does not requery the list.
     */
    class ListContentObserver extends ContentObserver {
        /**
         * The handler decides the thread onChange runs on; see listObserver.
         */
        public ListContentObserver(Handler h) {
            super(h);
        }

        /**
         * Exceptions are ignored so a provider change after the screen has gone cannot crash it.
         */
        @Override
        public void onChange(boolean self) {
            super.onChange(self);
            try {
                if (activity != null) {
                    onCursorChanged();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Queries the item cursor off the UI thread, then installs it in the adapter on the UI thread.
     * A true parameter rebuilds the adapter first.
     */
    @SuppressLint("StaticFieldLeak")
    private class CursorLoadTask extends AsyncTask<Boolean, Void, Cursor> {
        /**
         * Set from the execute argument; it is false when no argument is passed.
         */
        private boolean clearFirst = false;

        /**
         * Runs on a worker thread. It creates the adapter if needed, unregisters the old cursor's
         * observer on the UI thread, and returns the new query, or null on failure.
         */
        @Override
        protected Cursor doInBackground(Boolean... gui) {
            try {
                // AsyncTask reuses its worker threads, and Looper.prepare throws when the thread
                // already has a Looper, so that exception is ignored.
                Looper.prepare();
            } catch (Exception e) {
            }
            if (gui.length > 0) {
                clearFirst = gui[0];
            }
            try {
                // The adapter is only created here when none exists yet; it has no cursor until
                // onPostExecute.
                if (adapter == null) {
                    adapter = createAdapter();
                }

                // The old cursor's observer is removed on the UI thread, while the cursor itself
                // stays in the adapter until changeCursor replaces it.
                final Cursor oldCursor = adapter.getCursor();
                if (oldCursor != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            detachCursor(oldCursor);
                        }
                    });
                }
                // A null result still reaches onPostExecute, which then sets a null cursor.
                return queryItems();
            } catch (Exception ex) {
                Logger.logVerbose("REFRESH LIST", "failed to load list: " + ex.getMessage());
                Logger.showToastForResource(activity, ShelfAppResourceIds.error_no_list);
                return null;
            }
        }

        /**
         * Runs on the UI thread before the query and resets the count shown in the subtitle to 0.
         */
        @Override
        protected void onPreExecute() {
            try {
                setSubtitle("0");
            } catch (Exception ex) {
                Logger.logVerbose("REFRESH LIST", "failed to clear list: " + ex.getMessage());
            }

            // Sets the activity's soft input adjust mode before the query runs.
            AndroidHelper.setSoftInputAdjust(activity);
        }

        /**
         * With clearFirst, the old cursor is detached and a new adapter with the current row
         * layout is bound. Then the new cursor is installed, observed and counted, and the loading
         * state is cleared in every case.
         */
        @Override
        protected void onPostExecute(final Cursor cursor) {
            try {
                // changeCursor(null) closes the old cursor before bindListAdapter replaces the
                // adapter.
                if (this.clearFirst) {
                    adapter.changeCursor(null);
                    bindListAdapter();
                }
                // changeCursor closes the cursor it replaces, so the adapter owns exactly one open
                // cursor.
                adapter.changeCursor(cursor);
                attachCursor(cursor);
                adapter.notifyDataSetChanged();
            } catch (Exception ex) {
                Logger.logVerbose("REFRESH LIST", "failed to update list: " + ex.getMessage());
                Logger.showToastForResource(activity, ShelfAppResourceIds.error_no_list);
            }

            // Runs even after a failure, so the spinner or dialog never stays up.
            hideListLoading();
        }
    }
}
