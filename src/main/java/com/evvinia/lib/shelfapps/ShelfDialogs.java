/*
 * Static helpers called from the app's screens. They translate menu titles and start the search,
 * filter, preferences, password, sync and image-editor activities under fixed request codes. They
 * also build list, message and confirmation dialogs, and read and write item fields through
 * ShelfContentProvider URIs. A dialog builder does not return the user's choice: it loads a
 * SyncCallback with a request code, captions, ids and the caller's Handler, and the choice is
 * passed on when that callback's finish runs. Image editing takes two calls: launchImageEditor
 * returns a hash of the copy it hands out, and importImageFile needs that hash back. Saving runs
 * from saveItemFields through LookupHelper.lookup into saveItemCursor.
 */
package com.evvinia.lib.shelfapps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;

import ad.mediation.AdManager;

import com.evvinia.lib.centraldata.AppPrefs;
import com.evvinia.lib.centraldata.CloudSync;
import com.evvinia.lib.utility.AndroidHelper;
import com.evvinia.lib.utility.AppConfig;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The class has no instance state; every member is static, and shared settings come from AppInit
 * fields such as columnIds, displayTotalField and the network options. The suppressed lint check
 * covers the HashMap with Integer keys used in saveItemCursor.
 */
@SuppressLint("UseSparseArrays")
public class ShelfDialogs {
	/**
	 * Walks every item of the given menu and sets a translated title picked by the item's resource
	 * id. An id that matches no branch keeps its inflated title, because text stays empty and the
	 * length check below skips setTitle. Sub-menus are handled by recursion with topMenu false, so
	 * collapseMenuView runs only once, for the outermost menu, after all its items are done.
	 */
	private static void localizeMenuItems(Context context, Menu menu, boolean topMenu) {
		MenuItem mi;
		String text;
		for (int i=0; i<menu.size(); i++) {
			mi = menu.getItem(i);
			int iId = mi.getItemId();
			// Reset for each item so a title from the previous item is never applied to the next
			// one.
			text = "";
			
			// The first matching branch sets the text. Several ids share one translation, for
			// example menu_options for the options entries of different screens and
			// menu_image_refresh for the reload entries.
			if (iId == R.id.menu_shelf_home) text = Language.getTranslation(context, ShelfAppResourceIds.menu_home);
			else if (iId == R.id.menu_help) text = Language.getTranslation(context, ShelfAppResourceIds.menu_help);
			else if (iId == R.id.menu_shelf_edit_save) text = Language.getTranslation(context, ShelfAppResourceIds.btn_save);
			else if (iId == R.id.menu_shelf_edit_cancel) text = Language.getTranslation(context, ShelfAppResourceIds.btn_cancel);

			else if (iId == R.id.menu_shelf_multi_scan) text = Language.getTranslation(context, ShelfAppResourceIds.menu_multi_scan);
			else if (iId == R.id.menu_shelf_scan) text = Language.getTranslation(context, ShelfAppResourceIds.menu_scan);
			else if (iId == R.id.menu_shelf_add) text = Language.getTranslation(context, ShelfAppResourceIds.menu_add);
			else if (iId == R.id.menu_search_top) text = Language.getTranslation(context, ShelfAppResourceIds.menu_search);
			else if (iId == R.id.menu_shelf_search) text = Language.getTranslation(context, ShelfAppResourceIds.menu_search_general);
			else if (iId == R.id.menu_shelf_scan_web) text = Language.getTranslation(context, ShelfAppResourceIds.menu_scan_web_find);
			else if (iId == R.id.menu_shelf_scan_search) text = Language.getTranslation(context, ShelfAppResourceIds.menu_scan_items_find);
			else if (iId == R.id.menu_shelf_type_web) text = Language.getTranslation(context, ShelfAppResourceIds.menu_type_web_find);
			else if (iId == R.id.menu_shelf_type_search) text = Language.getTranslation(context, ShelfAppResourceIds.menu_type_items_find);
			else if (iId == R.id.menu_shelf_library) text = Language.getTranslation(context, ShelfAppResourceIds.menu_library);
			else if (iId == R.id.menu_shelf_library_in) text = Language.getTranslation(context, ShelfAppResourceIds.menu_library_in);
			else if (iId == R.id.menu_shelf_library_out) text = Language.getTranslation(context, ShelfAppResourceIds.menu_library_out);
			else if (iId == R.id.menu_export_import) text = Language.getTranslation(context, ShelfAppResourceIds.menu_export);
			else if (iId == R.id.menu_shelf_options) text = Language.getTranslation(context, ShelfAppResourceIds.menu_options);
			else if (iId == R.id.menu_shelf_filter) text = Language.getTranslation(context, ShelfAppResourceIds.menu_filter);
			else if (iId == R.id.menu_home_favourites_set) text = Language.getTranslation(context, ShelfAppResourceIds.menu_home_favourites_set);
			else if (iId == R.id.menu_home_quicklist_set) text = Language.getTranslation(context, ShelfAppResourceIds.menu_home_quicklist_set);
			else if (iId == R.id.menu_home_quicklist_2_set) text = Language.getTranslation(context, ShelfAppResourceIds.menu_home_quicklist_2_set);
			else if (iId == R.id.menu_home_quicklist_3_set) text = Language.getTranslation(context, ShelfAppResourceIds.menu_home_quicklist_3_set);
			else if (iId == R.id.menu_home_quicklist_set_random) text = Language.getTranslation(context, ShelfAppResourceIds.menu_home_quicklist_set_random);
			else if (iId == R.id.menu_home_quicklist_2_set_random) text = Language.getTranslation(context, ShelfAppResourceIds.menu_home_quicklist_2_set_random);
			else if (iId == R.id.menu_home_quicklist_3_set_random) text = Language.getTranslation(context, ShelfAppResourceIds.menu_home_quicklist_3_set_random);

			else if (iId == R.id.menu_shelf_lookup_list) text = Language.getTranslation(context, ShelfAppResourceIds.menu_lookup_list);
			else if (iId == R.id.menu_shelf_reload_all) text = Language.getTranslation(context, ShelfAppResourceIds.menu_reload_all);
			else if (iId == R.id.menu_shelf_bulk) text = Language.getTranslation(context, ShelfAppResourceIds.menu_bulk_update);
			else if (iId == R.id.menu_shelf_edit_copy) text = Language.getTranslation(context, ShelfAppResourceIds.menu_copy_item);
			else if (iId == R.id.menu_shelf_edit_scan) text = Language.getTranslation(context, ShelfAppResourceIds.menu_scan);
			else if (iId == R.id.menu_shelf_edit_lookup) text = Language.getTranslation(context, ShelfAppResourceIds.menu_lookup);
			else if (iId == R.id.menu_shelf_weblink) text = Language.getTranslation(context, ShelfAppResourceIds.menu_weblink);
			
			else if (iId == R.id.menu_shelf_edit_save) text = Language.getTranslation(context, ShelfAppResourceIds.btn_save);
			else if (iId == R.id.menu_shelf_edit_cancel) text = Language.getTranslation(context, ShelfAppResourceIds.btn_cancel);
			else if (iId == R.id.menu_shelf_edit_web_code) text = Language.getTranslation(context, ShelfAppResourceIds.menu_weblink_code);
			else if (iId == R.id.menu_shelf_edit_web_title) text = Language.getTranslation(context, ShelfAppResourceIds.menu_weblink_title);
			else if (iId == R.id.menu_shelf_edit_web_contributor) text = Language.getTranslation(context, ShelfAppResourceIds.menu_weblink_contributor);
			else if (iId == R.id.menu_shelf_edit_delete) text = Language.getTranslation(context, ShelfAppResourceIds.menu_delete_item);
			else if (iId == R.id.menu_shelf_share) text = Language.getTranslation(context, ShelfAppResourceIds.menu_share);
			else if (iId == R.id.menu_shelf_edit_share_code) text = Language.getTranslation(context, ShelfAppResourceIds.menu_share_code);
			else if (iId == R.id.menu_shelf_edit_share_main) text = Language.getTranslation(context, ShelfAppResourceIds.menu_share_main);
			else if (iId == R.id.menu_shelf_edit_share_all) text = Language.getTranslation(context, ShelfAppResourceIds.menu_share_all);
			else if (iId == R.id.menu_shelf_clip) text = Language.getTranslation(context, ShelfAppResourceIds.menu_clip);
			else if (iId == R.id.menu_shelf_edit_clip_code) text = Language.getTranslation(context, ShelfAppResourceIds.menu_clip_code);
			else if (iId == R.id.menu_shelf_edit_clip_main) text = Language.getTranslation(context, ShelfAppResourceIds.menu_clip_main);
			else if (iId == R.id.menu_shelf_edit_clip_all) text = Language.getTranslation(context, ShelfAppResourceIds.menu_clip_all);
			else if (iId == R.id.menu_shelf_edit_tracks) text = Language.getTranslation(context, ShelfAppResourceIds.menu_tracks);
			else if (iId == R.id.menu_shelf_edit_number_tracks) text = Language.getTranslation(context, ShelfAppResourceIds.menu_number_tracks);
			else if (iId == R.id.menu_shelf_edit_sort_tracks) text = Language.getTranslation(context, ShelfAppResourceIds.menu_sort_tracks);

			else if (iId == R.id.menu_shelf_edit_toisbn13) text = Language.getTranslation(context, ShelfAppResourceIds.menu_to_isbn13);
			else if (iId == R.id.menu_shelf_edit_toisbn10) text = Language.getTranslation(context, ShelfAppResourceIds.menu_to_isbn10);
			else if (iId == R.id.menu_shelf_edit_upload) text = Language.getTranslation(context, ShelfAppResourceIds.menu_upload_item);
			else if (iId == R.id.menu_shelf_edit_options) text = Language.getTranslation(context, ShelfAppResourceIds.menu_options);

			else if (iId == R.id.menu_lookup_save) text = Language.getTranslation(context, ShelfAppResourceIds.menu_add_selected);
			else if (iId == R.id.menu_lookup_options) text = Language.getTranslation(context, ShelfAppResourceIds.menu_options);
			else if (iId == R.id.menu_connect_ip) text = Language.getTranslation(context, ShelfAppResourceIds.menu_connect_ip);
			else if (iId == R.id.menu_connect_options) text = Language.getTranslation(context, ShelfAppResourceIds.menu_options);
			
			else if (iId == R.id.menu_previous) text = Language.getTranslation(context, ShelfAppResourceIds.menu_help_previous);
			else if (iId == R.id.menu_next) text = Language.getTranslation(context, ShelfAppResourceIds.menu_help_next);
			else if (iId == R.id.menu_home) text = Language.getTranslation(context, ShelfAppResourceIds.menu_help_home);
			else if (iId == R.id.menu_refresh) text = Language.getTranslation(context, ShelfAppResourceIds.menu_help_refresh);
			else if (iId == R.id.menu_exit) text = Language.getTranslation(context, ShelfAppResourceIds.menu_help_exit);

			else if (iId == R.id.menu_settings) text = Language.getTranslation(context, ShelfAppResourceIds.menu_options);
			else if (iId == R.id.menu_import_assign_options) text = Language.getTranslation(context, ShelfAppResourceIds.menu_options);

			else if (iId == R.id.menu_value_rename) text = Language.getTranslation(context, ShelfAppResourceIds.menu_rename_value);
			else if (iId == R.id.menu_value_merge) text = Language.getTranslation(context, ShelfAppResourceIds.menu_merge_value);
			else if (iId == R.id.menu_value_delete) text = Language.getTranslation(context, ShelfAppResourceIds.menu_delete_value);

			else if (iId == R.id.menu_shelf_rename_shelf) text = Language.getTranslation(context, ShelfAppResourceIds.menu_rename_shelf);
			else if (iId == R.id.menu_shelf_delete_top) text = Language.getTranslation(context, ShelfAppResourceIds.menu_delete_shelf);
			else if (iId == R.id.menu_shelf_delete_shelf) text = Language.getTranslation(context, ShelfAppResourceIds.menu_delete_shelf_only);
			else if (iId == R.id.menu_shelf_delete_shelf_items) text = Language.getTranslation(context, ShelfAppResourceIds.menu_delete_shelf_items);
			
			else if (iId == R.id.menu_shelf_edit) text = Language.getTranslation(context, ShelfAppResourceIds.menu_edit_item);
			else if (iId == R.id.menu_shelf_rename) text = Language.getTranslation(context, ShelfAppResourceIds.menu_rename_item);
			else if (iId == R.id.menu_shelf_update) text = Language.getTranslation(context, ShelfAppResourceIds.menu_update_tags);
			else if (iId == R.id.menu_shelf_reshelf) text = Language.getTranslation(context, ShelfAppResourceIds.menu_reshelf_item);
			else if (iId == R.id.menu_shelf_delete) text = Language.getTranslation(context, ShelfAppResourceIds.menu_delete_item);
			else if (iId == R.id.menu_shelf_web_code) text = Language.getTranslation(context, ShelfAppResourceIds.menu_weblink_code);
			else if (iId == R.id.menu_shelf_web_title) text = Language.getTranslation(context, ShelfAppResourceIds.menu_weblink_title);
			else if (iId == R.id.menu_shelf_web_contributor) text = Language.getTranslation(context, ShelfAppResourceIds.menu_weblink_contributor);
			else if (iId == R.id.menu_shelf_view_description) text = Language.getTranslation(context, ShelfAppResourceIds.menu_view_field);
			else if (iId == R.id.menu_shelf_refresh_image) text = Language.getTranslation(context, ShelfAppResourceIds.menu_image_update);
			else if (iId == R.id.menu_shelf_reload_image) text = Language.getTranslation(context, ShelfAppResourceIds.menu_image_refresh);
			
			else if (iId == R.id.menu_pref_add) text = Language.getTranslation(context, ShelfAppResourceIds.menu_pref_add);
			else if (iId == R.id.menu_pref_delete) text = Language.getTranslation(context, ShelfAppResourceIds.menu_pref_delete);
			
			else if (iId == R.id.menu_lookup_details) text = Language.getTranslation(context, ShelfAppResourceIds.menu_view_details);
			else if (iId == R.id.menu_lookup_matches) text = Language.getTranslation(context, ShelfAppResourceIds.menu_view_matches);
			else if (iId == R.id.menu_lookup_matches_title) text = Language.getTranslation(context, ShelfAppResourceIds.menu_weblink_title);
			else if (iId == R.id.menu_lookup_matches_code) text = Language.getTranslation(context, ShelfAppResourceIds.menu_weblink_code);
			else if (iId == R.id.menu_lookup_reload_image) text = Language.getTranslation(context, ShelfAppResourceIds.menu_image_refresh);
			else if (iId == R.id.menu_shelf_lookup) text = Language.getTranslation(context, ShelfAppResourceIds.menu_lookup);
			else if (iId == R.id.menu_shelf_copy) text = Language.getTranslation(context, ShelfAppResourceIds.menu_copy_item);
			else if (iId == R.id.menu_shelf_upload) text = Language.getTranslation(context, ShelfAppResourceIds.menu_upload_item);
			
			else if (iId == R.id.menu_image_select) text = Language.getTranslation(context, ShelfAppResourceIds.menu_image_select);
			else if (iId == R.id.menu_image_view) text = Language.getTranslation(context, ShelfAppResourceIds.menu_image_view);
			else if (iId == R.id.menu_image_reload) text = Language.getTranslation(context, ShelfAppResourceIds.menu_image_refresh);
			else if (iId == R.id.menu_image_web_select) text = Language.getTranslation(context, ShelfAppResourceIds.menu_image_web_select);
			else if (iId == R.id.menu_image_camera) text = Language.getTranslation(context, ShelfAppResourceIds.menu_image_camera);
			else if (iId == R.id.menu_image_type) text = Language.getTranslation(context, ShelfAppResourceIds.menu_image_type);
			else if (iId == R.id.menu_image_delete) text = Language.getTranslation(context, ShelfAppResourceIds.menu_image_delete);
			else if (iId == R.id.menu_image_crop) text = Language.getTranslation(context, ShelfAppResourceIds.menu_image_crop);
			else if (iId == R.id.menu_image_edit) text = Language.getTranslation(context, ShelfAppResourceIds.menu_image_edit);
			else if (iId == R.id.menu_image_reload) text = Language.getTranslation(context, ShelfAppResourceIds.menu_image_refresh);
			
			if (text.length()>0) mi.setTitle(text);
			// Recursion passes false so nested menus never trigger the collapse step themselves.
			if (mi.hasSubMenu()) localizeMenuItems(context, mi.getSubMenu(), false);
		}
		if (topMenu) collapseMenuView(context, menu);
	}
	/**
	 * Public entry point; it always starts as the top menu so the collapse step follows
	 * translation.
	 */
	public static void localizeMenu(Context context, Menu menu) {
		localizeMenuItems(context, menu, true);
	}
	@SuppressLint("RestrictedApi")
    public static void collapseMenuView(Context context, Object menu) {
		try {
			// Framework menus have no collapsible menu view; the menu is left as it is.
		} catch(Exception e) {
			// ignore, the menu is left as it is
		}
	}
	/**
	 * Starts ShelfItemSearch for a result. searchType goes in the "query" extra, and searchExtra
	 * is stored under the key the caller names in extraField; each is added only when it is
	 * non-null. Any failure to start is shown to the user as a translated notice with the
	 * exception message and is not thrown.
	 */
	public static void openItemSearch(Activity activity, String searchType, String searchExtra, String extraField, int requestCode) {
		try {
        	Intent intent = new Intent(activity, ShelfItemSearch.class);
        	if (searchType != null) {intent.putExtra("query", searchType);}
        	if (extraField != null) {intent.putExtra(extraField, searchExtra);}
        	// FLAG_ACTIVITY_CLEAR_TOP brings an existing ShelfItemSearch in the task to the front
        	// and clears activities above it, so repeated searches do not stack copies.
        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	activity.overridePendingTransition(0,0); 
        	// The calling screen stays open and gets the search screen's result under requestCode.
			activity.startActivityForResult(intent, requestCode);
		} catch (Exception ex) {
			Logger.showNoticeText(activity, Language.getTranslation(activity, ShelfAppResourceIds.error_no_search) + ": " + ex.getMessage());
		}
	}
	/**
	 * Convenience form with no search text, no value and request code 0, which openItemFilterFor
	 * replaces with its default code.
	 */
	public static void openItemFilter(Activity activity, int searchMode, long id, String title) {
		openItemFilterFor(activity, searchMode, id, title, null, null, 0);
	}
	/**
	 * Opens ShelfItemFilter. The numeric searchMode and the optional strings are sent as string
	 * extras, while _id stays a long extra and _title is passed as given.
	 */
	public static void openItemFilterFor(Activity activity, int searchMode, long id, String title, String searchType, String extra, int requestCode) {
		try {
        	Intent intent = new Intent(activity, ShelfItemFilter.class);
        	// Concatenating with an empty string turns the mode into a string, for example 3
        	// becomes "3".
        	intent.putExtra("search_type", "" + searchMode);
        	if (searchType != null) {intent.putExtra("search_text", "" + searchType);}
        	if (extra != null) {intent.putExtra("search_value", "" + extra);}
        	intent.putExtra("_id", id);
        	intent.putExtra("_title", title);
        	// Zero means the caller gave no code, so 10264 is used instead. startMediaSync uses
        	// the same number, so both results arrive under one request code.
        	if (requestCode == 0) requestCode = 10264;
        	activity.startActivityForResult(intent, requestCode);
		} catch (Exception ex) {
			Logger.showNoticeText(activity, Language.getTranslation(activity, ShelfAppResourceIds.error_no_search) + ": " + ex.getMessage());
		}
	}
	/**
	 * Field list for searching under request 10304, with numberOnly, editable and readOnly set and
	 * typeOnly clear. No item id is attached, and mode is 0.
	 */
	public static AlertDialog buildSearchDialog(Context context, Handler handler) {
		return buildFieldListDialog(context, ShelfAppResourceIds.menu_search, 10304, handler, true, false, true, true, 0, 0);
	}
	/**
	 * Opens the preferences screen and expects its result under request 10104; a failed launch
	 * shows the options error notice.
	 */
	public static void openPreferences(Activity activity) {
    	try {
        	Intent intent = new Intent(activity, ShelfPreferences.class);
        	activity.startActivityForResult(intent, 10104);
    	} catch (Exception ex) {
    		Logger.showNoticeText(activity, Language.getTranslation(activity, ShelfAppResourceIds.error_no_options) + ": " + ex.getMessage());
    	}
	}
	/**
	 * Opens the password screen under request 10179; failures show the generic launch error with
	 * the exception message.
	 */
	public static void openAppPassword(Activity activity) {
    	try {
        	Intent intent = new Intent(activity, AppPassword.class);
        	activity.startActivityForResult(intent, 10179);
    	} catch (Exception ex) {
    		Logger.showNoticeText(activity, Language.getTranslation(activity, ShelfAppResourceIds.error_no_launch) + ": " + ex.getMessage());
    	}
	}
	/**
	 * Shorthand that sends strWhere as the "query" extra, with no extra field and request code 0.
	 */
	public static void startItemSearch(Activity activity, String strWhere) {
		openItemSearch(activity, strWhere, null, null, 0);
	}

