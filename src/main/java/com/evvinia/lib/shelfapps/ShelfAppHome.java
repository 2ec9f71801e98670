/*
 * Runs the home screen of the shelf app. It shows item counts for the shelves and for four home
 * slots (a favourite and three quicklists), fills three quicklist galleries with items, and routes
 * menu, action-bar and context-menu choices to editors, scans, loans and web lookups. Most choices
 * open a dialog that carries a SyncCallback with a request code, and the answer comes back to
 * handleCallback, which switches on that code. Scan results reach onActivityResult, are handed to
 * ItemActions, and return later as callback 10172 with the launch code in id. A ContentObserver
 * that is active between onResume and onPause refreshes the counts when item data changes.
 * initialized keeps refreshDisplay idle until initScreen has built the layout.
 */
package com.evvinia.lib.shelfapps;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import ad.mediation.AdManager;
import ad.mediation.BillingManager;
import app.theme.InstanceState;
import app.theme.ThemeManager;
import com.evvinia.lib.centraldata.AppPrefs;
import com.evvinia.lib.utility.AndroidHelper;
import com.evvinia.lib.utility.ContextHolder;
import com.evvinia.lib.utility.CursorUtils;
import com.evvinia.lib.utility.FileCache;
import com.evvinia.lib.utility.Language;
import com.evvinia.lib.utility.Logger;
import com.evvinia.lib.utility.NetUtils;
import com.evvinia.lib.utility.PathUtils;
import com.evvinia.lib.utility.ServerSession;
import com.evvinia.lib.utility.StringUtils;
import com.evvinia.lib.utility.SyncCallback;

@SuppressLint("InflateParams")
public class ShelfAppHome extends BaseShelfActivity implements AdapterView.OnItemClickListener {

    /**
     * Static, so every instance of the screen shares it. Its session is replaced with a new
     * ServerSession in onCreate and onResume and set to null on back press. It is passed to
     * ItemActions whenever a scanned or typed code is added.
     */
    protected static ContextHolder contextHolder = new ContextHolder();
    /**
     * Static loader shared by all instances. Its handler is reset in onCreate and onResume so that
     * image callbacks reach the current activity. onPause stops it, refreshDisplay starts it, and
     * initScreen sets its minimum sizes.
     */
    protected static ImageLoader imageLoader = new ImageLoader(1, null);
    /**
     * Set to true only by initScreen and reset to false in onCreate. While it is false,
     * refreshDisplay returns at once and onResume skips refreshing and the startup tasks.
     */
    protected boolean initialized = false;
    protected AlertDialog shownDialog = null;
    /**
     * Indexed by home slot, 0 to 3. initScreen fills only slots 1 to 3, so entry 0 (the favourite)
     * stays null, and every access has to allow for that.
     */
    protected QuicklistAdapter[] quicklistAdapters = new QuicklistAdapter[4];
    protected Gallery[] quicklistGalleries = new Gallery[4];

    /**
     * Holds the weblink choice from callback 10124 or 10160 while a scan or a find dialog collects
     * the search term. launchWeblink clears it.
     */
    protected SyncCallback pendingRequest = null;
    /**
     * Scan outcome returned by ItemActions.handleScanResult or restoreScan. It is cleared when
     * callback 10172 delivers it, and it is kept across recreation by saveState.
     */
    protected SyncCallback activeRequest = null;
    /**
     * Reset to 0 before each multi-scan starts and passed to ItemActions.addScannedItem for every
     * code that scan adds.
     */
    protected int scanSession = 0;
    /**
     * Name of the person the loan-scan loop (request 10194) records as borrower. startLoanScan
     * sets it, and saveState keeps it under the key currentScanningLoanedTo.
     */
    protected String currentLoanedTo = "";
    /**
     * Gallery index (1 to 3) whose context menu is open. onCreateContextMenu sets it, and
     * onContextItemSelected uses it to pick the adapter and the gallery.
     */
    protected int menuListType;
    /**
     * Menu info of the last context selection that carried one. It is used when a selected item
     * returns null from getMenuInfo.
     */
    protected AdapterView.AdapterContextMenuInfo lastContextMenuInfo = null;

    protected ContentObserver displayObserver;

    public ShelfAppHome() {
        // handler is the base activity's field, so onChange is delivered through that handler.
        displayObserver = new DisplayRefreshObserver(handler);
    }

    class DisplayRefreshObserver extends ContentObserver {
        public DisplayRefreshObserver(Handler handler) {
            super(handler);
        }
        @Override public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            try {
                // onDestroy sets activity to null, so notifications that arrive after destruction
                // do nothing. Any failure during the refresh is swallowed so that an observer
                // callback cannot crash the screen.
                if (activity != null) {refreshCounts();}
            } catch (Exception e) {
            }
        }
    }

    /**
     * Copies the dialog to a local variable, dismisses it only if it is showing, and clears the
     * field in finally, so the field is null afterwards even when dismiss throws.
     */
    private void dismissActiveDialog() {
        AlertDialog d=dialog;
        if (d!=null)  {
            try  { if (d.isShowing()) { dialog.dismiss(); } }  catch (Exception e) { } finally { dialog=null; }
        }
    }

    private void showAddMenu() {
        // The positions 0, 1 and 2 of these entries are what callback 10202 maps to the new-item
        // editor, the add-by-type dialog and the lookup editor.
        String[] items=	{Language.getTranslation(this, R.string.menu_add_item),
                Language.getTranslation(this, R.string.menu_add_type),
                Language.getTranslation(this, R.string.menu_find_add)};
        SyncCallback cb = new SyncCallback(0, 10202,"",handler);
        dialog=AndroidHelper.showItemsDialog(this, Language.getTranslation(this, R.string.menu_add),items,cb);
    }

    private void openNewItemEditor() {
        // An id of 0 with ACTION_EDIT asks the editor for a new item. lookupId is bumped before
        // each editor launch, and result 10264 reloads the screen.
        Uri itemUri = ContentUris.withAppendedId(ShelfContentProvider.itemUri, 0);
        Intent i = new Intent(Intent.ACTION_EDIT, itemUri);
        i.putExtra("shelf", "");
        LookupHelper.lookupId++;
        startActivityForResult(i, 10264);
    }

    private void openLookupEditor() {
        Intent i = new Intent(ShelfAppHome.this, ShelfListLookup.class);
        i.putExtra("shelf", "");
        i.putExtra("shelf_id", 0);
        LookupHelper.lookupId++;
        startActivityForResult(i, 10264);
    }

    private void showAddItemTypeDialog() {
        // The typed text returns as callback 10147 and goes to addItemByType.
        dialog = AndroidHelper.showTextInputDialog(this, 2, AppInit.allNumberInputs,
                Language.getTranslation(this, R.string.dlg_add_item_type_title),
                Language.getTranslation(this, R.string.dlg_add_item_type_msg),
                new SyncCallback(0, 10147, "", handler));
    }

    private void showHomeMenu() {
        int[] itemIds;
        // The base menu has 7 entries. Each extra quicklist adds a view entry and a clear entry.
        // Example: quicklist 2 off and quicklist 3 on gives 7 + 2 = 9, filled by the five fixed
        // entries, the view-3 entry, two fixed clear entries and clear-3.
        int count = AppInit.displayQuicklist2 ? 9 : 7;
        if (AppInit.displayQuicklist3) { count += 2;}
        String[] items = new String[count];
        itemIds = new int[count];
        int idx = 0;
        itemIds[idx++] = R.string.pref_autostart_screen;
        itemIds[idx++] = R.string.menu_home_refresh;
        itemIds[idx++] = R.string.menu_app_view_shelves;
        itemIds[idx++] = R.string.menu_app_view_favourites;
        itemIds[idx++] = R.string.menu_app_view_quicklist_1;
        if (AppInit.displayQuicklist2) { itemIds[idx++] = R.string.menu_app_view_quicklist_2; }
        if (AppInit.displayQuicklist3) { itemIds[idx++] = R.string.menu_app_view_quicklist_3; }
        itemIds[idx++] = R.string.menu_home_favourites_clear;
        itemIds[idx++] = R.string.menu_home_quicklist_clear;
        if (AppInit.displayQuicklist2) { itemIds[idx++] = R.string.menu_home_quicklist_2_clear; }
        if (AppInit.displayQuicklist3) { itemIds[idx++] = R.string.menu_home_quicklist_3_clear; }
        for (int i=0; i<count; i++) {
            items[i] = Language.getTranslation(this, itemIds[i]);
        }
        // The resource ids travel in itemIds, so callback 10221 can map the chosen position back
        // to an entry whatever the layout of the list.
        SyncCallback cb = new SyncCallback(0, 10221,"",handler);
        cb.itemIds = itemIds;
        dialog=AndroidHelper.showItemsDialog(this, Language.getTranslation(this, R.string.menu_home),items,cb);
    }

    /**
     * Returns true only if another screen was opened. The caller then skips building the home
     * layout until that screen returns. Setting 2 falls back to the first quicklist when the
     * favourite slot is unset, and any value other than 1, 2 or 3 returns false.
     */
    private boolean openAutostartScreen() {
        switch (AppInit.autostartScreen) {
            case 1:
                openShelves();
                return true;
            case 2:
                if (AppInit.getFavourite(this, 0).flags!=0) { openFavourite(); return true; }
                // fall through to the first quicklist
            case 3:
                if (AppInit.getFavourite(this, 1).flags!=0) { openQuicklist1(); return true; }
                return false;
            default:
                return false;
        }
    }

    private void startLibraryCheckIn() {
        // Check-in is a loop: under callback 10172, each non-empty code scanned with 10193 clears
        // the loan field (field 21, mode 3) and starts the next scan.
        ItemActions.startScan(this, 10193);
    }

    private void startLibraryCheckOut() {
        // Passes option 2 and item id 0, where showItemMenu passes 0 and the chosen item.
        dialog = ShelfDialogs.buildLoanItemDialog(this,"", 0, 2, null, handler);
    }

    private void startScan() {
        // Multi-scan: under callback 10172, each code scanned with 10125 is added, and a new scan
        // starts even when the result was ignored.
        ItemActions.startScan(this, 10125);
    }

    private void showLoanScanDialog() {
        SyncCallback cb = new SyncCallback(0, 10197, "", handler);
        cb.data = "";
        // Option 2 makes callback 10197 start a loan scan for the typed name instead of updating a
        // single item.
        cb.option = 2;
        dialog = AndroidHelper.showTextInputDialog(this, 3, false,
                Language.getTranslation(this, R.string.dlg_loan_item_title),
                Language.getTranslation(this, R.string.dlg_loan_item_msg), cb);
    }

    private void showAutostartScreenPicker() {
        String[] items = Language.getTranslationsArray(this, R.array.array_autostart_screen);
        String[] values = Language.getTranslationsArray(this, R.array.array_autostart_screen_values);
        // Finds the position of the current autostart value among the value strings. If no value
        // matches, idx stays -1 and no entry is preselected.
        String cur = "" + AppInit.autostartScreen; int idx=-1;
        for (int i=0; i<values.length; i++) {
            if (cur.equalsIgnoreCase(values[i])) { idx=i; }
        }
        SyncCallback cb = new SyncCallback(0, 10220, "", handler);
        cb.items = items;
        // The value strings ride along in data, parallel to the labels, so callback 10220 can
        // parse the chosen one.
        cb.data = values;
        dialog = AndroidHelper.showListDialog(this, Language.getTranslation(this, R.string.pref_autostart_screen), items, idx, cb);
    }

    private void startMoveImagesIfNeeded() {
        try {
            // Setting 1 means no move is made, and an external store that cannot be written also
            // ends the attempt. Setting 0 is first changed to 3 and saved, then the move runs with
            // result code 10154, which saves the setting again.
            if (AppInit.imagesLocation == 1) {return;}
            if (!FileCache.isExternalWritable()) {return;}
            if (AppInit.imagesLocation == 0) {
                AppInit.imagesLocation = 3;
                ShelfPreferences.setImagesLocation(this);
            }
            startActivityForResult(new Intent(this, MoveImagesProgress.class), 10154);
        } catch (Exception e) {
            Logger.showToastForText(this, Language.getTranslation(this, R.string.dlg_pref_move_images_failed) + " " + e.getMessage());
        }
    }
    private void scheduleMoveImages() {
        // Waits 2 seconds after initScreen before checking whether the images should move.
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                startMoveImagesIfNeeded();
            }
        }, 2000);
    }

    /**
     * Each shortcut opens one home slot: 0 is the favourite, and 1 to 3 are the quicklists.
     */
    private void openFavourite() { openHomeSlot(0); }
    private void openQuicklist1() {openHomeSlot(1); }
    private void openQuicklist2() { openHomeSlot(2); }
    private void openQuicklist3() { openHomeSlot(3); }
    private void openShelves() { openScreen(this, ShelfList.class); }

    /**
     * Replaces the startup layout with the full home layout. It runs from onCreate, or later from
     * request 10219 when an autostart screen opened first.
     */
    private void initScreen() {
        Logger.logDebug("home", "loading screen");
        initialized = true;
        imageLoader.minWidth = AndroidHelper.dpToPx(this, 80);
        // Images are at least 80 dp wide and twice as tall. Example: if dpToPx gives 160 px, the
        // minimum is 160 by 320 px.
        imageLoader.minHeight = imageLoader.minWidth * 2;
        setContentView(R.layout.shelf_app);
        setupToolbar(true);
        applyTextLabels();
        // Each gallery gets its own adapter, all sharing the static loader. The array index equals
        // the slot number used by loadQuicklistCursor and findQuicklistIndex, and the context menu
        // registration feeds onCreateContextMenu.
        quicklistAdapters[1] = new QuicklistAdapter(this, imageLoader, null);
        quicklistGalleries[1] = (Gallery) this.findViewById(R.id.app_quicklist);
        quicklistGalleries[1].setEmptyView(findViewById(R.id.app_quicklist_empty));
        quicklistGalleries[1].setAdapter(quicklistAdapters[1]);
        quicklistGalleries[1].setOnItemClickListener(this);
        registerForContextMenu(quicklistGalleries[1]);
        quicklistAdapters[2] = new QuicklistAdapter(this, imageLoader, null);
        quicklistGalleries[2] = (Gallery) this.findViewById(R.id.app_quicklist_2);
        quicklistGalleries[2].setEmptyView(findViewById(R.id.app_quicklist_empty_2));
        quicklistGalleries[2].setAdapter(quicklistAdapters[2]);
        quicklistGalleries[2].setOnItemClickListener(this);
        registerForContextMenu(quicklistGalleries[2]);
        quicklistAdapters[3] = new QuicklistAdapter(this, imageLoader, null);
        quicklistGalleries[3] = (Gallery) this.findViewById(R.id.app_quicklist_3);
        quicklistGalleries[3].setEmptyView(findViewById(R.id.app_quicklist_empty_3));
        quicklistGalleries[3].setAdapter(quicklistAdapters[3]);
        quicklistGalleries[3].setOnItemClickListener(this);
        registerForContextMenu(quicklistGalleries[3]);
        setupActionBar();
        setMenuItemVisible(R.id.menu_drawer_home, false);
        Logger.logVerbose("Home", "finish init complete");

        // Passes the restored activeRequest back so that a scan interrupted by recreation can
        // continue.
        activeRequest=ItemActions.restoreScan(this, handler, activeRequest);
        scheduleMoveImages();
    }

    private boolean adsInitialized = false;
    /**
     * The first call also selects an interstitial ad; later calls only refresh the layout. It is
     * called 2 seconds after startup and again when receipts update (10308 or 10309).
     */
    private void refreshAds() {
        if (!adsInitialized) {
            adsInitialized = true;
            refreshLayout();
            AdManager.selectInterstitial(ShelfAppHome.this);
        } else {
            refreshLayout();
        }
    }

    private void updateViewVisibility() {
        android.view.View v;
        // The keep-screen-on preference here overrides the flag that onCreate sets
        // unconditionally.
        if (AppPrefs.keepScreenOn) { getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);}
        else {getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);}
        v=this.findViewById(R.id.app_middle_icons);
        // The middle icons show only when neither extra quicklist is displayed. The null checks
        // skip views that the current layout lacks.
        if (v!=null) {v.setVisibility(AppInit.displayQuicklist2 || AppInit.displayQuicklist3 ? View.GONE : View.VISIBLE);}
        v=this.findViewById(R.id.app_quicklist_2_area);
        if (v!=null) {v.setVisibility(AppInit.displayQuicklist2 ? View.VISIBLE : View.GONE);}
        v=this.findViewById(R.id.app_quicklist_3_area);
        if (v!=null) {v.setVisibility(AppInit.displayQuicklist3 ? View.VISIBLE : View.GONE);}
    }

    /**
     * Only the extra value "1" triggers the autostart screen. The extra is removed first, so the
     * same intent cannot reopen that screen on a later pass. Returns the result of
     * openAutostartScreen, or false.
     */
    private boolean handleFirstCall(Intent intent) {
        if (intent==null) {return false;}
        String s = intent.getStringExtra("firstCall");
        if (s!=null) {
            if (s.equals("1")) {
                intent.removeExtra("firstCall");
                boolean result = openAutostartScreen();
                return result;
            }
        }
        return false;
    }

    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // id is the row id the adapter gives for the tapped item, and it opens that item in
            // the editor. Failures are ignored.
            openItemEditor(id);
        } catch (Exception e) {
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        // The handler and session are set before super.onCreate, so anything the base class starts
        // already uses this activity's handler.
        imageLoader.setHandler(handler); contextHolder.session = new ServerSession(this);
        useActionBar = true;
        showDrawer = true;
        screenName="screen-home";
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Stops the static loader, which may still be running for an earlier instance, before the
        // startup layout is shown.
        imageLoader.stopLoader();
        imageLoader.showDefaultIcon=false;
        initialized = false;
        Logger.logVerbose("Home", "start create");
        setContentView(R.layout.shelf_startup);
        setTitle(Language.getTranslation(this, R.string.txt_home));
        // The home layout is built only when no autostart screen was opened. Otherwise initScreen
        // runs when that screen returns with request 10219.
        if (restoreAndCheckIntent()) { initScreen(); }
    }

    /**
     * Runs on every resume once the screen is initialized, with staggered delays: sync at 1 s,
     * billing and receipts at 1 s, ads at 2 s and the cloud prompt at 3 s. Both the sync callback
     * and the receipts listener use code 10309, which refreshes visibility and ads.
     */
    protected void scheduleStartupTasks() {
        final Runnable listener = StringUtils.messageRunnable(handler, 10309);
        final ShelfAppHome thisActivity = this;
        handler.postDelayed(new Runnable() {
            @Override public void run() { CloudSync.syncInBackground(thisActivity, new ServerSession(thisActivity), new SyncCallback(0, 10309, "", handler)); }
        }, 1000);
        handler.postDelayed(new Runnable() {
            @Override public void run() { refreshAds(); }
        }, 2000);
        // billing and cloud receipts
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                ((BillingManager) null).consumeProduct(SignInState.getAccountKey());
                com.evvinia.lib.centraldata.CloudSync.loadIapReceiptsAsync(thisActivity, listener, true);
            }
        }, 1000);
        handler.postDelayed(new Runnable() {
            @Override public void run() { CloudSync.showCloudPrompt(thisActivity);}
        }, 3000);
    }

    /**
     * Restores retained dialog state before reading the intent. It defaults to true, so an
     * exception still lets the home screen build, and the error is shown as a notice.
     */
    protected boolean restoreAndCheckIntent() {
        Logger.logDebug("Home", "intent");
        boolean init = true;
        try {
            InstanceState data = getRetainedState();
            if (data!=null) { restoreState(data); }

            Intent intent = getIntent();
            init = !handleFirstCall(intent);
        } catch (Exception e) {
            Logger.logVerbose("INIT APP ERROR", e.getMessage());
            Logger.showNoticeText(this, e.getMessage());
        }
        Logger.logDebug("Home", "intent complete");
        return init;
    }

    protected void refreshCounts() {
        int favType = AppInit.displayTotalField;
        // A total field of ±8 has its sign flipped: 8 becomes -8 and -8 becomes 8. For example, 8
        // is then counted as total minus viewed by updateCountsFromCursor.
        if (Math.abs(favType)==8)
        {
            favType = -favType;
        }
        // Flags are passed as 1, so the shelf count is always shown. Each slot then updates its
        // count and text, and slots 1 to 3 also reload their gallery.
        updateCountQuery(ShelfContentProvider.shelfUri, "?:T", (String[]) null,
                1, favType, R.id.app_shelf_count, R.id.app_shelf_icon);
        updateCountsForSlot(0, R.id.app_favourite_count, R.id.app_favourite_icon, R.id.app_favourite_text, R.id.app_favourite_filter);
        updateCountsForSlot(1, R.id.app_quicklist_count, R.id.app_quicklist_icon, R.id.app_quicklist_text, R.id.app_quicklist_filter);
        loadQuicklistCursor(1);
        updateCountsForSlot(2, R.id.app_quicklist_2_count, R.id.app_quicklist_2_icon, R.id.app_quicklist_2_text, R.id.app_quicklist_2_filter);
        loadQuicklistCursor(2);
        updateCountsForSlot(3, R.id.app_quicklist_3_count, R.id.app_quicklist_3_icon, R.id.app_quicklist_3_text, R.id.app_quicklist_3_filter);
        loadQuicklistCursor(3);
    }

    /**
     * The slot's count field doubles as the count type, its code picks the provider selection
     * "?:F" plus code, and flags 0 hides the count.
     */
    protected void updateCountsForSlot(int slotIdx, int countId, int iconId, int textId, int labelId) {
        Record status = AppInit.getFavourite(this, slotIdx);
        int level = status.count == 0 ? 0 : status.count;
        String selection = "?:F" + status.code;
        updateCountQuery(ShelfContentProvider.shelfUri, selection, (String[]) null,
                status.flags, level, countId, iconId);
        setQuicklistInfo(textId, labelId, status);
    }

    /**
     * Flags 0 shows empty text with type -1, which hides both the count and the icon. If the query
     * fails, "0" is shown with the requested type. The cursor is closed in every case.
     */
    protected void updateCountQuery(Uri baseUri, String selection, String[] selectionArgs, int flags, int type, int countId, int flagId) {
        if (flags==0) { setCountText("", -1, countId, flagId); return; }
        Cursor c = null;
        try {
            c = getContentResolver().query(baseUri, null, selection, selectionArgs, null);
            updateCountsFromCursor(c, type, countId, flagId);
        } catch (Exception e) {
            Logger.logVerbose("APP COUNTS", e.getMessage());
            setCountText("0", type, countId, flagId);
        } finally {
            if (c != null) {c.close();}
        }
    }

    /**
     * A null cursor leaves the views unchanged. Type -1 reports "0", which setCountText then
     * hides.
     */
    protected void updateCountsFromCursor(Cursor c, int favType, int countId, int flagId) {
        if (c == null) {return;}
        if (favType==-1) { setCountText("0", favType, countId, flagId); return; }
        // read columns
        int nameIdx;
        // getColumnIndex gives -1 for a missing column, and getInt(-1) throws. updateCountQuery
        // catches that and shows "0".
        int countTotal = c.getColumnIndex("count_all");
        int countOwned = c.getColumnIndex("count_owned");
        int countWanted = c.getColumnIndex("count_wanted");
        // The column is chosen by the absolute type: 7 owned, 8 viewed (or owned-viewed, with
        // owned as the total, when viewedNotOwned is set), 9 wanted, 21 loaned, and anything else
        // the total.
        switch (Math.abs(favType)) {
            case 7: nameIdx = c.getColumnIndex("count_owned"); break;
            case 8:
                nameIdx = c.getColumnIndex(AppInit.viewedNotOwned ? "count_owned_viewed" : "count_viewed");
                if (AppInit.viewedNotOwned) { countTotal = countOwned; }
                break;
            case 9: nameIdx = c.getColumnIndex("count_wanted"); break;
            case 21: nameIdx = c.getColumnIndex("count_loaned"); break;
            default: nameIdx = countTotal; break;
        }
        // add up
        int count = 0;
        for (boolean hasItem=c.moveToFirst(); hasItem; hasItem=c.moveToNext()) {
            // Negative 7, 8 and 9 count the complement. Example: rows with count_all 10 and 5 and
            // count_owned 4 and 5, type -7: (10-4) + (5-5) = 6. Positive 7, 8, 9 and 21 sum the
            // chosen column. Every other type, including -21 and 0, adds the chosen column and
            // subtracts count_wanted when excludeWantedTotal is set and field 9 is enabled.
            if (favType==-9 || favType==-8 || favType==-7)
            {
                count += c.getInt(countTotal)-c.getInt(nameIdx);
            } else if (favType==7 || favType==8 || favType==9 || favType==21) {
                count += c.getInt(nameIdx);
            } else {
                count += c.getInt(nameIdx);
                if (AppInit.excludeWantedTotal && AppInit.getFieldDescriptor(9).enabled) { count -= c.getInt(countWanted);}
            }
        }
        setCountText("" + count, favType, countId, flagId);
    }

    /**
     * Posts to the UI thread, so it can be called from the observer or from a worker callback.
     * Type -1 hides the count and icon. Types 0 and -2147483647 skip the field lookup and show no
     * icon. For other types a disabled field hides both views. The text color follows the absolute
     * type.
     */
    protected void setCountText(final String count, final int favoriteType, final int countId, final int flagId) {
        final int defaultColor = ((ThemeManager) null).getDefaultTextColor(this);
        this.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    TextView t = (TextView) findViewById(countId);
                    ImageEmojiView img = (ImageEmojiView) findViewById(flagId);
                    t.setText(count); t.setTextColor(defaultColor);
                    if (favoriteType==-1) {
                        t.setVisibility(TextView.GONE);  if (img!=null) {img.setVisibility(ImageView.GONE);}
                        return;
                    } else {
                        int resId = 0;
                        if (favoriteType!=0 && favoriteType!=-2147483647)
                        {
                            FieldDescriptor f = AppInit.getFieldDescriptor(favoriteType);
                            // The icon comes from the field descriptor looked up with the signed
                            // type. A negative type takes subgroupId and a positive one groupId,
                            // and tagIcons off suppresses any icon.
                            resId = favoriteType < 0 ? f.subgroupId : f.groupId; // negative type uses minus icon
                            if (!f.enabled) {t.setVisibility(TextView.GONE);  if (img!=null) {img.setVisibility(ImageView.GONE);} return; }
                        }
                        if (!AppInit.tagIcons) {resId=0;}
                        t.setVisibility(TextView.VISIBLE);
                        if (img!=null) {img.setVisibility(ImageView.GONE);}
                        if (resId != 0) {
                            if (img!=null) {
                                // draw image counter
                                img.setImageResource(resId);
                                img.setVisibility(ImageView.VISIBLE);
                            }
                        }
                        switch(Math.abs(favoriteType)) {
                            case 7:	t.setTextColor(((ThemeManager) null).resolveColor(activity, R.attr.myColorOwned, defaultColor)); break;
                            case 8:	t.setTextColor(((ThemeManager) null).resolveColor(activity, R.attr.myColorViewed, defaultColor)); break;
                            case 9: t.setTextColor(((ThemeManager) null).resolveColor(activity,R.attr.myColorWanted, defaultColor)); break;
                            case 21: t.setTextColor(((ThemeManager) null).resolveColor(activity,R.attr.myColorLoaned, defaultColor)); break;
                            default: t.setTextColor(defaultColor); break;
                        }
                    }
                } catch (Exception e) {
                    //keep going...
                }
            }
        });
    }

    /**
     * Builds two strings. button names the slot's source, and info is the option text, with the
     * translated random marker when the slot is dirty. With a label view, info goes there.
     * Otherwise it is appended to button after " - ". A code of 0 gives the favourite-not-set
     * default.
     */
    private void setQuicklistInfo(int textId, int buttonId, Record status) {
        String info = "";
        String button = Language.getTranslation(this, R.string.txt_quicklist_not_set);
        if (status.code==0) { button = Language.getTranslation(this, R.string.txt_favourite_not_set); }
        info = AppInit.getOptionText(this, status.count, status.label);
        if (status.dirty) {info = (info + " (" +Language.getTranslation(this, R.string.txt_random) + ")").trim(); }
        if (status.flags==3) { button = Language.getTranslation(this, R.string.txt_info_search).replace("{search}", status.label); }
        else if (status.flags==1) { button = Language.getTranslation(this, R.string.txt_info_shelves); }
        else if (status.flags==2) {
            button = Language.getTranslation(this, R.string.txt_info_all_items).replace("{items}", Language.getTranslation(this, R.string.nameof_items));
            if (status.timestamp==0) { button = Language.getTranslation(this, R.string.default_shelf); }
            else if (status.timestamp>0) {
                button = ValueStore.getValueTextOnce(this, status.timestamp);
                if(button.length()==0) {button="??";}
            }
        }
            // update views
        if (buttonId!=0) {
            ((TextView) this.findViewById(buttonId)).setText(info);
        } else {
            if (info.length()>0) {button = button + " - " + info;}
        }
        ((TextView) this.findViewById(textId)).setText(button);
    }

    /**
     * Flags 0 shows a notice, 1 opens the shelves, 3 runs a search on the label, and anything else
     * lists items. A non-zero count opens a filtered list. Otherwise ShelfItems opens for the
     * shelf in timestamp. Each list returns with 10219.
     */
    private void openHomeSlot(int slotIdx) {
        Record status = AppInit.getFavourite(this, slotIdx);
        if (status.flags==0) {
            Logger.showNoticeText(this, Language.getTranslation(this, R.string.msg_set_quicklist).replace("{fields}", Language.getTranslation(this, R.string.nameof_items)));
            return;
        }
        if (status.flags==1) { openShelves(); return; }
        if (status.flags==3) {
            ShelfDialogs.openItemSearch(this, status.label, null, null, 10219);
            return;
        }
        String shelfName = Language.getTranslation(this, R.string.nameof_shelfs_all);
        if (status.timestamp>0) { shelfName = ValueStore.getValueTextOnce(this, status.timestamp); }
        if (status.timestamp==0) { shelfName = AppInit.defaultShelfName; }
        if (status.count!=0) {
            ShelfDialogs.openItemFilterFor(this, status.count, status.timestamp, shelfName, "", status.label, 10219);
            return;
        }
        Intent intent = new Intent(this, ShelfItems.class);
        intent.putExtra("_id", status.timestamp);
        intent.putExtra("_title", shelfName);
        startActivityForResult(intent, 10219);
    }

    private void showWeblinkPicker(int reqCode) {
        // Keeps only the links that match the current shelf types, remembering their positions.
        // Example: of links 0 to 3, if only 1 and 3 match, the list shows two entries and indices
        // is [1, 3], so picking entry 1 uses link 3. Both loops apply the same test, so every list
        // entry is filled.
        List<Integer> indicies = new ArrayList<Integer>();
        AppInit.reloadLookupLinks(false);
        for (int i =0; i<AppInit.webLookupLinks.size(); i++) {
            if (AppInit.webLookupLinks.get(i).containsAnyType(AppPrefs.shelfTypes)) {indicies.add(i);}
        }
        String[] items = new String[indicies.size()];
        for (int i=0; i<indicies.size(); i++) {
            RecordLine line = AppInit.webLookupLinks.get(indicies.get(i)); if (line.containsAnyType(AppPrefs.shelfTypes)) {items[i] = StringUtils.normalize(line.rawType); }
        }
        SyncCallback cb = new SyncCallback(0, reqCode, "", handler);
        cb.itemIds = indicies;
        dialog=AndroidHelper.showItemsDialog(this, Language.getTranslation(this, R.string.dlg_select_weblink), items, cb);
    }

    private void stopQuicklistAdapter(final int index) {
        // The null guard matters: the observer can trigger a refresh before initScreen has created
        // the adapters.
        if (quicklistAdapters[index]!=null) { quicklistAdapters[index].stop(); }
    }

    private void setQuicklistCursor(MatrixCursor results, final int index) {
        if (quicklistAdapters[index]!=null) { quicklistAdapters[index].swapCursor(results); }
    }

    /**
     * Stops the adapter before its cursor is swapped. An unset slot or a failed query or copy
     * gives the gallery a null cursor. Rows are copied as strings, so the adapter sees string
     * values whatever the provider's column types.
     */
    private void loadQuicklistCursor(final int index) {
        stopQuicklistAdapter(index);
        MatrixCursor results = null;
        Record fav = AppInit.getFavourite(this, index);
        if (fav.flags==0) { setQuicklistCursor(results, index); return; }
        Cursor c = null;
        MatrixCursor rows = null;
        try {
            c = getContentResolver().query(
                    ShelfContentProvider.itemUri,
                    null, "?:F" + index, null, null);
            // copy the rows so the provider cursor can be closed here
            rows = new MatrixCursor(c.getColumnNames() );
            for (boolean hasItem=c.moveToFirst(); hasItem; hasItem=c.moveToNext()) {
                MatrixCursor.RowBuilder builder = rows.newRow();
                for (int i=0; i<c.getColumnCount(); i++) {
                    builder.add(c.getString(i));
                }
            }
            results = rows;
        } catch (Exception e) {
            Logger.logVerbose("QUICKLIST", e.getMessage());
            if (rows != null) {
                try { rows.close(); } catch (Exception e2) { results = rows; }
            }
        }  finally {
            if (c!=null) {c.close();}
        }
        setQuicklistCursor(results, index);
    }

    private void applyTextLabels() {
        Language.applyTranslations(this, R.id.app_shelf_text, R.string.txt_shelves, 0);
        Language.applyTranslations(this, R.id.app_quicklist_empty, R.string.no_results, 0);
        Language.applyTranslations(this, R.id.app_quicklist_empty_2, R.string.no_results, 0);
        Language.applyTranslations(this, R.id.app_quicklist_empty_3, R.string.no_results, 0);
        Language.applyTranslations(this, R.id.app_loading, R.string.loading, 0);
    }

    /**
     * Disconnects billing and drops the session before trying the interstitial. Whether the ad was
     * shown is returned as the handled result.
     */
    @Override protected boolean handleBackPressed() {
        BillingManager.disconnect();
        contextHolder.session = null;
        boolean handled = AdManager.showInterstitial(this);
        return handled;
    }

    /**
     * Hides the bar when the actionBar setting is off or there is no button container. It empties
     * the container before adding buttons, so repeated calls (such as after request 10104) do not
     * duplicate them. The check-in and check-out buttons appear only when field 21 is enabled.
     */
    protected void setupActionBar() {
        LinearLayout root = (LinearLayout) findViewById(R.id.action_bar_area);
        LinearLayout layout=null;
        if (root!=null) {
            layout = (LinearLayout)root.findViewById(R.id.action_buttons);
            if (!AppInit.actionBar || layout==null) { root.setVisibility(View.GONE); }
            else { root.setVisibility(View.VISIBLE); }
        }
        if (layout==null) { return; }

        layout.removeAllViews();
        // The string tags are what action_button_clicked matches. The arrow buttons tagged NONE
        // match no branch, so they do nothing there.
        addActionButton(layout, "NONE", R.string.txt_blank_string, R.drawable.arrow_left, true);
        addActionButton(layout, "ADD", R.string.btn_add, R.drawable.btn_color_add, true);
        addActionButton(layout, "SCAN", R.string.btn_scan_item, R.drawable.btn_color_scan2, true);
        if ( AppInit.getFieldDescriptor(21).enabled) {
            addActionButton(layout, "LIBIN", R.string.btn_library_in, R.drawable.btn_color_scan_in, true);
            addActionButton(layout, "LIBOUT", R.string.btn_library_out, R.drawable.btn_color_scan_out, true);
        }
        addActionButton(layout, "SEARCH", R.string.btn_search, R.drawable.btn_color_search, true);
        addActionButton(layout, "HOME", R.string.btn_home, R.drawable.btn_color_home, true);
        addActionButton(layout, "NONE", R.string.txt_blank_string, R.drawable.arrow_right, true);
    }

    public void action_button_clicked(View v) {
        // The tag is lowercased and then compared ignoring case, so the tags set in setupActionBar
        // match in any case.
        String code = v.getTag().toString().toLowerCase();
        if (code.equalsIgnoreCase("SCAN")) {
            scanSession = 0; startScan();
        } else if (code.equalsIgnoreCase("ADD")) {
            showAddMenu();
        } else if (code.equalsIgnoreCase("LIBIN")) {
            startLibraryCheckIn();
        } else if (code.equalsIgnoreCase("LIBOUT")) {
            startLibraryCheckOut();
        } else if (code.equalsIgnoreCase("SEARCH")) {
            openScreen(this, ShelfItemSearch.class);
        } else if (code.equalsIgnoreCase("EXPORT")) {
            dialog = ExportDialogs.showExportImportDialog(this, -999, handler);
        } else if (code.equalsIgnoreCase("HOME")) {
            showHomeMenu();
        } else if (code.equalsIgnoreCase("SETTINGS")) {
            ShelfDialogs.openPreferences(this);
        }
    }

    /**
     * Click handlers that take the clicked view and open one scan, search or home-slot screen
     * each.
     */
    public void view_action1_clicked(View v) {
        scanSession = 0;
        startScan();
    }

    public void view_action2_clicked(View v) {
        openScreen(this, ShelfItemSearch.class);
    }

    public void view_favourite_clicked(View v) {
        openFavourite();
    }

    public void view_quicklist_2_clicked(View v) {
        openQuicklist2();
    }

    public void view_quicklist_3_clicked(View v) {
        openQuicklist3();
    }

    public void view_quicklist_clicked(View v) {
        openQuicklist1();
    }

    public void view_shelves_clicked(View v) {
        openShelves();
    }

    @Override protected boolean handleCallback(final SyncCallback sync) {
        // The dialog field is cleared first because the dialog has already closed. The base class
        // gets the first chance to handle the callback. Unknown codes return false, and any
        // exception shows a toast and also returns false.
        dialog=null; // dialog was dismissed
        if (super.handleCallback(sync)) { return true; }
        try {
            switch (sync.code) {
                case 10124: {
                    // Keeps the chosen weblink and starts a scan with 10129. The scanned code
                    // becomes the search term under callback 10172.
                    if (sync.result >= 0 && sync.result < AppInit.webLookupLinks.size()) {
                        pendingRequest = sync;
                        startScanActivity(10129);
                    }
                    return true;
                }
                case 10130: {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            imageLoader.displayImage(sync);
                        }
                    });
                    return true;
                }
                case 10147: {
                    addItemByType(sync.value);
                    return true;
                }
                case 10164: {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            startScan();
                        }
                    });
                    return true;
                }
                case 10166: {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try { launchWeblink(sync); }
                            catch (Exception e) {
                                Logger.showToastForResource(activity, R.string.error_dialog_setvalue);
                            }
                        }
                    });
                    return true;
                }
                case 10172: {
                    activeRequest=null;
                    int r = ItemActions.getScanState(this, sync, true);
                    String val = sync.text;
                    // A scan state of 1 counts as ignored. Single scans (10105, 10129 and 10158)
                    // then relaunch the same scan.
                    boolean ignored = r == 1;

                    // id holds the request code the scan was launched with (see
                    // onActivityResult), so these cases must match the codes passed to
                    // ItemActions.handleScanResult.
                    switch ((int)sync.id) {
                        case 10105: {
                            if (ignored) {
                                startScanActivity(10105);
                            } else {
                                handleScannedCode(val);
                            }
                            break;
                        }
                        case 10125: {
                            // The multi-scan loop restarts after every result, so it ends only
                            // when the user leaves the scanner.
                            if (!ignored) {ItemActions.addScannedItem(contextHolder, activity, imageLoader, scanSession, val, "");}
                            startScan();
                            break;
                        }
                        case 10129: {
                            if (ignored) {
                                startScanActivity(10129);
                            } else if (pendingRequest != null && val!=null && val.length() >0) {
                                pendingRequest.text = val;
                                activity.runOnUiThread(new Runnable() {
                                    @Override public void run() {
                                        launchWeblink(pendingRequest);
                                    }
                                });
                            }
                            break;
                        }
                        case 10158: {
                            if (ignored) {
                                startScanActivity(10158);
                            } else {
                                ShelfDialogs.openItemSearch(this, val, val, "code", 10219);
                            }
                            break;
                        }
                        case 10193: {
                            // An empty value ends the check-in loop. Otherwise the loan field is
                            // cleared (mode 3) and the next scan starts.
                            if (val!=null && val.length()>0) {
                                ShelfDialogs.updateItemField(this, val, 3, 21, "", true);
                                startLibraryCheckIn();
                            }
                            break;
                        }
                        case 10194: {
                            // The loan loop continues only while both a borrower name and a
                            // scanned code are present. Each code gets the name written into field
                            // 21 (mode 4).
                            if (currentLoanedTo.length()>0 && val!=null && val.length()>0) {
                                ShelfDialogs.updateItemField(this, val, 4, 21, currentLoanedTo, true);
                                startLoanScan(currentLoanedTo);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    return true;
                }
                case 10183: {
                    Logger.logInfo("RESTORE", "Restore called back to shelfApp");
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                // Empty or null text means the restore succeeded, and non-empty
                                // text is the failure message. Notifying the URIs makes registered
                                // observers refresh from the restored data.
                                if (sync.text == null || sync.text.length() == 0) {
                                    Logger.showToastForResource(activity, R.string.pref_action_restore_done);
                                } else {
                                    Logger.showToastForText(activity, Language.getTranslation(activity, R.string.pref_action_restore_failed) + ": " + sync.text);
                                }
                            } catch (Exception e) {
                                // do nothing
                            }
                        }
                    });
                    try { ShelfContentProvider.notifyUrisChanged(this); } catch (Exception e) { /* ignore */ }
                    updateViewVisibility();
                    return true;
                }
                case 10186: {
                    if (sync.option == 0) { // individual loan update
                        // data carries the item title and value the name typed in the loan
                        // dialog; only option 0, as set by case 10196, updates the item.
                        ShelfDialogs.updateItemValue(this, sync.id, 4, 21, sync.value, sync.data.toString(), true);
                        refreshDisplay();
                    }
                    return true;
                }
                case 10202: {
                    // The chosen position matches the entry order built in showAddMenu.
                    if (sync.result == 0) { openNewItemEditor(); }
                    if (sync.result == 1) { showAddItemTypeDialog(); }
                    if (sync.result ==2 ) { openLookupEditor(); }
                    return true;
                }
                case 10232: {
                    // Only answer 1 of the action dialog reloads the image.
                    if (sync.result == 1) { refreshImageFromRequest(sync); }
                    return true;
                }
                case 10196: {
                    // option 0 loans one item; showLoanScanDialog sets option 2, which makes case
                    // 10197 start a loan scan for the typed name.
                    if (sync.option == 0) {
                        showLoanDialog(sync.text, "", sync.id, 0, sync.items);
                    } else {
                        showLoanScanDialog();
                    }
                    return true;
                }
                case 10197: {
                    // Option 0 stores the typed name on one item. Any other option treats the
                    // typed value as the borrower for a loan scan.
                    if (sync.option == 0) {
                        ShelfDialogs.updateItemValue(this, sync.id, 4, 21, sync.value, sync.text, true);
                        refreshDisplay();
                    } else {
                        startLoanScan(sync.value);
                    }
                    return true;
                }
                case 10220: {
                    if (sync.result >= 0) {
                        try {
                            // data holds the value strings parallel to the labels shown; the
                            // chosen one is parsed as the autostart number.
                            ShelfPreferences.setAutostartScreen(this, Integer.parseInt(((String[]) sync.data)[sync.result]));
                        } catch (Exception e) {
                            Logger.showToastForResource(this, R.string.error_dialog_setvalue);
                        }
                    }
                    return true;
                }
                case 10221: {
                    if (sync.result >= 0) {
                        // res is a string resource id from itemIds, so each branch matches one
                        // menu entry whatever its position.
                        int res = ((int[]) sync.itemIds)[sync.result];
                        if (res == R.string.pref_autostart_screen) {showAutostartScreenPicker();}
                        if (res == R.string.menu_home_refresh) { refreshDisplay(); }
                        if (res ==  R.string.menu_app_view_shelves) {openShelves();}
                        if (res == R.string.menu_app_view_favourites) {openFavourite();}
                        if (res == R.string.menu_app_view_quicklist_1) {openQuicklist1();}
                        if (res == R.string.menu_app_view_quicklist_2) {openQuicklist2();}
                        if (res == R.string.menu_app_view_quicklist_3) {openQuicklist3();}
                        if (res == R.string.menu_home_favourites_clear) {AppInit.clearFavourite(this, 0); refreshDisplay();}
                        if (res == R.string.menu_home_quicklist_clear) {AppInit.clearFavourite(this, 1); refreshDisplay();}
                        if (res == R.string.menu_home_quicklist_2_clear) {AppInit.clearFavourite(this, 2); refreshDisplay();}
                        if (res == R.string.menu_home_quicklist_3_clear) {AppInit.clearFavourite(this, 3); refreshDisplay();}
                    }
                    return true;
                }
                case 10273: {
                    if (sync.result >= 0) {
                        // labels and indices are parallel to the list that was shown. indices maps
                        // the chosen position to a field index.
                        List<Integer> indices = (List<Integer>) sync.itemIds;
                        CharSequence[] labels = (CharSequence[]) sync.items;
                        String label = Language.getTranslation(this, R.string.dlg_update_select).replace("{field}", labels[sync.result]);
                        int fieldIndex = indices.get(sync.result);
                        long fieldId = fieldIndex;
                        // The field index travels as both id and option; case 10274 casts
                        // option back to int.
                        SyncCallback cb = new SyncCallback(fieldId, 10274, "", handler);
                        cb.itemId = sync.itemId;
                        cb.mode = sync.mode;
                        cb.option = fieldId;
                        cb.data = label;
                        dialog = AndroidHelper.showTextInputDialog(this, 3, false, label,
                                Language.getTranslation(this, R.string.dlg_update_value), cb);
                    }
                    return true;
                }
                case 10274: {
                    if (sync.value != null && sync.value.length() > 0) {
                        // Writes the typed value with mode 12 into the field carried in option.
                        // Empty input is ignored.
                        ShelfDialogs.updateItemValue(activity, sync.itemId, 12, (int) sync.option, sync.value, (String) sync.data, true);
                    }
                    return true;
                }
                case 10308:
                case 10309: {
                    Logger.logDebug("home", "receipts updated, refresh ads");
                    updateViewVisibility();
                    refreshAds();
                    return true;
                }
                case 10114: {
                    // Answer from showRenameDialog: id is the item, text its old title and value
                    // the new one.
                    saveRenamedItem(sync.id, sync.text, sync.value);
                    return true;
                }
                case 10115: {
                    // Only a confirmed answer (result 1) deletes.
                    if (sync.result == 1) { deleteItemConfirmed(sync.id, sync.text); }
                    return true;
                }
                case 10116: {
                    // Answer from showReshelfConfirm: text holds the old shelf name, and the typed
                    // value becomes the new shelf through updateItemField.
                    renameItem(sync.id, sync.text, sync.value);
                    return true;
                }
                case 10159: {
                    // The trimmed term is copied to the clipboard even when empty. The search
                    // starts only for a non-empty term.
                    String term = sync.value.trim();
                    AndroidHelper.copyToClipboard(activity, term);
                    if (term.length()>0) { ShelfDialogs.startItemSearch(activity, term); }
                    return true;
                }
                case 10160: {
                    if (sync.result >= 0 && sync.result < AppInit.webLookupLinks.size()) {
                        // Keeps the chosen weblink and asks for a typed term with request 10161.
                        pendingRequest = sync;
                        showFindDialog(10161);
                    }
                    return true;
                }
                case 10161: {
                    // Uses the typed, trimmed text as the term for the link stored by 10160,
                    // copies it and opens it.
                    pendingRequest.text = sync.value.trim();
                    AndroidHelper.copyToClipboard(activity, pendingRequest.text);
                    launchWeblink(pendingRequest);
                    return true;
                }
                case 10265: {
                    dialog = ExportDialogs.dispatchExportImportChoice(this, handler, sync, "", "");
                    return true;
                }
                default:
                    break;
            }
        } catch (Exception e) {
            Logger.showToastForResource(activity, R.string.error_dialog_setvalue);
        }
        return false;
    }

    /**
     * The view is held weakly, so the request does not keep a destroyed view alive. A cleared
     * reference or a missing view ends the reload.
     */
    private void refreshImageFromRequest(SyncCallback sync) {
        // id above 0 forces a fresh download; otherwise the loader may use its cached copy.
        boolean forceRefresh = sync.id > 0;
        String imagePath = sync.text;
        WeakReference<android.view.View> ref = sync.viewRef;
        if (ref == null) { return; }
        View v = ref.get();
        if (v == null) { return; }
        loadCoverImage(v, forceRefresh, imagePath);
    }

    /**
     * Stores the name for the 10194 loop. An empty or null name starts nothing.
     */
    private void startLoanScan(String person) {
        if (person!=null && person.length()>0) {
            currentLoanedTo = person;
            ItemActions.startScan(this, 	10194);
        }
    }

    /**
     * Trims the new title and skips empty or unchanged values. The toast names the original title,
     * and the display refreshes after the update.
     */
    private void saveRenamedItem(long itemId, String origValue, String newValue) {
        if (newValue==null) { return; }
        newValue = newValue.trim();
        if (newValue.length()==0 || origValue.equals(newValue)) { return; }
        ContentValues values = new ContentValues();
        values.put("_title", newValue);
        Uri item = ContentUris.withAppendedId(ShelfContentProvider.itemUri, itemId);
        this.getContentResolver().update(item, values, null, null);
        String message = Language.getTranslation(this, R.string.dlg_rename_item_done) + " " + origValue;
        Logger.showToastForText(activity, message);
        refreshDisplay();
    }

    private void showItemMenu(String title, long itemId) {
        dialog = ShelfDialogs.buildLoanItemDialog(this,title,itemId, 0, null, handler);
    }

    private void showRenameDialog(String title, long itemId) {
        dialog = AndroidHelper.showTextInputDialog(this, 3, false,
                Language.getTranslation(this, R.string.dlg_rename_item_title) + ": " + title,
                Language.getTranslation(this, R.string.dlg_rename_item_msg),
                new SyncCallback(itemId, 10114, title, handler));
    }

    private void addItemByType(String type) {
        try {
            // A failure while adding shows a toast naming the type. Even a failure of that toast
            // is swallowed.
            ItemActions.addItemByCode(contextHolder, this, imageLoader, type, "");
        } catch (Exception e) {
            try {
                Logger.showToastForText(this, Language.getTranslation(this, R.string.dlg_add_item_type_failed) + " " + type);
            } catch (Exception e2) {
            }
        }
    }


    /**
     * Does nothing until initScreen has run. Visibility is updated before the counts, and the
     * loader restarts last.
     */
    private void refreshDisplay() {
        if (!initialized) {return;}
        Logger.logVerbose("Home", "update display");
        updateViewVisibility();
        refreshCounts();
        applyTextLabels();
        imageLoader.startLoader();
    }

    @Override public Object saveState() {
        try {
            InstanceState data=new InstanceState();
            // The order pendingRequest then activeRequest must match the array positions read in
            // restoreState.
            data.data=new Object[]{pendingRequest, activeRequest};
            data.values.put("currentScanningLoanedTo", currentLoanedTo);
            data.values.put("menuListType", menuListType);
            Logger.logDebug("InstanceData", "saved data");
            return data;
        } catch (Exception e) {
            Logger.logVerbose("InstanceData", e.getMessage());
            return null;
        }
    }
    /**
     * Expects both value keys to be present and menuListType to be an Integer. A missing key or
     * wrong type throws, which restoreAndCheckIntent catches and reports.
     */
    protected void restoreState(InstanceState data) {
        Object[] arr = (Object[])data.data;
        pendingRequest = (SyncCallback) arr[0];
        activeRequest = (SyncCallback) arr[1];
        currentLoanedTo = data.values.get("currentScanningLoanedTo").toString();
        menuListType = (Integer) data.values.get("menuListType");
        Logger.logDebug("InstanceData", "restored data");
    }

    private void showFindDialog(int reqCode) {
        dialog = AndroidHelper.showTextInputDialog(this, 3, false,
                Language.getTranslation(this, R.string.menu_find),
                Language.getTranslation(this, R.string.dlg_add_item_type_msg),
                new SyncCallback(0, reqCode, "", handler));
    }

    /**
     * Updates the item's shelf column through updateItemField, then closes any dialog that is
     * still open.
     */
    private void renameItem(long itemId, String origValue, String newValue) {
        updateItemField(itemId, origValue, newValue, true);
        dismissActiveDialog();
    }

    private void deleteItemConfirmed(long itemId, String itemName) {
        deleteItem(itemId, itemName);
        dismissActiveDialog();
    }

    private void deleteItem(long itemId, String itemName) {
        // Needs a non-null name and a non-zero id. A delete count above zero counts as success and
        // refreshes; otherwise a failure toast names the item.
        if (itemName!=null && itemId!=0) {
            Uri item = ContentUris.withAppendedId(ShelfContentProvider.itemUri, itemId);
            if (this.getContentResolver().delete(item, null, null) > 0) {
                Logger.showToastForText(activity, Language.getTranslation(this, R.string.dlg_delete_item_done) + " " + itemName);
                refreshDisplay();
            } else {
                Logger.showToastForText(activity, Language.getTranslation(this, R.string.dlg_delete_item_failed) + " " + itemName);
            }
        }
    }

    /**
     * origValue must not be null, because it is compared with equals. The new value is cleaned
     * with cleanPath, and an unchanged value writes nothing. The display always refreshes after a
     * write.
     */
    private void updateItemField(long itemId, String origValue, String newValue, boolean showNotice) {
        if (newValue==null) { return; }
        newValue = ShelfTextParser.cleanPath(newValue);
        if (origValue.equals(newValue)) { return; }
        ContentValues values = new ContentValues();
        values.put(ColumnNames.columnName(1, 1), newValue);
        Uri item = ContentUris.withAppendedId(ShelfContentProvider.itemUri, itemId);
        this.getContentResolver().update(item, values, null, null);
        if (showNotice) {
            String message = Language.getTranslation(this, R.string.dlg_reshelf_item_done) + " " + origValue;
            Logger.showToastForText(activity, message);
        }
        refreshDisplay();
    }

    private void launchWeblink(SyncCallback sync) {
        // Clears the pending request before reading, so each stored weblink choice launches at
        // most once.
        pendingRequest = null;
        int selectedIndex = sync.result;
        List<Integer> indices= (List<Integer>)sync.itemIds;
        // sync.result is a position in the filtered list; indices maps it back to the position in
        // AppInit.webLookupLinks.
        if (selectedIndex>=0 && selectedIndex<indices.size()) {
            String term = sync.text;
            if (term!=null && term.length()>0) {
                String url = StringUtils.normalize(AppInit.webLookupLinks.get(indices.get(selectedIndex)).values[0]);
                // Replaces every {keywords} placeholder in the link's first value with the
                // URL-encoded term. An empty term or an out-of-range selection opens nothing.
                url = url.replace("{keywords}", NetUtils.urlEncode(sync.text));
                AndroidHelper.openUrl(this, url, Language.getTranslation(this, R.string.error_no_launch));
            }
        }
    }

    /**
     * Rebuilds the update submenu for one row. The group id encodes the action: 12 edits fields, 2
     * sets a boolean tag that is now 0, 1 clears a tag, 4 loans out and 3 returns a loan. The item
     * id is the field's priority, which onContextItemSelected passes on as the field to change.
     */
    private void buildUpdateSubmenu(ContextMenu menu, Cursor rowDetails) {
        String updateString = Language.getTranslation(this, R.string.menu_update_tag_yes);
        String notUpdateString = Language.getTranslation(this, R.string.menu_update_tag_no);
        int[] tagFields = AppInit.columnIds;
        MenuItem mi = menu.findItem(R.id.menu_shelf_update);
        SubMenu submenu = mi.getSubMenu();
        MenuItem miLoan = menu.findItem(R.id.menu_shelf_library);
        if (miLoan!=null) { miLoan.setVisible(AppInit.getFieldDescriptor(21).enabled); }
        submenu.clear();
        MenuItem sub = submenu.add(12, -1, 0, Language.getTranslation(this, R.string.menu_update_fields));
        sub.setIcon(ThemeManager.getThemeDrawable(this, R.attr.myDrawableIconRename, R.drawable.baseline_edit_black_18));
        // count starts at 1 for the update-fields entry and also orders the entries. Because it
        // only grows, the submenu item stays visible.
        int count=1;
        for (int i=0; i<tagFields.length; i++) {
            FieldDescriptor ft = AppInit.getFieldDescriptor(tagFields[i]);
            if (!ft.enabled) {continue;}
            if (ft.type == 3) { // boolean
                int idx = rowDetails.getColumnIndex(ColumnNames.columnName(ft.priority,1));
                if (idx>=0) {
                    // A column value of 0 means the tag is unset, so the yes entry (group 2) is
                    // offered. Any other value offers the no entry (group 1).
                    boolean value = rowDetails.getInt(idx)==0;
                    if (value) {
                        sub = submenu.add(2, ft.priority, count++, updateString.replace("{tag}", ft.caption));
                        sub.setIcon(ThemeManager.getThemeDrawable(this, R.attr.myDrawableIconPlus, R.drawable.baseline_edit_black_18));
                    } else {
                         sub = submenu.add(1, ft.priority, count++, notUpdateString.replace("{tag}", ft.caption));
                        sub.setIcon(ThemeManager.getThemeDrawable(this, R.attr.myDrawableIconMinus, R.drawable.baseline_edit_black_18));
                    }
                }
            } else if (ft.priority == 21) { // show loan menu options
                int idx = rowDetails.getColumnIndex("loaned");
                if (idx>=0) {
                    String captionLoanTo = Language.getTranslation(this, R.string.menu_loan_out).replace("{item}", Language.getTranslation(this, R.string.nameof_item));
                    String captionLoanedBy = Language.getTranslation(this, R.string.menu_loan_in).replace("{item}", Language.getTranslation(this, R.string.nameof_item));
                    String name = rowDetails.getString(idx);
                    // An empty or null loaned name offers loan out (group 4). Otherwise the return
                    // entry names the current borrower (group 3).
                    if (name==null || name.length()==0) {
                        sub = submenu.add(4, ft.priority, count++, captionLoanTo);
                        sub.setIcon(ThemeManager.getThemeDrawable(this, R.attr.myDrawableIconPlus, R.drawable.baseline_edit_black_18));
                    } else {
                        sub = submenu.add(3, ft.priority, count++, captionLoanedBy.replace("{name}", name));
                        sub.setIcon(ThemeManager.getThemeDrawable(this, R.attr.myDrawableIconMinus, R.drawable.baseline_edit_black_18));
                    }
                }
            }
        }
        mi.setVisible(count>0);
        String imageURL = rowDetails.getString(rowDetails.getColumnIndex("image"));
        imageURL = imageURL == null ? "" : imageURL.toLowerCase();
        // Both image entries are hidden when field 5 is disabled, list images are off or the row
        // has no image. Reload also needs a path starting with http or ftp, matched in lower case.
        if (!AppInit.getFieldDescriptor(5).enabled || !AppInit.showListImages || imageURL.length()==0) {
            menu.findItem(R.id.menu_shelf_refresh_image).setVisible(false);
            menu.findItem(R.id.menu_shelf_reload_image).setVisible(false);
        } else {
            if (!imageURL.startsWith("http") && !imageURL.startsWith("ftp")) {
                menu.findItem(R.id.menu_shelf_reload_image).setVisible(false);
            }
        }
    }

    private void showDeleteConfirm(String title, long itemId) {
        dialog=AndroidHelper.showConfirmDialog(this,
                Language.getTranslation(this, R.string.dlg_delete_item_title) + ": " + title,
                Language.getTranslation(this, R.string.dlg_delete_item_msg),
                new SyncCallback(itemId, 10115, title, handler));
    }

    private void showReshelfConfirm(String title, String shelfName, long itemId) {
        // The default shelf appears as empty text in the input. The answer returns as 10116 with
        // the original name in text.
        if (shelfName.equalsIgnoreCase(AppInit.defaultShelfName)) { shelfName = ""; }
        dialog = AndroidHelper.showTextInputDialog(this, 3, false,
                Language.getTranslation(this, R.string.dlg_reshelf_item_title) + ": " + title,
                Language.getTranslation(this, R.string.dlg_reshelf_item_msg),
                new SyncCallback(itemId, 10116, shelfName, handler));
    }

    /**
     * Lists the _title of each row from the values URI with id 1 and preselects the current shelf.
     * The empty click listener only lets the list track the checked row. OK reads that row, or
     * uses "" when none is checked, and passes it to renameItem. The neutral button switches to
     * free text input.
     */
    private void showReshelfDialog(final String title, final String shelfName, final long itemId) {
        Uri values = ContentUris.withAppendedId(ShelfContentProvider.valuesUri, 1L);
        final Cursor rows = this.getContentResolver().query(values, null, null, null, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(Language.getTranslation(this, R.string.dlg_reshelf_item_title) + ": " + title);
        int currentIndex = CursorUtils.findRowPosition(rows, shelfName, "_title");
        builder.setSingleChoiceItems(new IndexedCursorAdapter(this, rows, R.layout.select_dialog_singlechoice, "_title"), currentIndex, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        builder.setNegativeButton(Language.getTranslation(this, R.string.cancel), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int arg1) {
                dialog.cancel();
            }
        });
        builder.setNeutralButton(Language.getTranslation(this, R.string.menu_add_shelf), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int arg1) {
                dialog.cancel();
                showReshelfConfirm(title, shelfName, itemId);
            }
        });
        builder.setPositiveButton(Language.getTranslation(this, R.string.ok), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                ListView lv = ((AlertDialog) dialog).getListView();
                String value = "";
                int pos= lv.getCheckedItemPosition();
                if (pos>=0 && rows.moveToPosition(pos)) {
                    value = rows.getString(rows.getColumnIndex("_title"));
                }
                dialog.dismiss();
                renameItem(itemId, shelfName, value);
            }
        });
        dialog=builder.create();
        // The cursor stays open for the adapter while the dialog shows and is closed when the
        // dialog is dismissed.
        CursorUtils.closeOnDismiss(dialog, rows);
        dialog.getListView().setItemChecked(currentIndex, true);
        dialog.getListView().setFastScrollEnabled(true);
        dialog.show();
    }

    /**
     * The group id from the submenu sets the value: 2 writes "1", 1 writes "0" and 3 writes "" to
     * clear a loan. The display refreshes for any type.
     */
    private void applyItemStatus(long itemId, int type, int actionId, String title) {
        if (type==2) {
            ShelfDialogs.updateItemValue(this, itemId, type, actionId, "1",title, true);
        }
        if (type==1) {
            ShelfDialogs.updateItemValue(this, itemId, type, actionId, "0", title, true);
        }
        if (type==3) {
            ShelfDialogs.updateItemValue(this, itemId, type, actionId,"", title, true);
        }
        refreshDisplay();
    }
    private void showLoanDialog(String personname, String current, long itemId, int currentIdx, Object payload) {
        String curValue = current==null ? "" : current;
        // The current value is shown in the input, with null treated as empty. currentIdx becomes
        // the option, and callback 10186 updates the item only when it is 0.
        SyncCallback cb = new SyncCallback(itemId, 10186, curValue, handler);
        cb.items = payload;
        cb.data = personname;
        cb.option = currentIdx;
        dialog = AndroidHelper.showTextInputDialog(this, 3, false,
                Language.getTranslation(this, R.string.dlg_loan_item_title) + ": " + personname,
                Language.getTranslation(this, R.string.dlg_loan_item_msg), cb);
    }

    /**
     * Opens the editor for a new item with the scanned code filled in.
     */
    private void openNewItemWithCode(String code) {
        Uri itemUri = ContentUris.withAppendedId(ShelfContentProvider.itemUri, 0);
        Intent i = new Intent(Intent.ACTION_EDIT, itemUri);
        i.putExtra("code", code);
        i.putExtra("shelf", "");
        LookupHelper.lookupId++;
        startActivityForResult(i, 10264);
    }

    private void handleScannedCode(String code) {
        ContentResolver contentResolver = getContentResolver();
        // A positive id from the lookup means the code already exists, so a search by code opens
        // instead of a new item.
        if (ShelfDialogs.lookupItemId(contentResolver, code, false, AppInit.scanDuplicates, "") > 0) {
            ShelfDialogs.openItemSearch(this, StringUtils.normalize(code), code, "code", 10219);
        }
        else {
            openNewItemWithCode(code);
        }
    }

    private void startScanActivity(int newRequestCode) {
        ItemActions.startScan(this, newRequestCode);
    }

    /**
     * Nothing opens for a null or empty term. Unlike showWeblinkPicker, the term rides in the
     * callback text, so 10166 launches the chosen link at once. webMode 0, 1 or 2 records whether
     * the term came from the code, title or contributor.
     */
    private void showWeblinkSearchPicker(String term, int webMode) {
        if (term==null || term.length()==0) { return; }
        List<Integer> indicies = new ArrayList<Integer>();
        AppInit.reloadLookupLinks(false);
        for (int i =0; i<AppInit.webLookupLinks.size(); i++) { if (AppInit.webLookupLinks.get(i).containsAnyType(AppPrefs.shelfTypes)) {indicies.add(i);} }
        String[] items = new String[indicies.size()];
        for (int i=0; i<indicies.size(); i++) {
            RecordLine line = AppInit.webLookupLinks.get(indicies.get(i)); if (line.containsAnyType(AppPrefs.shelfTypes)) {items[i] = StringUtils.normalize(line.rawType); }
        }
        SyncCallback cb = new SyncCallback(0, 10166, term, handler);
        cb.mode=webMode;
        cb.itemIds = indicies;
        dialog=AndroidHelper.showItemsDialog(this, Language.getTranslation(this, R.string.dlg_select_weblink), items, cb);
    }

    private void openItemInfo(long itemId) {
        // An id of 0 opens nothing.
        if (itemId==0) {return;}
        int options = 0;
        ShelfDialogs.buildUpdateFieldsDialog(this, handler, itemId, options);
    }

    private void openItemEditor(long itemId) {
        Uri itemUri = ContentUris.withAppendedId(ShelfContentProvider.itemUri, itemId);
        LookupHelper.lookupId++;
        startActivityForResult(new Intent(Intent.ACTION_EDIT, itemUri), 10264);
    }

    @Override protected void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls see the new intent, and an intent with firstCall
        // "1" can open the autostart screen again.
        setIntent(intent); handleFirstCall(intent);
    }

    /**
     * Stops image loading, closes dialogs and stops the three adapters. It unregisters the
     * observer, paired with registration in onResume, so counts do not refresh while the screen is
     * paused.
     */
    @Override protected void onPause() {
        imageLoader.stopLoader();
        dismissActiveDialog();
        if (shownDialog != null) {
            try { shownDialog.dismiss(); shownDialog=null; } catch (Exception e) {}
        }
        stopQuicklistAdapter(1);
        stopQuicklistAdapter(2);
        stopQuicklistAdapter(3);
        getContentResolver().unregisterContentObserver(displayObserver);
        super.onPause();
    }

    @Override protected void onRestart() {
        super.onRestart();
        Logger.logVerbose("Home", "restart");
    }

    @Override protected void onStop() {
        super.onStop();
    }

    @Override protected void onResume() {
        // The handler and session are reset before super.onResume, as in onCreate. The observer
        // watches the item URI and its descendants.
        imageLoader.setHandler(handler); contextHolder.session = new ServerSession(this);
        super.onResume();
        getContentResolver().registerContentObserver(ShelfContentProvider.itemUri, true, displayObserver);
        Logger.logVerbose("Home", "resume " + initialized);
        if (initialized) {
            AppInit.init(this);
            refreshDisplay();
            scheduleStartupTasks();
        }
        Logger.logVerbose("Home", "resume complete");
    }

    @Override protected void onDestroy() {
        AdManager.release();
        // Clearing activity makes observer callbacks that arrive after destruction do nothing.
        activity=null;
        super.onDestroy();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 10104: {
                updateViewVisibility();
                refreshLayout();
                setupActionBar();
                // Rebuilds visibility, layout and action bar before reloading the screen.
                reloadScreen();
                return;
            }
            case 10154: {
                ShelfPreferences.setImagesLocation(this);
                return;
            }
            case 10219: {
                // The first return of request 10219 builds the home layout if the autostart path
                // skipped it.
                if (!initialized) { initScreen(); } else { reloadScreen(); }
                return;
            }
            case 10264: {
                reloadScreen();
                return;
            }
            case 10105:
            case 10125:
            case 10129:
            case 10158:
            case 10193:
            case 10194: {
                // These request codes do not finish here: ItemActions stores the outcome as the
                // active request, and it comes back later as request 10172 with the original code
                // in id. Every code added to this list needs a matching case under 10172 in
                // handleCallback.
                activeRequest = ItemActions.handleScanResult(this, handler, requestCode, resultCode, data);
                break;
            }
            default:
                break;
        }
        // Only the scan cases and unknown codes reach the base class; the other cases return
        // before it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void loadCoverImage(View v, boolean forceRefresh, String imagePath) {
        v.setVisibility(View.VISIBLE);
        // Makes the view visible first. The last argument is the opposite of forceRefresh, so a
        // forced load never takes the other path.
        imageLoader.loadImageDirect(this, (ImageView)v, imagePath, forceRefresh, !forceRefresh);
    }

    @Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Identifies which gallery was long-pressed, leaves the menu empty if the adapter refuses,
        // and builds the menu from the pressed row.
        menuListType = findQuicklistIndex(v);
        QuicklistAdapter adapter = quicklistAdapters[menuListType];
        if (!adapter.canShowMenu()) { return; }
        Cursor rowCurrent = null;
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            rowCurrent = (Cursor) quicklistAdapters[menuListType].getItem(info.position);
            if (rowCurrent == null) { return; }
        } catch (Exception e) {return; }

        String name = rowCurrent.getString(rowCurrent.getColumnIndex("_title"));
        menu.setHeaderTitle(Language.getTranslation(this, R.string.nameof_item) + ": " + name);
        MenuInflater inflater = getMenuInflater(); inflater.inflate(R.menu.menu_quicklist_context, menu); ShelfDialogs.localizeMenu(this,menu);
        buildUpdateSubmenu(menu,rowCurrent);
    }

     /**
      * Walks up from the pressed view to the nearest Gallery and matches it by identity. If no
      * gallery is found or none matches, it returns 1.
      */
     private int findQuicklistIndex(View v) {
         View previous = v;
         Gallery gallery=null;
         while(previous != null) {
             if (previous instanceof Gallery) {
                 gallery = (Gallery)previous;
                 break;
             } else {
                 previous = (View) previous.getParent();
             }
         }
         if (gallery!=null) {
             for (int i=0; i<quicklistGalleries.length; i++) {
                 if (quicklistGalleries[i]==null) {continue;}
                 if (quicklistGalleries[i]==gallery) {return i;}
             }
         }
         return 1;
     }

    @Override public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = null;
        Cursor rowCurrent = null;
        try {
            menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            if (menuInfo == null) { menuInfo = lastContextMenuInfo; } else { lastContextMenuInfo = menuInfo; }
            // Reads the row from the adapter saved in menuListType, so it must be called after
            // onCreateContextMenu has set that index.
            rowCurrent = (Cursor) quicklistAdapters[menuListType].getItem(menuInfo.position);
        } catch (Exception e) {
            return false;
        }
        if (rowCurrent == null) { return false; }
        int titleIndex = rowCurrent.getColumnIndex("_title");
        int shelfIndex = rowCurrent.getColumnIndex("shelf");
        int codeIndex = rowCurrent.getColumnIndex("code");
        int contributorIndex = rowCurrent.getColumnIndex("contributor");
        long itemId = rowCurrent.getLong(rowCurrent.getColumnIndex("_id"));
        int typeId = item.getItemId();
        int menuType = item.getGroupId(); // 1-3 tag and loan updates, 4 loan out, 12 update fields
        // Submenu groups are handled before the plain menu ids, because their item ids are field
        // numbers that could collide with those ids.
        if (menuType==12) { openItemInfo(itemId); return true; }
        if (menuType==4) { showItemMenu(rowCurrent.getString(titleIndex), itemId); return true; }
        if (menuType==1 || menuType==2 || menuType==3) {
            String name = rowCurrent.getString(titleIndex);
            applyItemStatus(itemId, menuType, typeId, name);
            return true;
        }
        if (typeId == R.id.menu_shelf_refresh_image || typeId == R.id.menu_shelf_reload_image) {
            try {
                Gallery gallery = quicklistGalleries[menuListType];
                int posColumn = rowCurrent.getColumnIndex("image");
                // Gallery children exist only for visible rows, so the row position is made
                // relative to the first visible one. A row scrolled out of view does nothing.
                int pos = menuInfo.position - gallery.getFirstVisiblePosition();
                if (pos >= 0 && pos < gallery.getChildCount()) {
                    View child = gallery.getChildAt(pos);
                    boolean forceRefresh = item.getItemId() == R.id.menu_shelf_reload_image;
                    View v = child.findViewById(R.id.quicklist_image);
                    // reload image
                    String imagePath = rowCurrent.getString(posColumn);
                    if (forceRefresh) {
                        // forceRefresh is always true in this branch, so id is 1 and
                        // refreshImageFromRequest reloads with force after the action dialog
                        // returns 10232 with index 1.
                        SyncCallback cb = new SyncCallback(forceRefresh ? 1 : 0, 10232, imagePath, handler);
                        cb.viewRef = new WeakReference<View>(v);
                        ShelfDialogs.showActionDialog(this, cb, false);
                    } else {
                        loadCoverImage(v, forceRefresh, imagePath);
                    }
                }
            } catch (Exception e) {
                // ignored
            }
            return true;
        }
        if (typeId == R.id.menu_shelf_edit) {
            // The plain entries use the adapter row id from the menu info, while the group actions
            // above read the _id column.
            openItemEditor(menuInfo.id);
            return true;
        }
        if (typeId == R.id.menu_shelf_rename) {
            showRenameDialog(rowCurrent.getString(titleIndex), menuInfo.id);
            return true;
        }
        if (typeId == R.id.menu_shelf_delete) {
            showDeleteConfirm(rowCurrent.getString(titleIndex), menuInfo.id);

            return true;
        }
        if (typeId == R.id.menu_shelf_reshelf) {
            showReshelfDialog(rowCurrent.getString(titleIndex), rowCurrent.getString(shelfIndex), menuInfo.id);

            return true;
        }
        if (typeId == R.id.menu_shelf_view_description) {
            ShelfDialogs.showFieldHint(this, menuInfo.id, 17, 1, rowCurrent.getString(titleIndex));
            return true;
        }
        if (typeId == R.id.menu_shelf_web_code) {
            showWeblinkSearchPicker(rowCurrent.getString(codeIndex), 0);
            return true;
        }
        if (typeId == R.id.menu_shelf_web_title) {
            showWeblinkSearchPicker(rowCurrent.getString(titleIndex), 1);
            return true;
        }
        if (typeId == R.id.menu_shelf_web_contributor) {
            showWeblinkSearchPicker(rowCurrent.getString(contributorIndex), 2);
            return true;
        }
       return super.onContextItemSelected(item);
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi = menu.findItem(R.id.menu_shelf_library);
        // The library entries are shown only while field 21 is enabled.
        if (mi!=null) {mi.setVisible(AppInit.getFieldDescriptor(21).enabled);}
        ShelfDialogs.localizeMenu(this,menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater(); inflater.inflate(R.menu.menu_app, menu); ShelfDialogs.localizeMenu(this,menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_shelf_home) {
            showHomeMenu();
        } else if (itemId== R.id.menu_shelf_add) {
            showAddMenu();
        } else if (itemId== R.id.menu_shelf_library_in) {
            startLibraryCheckIn();
        } else if (itemId== R.id.menu_shelf_library_out) {
            startLibraryCheckOut();
        } else if (itemId== R.id.menu_shelf_scan) {
            // Request codes passed here choose how callback 10172 handles the result: 10105 adds
            // or finds an item, 10158 searches, and weblinks use 10124 or 10160.
            startScanActivity(10105);
        } else if (itemId== R.id.menu_shelf_multi_scan) {
            scanSession = 0;
            startScan();
        } else if (itemId== R.id.menu_shelf_scan_search) {
            startScanActivity(10158);
        } else if (itemId== R.id.menu_shelf_scan_web) {
            showWeblinkPicker(10124);
        } else if (itemId== R.id.menu_shelf_type_search) {
            showFindDialog(10159);
        } else if (itemId== R.id.menu_shelf_type_web) {
            showWeblinkPicker(10160);
        } else if (itemId== R.id.menu_help) {
            ShelfDialogs.buildHelpMenuDialog(this, handler);
        } else if (itemId== R.id.menu_shelf_options) {
            ShelfDialogs.openPreferences(this);
        } else if (itemId== R.id.menu_shelf_search) {
            openScreen(this, ShelfItemSearch.class);
        }
        else return super.onOptionsItemSelected(item);
        return true;
    }
}