	/**
	 * Uses startActivity, so unlike openItemSearch no result returns to the caller.
	 */
	public static void startSearchPopup(Activity activity, String query) {
		try {
        	Intent intent = new Intent(activity, ShelfItemSearchPopup.class);
        	intent.putExtra("query", query);
			activity.startActivity(intent);
		} catch (Exception e) {
	   		Logger.showNoticeText(activity, Language.getTranslation(activity, ShelfAppResourceIds.error_no_search) + ": " + e.getMessage());
		}  
	}
	
	/**
	 * Sends the where clause to SyncMediaFiles as search_text and waits for its result under
	 * 10264.
	 */
	public static void startMediaSync(Activity activity, String strWhere) {
		try {
			Intent intent = new Intent(activity, SyncMediaFiles.class);
        	intent.putExtra("search_text", strWhere);
			activity.startActivityForResult(intent, 10264);
		} catch (Exception e) {
	   		Logger.showNoticeText(activity, Language.getTranslation(activity, ShelfAppResourceIds.error_no_launch) + ": " + e.getMessage());
		}  
	}
	
	/**
	 * Copies sourceName from the default folder to destinationName in the root folder, then lets
	 * the user pick an app to view ('V'), crop ('C') or edit ('E') that copy. Returns the copy's
	 * hash so importImageFile can later tell whether the app changed the file. Returns null when
	 * the source is missing, the copy fails or no app can be started.
	 */
	private static String launchImageEditor(Activity activity, int requestCode, String sourceName, String destinationName, char mode) {
		try {

			// build paths
			String defaultPath = ShelfStorage.getDefaultFolder();
			// Both folder paths are forced to end in a slash so plain concatenation with a file
			// name gives a full path, for example "/a" plus "b.jpg" becomes "/a/b.jpg".
			if (!defaultPath.endsWith("/")) defaultPath += "/";
			String rootPath = ShelfStorage.getRootPath();
			if (!rootPath.endsWith("/")) rootPath += "/";

			// make sure source exists
			if (!FileCache.pathExists(defaultPath + sourceName)) {
				Logger.showToastForResource(activity, ShelfAppResourceIds.error_image_nofile);
				return null;
			}
			
			// copy the file
			String cropPath = rootPath + destinationName;
			// Any old file under the destination name is removed first, so the copy and its hash
			// reflect only this source.
			if (FileCache.pathExists(cropPath)) FileCache.deleteFileAt(cropPath);
			if (!FileCache.copyFileKeepDate(defaultPath, rootPath, sourceName, destinationName)) {
				Logger.showToastForResource(activity, ShelfAppResourceIds.error_image_failed);
				return null;
			}
			File file = new File(rootPath + destinationName);
			// get hash and use it to reverify file returned after crop is done
			String fileHash = FileCache.getInstance().hashFile(file);
	
			// The copy is both the input data and, for crop and edit, the output target, so the
			// chosen app writes its result over the same file that was hashed.
			Uri outputUri = Uri.parse("file://" + cropPath);
			// build intent
			Intent intent = new Intent(Intent.ACTION_VIEW, null);
	        // View mode keeps this ACTION_VIEW intent and the view title; the 'C' and 'E' checks
	        // below replace both.
	        String dlgTitle = Language.getTranslation(activity, ShelfAppResourceIds.dlg_view_image_title);
	        if (mode=='C') {
				intent = new Intent("com.android.camera.action.CROP");
	        	dlgTitle = Language.getTranslation(activity, ShelfAppResourceIds.dlg_crop_title_app);
	        }
	        if (mode=='E') {
	        	intent = new Intent(Intent.ACTION_EDIT, null);
	        	dlgTitle = Language.getTranslation(activity, ShelfAppResourceIds.dlg_image_edit_title_app);
	        }
	        intent.setDataAndType(outputUri, "image/*");
	        // Crop extras and the output target are added for crop and edit only; viewing passes
	        // the file alone.
	        if (mode != 'V') {
	        	intent.putExtra("crop", "true");
	    	    intent.putExtra("output", Uri.parse("file://" + cropPath));
		        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		        intent.putExtra("noFaceDetection", true);
	        }
	        // setFlags replaces any earlier flags with just the write grant, which lets the chosen
	        // app write to the data URI.
	        intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // let user pick app to perform cropping
            Intent chooserIntent = Intent.createChooser(intent, dlgTitle);
            // The result comes back later in the activity's onActivityResult under requestCode;
            // this method returns at once and does not wait.
            activity.startActivityForResult(chooserIntent, requestCode);

            // let calling function know the hash of the image to be cropped
            return fileHash;
	    	
		}
	    catch (ActivityNotFoundException e) {
			// an editor cannot be found
			if (mode=='C') {
				// try to find some other editor
	            return launchImageEditor(activity, requestCode, sourceName, destinationName, 'E');
	        }
			// A failed view or edit launch returns null without a message. Only crop retries,
			// once, in edit mode, and that retry copies and hashes the file again. If edit also
			// fails, it ends here.
			return null;
	    }
		catch (Exception e) {
	   		// Any other failure, such as a copy or hashing error, shows the generic launch error
	   		// toast.
	   		Logger.showToastForResource(activity, ShelfAppResourceIds.error_no_launch);
			return null;
		}  
	}
	/**
	 * Crop entry point; when no crop handler exists it falls back to an edit app.
	 */
	public static String cropImage(Activity activity, int requestCode, String sourceName, String destinationName) {
		return launchImageEditor(activity, requestCode, sourceName, destinationName, 'C');
	}
	public static String viewImage(Activity activity, int requestCode, String sourceName, String destinationName) {
		return launchImageEditor(activity, requestCode, sourceName, destinationName, 'V');
	}
	public static String editImage(Activity activity, int requestCode, String sourceName, String destinationName) {
		return launchImageEditor(activity, requestCode, sourceName, destinationName, 'E');
	}
	/**
	 * Takes the file an editor or camera left in the root folder and copies it into the default
	 * folder under destinationName. Returns true only when that copy succeeds. A missing file, a
	 * file whose hash still equals sourceHash, or any exception gives false. A null or empty
	 * sourceHash skips the comparison, so any existing file is imported.
	 */
	public static boolean importImageFile(Context context, Intent data, String sourceName, String destinationName, String sourceHash) {
		// Declared before the try so the catch block can delete the temporary file once the path
		// is known.
		String rootPath = null;
		try {
			// build paths
			String defaultPath = ShelfStorage.getDefaultFolder();
			if (!defaultPath.endsWith("/")) defaultPath += "/";
			String rootFolder = ShelfStorage.getRootPath();
			// A slash is added only when rootFolder lacks one; for example "/x" becomes "/x/" and
			// "/x/" is kept as is.
			if (!rootFolder.endsWith("/")) rootPath = rootFolder + "/";
			else rootPath = rootFolder;
			// make sure source exists
			if (!FileCache.pathExists(rootPath + sourceName)) {
				Logger.showToastForResource(context, ShelfAppResourceIds.error_image_nofile);
				return false;
			}

			// compare output to input (maybe it was just created by camera)
			if (sourceHash != null && sourceHash.length() > 0 && sourceHash.equals(FileCache.getInstance().hashFile(new File(rootPath + sourceName)))) {
				// image file was not modified, just remove it
				FileCache.deleteFileIn(rootPath, sourceName);
				// An unchanged file has nothing to import: the temporary copy is deleted, and
				// false tells the caller to keep the current image.
				return false;
			}

			// move the edited file into the default folder
			if (!FileCache.copyFile(rootPath, defaultPath, sourceName, destinationName)) {
				Logger.showToastForResource(context, ShelfAppResourceIds.error_image_failed);
				return false;
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// rootPath is still null if building the paths failed, and then no delete is
			// attempted.
			if (rootPath != null) FileCache.deleteFileIn(rootPath, sourceName);
			Logger.showToastForResource(context, ShelfAppResourceIds.error_image_failed);
			return false;
		}
	}
	
	/**
	 * Field list for updating one item under request 10273: numberOnly, typeOnly and readOnly are
	 * clear, editable is set, and dataId and mode ride on the callback so the finished callback
	 * names the item.
	 */
	public static AlertDialog buildUpdateFieldsDialog(Context context, Handler handler, long dataId, int mode) {
		return buildFieldListDialog(context, ShelfAppResourceIds.menu_update_fields, 10273, handler, false, false, true, false, dataId, mode);
	}
	/**
	 * Field list for filters under request 10213: editable and readOnly are clear, no item id is
	 * attached, and search goes into the callback's mode.
	 */
	public static AlertDialog buildFilterFieldDialog(Context context, Handler handler, boolean numberOnly, boolean typeOnly, int search) {
		return buildFieldListDialog(context, ShelfAppResourceIds.menu_filter_field, 10213, handler, numberOnly, typeOnly, false, false, 0, search);
	}
	/**
	 * Fills the translated template's placeholders with the app name, version name, version code,
	 * current language code (under {versionuri}), the ad library version, the build date and a "
	 * D" marker for debug builds. Replacing {version} first leaves {versionseq}, {versionuri} and
	 * {versionads} intact, because none of them has a closing brace right after "version". A
	 * placeholder absent from the template is simply not found.
	 */
	private static String buildVersionInfo(Context context) {
		String versionInfo = Language.getTranslation(context, ShelfAppResourceIds.dlg_version_info_msg);
		versionInfo = versionInfo.replace("{app}", Language.getTranslation(context, ShelfAppResourceIds.app_name));
		versionInfo = versionInfo.replace("{version}", AppConfig.versionName);
		versionInfo = versionInfo.replace("{versionseq}", "" + AppConfig.versionCode);
		versionInfo = versionInfo.replace("{versionuri}", "" + AppInit.currentLanguageCode);
		versionInfo = versionInfo.replace("{versionads}", "" + AdManager.appVersion);
		versionInfo = versionInfo.replace("{created}", AppConfig.buildDate(context));
		versionInfo = versionInfo.replace("{debug}", (AppConfig.debugBuild ? " D" : ""));

		return versionInfo;
	}
	/**
	 * Adds stored version details only when at least three ids exist: element 1, then a slash and
	 * element 0, then a blank line and element 2. For example, ids {"12","1.2","notes"} give
	 * "message: 1.2 / 12", a blank line and "notes". Otherwise the bare translated message is
	 * returned, and trim drops surrounding whitespace either way.
	 */
	public static String newVersionMessage(Context context) {
		String[] versionInfo = AppPrefs.getVersionIds(context);
		String versionMessage = Language.getTranslation(context, ShelfAppResourceIds.dlg_new_version_msg);
		if (versionInfo != null && versionInfo.length >= 3) versionMessage += ": " + versionInfo[1] + " / " + versionInfo[0] + "\n\n" + versionInfo[2];
		return versionMessage.trim();
	}
	
	/**
	 * Seven entries in a fixed order under request 10271. handleHelpSelection switches on the
	 * callback's result with cases 0 to 6 that follow these positions, so the two must be
	 * reordered together.
	 */
	public static AlertDialog buildHelpMenuDialog(Context context, Handler handler) {
		CharSequence[] helpOptions = new CharSequence[] {
				Language.getTranslation(context, ShelfAppResourceIds.menu_help_version),
				Language.getTranslation(context, ShelfAppResourceIds.menu_help_tips),
				Language.getTranslation(context, ShelfAppResourceIds.menu_help_faq),
				Language.getTranslation(context, ShelfAppResourceIds.menu_help_privacy),
				Language.getTranslation(context, ShelfAppResourceIds.menu_help_web),
				Language.getTranslation(context, ShelfAppResourceIds.menu_help_email),
				Language.getTranslation(context, ShelfAppResourceIds.menu_help_download)
		};
		SyncCallback syncScore = new SyncCallback(0, 10271, "", handler);
		syncScore.items = helpOptions;
		return AndroidHelper.showItemsDialog(context, Language.getTranslation(context, ShelfAppResourceIds.menu_help), helpOptions, syncScore);
	}
	/**
	 * Passes isHelp true, unlike the version dialogs, and shows only the OK button.
	 */
	public static AlertDialog buildHelpTipsDialog(Activity activity) {
		String tipsMessage = Language.getTranslation(activity, ShelfAppResourceIds.dlg_help_tips);
		return buildMessageDialog(activity, Language.getTranslation(activity, ShelfAppResourceIds.dlg_help_tips_title), tipsMessage, null, null, null, null, true);
	}
	// act on the entry picked in the help menu
	public static AlertDialog handleHelpSelection(Activity activity, Handler handler, SyncCallback syncScore, String webPage) {
		new SyncCallback(0, 10222, "", handler);
		// The cases follow buildHelpMenuDialog's order: 0 version, 1 tips, 2 FAQ page, 3 privacy
		// page, 4 the caller's webPage, 5 email, 6 the download entry, which opens the "menu"
		// page. Only cases 0 and 1 return a dialog; the others open a page or an email and return
		// null, as does any other index.
		switch (syncScore.result) {
			case 0:
				return buildFirstRunDialog(activity);
			case 1:
				return buildHelpTipsDialog(activity);
			case 2:
				CloudSync.openHelpPage(activity, "action-info");
				return null;
			case 3:
				CloudSync.openHelpPage(activity, "privacypolicy");
				return null;
			case 4:
				CloudSync.openHelpPage(activity, webPage);
				return null;
			case 5:
				CloudSync.emailDeveloper(activity);
				return null;
			case 6:
				CloudSync.openHelpPage(activity, "menu");
				return null;
			default:
				return null;
		}
	}
	/**
	 * Hands the topic and request code to CloudSync, which opens the page.
	 */
	public static void showHelpPage(Activity activity, String topic, int requestCode) {
		CloudSync.openPageWithFlag(activity, topic, requestCode);
	}
	
	/**
	 * Shows the version block. The new-version text is appended when
	 * AppInit.shouldShowVersionMessage is true or the build is a debug build. The dialog has only
	 * the OK button and is not marked as help.
	 */
	public static AlertDialog buildFirstRunDialog(final Activity activity) {
		AppPrefs.getVersionIds(activity);
		String firstRunMessage = buildVersionInfo(activity);
		if (AppInit.shouldShowVersionMessage(activity, true) || AppConfig.debugBuild) firstRunMessage += "\n\n" + newVersionMessage(activity);
		return buildMessageDialog(activity, Language.getTranslation(activity, ShelfAppResourceIds.dlg_first_info_title), firstRunMessage + "\n ", null, null, null, null, false);
	}
	/**
	 * Shows the new-version text under the new-version title with only the OK button.
	 */
	public static AlertDialog buildNewVersionDialog(final Activity activity, final Handler handler) {
		String refreshMessage = newVersionMessage(activity);
		SyncCallback syncCallback = new SyncCallback(0, 10098, "", handler);
		syncCallback.result = 1;
		return buildMessageDialog(activity, Language.getTranslation(activity, ShelfAppResourceIds.dlg_new_version_title), refreshMessage, null, null, null, null, false);
	}
	/**
	 * Replaces {item}, {items}, {shelf}, {shelfs}, {app} and {viewed} with translated nouns before
	 * showing. Doing {item} before {items} is harmless, because "{item}" with its closing brace is
	 * not part of "{items}"; the same holds for {shelf} and {shelfs}. The text is trimmed and ends
	 * with a newline and a space, and OK is passed as the third button caption.
	 */
	public static AlertDialog buildMessageDialog(Activity activity, String title, String message, String buttonCaption1, String buttonCaption2, DialogInterface.OnClickListener listener1, DialogInterface.OnClickListener listener2, boolean isHelp) {
		String dlgMessage = message;
		dlgMessage = dlgMessage.replace("{item}", Language.getTranslation(activity, ShelfAppResourceIds.nameof_item));
		dlgMessage = dlgMessage.replace("{items}", Language.getTranslation(activity, ShelfAppResourceIds.nameof_items));
		dlgMessage = dlgMessage.replace("{shelf}", Language.getTranslation(activity, ShelfAppResourceIds.nameof_shelf_full));
		dlgMessage = dlgMessage.replace("{shelfs}", Language.getTranslation(activity, ShelfAppResourceIds.nameof_shelfs_full));
		dlgMessage = dlgMessage.replace("{app}", AppConfig.appName);
		dlgMessage = dlgMessage.replace("{viewed}", Language.getTranslation(activity, ShelfAppResourceIds.nameof_viewed));
		return AndroidHelper.showDialogFull(activity, title, dlgMessage.trim() + "\n ", 0, buttonCaption1, buttonCaption2, Language.getTranslation(activity, ShelfAppResourceIds.ok), listener1, listener2, null, isHelp);
	}
	// returns true when the permission is already granted, otherwise asks for it
	public static boolean requestPermission(Activity activity, int requestCode, String permission) {
		boolean granted = true;
		// 0 is PackageManager.PERMISSION_GRANTED. Any other answer starts the system prompt, and
		// the user's decision arrives in onRequestPermissionsResult under requestCode, so false
		// here means not granted yet, not refused.
		if (activity.checkSelfPermission(permission) != 0) {
			granted = false;
			activity.requestPermissions(new String[] {permission}, requestCode);
		}
		return granted;
	}
	public static boolean hasPermission(Activity activity, String permission) {
		// Only checks the permission; unlike requestPermission it never shows a prompt.
		return activity.checkSelfPermission(permission) == 0;
	}
	/**
	 * The checks run in order: not connected, Wi-Fi, fast, mobile, other. A connection that
	 * matches several gets the earliest label; for example, one where both isFast and isMobile are
	 * true is described as fast.
	 */
	public static String connectionDescription(Context context) {
		if (!NetworkChecker.isConnected(context)) return Language.getTranslation(context, ShelfAppResourceIds.msg_no_connection);
		if (NetworkChecker.isWifi(context)) return Language.getTranslation(context, ShelfAppResourceIds.msg_connection_wifi);
		if (NetworkChecker.isFast(context)) return Language.getTranslation(context, ShelfAppResourceIds.msg_connection_fast);
		if (NetworkChecker.isMobile(context)) return Language.getTranslation(context, ShelfAppResourceIds.msg_connection_mobile);
		return Language.getTranslation(context, ShelfAppResourceIds.msg_connection_other);
	}
	/**
	 * Same as showInternetConfirm with isConfirm set to true.
	 */
	public static AlertDialog showActionDialog(final Activity activity, final SyncCallback syncScore, boolean isBulk) {
		return showInternetConfirm(activity, syncScore, isBulk, true);
	}
	/**
	 * When AppInit allows network use for this case (bulk or background), the callback is finished
	 * at once with result 1 and null is returned, so no dialog is shown. Otherwise a dialog
	 * explains the configured network rule and the current connection and offers Continue, plus a
	 * settings button when the device is offline.
	 */
	public static AlertDialog showInternetConfirm(final Activity activity, final SyncCallback syncScore, boolean isBulk, boolean isConfirm) {
		
		boolean noRestrictions = false;
		if (isBulk) {
			noRestrictions = AppInit.isNetworkAllowedBulk(activity);
		}
		else {
			noRestrictions = AppInit.isNetworkAllowedBackground(activity);
		}
		if (noRestrictions) {
			syncScore.result = 1;
			syncScore.finish();
			return null;
		}
		
		// Index into array_network_action_search_info, taken from the bulk or the single-action
		// setting.
		int actionSetting = (isBulk ? AppInit.networkBulkSearch : AppInit.networkActionSearch);
		String dialogTitle = Language.getTranslation(activity, ShelfAppResourceIds.dlg_confirm_internet_action_title);
		String dialogMessage = Language.getTranslation(activity, (isBulk ? ShelfAppResourceIds.dlg_confirm_internet_bulk_text : ShelfAppResourceIds.dlg_confirm_internet_action_text)) + "\r\n";
		
		// When the user has asked to avoid roaming and the device is roaming, the roaming note
		// replaces the setting's text and actionSetting becomes 3. That value also stops the
		// offline branch below from replacing the message.
		if (AppInit.networkNotRoaming && NetworkChecker.isRoaming(activity)) {
			dialogMessage += Language.getTranslation(activity, ShelfAppResourceIds.pref_network_not_roaming_info);
			actionSetting = 3;
		}
		else dialogMessage += Language.getTranslationsArray(activity, R.array.array_network_action_search_info)[actionSetting];

		dialogMessage += "\r\n\r\n" + Language.getTranslation(activity, ShelfAppResourceIds.msg_current_con) + " " + connectionDescription(activity);
		
		String config1Caption = null;
		String config2Caption = null;
		int config2Result = -1;
		Runnable config2Run = null;

		if (!AndroidHelper.isOnline(activity)) {
			// no connection	
			if (actionSetting == 0) {
				// Offline with setting 0: the whole explanation, including the connection line, is
				// replaced by the no-connection text.
				dialogMessage = Language.getTranslation(activity, ShelfAppResourceIds.msg_no_connection);
			}
			// Whenever the device is offline a second button is added that opens the wireless
			// settings.
			config2Caption = Language.getTranslation(activity, ShelfAppResourceIds.btn_settings);
			config2Run = new Runnable() {
				 public void run () {
					 AndroidHelper.openWirelessSettings(activity, 0);
				 }
			};
		}

		// Continue is always the first button; what it reports goes through the callback inside
		// showOptionDialog.
		config1Caption = Language.getTranslation(activity, ShelfAppResourceIds.txt_continue);
		return AndroidHelper.showOptionDialog(activity, dialogTitle, dialogMessage, syncScore, config1Caption, config2Caption, config2Result, config2Run);
	}
	
	/**
	 * Same as buildConfirmDialogFor with 0 as the selected id.
	 */
	public static AlertDialog buildConfirmDialog(final Activity activity, final Handler handler, int requestCode, boolean isBulk) {
		return buildConfirmDialogFor(activity, handler, requestCode, isBulk, 0);
	}
	public static AlertDialog buildConfirmDialogFor(final Activity activity, final Handler handler, int requestCode, boolean isBulk, int selectedId) {
		SyncCallback syncScore = new SyncCallback(selectedId, requestCode, "", handler);
		// -1 marks a bulk confirmation and 0 a single one, so the finished callback carries which
		// kind was asked.
		syncScore.mode = isBulk ? -1 : 0;
		return showActionDialog(activity, syncScore, isBulk);
	}
	
	/**
	 * Builds a single-choice list whose rows line up with arrPriorities. Row 0 is None (-1), row 1
	 * is the total (0), and each later row is an enabled type 3 field with priority under 100,
	 * labelled with opt_tagno when its priority is 8 and opt_tagyes otherwise. The preselected row
	 * is the one whose priority equals AppInit.displayTotalField; for example, 0 selects row 1,
	 * and a value matching no row leaves row 0.
	 */
	public static AlertDialog buildTotalFieldDialog(Context context, Handler handler) {
		List<String> arrCaptions = new ArrayList<String>();
		arrCaptions.add(Language.getTranslation(context, ShelfAppResourceIds.txt_none));
		arrCaptions.add(Language.getTranslation(context, ShelfAppResourceIds.txt_total_field));
		List<Integer> arrPriorities = new ArrayList<Integer>();
		arrPriorities.add(-1);				// 0 = none
		arrPriorities.add(0);				// 1 = total
		
		int currentSelection = 0;
		int currentTotal = AppInit.displayTotalField;
		if (currentTotal == 0) currentSelection = 1;

		// display toggles
		for (int fieldId:AppInit.columnIds) {
			FieldDescriptor field = AppInit.getFieldDescriptor(fieldId);
			if (field.enabled && field.type == 3 && field.priority < 100) {
				if (field.priority != 8) arrCaptions.add(Language.getTranslation(context, ShelfAppResourceIds.opt_tagyes).replace("{tag}", field.caption));
				else arrCaptions.add(Language.getTranslation(context, ShelfAppResourceIds.opt_tagno).replace("{tag}", field.caption));
				arrPriorities.add(field.priority);				// 2+N toggle field	
				// size()-1 is the row just added, so the current setting stays checked.
				if (field.priority==currentTotal) currentSelection = arrCaptions.size()-1;
			}
		}

		// Copied into an array because the dialog helper takes CharSequence[].
		CharSequence[] allCaptions = new CharSequence[arrCaptions.size()];
		for (int i=0; i<arrCaptions.size(); i++) {
			allCaptions[i] = arrCaptions.get(i);
		}
		
		SyncCallback syncScore = new SyncCallback(0, 10191, "", handler);
		syncScore.items = allCaptions;
		// itemIds holds one priority per row in caption order, so a picked row index can be turned
		// back into a priority.
		syncScore.itemIds = arrPriorities;
		
		return AndroidHelper.showListDialog(context, Language.getTranslation(context, ShelfAppResourceIds.dlg_pref_select_display_total_field), allCaptions, currentSelection, syncScore);
		 
	}
	/**
	 * Shows a single-choice list from the values URI with id 21, with Cancel, Add and OK buttons;
	 * the dialog is shown here as well as returned. OK finishes a callback under 10197 carrying
	 * the checked row's _title, or an empty string when no row is checked. Add finishes one under
	 * 10196 with no value. Both callbacks carry itemId, itemTitle, mode and items. The cursor
	 * stays open while the dialog is up.
	 */
	public static AlertDialog buildLoanItemDialog(final Activity activity, final String itemTitle, final long itemId, final int mode, final Object items, final Handler handler) {
		Uri uri = ContentUris.withAppendedId(ShelfContentProvider.valuesUri, 21);
		Cursor c = activity.getContentResolver().query(uri, null, null, null, null);
		
		// Build loan lookup list dialog
		AlertDialog.Builder builder;
		AlertDialog dlg = null;
		builder = new AlertDialog.Builder(activity);

		String caption = Language.getTranslation(activity, ShelfAppResourceIds.dlg_loan_item_title);
		if (itemTitle != null && itemTitle.length()>0) caption += ": " + itemTitle;
		builder.setTitle(caption);
		
		builder.setSingleChoiceItems(new IndexedCursorAdapter(activity, c, R.layout.select_dialog_singlechoice, "_title"), 
				-1,  // nothing selected
				new DialogInterface.OnClickListener() {
			// Tapping a row only checks it; the choice is read when OK is pressed.
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		
		builder.setNegativeButton(Language.getTranslation(activity, ShelfAppResourceIds.cancel), 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		builder.setNeutralButton(Language.getTranslation(activity, ShelfAppResourceIds.dlg_add), 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				SyncCallback syncScore = new SyncCallback(itemId, 10196, itemTitle, handler);
				syncScore.option = mode;
				syncScore.items = items;
				syncScore.finish();
			}
		});

		builder.setPositiveButton(Language.getTranslation(activity, ShelfAppResourceIds.ok), 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// getCheckedItemPosition returns -1 when no row is checked, which leaves
				// selectedValue empty.
				int index = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
				// get value
				String selectedValue = "";
				// Reads the title from the same cursor the list shows, moved to the checked row;
				// this needs the cursor still open.
				if (index >= 0 && c.moveToPosition(index)) selectedValue = c.getString(c.getColumnIndex("_title"));

				// Dismissed only after the title is read, because closeOnDismiss ties the cursor's
				// life to the dialog.
				dialog.dismiss();
				SyncCallback syncScore = new SyncCallback(itemId, 10197, itemTitle, handler);
				syncScore.value = selectedValue;
				syncScore.option = mode;
				syncScore.items = items;
				syncScore.finish();
			}
		});
		dlg = builder.create();
		// The cursor is handed to the dialog so it closes on dismiss, whichever button ends the
		// dialog.
		CursorUtils.closeOnDismiss(dlg, c);
		dlg.getListView().setItemChecked(-1, true);
		dlg.getListView().setFastScrollEnabled(true);
		dlg.show();
		
		return dlg;

	}
	/**
	 * Lists enabled fields from AppInit.columnIds, in that order, as a pick list. Each row's field
	 * priority, plus dataId and mode, goes on a callback under requestCode. When typeOnly is set,
	 * the per-type check below is skipped. Otherwise types 21 and 22 always pass, and types 11 and
	 * 14 pass unless readOnly is set.
	 */
	private static AlertDialog buildFieldListDialog(Context context, int caption, int requestCode, Handler handler, boolean numberOnly, boolean typeOnly, boolean editable, boolean readOnly, long dataId, int mode) {
		List<String> arrCaptions = new ArrayList<String>();
		List<Integer> arrPriorities = new ArrayList<Integer>();
		
		// add column priorities and captions
		for (int fieldId:AppInit.columnIds) {
			FieldDescriptor field = AppInit.getFieldDescriptor(fieldId);
			if (!field.enabled) continue;							// skip disabled
			int fieldType = field.type;
			// Types 0, 6, 4, 2 and 3 never appear in this list, whatever the flags.
			if (fieldType == 0 || fieldType == 6) continue;
			if (fieldType == 4 || fieldType == 2) continue;
			if (fieldType == 3) continue;
			if (!typeOnly && fieldType != 21 && fieldType != 22) {
				if (fieldType == 11 || fieldType == 14) {
					if (readOnly) continue;
				}
				else if (!(fieldType == 12 && fieldType == 13 && !readOnly && !editable)) continue;
			}
			// A priority 1 field is listed only when numberOnly is set.
			if (field.priority == 1 && !numberOnly) continue;
			// ok to add this field
			arrCaptions.add(field.caption);
			arrPriorities.add(field.priority);
		}

		CharSequence[] allCaptions = new CharSequence[arrCaptions.size()];
		for (int i=0; i<arrCaptions.size(); i++) {
			allCaptions[i] = arrCaptions.get(i);
		}
		
		SyncCallback syncScore = new SyncCallback(0, requestCode, "", handler);
		syncScore.items = allCaptions;
		syncScore.itemIds = arrPriorities;
		syncScore.itemId = dataId;
		syncScore.mode = mode;
		
		// -1 means no row starts checked.
		return AndroidHelper.showListDialog(context, Language.getTranslation(context, caption), allCaptions, -1, syncScore);
	}
	
	/**
	 * Shows the stored values for typeId as a single-choice list and reports through the caller's
	 * callback. OK stores the chosen value and finishes. The optional neutral button finishes with
	 * result -100. Cancel sets result -999 and does not call finish. The callback's itemIds is
	 * replaced with the adapter's value list, so a row position maps straight to its value.
	 */
	public static AlertDialog buildSelectValueDialog(Context context, String field, int typeId, boolean clearOption, final SyncCallback syncScore) {
		Uri uri = ContentUris.withAppendedId(ShelfContentProvider.valuesUri, typeId);
		Cursor c = context.getContentResolver().query(uri, null, null, null, null);
		
		// Build value list dialog
		AlertDialog.Builder builder;
		AlertDialog dlg = null;
		builder = new AlertDialog.Builder(context);

		String caption = Language.getTranslation(context, ShelfAppResourceIds.dlg_select_value);
		caption = caption.replace("{name}", field);
		builder.setTitle(caption);
		
		final IndexedCursorAdapter adapter = new IndexedCursorAdapter(context, c, R.layout.select_dialog_singlechoice, "_title");
		final List<String> indexValues = adapter.getValues();
		syncScore.itemIds = indexValues;
		
		// Row 0 is shown checked; syncScore.result records a row's index only when that row is
		// tapped.
		builder.setSingleChoiceItems(adapter, 0,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// note selection
				syncScore.result = which;
			}
		});
		builder.setPositiveButton(Language.getTranslation(context, ShelfAppResourceIds.ok), 
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
	        	// check result and added related callback text
        		if (syncScore.result >= 0 && indexValues != null && syncScore.result < indexValues.size()) {
        			syncScore.value = indexValues.get(syncScore.result);
    			}
    			else {
    				syncScore.result = -100;
    			}
        		
				syncScore.finish();
			}
		});
		// The neutral button is added only when clearOption is true; the if governs just the
		// builder call that follows.
		if (clearOption)
		builder.setNeutralButton(Language.getTranslation(context, ShelfAppResourceIds.dlg_select_type), 
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// reset list
				dialog.dismiss();
	        	syncScore.result = -100;
				syncScore.finish();
			}
		});
		builder.setNegativeButton(Language.getTranslation(context, ShelfAppResourceIds.cancel), 
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				
	        	// Cancel only marks result -999 and does not call finish.
	        	syncScore.result = -999;
				
				dialog.cancel();
			}
		});
		dlg = builder.create();
		// The adapter keeps using the cursor until the dialog is dismissed, and it is closed then.
		CursorUtils.closeOnDismiss(dlg, c);
		dlg.show();
		return dlg;
	}
	/**
	 * Queries the codes URI with strWhere, takes _id and _title from the first row, and passes
	 * them to updateItemValue. With no match, dataId stays 0, so nothing is written, but a notice
	 * with an empty title can still be shown.
	 */
	public static void updateItemField(Context context, String strWhere, int mode, int field, String newValue, Boolean showNotice) {
		Uri uri = ContentUris.withAppendedId(ShelfContentProvider.codesUri, 1);
		if (field == 21 && mode == 3) {
			uri = ContentUris.withAppendedId(ShelfContentProvider.codesUri, 1);
		}
		Cursor c = context.getContentResolver().query(uri, null, strWhere, null, null);
		long dataId = 0;
		String dataTitle = "";
		// A null cursor or an empty result leaves id 0 and an empty title.
		if (c != null) {
			if (c.moveToFirst()) {
				dataId = c.getLong(c.getColumnIndex("_id"));
				dataTitle = c.getString(c.getColumnIndex("_title"));
			}			
			c.close();
		}

		updateItemValue(context, dataId, mode, field, newValue, dataTitle, showNotice);
	}
	/**
	 * Writes newValue into field's column at index 1, but only when dataId is above 0. For field
	 * 8, when AppInit.updateViewedDate is on, column 23 is also set: "0" or an empty value clears
	 * it, and anything else stores today's formatted date. newValue must then be non-null.
	 * showNotice is unboxed, so it must not be null. Notices: mode 3 and mode 4 use the loan
	 * messages, other modes the field-updated text.
	 */
	public static void updateItemValue(Context context, long dataId, int mode, int field, String newValue, String dataTitle, Boolean showNotice) {
		if (dataId > 0) {
			// update single value
			ContentValues values = new ContentValues();

			values.put(ColumnNames.columnName(field, 1), newValue);
			if (field == 8 && AppInit.updateViewedDate) {
				if (newValue.equals("0") || newValue.equals("")) {
					// reset viewed date
					values.put(ColumnNames.columnName(23, 1), "");
				}
				else {
					values.put(ColumnNames.columnName(23, 1), DateFormats.dateFormat.format(new Date()));
				}
			}
			Uri uri = ContentUris.withAppendedId(ShelfContentProvider.itemUri, dataId);
			context.getContentResolver().update(uri, values, null, null);
		}
		String dlgMessage = "";
		if (showNotice) {
			// df is looked up before the mode check but used only in the last branch, for its
			// caption.
			FieldDescriptor df = AppInit.getFieldDescriptor(field);
			
			if (mode == 3) {
				// clear loan
				dlgMessage = Language.getTranslation(context, ShelfAppResourceIds.dlg_update_loan_cleared);
				dlgMessage = dlgMessage.replace("{item}", dataTitle);
				Logger.showToastForText(context, dlgMessage);
			}
			else if (mode == 4) {
				// loan item
				dlgMessage = Language.getTranslation(context, ShelfAppResourceIds.dlg_update_loan_set);
				dlgMessage = dlgMessage.replace("{item}", dataTitle);
				dlgMessage = dlgMessage.replace("{name}", newValue);
				Logger.showToastForText(context, dlgMessage);
			}
			else {
				dlgMessage = Language.getTranslation(context, ShelfAppResourceIds.dlg_update_field_done).replace("{field}", df.caption);
				Logger.showToastForText(context, dlgMessage);
			}
		}
	}

	/**
	 * Returns the int in column 0 of the first row the codes URI gives for a search term built
	 * from searchText, or 0 when nothing matches. A null text, or one that is only spaces and
	 * percent signs such as " %% ", returns 0 without a query. exactSearch puts "=" before the
	 * term. The selection is "?T=" plus the term, with the entity id and resultField as selection
	 * arguments.
	 */
	public static int lookupItemIdByText(ContentResolver r, String searchText, boolean exactSearch, int entityId, String resultField) {
		int itemId = 0;
		if (searchText != null && searchText.trim().replace("%", "").length() != 0) {
			String criteria = SearchQuery.buildTerm(searchText, false, true, false, true);
			if (exactSearch) criteria = "=" + criteria;
			Cursor rs = r.query(ShelfContentProvider.codesUri, null, "?T=" + criteria, new String[]{""+entityId, resultField}, null);
			if (rs != null) {
				if (rs.moveToFirst()) itemId = rs.getInt(0);
				rs.close();
			}
		}
		return itemId;
	}
	public static int lookupItemId(ContentResolver r, String codeText, boolean exactSearch, int entityId, String resultField) {
		return lookupItemIdWith(r, codeText, exactSearch, entityId, resultField, null);
	}
	public static int lookupItemIdWith(ContentResolver r, String codeText, boolean exactSearch, int entityId, String resultField, ItemDatabase db) {
		// Passes longId false, so the value already comes from getInt on column 0 and the cast
		// loses nothing.
		return (int)lookupItemIdLong(r, codeText, exactSearch, entityId, resultField, false, db);
	}
	/**
	 * Non-exact searches first sanitize and normalize codeText; exact ones keep it unchanged and
	 * put "=" in front. A null, empty or "0" code returns 0 without a query. A supplied
	 * ItemDatabase is tried first; if it throws or returns null, the provider is queried instead.
	 * longId reads column 1 as a long; otherwise column 0 is read as an int.
	 */
	public static long lookupItemIdLong(ContentResolver r, String codeText, boolean exactSearch, int entityId, String resultField, boolean longId, ItemDatabase db) {
		if (!exactSearch) {
			codeText = PathUtils.normalizeValue(PathUtils.sanitizeValue(codeText, true));
		}
		long itemId = 0;
		if (codeText != null && codeText.length()!=0 && !codeText.equalsIgnoreCase("0")) {
			if (exactSearch) codeText = "=" + codeText;								// exact search
			Cursor rs = null;
			if (db != null) {
				try {
					rs = db.searchByCode(codeText, new String[]{""+entityId, resultField});
				} catch (Exception e) {}
			}
			if (rs == null) rs = r.query(ShelfContentProvider.codesUri, null, codeText, new String[]{""+entityId, resultField}, null);
			if (rs != null) {
				if (rs.moveToFirst()) {
					if (longId) itemId = rs.getLong(1);
					else itemId = rs.getInt(0);
				}
				rs.close();
			}
		}
		return itemId;
	}
	/**
	 * Replaces the value under fieldName with "sanitized.id" when a non-exact lookup finds an id
	 * above 0; for example, a value that sanitizes to ABC and matches id 42 becomes "ABC.42". A
	 * missing, null or empty value, or a lookup that returns 0, leaves values untouched.
	 */
	public static void resolveLookupValue(ContentResolver r, ContentValues values, String fieldName, int entityId, String resultField) {
		Object rawValue = values.get(fieldName);
    	String val = rawValue == null ? null : rawValue.toString();
    	if (val != null && val.length()>0) {
    		// determine if ID Reference and sanitize
    		String sanitizedValue = PathUtils.sanitizeValue(val, false);
    		int itemId = lookupItemId(r, sanitizedValue, false, entityId, resultField);
    		if (itemId > 0) {
    			// replace value with code.ID
    			values.remove(fieldName);
    			values.put(fieldName, sanitizedValue + "." + itemId);
    		}
    	}
	}
	/**
	 * Resolves the value stored under the literal "code" key.
	 */
	public static void setCodeValue(ContentResolver r, ContentValues values, int resultId, String resultField) {
		resolveLookupValue(r, values, "code", resultId, resultField);
	}
	
	/**
	 * Resolves the value under the column name ColumnNames gives for field 11 with index "1".
	 */
	public static void setLookupValue(ContentResolver r, ContentValues values, int resultId, String resultField) {
		resolveLookupValue(r, values, ColumnNames.columnName(11, "1"), resultId, resultField);
	}
	/**
	 * Shows one stored field value as a message. When readFieldValue returns null or empty, for
	 * example for a disabled field, the txt_no_field text with the field's caption is shown
	 * instead. Replaces the same noun placeholders as buildMessageDialog except {app} and
	 * {viewed}, and shows only OK.
	 */
	public static void showFieldHint(Context c, long dataId, int fieldId, int step, String dlgCaption) {
		String dlgMessage = readFieldValue(c, dataId, fieldId, step);
		if (dlgMessage == null || dlgMessage.length()==0) {
			FieldDescriptor df = AppInit.getFieldDescriptor(fieldId);
			dlgMessage = Language.getTranslation(c, ShelfAppResourceIds.txt_no_field).replace("{field}", df.caption);
		}
		dlgMessage = dlgMessage.replace("{item}", Language.getTranslation(c, ShelfAppResourceIds.nameof_item));
		dlgMessage = dlgMessage.replace("{items}", Language.getTranslation(c, ShelfAppResourceIds.nameof_items));
		dlgMessage = dlgMessage.replace("{shelf}", Language.getTranslation(c, ShelfAppResourceIds.nameof_shelf_full));
		dlgMessage = dlgMessage.replace("{shelfs}", Language.getTranslation(c, ShelfAppResourceIds.nameof_shelfs_full));
		AndroidHelper.showDialogWithNeutral(c, dlgCaption, dlgMessage.trim() + "\n ", 0, Language.getTranslation(c, ShelfAppResourceIds.ok), null, null, null);
	}
	
	/**
	 * Scans the item's rows, each holding one column_id and column_index pair, and reads the first
	 * row matching fieldId and step. Category 2 reads value_numeric as an int, category 1 resolves
	 * lookup_value_text through ValueStore, and any other category reads value_text. Returns null
	 * for a disabled field or when no row matches. The cursor is used without a null check, so the
	 * provider must return one.
	 */
	public static String readFieldValue(Context c, long dataId, int fieldId, int step) {
		FieldDescriptor field = AppInit.getFieldDescriptor(fieldId);
		if (!field.enabled) return null;
		String result = null;
		Uri uri = ContentUris.withAppendedId(ShelfContentProvider.itemUri, dataId);
		Cursor cfi = c.getContentResolver().query(uri, null, null, null, null);
		int colId = cfi.getColumnIndex("column_id");
		int colIndex = cfi.getColumnIndex("column_index");
		boolean hasItem = cfi.moveToFirst();
		while (hasItem) {
			// look for match of columnId and index
			if (cfi.getInt(colId) == fieldId && cfi.getInt(colIndex) == step) {
				// field match found
				if (field.category == 2) result = "" + cfi.getInt(cfi.getColumnIndex("value_numeric"));
				else if (field.category == 1) result = ValueStore.getValueTextOnce(c, cfi.getLong(cfi.getColumnIndex("lookup_value_text")));
				else result = cfi.getString(cfi.getColumnIndex("value_text"));
				break;		// while loop
			}
			hasItem = cfi.moveToNext();
		}
		cfi.close();
		return result;
	}

	/**
	 * With updateCurrent, reads the item's existing rows at uri and sorts the index 1 values into
	 * requiredFields, which is passed to the lookup, and skipFields, which saveItemCursor must not
	 * overwrite. Then runs LookupHelper.lookup with strWhere, and the title when
	 * AppInit.alwaysTitleSearch is set, and saves the resulting cursor. Errors while reading the
	 * existing rows are rethrown; errors during the lookup or the save return false.
	 */
	public static boolean saveItemFields(Context context, ImageLoader imageLoader, String strWhere, String strTitle, Uri uri, boolean updateCurrent, SyncCallback syncScore, boolean isInsert, long existingId, boolean forceLocal, ServerSession remoteServer) throws Exception {
		// ***********************************************
		// read existing values
		String image_link = "";
		ArrayList<Integer> skipFields = new ArrayList<Integer>();
		ArrayList<Integer> existingFields = new ArrayList<Integer>();
		ArrayList<Integer> requiredFields = new ArrayList<Integer>();
		
		ContentResolver cr = context.getContentResolver();

		if (updateCurrent) {
			Cursor cfi = null;
			try {
				cfi = cr.query(uri, null, null, null, null);
				int colId = cfi.getColumnIndex("column_id");
				int colIndex = cfi.getColumnIndex("column_index");
				int colValueNumeric = cfi.getColumnIndex("value_numeric");
				int colValueText = cfi.getColumnIndex("value_text");
				int colValueLookupText = cfi.getColumnIndex("lookup_value_text");
				int fieldId = 0;
				String fieldValue = "";
				int dispField = 0;
				int fieldStep = 0;
				String numericValue = "";
				String lookupValue = "";
				
				boolean hasItem = cfi.moveToFirst();
				while (hasItem) {
					fieldId = cfi.getInt(colId);
					fieldStep = cfi.getInt(colIndex);
					
					// Only index 1 counts, and only the first such row for each field id is
					// examined.
					if (fieldStep == 1 && !existingFields.contains(fieldId)) {
						// store the list of field IDs that have values
						existingFields.add(fieldId);
						dispField = fieldId;
						FieldDescriptor field = AppInit.getFieldDescriptor(dispField);
						fieldValue = cfi.getString(colValueText);
						numericValue = cfi.getString(colValueNumeric);
						lookupValue = cfi.getString(colValueLookupText);
						
						// only count valid values to skip fields
						boolean isValidValue = false;
						// A value counts when it has lookup text, otherwise non-empty text,
						// otherwise a numeric string other than "0"; for example, numeric "0" with
						// no text does not count.
						if (lookupValue != null && lookupValue.length()>0) isValidValue = true;
						else if (fieldValue != null && fieldValue.length()>0) isValidValue = true;
						else if (numericValue != null && numericValue.length()>0 && !numericValue.equalsIgnoreCase("0")) isValidValue = true;
						
						if (isValidValue) {
							// A number-type field is required only when it carries text or lookup
							// text, not a bare number.
							if (field.isNumberType()) {
								// if either value/number, add code to required
								if ((lookupValue != null && lookupValue.length()>0) || (fieldValue != null && fieldValue.length()>0)) {
									requiredFields.add(fieldId);
								}
							}
							else if (fieldId == 11) {
								// code is never required
							}
							else if (fieldId == 2 && fieldValue != null) {
								// require isbn values
								if (fieldValue.replaceAll("[0-9xX.]", "").trim().length() > 0) {
									// Added only when the ISBN text contains characters other than
									// digits, x, X and dots; for example, "0-12" leaves "-" and is
									// required, while "012X" is not.
									requiredFields.add(fieldId);
								}
							}
							else {
								requiredFields.add(fieldId);
							}
							if (fieldId == 4) {
								// remember title so it can be used to queue image lookup
								image_link = fieldValue;
								isValidValue = false;
							}
							
							if (fieldId == 2 && fieldValue != null) {
								// don't skip invalid ISBN
								if (StringUtils.isInvalidIsbn(fieldValue)) {
									// An ISBN that StringUtils.isInvalidIsbn rejects is not
									// skipped, so the lookup may replace it.
									isValidValue = false;
								}
								// ignore invalid ISBN with all 0 or X values
								if (fieldValue.replaceAll("[0-9xX.\\-]", "").trim().length() == 0) {
									// This matches every value made only of digits, x, X, dots and
									// hyphens, for example "978-0-12", not just all-zero ones, so
									// such an ISBN is also left open to the lookup.
									isValidValue = false;
								}
							}
							if (fieldId == 13 && lookupValue != null) {
								// allow ignoring of default
								if (lookupValue.equalsIgnoreCase(AppInit.defaultFormat)) {
									// A format equal to AppInit.defaultFormat, ignoring case, is
									// not skipped, so a looked-up format can replace the default.
									isValidValue = false;
								}
							}
						}
						if (isValidValue) {
							// should be skipped
							skipFields.add(fieldId);
						}
					}
					hasItem = cfi.moveToNext();
				}
			} catch (Exception e) {
				Logger.logVerbose("DEBUG", e.toString());
				// Rethrown so a failed read of the existing item stops the save, rather than
				// saving with incomplete skip and required lists.
				throw e;
			} finally {
				if (cfi != null && !cfi.isClosed()) cfi.close();
			}

		}
		// ***********************************************
		// search with aggregate and fields
		String aggregateCriteria = "";
		if (strTitle != null && AppInit.alwaysTitleSearch) {
			// Otherwise the aggregate criteria stay empty.
			aggregateCriteria = strTitle;
		}
		MatrixCursor source = null;
		try {
			SearchOptions opt = new SearchOptions(strWhere, aggregateCriteria, false, syncScore, isInsert, requiredFields, forceLocal);
			// The ServerSession reaches the lookup through the sortOrder field of SearchOptions.
			opt.sortOrder = remoteServer;

			source = LookupHelper.lookup(opt);
			Logger.logDebug("Add/Update Item", "saving " + existingId);
			return saveItemCursor(context, imageLoader, source, uri, image_link, skipFields, existingId);
		} catch (Exception ex) {
			// A lookup or save failure is reported as false and not thrown, unlike the read phase
			// above.
			return false;
		} finally {
			// The lookup cursor is closed here whether or not saving succeeded; saveItemCursor
			// leaves it open.
			LookupHelper.closeCursor(source);
		}
	}
	
	/**
	 * Turns a lookup cursor, whose rows hold a column id, a column index and a text value, into
	 * ContentValues. Inserts them at uri when itemId is 0 or less; otherwise updates uri. Returns
	 * false for a null cursor or when no values were collected. Each column's indexes are
	 * renumbered from 1, codes are merged with the stored ones, columns in skipFields are left
	 * out, and a URL part from a type 4 value queues an image request after the write.
	 */
	public static boolean saveItemCursor(Context context, ImageLoader imageLoader, Cursor source, Uri uri, String imageFile, ArrayList<Integer> skipFields, long itemId) {
		String placeHolder = "";
		
		// ***********************************************
		// insert or update data
		ContentValues values = new ContentValues();
		if (source==null) return false;

		// get indices
		int[] indices = new int[] {
				source.getColumnIndex("column_id")			// 0
				, source.getColumnIndex("column_index")		// 1
				, source.getColumnIndex("value_text")		// 2
		};
		
		// remember the lowest index of each column in the search results
		HashMap<Integer, Integer> valueOffsets = new HashMap<Integer, Integer>();
		boolean isValid = source.moveToFirst();
		while (isValid) {
			int columnId = source.getInt(indices[0]);
			int colIndex = source.getInt(indices[1]);
			// Rows with index 0 or below are ignored when finding the lowest index.
			if (colIndex > 0) {
				if (valueOffsets.containsKey(columnId)) {
					if (colIndex < valueOffsets.get(columnId)) valueOffsets.put(columnId, colIndex);
				}
				else valueOffsets.put(columnId, colIndex);
			}
			isValid = source.moveToNext();
		}

		// get existing codes to the search results
		HashMap<Integer, String> existingCodes = new HashMap<Integer, String>();
		FieldDescriptor field = AppInit.getFieldDescriptor(11);
		// Stored codes for indexes 1 to step are read first, keyed by index, so a looked-up code
		// is merged with the stored code at the same renumbered index.
		for (int i=1; i<=field.step; i++) {
			existingCodes.put(i, readFieldValue(context, itemId, 11, i));
		}
		
		int columnId;
		String fieldName;
		String value;
		isValid = source.moveToFirst();
		while (isValid) {
			columnId = source.getInt(indices[0]);
			int colIndex = source.getInt(indices[1]);
			value = source.getString(indices[2]);
			
			if (valueOffsets.containsKey(columnId)) {
				// Renumbering example: if a column's lowest index in the results is 3, its rows 3,
				// 4 and 5 become 1, 2 and 3. A column with only index 0 or below has no entry and
				// keeps its index.
				colIndex = colIndex - valueOffsets.get(columnId) + 1;
			}
			
			fieldName = null;
			// Codes are never put into values in this branch; fieldName stays null, and the merged
			// codes are written by the loop after the scan.
			if (columnId == 11) {
				String existingCode = "";
				if (existingCodes.containsKey(colIndex)) {
					existingCode = existingCodes.get(colIndex);
				}
				Logger.logDebug("LOOKUP", "check code = " + value + " (" + existingCode + ")");
				// selectCode picks between the looked-up code and the stored one; the choice goes
				// back into existingCodes, so a later row at the same index is merged against it.
				value = StringUtils.selectCode(value, existingCode);
				existingCodes.put(colIndex, value);
				
				Logger.logDebug("LOOKUP", "selected code = " + value);
			}
			else if (skipFields != null && skipFields.contains(columnId)) {
				// skip field
			}
			else {
				field = AppInit.getFieldDescriptor(columnId);
				// A column whose id equals the field's signed priority uses the numeric column
				// name; all others use the text column name.
				if (columnId == field.getSignedPriority()) {
					fieldName = ColumnNames.numericColumnName(columnId, colIndex);
				}
				else {
					fieldName = ColumnNames.columnName(columnId, colIndex);
				}
			
				// With a non-empty current title, a looked-up value is dropped when it sorts at or
				// after that title ignoring case, or when it is shorter. For example, with "Dune",
				// "Dune Messiah" is dropped because it sorts after, while "Atlas" is kept: it
				// sorts before and is longer. An empty title applies neither check.
				if (columnId == 4 && imageFile != null) {
					if (imageFile.length()>0 && value.compareToIgnoreCase(imageFile) >= 0) {
						// skip insert of imageFile
						fieldName = null;
					}
					// allow short search term to correspond to long titles
					if (imageFile.length() > 0 && value.length() < imageFile.length()) fieldName = null;
				}
				
				// Only the first type 4 value in a written, non-code column that yields a URL part
				// becomes placeHolder; later ones are ignored once it is set.
				if (field.type == 4 && placeHolder.length()==0) {
					String extractedLabel = NetUtils.extractUrlPart(value);
					if (extractedLabel != null && extractedLabel.length()>0) placeHolder = extractedLabel;
				}
				if (fieldName != null) {
					if (!values.containsKey(fieldName)) {
						// only the first occurrence
						values.put(fieldName, value);
					}
				}
			}
			
			isValid = source.moveToNext();
		}
		if (source.moveToFirst() || values.size() >= 0) {
			// cursor is closed once read
		}
		
		// Writes a merged code only when it is non-empty and differs, ignoring case, from the
		// stored value, so an unchanged code is not rewritten.
		for (int i=1; i<=AppInit.getFieldDescriptor(11).step; i++) {
			String newCode = existingCodes.get(i);
			if (newCode == null || newCode.length() == 0) continue;
			String existingCode = readFieldValue(context, itemId, 11, i);
			// update code related data
			if (!newCode.equalsIgnoreCase(existingCode)) {
				Logger.logDebug("LOOKUP", "set code = " + newCode + " (" + existingCode + ")");
				String columnName = ColumnNames.columnName(11, i);
				if (columnName != null) {
					if (!values.containsKey(columnName)) values.put(columnName, newCode);
				}
			}
		}
		
		ContentResolver cr = context.getContentResolver();
				
		if (values.size() > 0) {
			// itemId 0 or below means a new item; the new id is parsed from the returned URI so
			// the image request is tied to that item.
			if (itemId <= 0) {
				// INSERT
				Uri dataUri = cr.insert(uri, values);
				try {
					itemId = ContentUris.parseId(dataUri);
				} catch (Exception e) {
					Logger.logDebug("Add New Item", "failed to get new id");
					// Without a parsed id, placeHolder is cleared so no image request is queued
					// for an unknown item.
					placeHolder = "";
				}
			}
			else {
				// EDIT
				cr.update(uri, values, null, null);
			}

			Logger.logDebug("Add/Update Item", "saved " + itemId);
			try {
				// Image queueing errors are only logged; the data is already written, so the
				// method still returns true.
				if (placeHolder.length()>0 && imageLoader != null) {
					imageLoader.queueImageRequest(cr, null, placeHolder, true, false, itemId);
				}
			} catch (Exception ex) {
				Logger.logDebug("Add/Update Item", "queue image failed: " + ex.toString());
			}

			return true;
		}
		// No collected values means no write and false; for example, a lookup whose columns were
		// all skipped and whose codes all matched the stored ones.
		return false;
	}

}
