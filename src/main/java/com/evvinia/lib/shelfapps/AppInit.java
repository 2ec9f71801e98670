/*
 * Holds the app's settings as static fields and keeps them in step with SharedPreferences. init
 * calls initSettings, which loads the language, ensures the database, migrates stored preferences
 * through the numbered steps of upgradePreferences, builds the lookup link lists and then reads
 * every value back through loadSettingsIfNeeded and syncWithPrefs. Column definitions live in
 * fieldDefinitions, keyed by field id, and syncColumns rebuilds columnIds, columnNames and
 * editFieldsOrder from the stored column list; the sort helpers turn those definitions into SQL
 * ORDER BY aliases recorded in a ColumnConfig. Per-shelf sort and view choices are cached in
 * shelfSortSettings and favourites in a four-slot array, and the setters write the preference
 * before or alongside the matching static field. The getters read only the static fields, so they
 * reflect the preferences as of the last load or setter call.
 */
package com.evvinia.lib.shelfapps;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateUtils;

import ad.mediation.AdManager;
import app.theme.ThemeManager;
import com.evvinia.lib.centraldata.AlarmBroadcastReceiver;
import com.evvinia.lib.centraldata.AppActionService;
import com.evvinia.lib.centraldata.AppPrefs;
import com.evvinia.lib.utility.AppConfig;
import com.evvinia.lib.utility.DateFormats;
import com.evvinia.lib.utility.FileCache;
import com.evvinia.lib.utility.Language;
import com.evvinia.lib.utility.LocaleUtil;
import com.evvinia.lib.utility.Logger;
import com.evvinia.lib.utility.NetworkChecker;
import com.evvinia.lib.utility.PathUtils;
import com.evvinia.lib.utility.StringUtils;
import com.google.zxing.client.android.InternalCaptureActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

@SuppressLint("UseSparseArrays")
public final class AppInit {
	//Locale
	public static String defaultShelfName = "Items";
	public static String notDefinedText = "Not Set";
	//sort-item-by
	public static int defaultSortItem = 10;
	public static String defaultSeriesReduceList = "";
	public static int unusedSortValue = 10;
	//columns
	public static String unusedText;
	public static int unusedCount;
	/**
	 * Parallel to columnIds: syncColumns fills both from pref_column_list, and entry i here is the
	 * decimal text of columnIds[i].
	 */
	public static String[] columnNames = new String[] {};
	/**
	 * Active field ids in stored list order, rebuilt by syncColumns. Ids of 100 and above are
	 * custom columns, and addCustomColumn picks the next free id from this array.
	 */
	public static int[] columnIds = new int[] {};
	/**
	 * Field ids as strings in edit-screen order, set by saveEditFieldsOrder. It always contains
	 * every active column, with any custom order first.
	 */
	public static String[] editFieldsOrder = new String[]{};
	/**
	 * Replaced by loadColumnNames with an array as long as columnIds, so its length of 30 holds
	 * only until the first load.
	 */
	public static String[] shelfTitles = new String[30]; //lookup of field names
	//Field Names
	public static HashMap<Integer, FieldDescriptor> fieldDefinitions = new HashMap<Integer, FieldDescriptor>();
	//Shelf sorts
	public static HashMap<Long, ItemInfo> shelfSortSettings = new HashMap<Long, ItemInfo>();
	
	//Prefs
		public static int sortItemType = 10;
		public static String sortItemCustom = "10";
		
		public static boolean cleanCaps = true;
		public static boolean cleanCapsSeries = true;
		public static boolean cleanRemoveWords = true;
		public static boolean largeImages = false;
		public static boolean expandImages = true;
        public static int imagesLocation = 1;
		public static int shelfViewMode = 0;
		public static boolean setWanted = false;
		public static boolean setOwned = false;
		public static boolean setViewed = false;
		public static String defaultFormat = "";
		public static String seriesReduceListText = "";
		public static boolean showListImages = true;
		public static boolean showImagesInGallery = true;
		public static boolean reverseContributors = false;

		public static boolean forceIsbn = false;
		public static boolean forceUpc = false;
		public static int twoPartCodes = 0;
		public static boolean scanToClipboard = true;
		public static boolean typeUpcExtra = true;
		public static boolean reservedFlag = true;
		public static int defaultScanOption = 3;
		/**
		 * -1 means unset; syncWithPrefs and selectScannerApp replace any negative value with
		 * defaultScanOption and, failing that, with 3.
		 */
		public static int scanOverride = -1;
		public static boolean longSearchDelay = false;
		public static boolean anyFileApp = false;
		public static boolean alwaysKeepImages = true;
		public static int gridSize = 2;
		public static String password = "";
		public static boolean largeDescriptionField = false;
		public static boolean tagIcons = true;
		public static boolean fastRestore = true;
		public static int autofocusDelay = 0;
		public static boolean cleanUpper = false;
		public static boolean viewedNotOwned = true;
		public static boolean excludeWantedTotal = false;
		public static int displayShelfTotal = 0;
		public static int displayTotalField = 0;
		
		public static boolean useShelfSort = true;
		public static String altBackupPath = "";
		public static String altSdcardPath = "";
		public static String altSdcardFolder = "";
		public static String prefixSequence = "0";
		public static boolean detectScan00 = false;
		public static int scanDuplicates = 0;
        public static boolean hideShelfTotals = false;
		public static boolean hideUnshelved = true;
		
		public static boolean displayQuicklist2 = true;
		public static boolean displayQuicklist3 = true;
		public static int autostartScreen = 0;
		public static boolean alwaysTitleSearch = false;
		
		public static String localesList = "";
		/**
		 * 0 makes scheduleAlarms stop the repeating alarm instead of starting it.
		 */
		public static int backupInterval = 1;
		public static int backupKeepHistory = 3;
		public static boolean backupNotification = true;
		
		//Network
		public static int networkActionSearch = 0;
		public static int networkBulkSearch = 0;
		public static int networkBackgroundSearch = 0;
		public static int networkCloudSync = 0;
		//Cloud sync preferences/state
		public static boolean cloudSyncEnabled = true;
		public static String lastCloudSync = "";
		public static String lastCloudSyncTimestamp = "";

		public static boolean networkNotRoaming = true;
		public static boolean syncTimeout = false;
		public static boolean bluetoothDiscover = true;
		//other
		public static boolean updateViewedDate = true;
		public static boolean cleanEndText = true;
		public static String customExportFields = "";
		public static boolean connectAllApps = false;
		public static boolean allNumberInputs = false;
		public static boolean actionBar = false;
		public static boolean actionBarUpgrade = false;
		public static boolean compactViews = false;
		public static boolean compactViewsUpgrade = false;
		
		//settings
		public static int loginState = 0;
		
		//settings - fixed location fields
		public static int[] fieldLayoutItems = new int[5];
		/**
		 * Paired index by index with fieldLayoutItems: slot i holds the column count for the field
		 * in fieldLayoutItems[i]. loadFieldLayout defaults each count to 1.
		 */
		public static int[] fieldLayoutColumns = new int[5];
		/**
		 * Four slots, created lazily by getFavouriteEntry. A null slot forces loadSettingsIfNeeded
		 * to reload everything.
		 */
		public static Record[] favourites = new Record[4];
		
		public static boolean connectWifiOnly;
		public static String emergencyCallPrefix = "emergency911";
		
		public static String[] articles = new String[]{"the", "an", "a"};
		public static String titleSeparators = " -:;" + ".,?!" + "@#_!&"; 
		public static String seriesSeparators = " -:;" + ".,?!" + "@#_!&"; 
		
		//default web links
		public static List<RecordLine> codeLookupLinks = new ArrayList<RecordLine>(2);
		/**
		 * Both lists are rebuilt by initLookupLinks. The code list starts from SearchSourceConfig
		 * defaults and is edited by codeLookupRaw; the web list starts from FieldIds defaults and
		 * is edited by itemBuyRaw.
		 */
		public static List<RecordLine> webLookupLinks = new ArrayList<RecordLine>(5);
		/**
		 * Command text read from pref_code_lookup_uri and pref_item_buy_uri by loadLookupPrefs. It
		 * stays empty unless the stored value begins with the --INF-- marker (see
		 * cleanLookupPref).
		 */
		public static String codeLookupRaw = "";
		public static String itemBuyRaw = "";

		public static String noConnectionMessage = "No Data Connection";
		public static String searchCancelledMessage = "Search Cancelled";

	
	
	/**
	 * True only after a full, exception-free pass of loadSettingsIfNeeded. setReloadRequired
	 * clears it so the next call reads everything again.
	 */
	private static boolean settingsLoaded = false;
	/**
	 * Set once initSettings gets past the database step and cleared again if it throws, so a
	 * failed init is retried on the next call.
	 */
	private static boolean initStarted = false;
	/**
	 * initSettings fills this from SearchSourceConfig.versionStamp when blank. A VVV command in
	 * codeLookupRaw can overwrite it.
	 */
	public static String currentLanguageCode = "";

		//shelf list order (pref_sort_shelf)
		public static int sortShelfType = 1;
		public static String sortShelfCustom = "1";
		/** Items a random favourite list shows. */
		public static int randomLimit = 20;
		public static boolean cacheImages = true;
		public static boolean hideEmptyShelves = false;
		public static boolean notViewedShowsRating = false;
		private static boolean refreshRequired = false;
		private static boolean lookupActive = false;

		/** Set after a restore: the next maintenance run refreshes the cloud state. */
		public static void setRefreshRequired(Context context, boolean value) {
			refreshRequired = value;
		}
		public static boolean needsRefresh(Context context) {
			return refreshRequired;
		}
		/** The next loadSettingsIfNeeded reads every setting again. */
		public static void setReloadRequired(Context context, boolean value) {
			// Passing false has no effect; only a true request clears the loaded flag.
			if (value) settingsLoaded = false;
		}
		public static void setLookupActive(boolean value) {
			lookupActive = value;
		}
		/** Hides the images from the gallery or shows them, as showImagesInGallery says. */
		public static void initMedia() {
			ShelfStorage.prepareFolder(ShelfStorage.getDefaultFolder(), showImagesInGallery);
		}
		/** Lets the media scanner index the item images the gallery may show. */
		public static void importMedia(Context context) {
			if (showImagesInGallery) SyncMediaFiles.scanFolder(context, ShelfStorage.getDefaultFolder());
		}
	
		public static boolean needsCleaning() {
			// True when any of the four text-cleaning options is on, so callers can skip cleaning
			// altogether when all are off.
			return cleanCaps || cleanRemoveWords || cleanUpper || cleanEndText;
		}
		
		/**
		 * Migrates stored preferences from pref_data_version up to the latest step, writing
		 * defaults for keys each step introduces. fromReset is true when resetPreferences has
		 * zeroed the version; in that case steps 12, 17, 20 and 23 leave the user's own values
		 * alone or skip recalculating them. Column preferences are brought up to date before the
		 * chain, and the in-memory column tables are resynced afterwards.
		 */
		public static void upgradePreferences(Context context, boolean fromReset) {
			SharedPreferences preferences;
			try {
				preferences = getPreferences(context);
			} catch (Exception e) {
				// If the preference store cannot be opened, nothing is migrated and the column
				// tables are not resynced either.
				return;
			}
			Logger.logInfo("INIT PREF", "initialize prefs");

			SharedPreferences.Editor editor = preferences.edit();
			
			int version = preferences.getInt("pref_data_version", 0);
			// Runs with the stored version before the chain changes it; a stored version of 0
			// marks every column as changed so that all column keys get written. It shares this
			// editor, and its commit also flushes whatever was already queued on it.
			updateColumnPrefs(context, version, preferences, editor);
			
			boolean update = false;
			// Version 0 means a fresh install or a reset: the full set of defaults is written.
			// pref_sort_item takes the current defaultSortItem, which loadSettings sets to -99 for
			// shelf type 2.
			if (version == 0)
			{
				version ++;
				Logger.logInfo("INIT PREF", "version 0");
				
				AppPrefs.resetAdvancedSettings(editor);
				
				editor.putString("pref_code_lookup_uri", "");
				editor.putString("pref_item_buy_uri", "");
				editor.putString("pref_item_info_uri", "");
				editor.putInt("pref_sort_item", defaultSortItem);
				editor.putInt("pref_sort_shelf", 1);
				
				editor.putBoolean("pref_clean_caps", true);
				editor.putBoolean("pref_clean_remove_words", true);
				editor.putBoolean("pref_large_images", false);
				editor.putBoolean("pref_always_title_search", false);
				
				editor.putBoolean("pref_set_wanted", false);
				editor.putBoolean("pref_set_owned", false);
				editor.putBoolean("pref_set_viewed", false);
				editor.putBoolean("pref_clean_caps_series", true);
				
				editor.putBoolean("pref_reverse_contributors", false);
				editor.putString("pref_default_format", "");
				editor.putString("pref_series_reduce_list", defaultSeriesReduceList);
				editor.putBoolean("pref_show_list_images", true);
				editor.putBoolean("pref_show_images_in_gallery", true);
				
				editor.putBoolean("pref_force_isbn", false);
				editor.putBoolean("pref_force_upc", false);
				editor.putBoolean("pref_type_upc_extra", true);
				editor.putBoolean("pref_scan_to_clip", true);
				editor.putBoolean("pref_long_search_delay", false);
				editor.putBoolean("pref_any_file_app", false);
				editor.putBoolean("pref_always_keep_images", true);
				editor.putInt("pref_grid_size", 2);
				editor.putString("pref_password", "");
				editor.putInt("pref_scan_override", 3);
				editor.putBoolean("pref_large_description_field", false);
				editor.putBoolean("pref_tag_icons", true);
				editor.putBoolean("pref_fast_restore", true);
				editor.putInt("pref_autofocus_delay", 0);
				
				editor.putBoolean("pref_clean_upper", false);
				editor.putBoolean("pref_viewed_not_owned", true);
				editor.putInt("pref_display_shelf_total", 0);
				editor.putInt("pref_display_total_field", 0);
				
				editor.putBoolean("pref_use_shelf_sort", true);
				editor.putString("pref_prefix_sequence", "None");
				editor.putBoolean("pref_detect_scan_00", false);
				editor.putInt("pref_scan_duplicates", 0);
				editor.putBoolean("pref_hide_shelf_totals", false);
				editor.putBoolean("pref_hide_unshelved", true);
				editor.putBoolean("pref_action_bar_upgrade", false);
				editor.putBoolean("pref_compact_views_upgrade", false);
				editor.putBoolean("pref_compact_views", true);
				update = true;
			}
			// Each step ends by incrementing version, so the if blocks run as a chain: a stored 30
			// runs steps 30, 31 and 32 and finishes at 33. A fresh install runs every step, so
			// later ones win; pref_any_file_app is set true here but ends false after step 28.
			if (version == 1)
			{
				version ++;
				Logger.logInfo("INIT PREF", "version 1");
				editor.putBoolean("pref_any_file_app", true);
				editor.putInt("pref_scan_override", 3);
				update = true;
			}
			if (version == 2)
			{
				version ++;
				Logger.logInfo("INIT PREF", "version 2");
				editor.putString("pref_code_lookup_uri", "");
				editor.putString("pref_item_buy_uri", "");		
				update = true;
			}
			if (version == 3)
			{
				version ++;
				Logger.logInfo("INIT PREF", "version 3");
				editor.putString("pref_autostart_screen", "0");
				editor.putBoolean("pref_display_quicklist_2", true);
				editor.putString("pref_locales_list", "");
				//Field Layout
				editor.putInt("pref_field_layout_item_0", 10);
				editor.putInt("pref_field_layout_item_1", 1);
				editor.putInt("pref_field_layout_item_2", 4);
				editor.putInt("pref_field_layout_item_3", 15);
				editor.putInt("pref_field_layout_item_4", 2);
				editor.putInt("pref_field_layout_item_column_0", 1);
				editor.putInt("pref_field_layout_item_column_1", 1);
				editor.putInt("pref_field_layout_item_column_2", 1);
				editor.putInt("pref_field_layout_item_column_3", 1);
				editor.putInt("pref_field_layout_item_column_4", 1);
				//Favourites
				for (int i = 0; i < favourites.length; i++){
					editor.putInt("pref_shelf_favourite_screen_" + i, 0);
					editor.putLong("pref_shelf_favourite_shelf_" + i, 0L);
					editor.putInt("pref_shelf_favourite_filter_" + i, 0);
					editor.putString("pref_shelf_favourite_search_" + i, "");
					editor.putBoolean("pref_shelf_favourite_random_" + i, false);
				}	
				
				update = true;
			}
			if (version == 4)
			{
				version ++;
				Logger.logInfo("INIT PREF", "version 4");
				editor.putInt("pref_backup_interval", 7);
				editor.putInt("pref_backup_keep_history", 3);
				editor.putBoolean("pref_backup_notification", true);
				update = true;
			}
			if (version == 5) {
				version ++;
				Logger.logInfo("INIT PREF", "version 5");
				editor.putInt("pref_network_background_search", 0);
				editor.putInt("pref_network_bulk_search", 0);
				editor.putInt("pref_network_action_search", 0);
				editor.putBoolean("pref_network_not_roaming", true);
				update = true;
			}								
			if (version == 6) {
				version ++;
				Logger.logInfo("INIT PREF", "version 6");
				editor.putString("pref_sort_item_custom", "10");
				editor.putString("pref_sort_shelf_custom", "1");
				update = true;
			}			
			if (version == 7) {
				version ++;
				Logger.logInfo("INIT PREF", "version 7");
				editor.putBoolean("pref_exclude_wanted_total", false);
				update = true;
			}
			if (version == 8) {
				version ++;
				Logger.logInfo("INIT PREF", "version 8");
				editor.putBoolean("pref_sync_timeout", false);
				update = true;
			}
			if (version == 9) {
				version ++;
				Logger.logInfo("INIT PREF", "version 9");
				editor.putBoolean("pref_connect_wifi_only", false);
				editor.putBoolean("pref_bluetooth_discover", true);
				update = true;
			}
			if (version == 10) {
				version ++;
				Logger.logInfo("INIT PREF", "version 10");
				editor.putBoolean("pref_update_viewed_date", true);
				editor.putString("pref_main_theme", "");
				update = true;
			}
			if (version == 11) {
				version ++;
				Logger.logInfo("INIT PREF", "version 11");
				editor.putBoolean("pref_clean_end_text", true);
				update = true;
			}
			if (version == 12) {
				version ++;
				Logger.logInfo("INIT PREF", "version 12");
				// On a reset the alternative storage path is kept instead of being blanked.
				if (!fromReset) {
					editor.putString("pref_alt_sdcard_path", "");
				}
				update = true;
			}
			if (version == 13) {
				version ++;
				Logger.logInfo("INIT PREF", "version 13");
				editor.putString("pref_custom_export_fields", "");
				update = true;
			}
			if (version == 14) {
				version ++;
				Logger.logInfo("INIT PREF", "version 14");
				editor.putBoolean("pref_expand_images", true);
				update = true;
			}
			if (version == 15) {
				version ++;
				Logger.logInfo("INIT PREF", "version 15");
				editor.putString("pref_edit_fields_order", "");
				addLastColumnToList(preferences, editor);
				update = true;
			}
			if (version == 16) {
				version ++;
				Logger.logInfo("INIT PREF", "version 16");
				editor.putBoolean("pref_connect_all_apps", false);
				update = true;
			}
			if (version == 17) {
				version ++;
				if (!fromReset) {
					// Outside a reset, a stored scanner choice of 2 is moved to 3. A missing key
					// reads as defaultScanOption, which initSettings loads from resources before
					// this runs.
					int scanOverride = preferences.getInt("pref_scan_override", defaultScanOption);
					if (scanOverride == 2) editor.putInt("pref_scan_override", 3);
				}
				update = true;
			}
			if (version == 18) {
				version ++;
				Logger.logInfo("INIT PREF", "version 18");
				// Shelf type 4 gets two-part codes set to 0; every other type gets -1 and has the
				// UPC-extra option turned off.
				if (AppPrefs.shelfType == 4){
					editor.putString("pref_two_part_codes", "0");
				}
				else {
					editor.putString("pref_two_part_codes", "-1");
					editor.putBoolean("pref_type_upc_extra", false);
				}
				update = true;
			}
			if (version == 19) {
				version ++;
				Logger.logInfo("INIT PREF", "version 19");
				editor.putString("pref_language", "EN");
				update = true;
			}
			if (version == 20) {
				version ++;
				Logger.logInfo("INIT PREF", "version 20");
				int oldImagesLocation = preferences.getInt("pref_images_location", -1);
				// A missing location (-1) is always written as 1. An existing value is rewritten
				// unchanged outside a reset and left alone on a reset. The backup interval is
				// rewritten with its stored value, or 7 when absent.
				if (oldImagesLocation == -1 || !fromReset) {
					editor.putInt("pref_images_location", oldImagesLocation == -1 ? 1 : oldImagesLocation);						
				}
				editor.putInt("pref_backup_interval", preferences.getInt("pref_backup_interval", 7));
				update = true;
			}
			if (version == 21) {
				version ++;
				Logger.logInfo("INIT PREF", "version 21");				
				// This step rebuilds derived values in the database rather than writing
				// preferences.
				ValueStore.rebuildSubValues(context);
				update = true;
			}
			if (version == 22) {
				version ++;
				Logger.logInfo("INIT PREF", "version 22");
				editor.putBoolean("pref_all_number_inputs", false);	
				update = true;
			}
			if (version == 23) {
				version ++;
				Logger.logInfo("INIT PREF", "version 23");
				if (!fromReset) {
					String appPackage = AppConfig.appName.toLowerCase();
					// Guesses an older folder name from the app name: lower-cased, with shelf and
					// library removed, then shelf appended, so MusicLibrary gives musicshelf. The
					// guess is kept only if it differs from the lower-cased app name and already
					// exists under the external directory; otherwise it is stored as empty.
					String altFolder = AppConfig.appName.toLowerCase().replace("shelf", "").replace("library", "") + "shelf";
					if (altFolder.equalsIgnoreCase(appPackage) || !FileCache.pathExists(FileCache.getExternalDir() + altFolder)) altFolder = "";
					editor.putString("pref_alt_sdcard_folder", altFolder);		
				}
				update = true;
			}	
			if (version == 24) {
				version ++;
				Logger.logInfo("INIT PREF", "version 24");
				editor.putInt("pref_field_layout_item_4", 2);
				editor.putInt("pref_field_layout_item_column_4", 1);
				update = true;
			}
			if (version == 25) {
				version ++;
				Logger.logInfo("INIT PREF", "version 25");
				editor.putString("pref_tree_uri", "");
				update = true;
			}
			// Steps 26 and 29 advance the version without writing anything; the steps after them
			// still set update, so the final version gets saved.
			if (version == 26) {
				version ++;
			}
			if (version == 27) {
				version ++;
				Logger.logInfo("INIT PREF", "version 27");
				FieldDescriptor[] fields = FieldConstants.fieldDescriptors;
				// For these six fields, raises a user column count that is above 0 but below the
				// built-in step up to that step (see updateColumnCount).
				updateColumnCount(preferences, editor, 10, fields);
				updateColumnCount(preferences, editor, 15, fields);
				updateColumnCount(preferences, editor, 19, fields);
				updateColumnCount(preferences, editor, 12, fields);
				updateColumnCount(preferences, editor, 18, fields);
				updateColumnCount(preferences, editor, 25, fields);
				update = true;
			}
			if (version == 28) {
				version ++;
				Logger.logInfo("INIT PREF", "version 28");
				editor.putBoolean("pref_large_images", true);
				editor.putBoolean("pref_any_file_app", false);
				editor.putBoolean("pref_bluetooth_discover", false);
				editor.putBoolean("pref_show_images_in_gallery", false);
				update = true;
			}
			if (version == 29) {
				version ++;
			}
			if (version == 30) {
				version ++;
				Logger.logInfo("INIT PREF", "version 30");
				editor.putBoolean("pref_action_bar", false);
				update = true;
			}
			if (version == 31) {
				version ++;
				Logger.logInfo("INIT PREF", "version 31");
				editor.putInt("pref_network_cloud_sync", 2);
				editor.putBoolean("pref_cloud_sync_enabled", true);
				update = true;
			}
			if (version == 32) {
				version ++;
				Logger.logInfo("INIT PREF", "version 32");
				editor.putBoolean("pref_display_quicklist_3", true);
				update = true;
			}
			
			Logger.logInfo("INIT PREF", "prefs version " + version + " updated " + update);
			// The version and the queued defaults are committed only if some step ran; a store
			// already at the latest version writes nothing here.
			if (update) {
				editor.putInt("pref_data_version", version);
				editor.commit();
			}
			
			// Rebuilds columnIds, columnNames and the edit order from the stored list, which the
			// steps above may have changed.
			syncColumns(context, preferences, editor);
		}

	
	
		public static boolean isGridViewMode(){
        	// Modes 1 and 3 count as grid; syncAppVersionPref uses this to choose the database
        	// prefix.
        	return AppInit.shelfViewMode == 3 || AppInit.shelfViewMode == 1;
        }
        public static boolean isListViewMode(){
        	// imagesLocation 2 or 3 counts as a list location; 3 also satisfies isGalleryViewMode,
        	// so it counts as both.
        	return AppInit.imagesLocation == 3 || AppInit.imagesLocation == 2;
        }
        public static boolean isGalleryViewMode(){
        	// Locations 1 and 3 select the root path as the cache directory in syncPathPrefs.
        	return AppInit.imagesLocation == 3 || AppInit.imagesLocation == 1;
        }
		public static void syncUtilityPaths() {
			// Copies the alternative storage path and folder into FileCache; syncWithPrefs and
			// refreshSettings call this so FileCache follows the stored choice.
			FileCache.externalDir = AppInit.altSdcardPath;
			FileCache.appFolder = AppInit.altSdcardFolder;
		}

		public static void init(Context context) {
			initSettings(context, false);
		}
		/**
		 * Any exception from the setup below is logged at debug level and swallowed, so
		 * initSettings still finishes.
		 */
		private static void initEmojiFonts(Context context)  {
			try {
				final a.b.i.d.a_2 fontRequest = new a.b.i.d.a_2(
			            "com.google.android.gms.fonts",
			            "com.google.android.gms",
			            "Noto Color Emoji Compat",
			            R.array.com_google_android_gms_fonts_certs);
			    final a.b.g.a.a_2.c config = new a.b.g.a.e(context.getApplicationContext(), fontRequest);
			    config.a(true);
			    a.b.g.a.a_2.a(config);
			} catch (Exception e) { Logger.logDebug("init", "emoji fonts failed: " + e.getMessage()); }
				
		}
		public static void loadLanguage(Context context){
			// Loads the language file for Language.languageCode, then rebuilds the derived field
			// names and translated strings, which depend on it.
			Language.loadLanguage(Language.languageCode, "[|-Y-|]", "[|-Z-|]", ShelfStorage.getLanguagesPath());
			shelfTitles = loadColumnNames(context);
			loadStrings(context);
		}
		public static void resetPreferences(Context context) {
			SharedPreferences preferences = getPreferences(context);
			SharedPreferences.Editor editor = preferences.edit();
			// Zeroing and committing the version makes upgradePreferences run every step and
			// rewrite all defaults.
			editor.putInt("pref_data_version", 0);
			editor.commit();
			// Captured before the reload, because loadSettingsIfNeeded overwrites imagesLocation
			// with the stored default.
			int oldDefault = imagesLocation;
			upgradePreferences(context, true);
			loadSettingsIfNeeded(context, true);
			loadLookupPrefs(preferences);
			// The images stay where they are: the reset keeps their location.
			ShelfPreferences.setDisplayMode(context, oldDefault);
		}


		public static void clearLookupLinks(Context context) {
			SharedPreferences preferences = getPreferences(context);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("pref_code_lookup_uri", "");
			editor.putString("pref_item_buy_uri", "");
			editor.commit();
			codeLookupLinks.clear();
			webLookupLinks.clear();
			codeLookupRaw = "";
			itemBuyRaw = "";
			// With both lists cleared and the raw text emptied, a forced rebuild leaves only the
			// built-in default links.
			AppInit.initLookupLinks(true, null);			
		}


		public static void scheduleAlarms(Context context) {
			// A backup interval of 0 turns the repeating alarm off; any other value (re)starts it
			// with an hourly check.
			if (AppInit.backupInterval == 0){ 
				AlarmBroadcastReceiver.stop(context);
			}
			else{
				// The handler and both timings must be set before start, which presumably reads
				// them. Debug builds use a 15-minute repeat with a 2-minute first run instead of
				// hourly after 15 minutes.
				AppActionService.actionHandler = new MaintenanceTask();
				AlarmBroadcastReceiver.repeatInterval = AlarmManager.INTERVAL_HOUR;
				AlarmBroadcastReceiver.initialDelay = AlarmManager.INTERVAL_FIFTEEN_MINUTES;
				if (AppConfig.debugBuild){
					AlarmBroadcastReceiver.repeatInterval = AlarmManager.INTERVAL_FIFTEEN_MINUTES;
					AlarmBroadcastReceiver.initialDelay = 2 * DateUtils.MINUTE_IN_MILLIS; //2 minutes
				}
				AlarmBroadcastReceiver.start(context);
			}			
		}
	
		/**
		 * Runs after the preferences are loaded: the storage paths depend on the loaded view and
		 * image modes, and the scanner choice depends on scanOverride.
		 */
		public static void loadSettings(Context context) {
			AppPrefs.init(context);
			syncAppVersionPref(context);
			syncPathPrefs(context);
			defaultSortItem = 10;
			// Shelf type 2 defaults to sort mode -99, which getSortClause passes through as the
			// series-then-title sort.
			if (AppPrefs.shelfType == 2) defaultSortItem = -99;
			selectScannerApp(context);
		}
		public static void selectScannerApp(Context context) {
			// Two fallbacks: an unset choice takes the resource default, and if that is also
			// negative, option 3.
			if (scanOverride < 0) scanOverride = AppInit.defaultScanOption;
			if (scanOverride < 0) scanOverride = 3;
			if (PathUtils.scannerActivity == null) PathUtils.scannerActivity = InternalCaptureActivity.class;
			PathUtils.scannerFlags = 0;			
			// 0 clears the scanner package; 1 uses the ZXing package; 2, 3 and 5 use the built-in
			// or ZXing scanner with different modes; 4 names a fixed external package and sets
			// scannerFlags to 1. Any other value leaves the package as it was.
			switch (scanOverride){
				case 0:
					PathUtils.scannerPackage = "";
					break;
				case 2:
				case 3:
				case 5:
					// Uses this app's own package when the build resource says a scanner is
					// bundled, otherwise the external ZXing package.
					if (context.getResources().getInteger(IntegerResources.has_internal_scanner) == 1) {
						PathUtils.scannerPackage = context.getPackageName();
					}
					else {
						PathUtils.scannerPackage = "com.google.zxing.client.android";
					}
					// Mode by option: 3 gives 0, 2 gives 1 and 5 gives 2.
					PathUtils.scannerMode = 0;
					if (scanOverride == 2) PathUtils.scannerMode = 1;
					if (scanOverride == 5) PathUtils.scannerMode = 2;
					break;
				case 1:
					PathUtils.scannerPackage = "com.google.zxing.client.android";
					break;
				case 4:
					PathUtils.scannerPackage = "com.visionsmarts.pic2shop";
					PathUtils.scannerFlags = 1;
					break;
			}
		}

		public static void syncColumnsFromPrefs(Context context) {
			// A null editor lets any needed write to the edit order open its own editor.
			syncColumns(context, getPreferences(context), null);
		}
		public static void syncAppVersionPref(Context context) {
			String prefix = ShelfStorage.getBlankPath(context);
			// Grid modes use the database path as the prefix; other modes use the blank path for
			// this context.
			ShelfDatabaseHelper.dbPrefix = AppInit.isGridViewMode() ? ShelfStorage.getDatabasePath() : prefix;
		}
		public static void backupDatabase(Context context) {
			try{
				// Only prepares the default folder, hiding or showing its images in the gallery;
				// failures are ignored.
				ShelfStorage.prepareFolder(ShelfStorage.getDefaultFolder(), AppInit.showImagesInGallery);
			}
			catch(Exception e){				
			}			
		}
		
		public static void syncPathPrefs(Context context) {
			String prefix = ShelfStorage.getStoragePath(context);
			// Gallery locations (1 or 3) cache under the root path, others under the storage path,
			// and the maximum age is set to 0 on each call.
			FileCache.cacheDir = AppInit.isGalleryViewMode() ? ShelfStorage.getRootPath() : prefix;
			FileCache.maxAgeSeconds = 0;
		}
		
		
	//COLUMNS
		
		public static CharSequence unicodeCharSequence(Integer code) {
			// The sign is dropped, so -0x1F600 and 0x1F600 give the same character.
			// Character.toChars throws for values above 0x10FFFF.
			code = Math.abs(code);
			char[] chars = Character.toChars(code);	    
			return emojifyString(new String(chars));
		}
		public static CharSequence emojifyString(String input) {
			CharSequence output = input;
			try {
			    // If this call fails, the input string is returned unchanged.
			    output = a.b.g.a.a_2.d().a(input);
			} catch (Exception e) { }
			return output;
		}
		
		
		//---------------------------------------
		public static String[] loadColumnNames(Context context) {
			// Builds one lower-cased, space-free name per active column, used as a lookup of field
			// names.
			String[] n = new String[columnIds.length];
			String t = "";
			for (int i = 0; i < columnIds.length; i++){				
				n[i] = "";
				int cId = AppInit.getFieldDescriptor(columnIds[i]).priority;
				// Only built-in ids (priority below 100) get a localized name; custom columns stay
				// empty. Date Added becomes dateadded after the whitespace removal below.
				if (cId < 100) n[i] = AppInit.getColumnName(context, cId).toLowerCase();
				t = n[i];
				n[i] = t.replaceAll("\\s+","");
			}
			return n;
		}
		//---------------------------------------
		public static SharedPreferences getPreferences(Context context) {
			// Every read and write in this class goes through this one named preference file from
			// AppConfig.
			return AppConfig.getSharedPreferences(context, PreferenceIds.preferences);
		}
		
		//---------------------------------------
		public static void syncWithPrefs(SharedPreferences preferences){
			Logger.logInfo("INIT PREF", "sync with prefs");
			
			// Copies every stored value into the static fields, using the same defaults the
			// migration writes, then applies paths, locales, favourites, field layout, scanner
			// choice, theme and lookup links.
			AppPrefs.loadPrefs(preferences);
			sortItemType = preferences.getInt("pref_sort_item", 10);				
			sortItemCustom = preferences.getString("pref_sort_item_custom", "10"); 
			
			sortShelfType = preferences.getInt("pref_sort_shelf", 1);	
			sortShelfCustom = preferences.getString("pref_sort_shelf_custom", "1");
			
			cleanCaps = preferences.getBoolean("pref_clean_caps", true);
			cleanRemoveWords = preferences.getBoolean("pref_clean_remove_words", true);
			cleanCapsSeries = preferences.getBoolean("pref_clean_caps_series", true);
			imagesLocation = preferences.getInt("pref_images_location", 1);
			largeImages = preferences.getBoolean("pref_large_images", false);
			expandImages = preferences.getBoolean("pref_expand_images", true);
			alwaysTitleSearch = preferences.getBoolean("pref_always_title_search", false);
			
			setWanted = preferences.getBoolean("pref_set_wanted", false);
			setOwned = preferences.getBoolean("pref_set_owned", false);
			setViewed = preferences.getBoolean("pref_set_viewed", false);
			reverseContributors = preferences.getBoolean("pref_reverse_contributors", false);
			defaultFormat = preferences.getString("pref_default_format", "");
			seriesReduceListText = preferences.getString("pref_series_reduce_list", defaultSeriesReduceList);
			showListImages = preferences.getBoolean("pref_show_list_images", true);
			showImagesInGallery = preferences.getBoolean("pref_show_images_in_gallery", true);
			
			forceIsbn = preferences.getBoolean("pref_force_isbn", false);
			forceUpc = preferences.getBoolean("pref_force_upc", false);
			// Stored as a string; a value that is not a number throws NumberFormatException here,
			// which loadSettingsIfNeeded catches and shows as a toast.
			twoPartCodes = Integer.parseInt(preferences.getString("pref_two_part_codes", "0"));
			typeUpcExtra = preferences.getBoolean("pref_type_upc_extra", true);
			
			scanToClipboard = preferences.getBoolean("pref_scan_to_clip", true);
			
			longSearchDelay = preferences.getBoolean("pref_long_search_delay", false);
			anyFileApp = preferences.getBoolean("pref_any_file_app", false);
			 
			alwaysKeepImages = preferences.getBoolean("pref_always_keep_images", true);
			gridSize = preferences.getInt("pref_grid_size", 2);
			
			password = preferences.getString("pref_password", "");
			largeDescriptionField = preferences.getBoolean("pref_large_description_field", false);
			tagIcons = preferences.getBoolean("pref_tag_icons", true);
			fastRestore = preferences.getBoolean("pref_fast_restore", true);
			
			autofocusDelay = preferences.getInt("pref_autofocus_delay", 0);
			cleanUpper = preferences.getBoolean("pref_clean_upper", false);
			cleanEndText = preferences.getBoolean("pref_clean_end_text", true);
			
			viewedNotOwned = preferences.getBoolean("pref_viewed_not_owned", true);
			excludeWantedTotal = preferences.getBoolean("pref_exclude_wanted_total", false);
			
			displayTotalField = preferences.getInt("pref_display_total_field", 0);
			displayShelfTotal = preferences.getInt("pref_display_shelf_total", 0);
			useShelfSort = preferences.getBoolean("pref_use_shelf_sort", true);
			
			altBackupPath = preferences.getString("pref_alt_backup_path", "");
			prefixSequence = preferences.getString("pref_prefix_sequence", "None");
			detectScan00 = preferences.getBoolean("pref_detect_scan_00", false);
			scanDuplicates = preferences.getInt("pref_scan_duplicates", 0);
            hideShelfTotals = preferences.getBoolean("pref_hide_shelf_totals", false);
			hideUnshelved = preferences.getBoolean("pref_hide_unshelved", true);
			
			displayQuicklist2 = preferences.getBoolean("pref_display_quicklist_2", true);
			displayQuicklist3 = preferences.getBoolean("pref_display_quicklist_3", true);
			// Also a string preference parsed as an int, with the same failure on non-numeric
			// text.
			autostartScreen = Integer.parseInt(preferences.getString("pref_autostart_screen", "0"));
			 
			localesList = preferences.getString("pref_locales_list", "");
			backupInterval = preferences.getInt("pref_backup_interval", 7);
			backupKeepHistory = preferences.getInt("pref_backup_keep_history", 3);
			backupNotification = preferences.getBoolean("pref_backup_notification", true);
			
			networkActionSearch = preferences.getInt("pref_network_action_search", 0);
			networkBulkSearch = preferences.getInt("pref_network_bulk_search", 0);
			networkBackgroundSearch = preferences.getInt("pref_network_background_search", 0);
			networkNotRoaming = preferences.getBoolean("pref_network_not_roaming", true);
			
			networkCloudSync = preferences.getInt("pref_network_cloud_sync", 2);
			cloudSyncEnabled = preferences.getBoolean("pref_cloud_sync_enabled", true);
			lastCloudSync = preferences.getString("pref_last_cloud_sync", "");
			lastCloudSyncTimestamp = preferences.getString("pref_last_cloud_sync_ts", "");
			
			syncTimeout = preferences.getBoolean("pref_sync_timeout", false);
			connectWifiOnly = preferences.getBoolean("pref_connect_wifi_only", false);
			connectAllApps = preferences.getBoolean("pref_connect_all_apps", false);
			bluetoothDiscover = preferences.getBoolean("pref_bluetooth_discover", true);
			updateViewedDate = preferences.getBoolean("pref_update_viewed_date", true);
			altSdcardPath = preferences.getString("pref_alt_sdcard_path", "");	
			altSdcardFolder = preferences.getString("pref_alt_sdcard_folder", "");
			customExportFields = preferences.getString("pref_custom_export_fields", "");
			Language.languageCode = preferences.getString("pref_language", "EN");
			allNumberInputs = preferences.getBoolean("pref_all_number_inputs", false);	
			preferences.getString("pref_tree_uri", "");
			actionBar = preferences.getBoolean("pref_action_bar", false);
			// The default here is true while step 0 of the migration writes false, so a missing
			// key and a migrated key read differently; the same holds for the compact-views
			// upgrade flag below.
			actionBarUpgrade = preferences.getBoolean("pref_action_bar_upgrade", true);
			compactViews = preferences.getBoolean("pref_compact_views", false);
			compactViewsUpgrade = preferences.getBoolean("pref_compact_views_upgrade", true);
			loginState = preferences.getInt("pref_login_state", 0);
			// Copies the stored consent flag and date into AdManager.
			syncGdprConsent(preferences);
			
			syncUtilityPaths();
			LocaleUtil.setLocales(localesList);

			for (int i = 0; i < favourites.length; i++) loadFavourite(i, preferences);
			loadFieldLayout(preferences);
			// -1 marks no stored choice and falls back to defaultScanOption; selectScannerApp
			// applies a further fallback to 3.
			scanOverride = preferences.getInt("pref_scan_override", -1);
			if (scanOverride < 0) scanOverride = AppInit.defaultScanOption;
			String defaultTheme = ThemeManager.themeNames[0];
			// An unknown or missing theme name falls back to the first name in
			// ThemeManager.themeNames, as far as indexOfThemeName resolves it.
			ThemeManager.setTheme(ThemeManager.indexOfThemeName(preferences.getString("pref_main_theme", defaultTheme)));

			loadLookupPrefs(preferences);
		}
		public static void setCompactViews(Context context, boolean value) {
			SharedPreferences preferences = getPreferences(context);
			AppInit.compactViews = value;
			AppInit.compactViewsUpgrade = false;
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("pref_compact_views", value);
			editor.putBoolean("pref_compact_views_upgrade", false);
			editor.commit();
		}
		//---------------------------------------
		public static void loadSettingsIfNeeded(Context context, boolean forceUpdate) {
			// Any favourite slot still null forces a full reload even when the settings are marked
			// loaded.
			for (int i = 0; i < favourites.length; i++) if (favourites[i] == null) forceUpdate = true;

			try {
				if (settingsLoaded && !forceUpdate) return;
				// Cleared first so that an exception part-way through leaves the settings marked
				// unloaded and the next call retries.
				settingsLoaded = false;
				
				LocaleUtil.applyLocale(context);
				
				SharedPreferences preferences = getPreferences(context);
				syncWithPrefs(preferences);
				// Columns are synced after syncWithPrefs, and shelves after columns, each reading
				// the same preference store.
				syncColumns(context, preferences, null);
				syncShelves(context, preferences);
				
				settingsLoaded = true;
			} catch(Exception e){
				// Failures are logged and shown as a toast rather than thrown; the fields keep
				// whatever values were read before the failure.
				Logger.logVerbose("LOAD SETTINGS", e.getMessage());
				Logger.showToastForText(context, e.getMessage());
			}
			
		}
		
		public static void cleanStoragePaths() {
			// Only when external storage is writable; creates the cache, exports, imports, backups
			// and key folders, and ignores any failure.
			if (FileCache.isExternalWritable()){
				try {
					ShelfStorage.prepareFolder(FileCache.cacheDir);
					ShelfStorage.prepareFolder(ShelfStorage.getExportsPath(), false);
					ShelfStorage.prepareFolder(ShelfStorage.getImportsPath(), false);
					ShelfStorage.prepareFolder(ShelfStorage.getBackupsPath(), false);
					ShelfStorage.prepareFolder(ShelfStorage.getDefaultKey(), false);
			    }
			    catch (Exception e){
			    }
			}
			
		}
	
	
		private static void initSettings(Context context, boolean forceUpdate) {
			// A null context makes init a no-op, including the emoji font setup.
			if (context == null) return;
			try{
				AppConfig.init(context);			
				// Skips a repeat init once it has started, the shelf type is set and field
				// definitions exist, unless forced; AppConfig.init still runs each time.
				if (initStarted && AppPrefs.shelfType != 0 && fieldDefinitions.size() > 0 && !forceUpdate) return;
				Logger.logInfo("INIT SETTINGS", "init start");
				
				AppConfig.init(context);
				
				if (StringUtils.isBlank(currentLanguageCode)) currentLanguageCode = SearchSourceConfig.versionStamp;
				int cumulativeType = context.getResources().getInteger(IntegerResources.shelf_type);
				// The shelf type from build resources overrides the stored one when it is non-zero
				// and different.
				if (cumulativeType != 0 && cumulativeType != AppPrefs.shelfType) {
					Logger.logDebug("Init", "set shelf type: " + cumulativeType);
					AppPrefs.setShelfType(cumulativeType);
				}
				Logger.logInfo("Init settings", "shelf type: " + AppPrefs.shelfType + ", " + AppPrefs.shelfTypes);

				// A failed language load is logged and init goes on; the column names and strings
				// below are then built from whatever language data is present.
				try {					
					Language.languageCode = getPreferences(context).getString("pref_language", "EN");
					loadLanguage(context);
				} catch (Exception e) { Logger.logDebug("Init Settings", "load language (first) failed"); }
								
				shelfTitles = loadColumnNames(context);
				// The database must exist before the migration, since step 21 rebuilds values in
				// it.
				ShelfDatabaseHelper.ensureDatabase(context);
				initStarted = true;
				settingsLoaded = false;
				// Read before upgradePreferences because migration step 17 and the scanner
				// fallbacks use it.
				defaultScanOption = context.getResources().getInteger(IntegerResources.default_scan_option);
				loadStrings(context);
				
				LocaleUtil.applyLocale(context);

				// Migration runs before any settings are read, so every key syncWithPrefs expects
				// has been written.
				upgradePreferences(context, false);
				initLookupLinks(false, null);
				
				// Settings are read before loadSettings, which depends on the loaded view modes
				// and scanner choice.
				loadSettingsIfNeeded(context, forceUpdate);

				loadSettings(context);
			}
			catch (Exception e){
				Logger.logVerbose("INIT SETTINGS", "Error: " + e.toString());
				Logger.showToastForText(context, e.getMessage());
				// Clearing the started flag lets the next init call try the whole sequence again.
				initStarted = false;
			}
			// Runs even after a failed init.
			initEmojiFonts(context);
			Logger.logInfo("INIT SETTINGS", "complete");
		}


		public static boolean isNetworkAllowedCloudSync(Context context) {
			// Cloud sync uses its own network setting; the default written by migration step 31 is
			// 2 (mobile data only, see isNetworkAllowed).
			return isNetworkAllowed(context, networkCloudSync);
			
		}


		private static void loadStrings(Context context) {
			// Replaces the built-in English defaults with translations; called after each language
			// load.
			defaultShelfName = Language.getTranslation(context, ShelfAppResourceIds.default_shelf);
			notDefinedText = Language.getTranslation(context, ShelfAppResourceIds.not_defined);
			noConnectionMessage = Language.getTranslation(context, ShelfAppResourceIds.msg_no_connection);
			searchCancelledMessage = Language.getTranslation(context, ShelfAppResourceIds.msg_search_cancelled);

			defaultSeriesReduceList = Language.getTranslation(context, ShelfAppResourceIds.pref_series_reduce_list_defaults);
		}
		
		
		public static void setLanguage(Context context, String langCode){
			Language.languageCode = langCode;
			// An empty code is stored and used as EN.
			if (langCode.length() == 0) Language.languageCode = "EN";
			SharedPreferences preferences = getPreferences(context);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("pref_language", Language.languageCode);
			editor.commit();
			loadLanguage(context);
		}
		
		
		//--------------------------------
		public static void updateColumnPrefs(Context context, int version, SharedPreferences preferences, SharedPreferences.Editor editor) {
			boolean update = false;
			// For each built-in descriptor, brings the stored per-column keys up to date when its
			// position or type differs from what was stored, and makes sure every field with a
			// non-zero type appears in pref_column_list. Called with the shared migration editor.
			String activeColumns = preferences.getString("pref_column_list", FieldConstants.defaultColumnList);
			ArrayList<String> colList = StringUtils.splitList(activeColumns);
			for (int i = 0; i < FieldConstants.fieldDescriptors.length; i++){
				FieldDescriptor col = FieldConstants.fieldDescriptors[i];
				int cId = col.priority;
				
				String displayId = "" + cId;
				// The live copy in fieldDefinitions is created from the built-in template only on
				// first use, so later runs keep any in-memory changes.
				FieldDescriptor rule = getOrCreateField(cId, FieldConstants.fieldDescriptors[i]);
				
				// Shelf type 5 forces a step of 1 for field 15.
				if (AppPrefs.shelfType == 5 && rule.priority == 15) rule.step = 1;
				// Fields not meant for the current shelf type get type 0 and are disabled and
				// unsearchable, which the type-0 branch below turns into hidden keys.
				if (!rule.containsIndex(AppPrefs.shelfType)) {
					rule.type = 0;
					rule.enabled = false;
					rule.selected = false;
				}
				
				// A column counts as changed on version 0 or when its stored version or type
				// differs; stored values default to -1, so a column never seen before always
				// counts as changed.
				boolean changed = version == 0 || rule.position != preferences.getInt("pref_column_version_" + cId, -1) || rule.type != preferences.getInt("pref_column_type_" + cId, -1);
				if (changed){
					rule.caption = getColumnName(context, rule.priority);					
					Logger.logDebug("INIT PREFS", "Update field " + cId + " " + rule.caption);
					update = true;
					//new
					if (preferences.getInt("pref_column_version_" + cId, -1) == -1) {
						editor.putBoolean("pref_column_visible_" + cId, rule.enabled);
						editor.putInt("pref_column_count_" + cId, rule.step);
						editor.putInt("pref_column_mincount_" + cId, rule.count);
						editor.putString("pref_column_name_" + cId, getColumnName(context, rule.priority));						
					}
					// Locked fields have their name reset to the localized built-in name on every
					// change.
					if (rule.isLocked()) editor.putString("pref_column_name_" + cId, getColumnName(context, rule.priority));
					
					editor.putBoolean("pref_column_searchable_" + cId, rule.selected);
					editor.putInt("pref_column_flags_" + cId, rule.flags);
					
					editor.putInt("pref_column_type_" + cId, rule.type);
					editor.putInt("pref_column_version_" + cId, rule.position);
					editor.putInt("pref_column_icon_" + cId + "_true", rule.groupId);
					editor.putInt("pref_column_icon_" + cId + "_false", rule.subgroupId);

				}
				//disable if type is 0				
				if (rule.type == 0){
					editor.putInt("pref_column_type_" + cId, 0);
					editor.putBoolean("pref_column_visible_" + cId, false);
					editor.putBoolean("pref_column_searchable_" + cId, false);
					update = true;
				}
				else {
					// Non-zero types are appended to the list if missing; removed types are not
					// taken out of it here.
					if (!colList.contains(displayId)) {
						colList.add(displayId);						
					}
				}								
			}
			// Commits the shared editor, including any edits already queued on it by the caller.
			if (update) editor.commit();
			// Writes the list only if the joined result differs from what was read.
			writeFieldList(preferences, "pref_column_list", editor, activeColumns, colList);
			syncColumns(context, preferences, editor);
		}

		public static FieldDescriptor setFieldCaption(int cId, String value) {
			FieldDescriptor rule = getFieldDescriptor(cId);
			rule.caption = value;
			return rule;
		}
		public static FieldDescriptor setFieldSelected(int cId, boolean value) {
			FieldDescriptor rule = getFieldDescriptor(cId);
			rule.selected = value;
			return rule;
		}
		public static FieldDescriptor setColumnMinCount(int cId, int value) {
			FieldDescriptor rule = getFieldDescriptor(cId);
			int oldMaxCount = rule.step;
			// The minimum is clamped to the current maximum: a step of 3 with a requested 5 stores
			// 3.
			rule.count = Math.min(value, oldMaxCount);
			return rule;
		}

		//Network

		
	public static boolean isNetworkAllowedBulk(Context context) {
		
		return isNetworkAllowed(context, AppInit.networkBulkSearch);
	}
	public static boolean isNetworkAllowedBackgroundSearch(Context context ) {
		return isNetworkAllowed(context, AppInit.networkBackgroundSearch);
	}
	public static boolean isNetworkAllowedBackground(Context context) {
		return isNetworkAllowed(context, AppInit.networkActionSearch);
	}
	
	private static boolean isNetworkAllowed(Context context, int networkSetting){
		// Roaming blocks every setting when the not-roaming option is on, before the setting is
		// looked at.
		if (networkNotRoaming && NetworkChecker.isRoaming(context)) return false;
		// 0 allows any connection, 1 Wi-Fi only, 2 mobile only, 3 never; any other value behaves
		// like 0.
		switch (networkSetting){
			case 0:
				return NetworkChecker.isConnected(context);
			case 1:
				return NetworkChecker.isWifi(context);
			case 2:
				return NetworkChecker.isMobile(context);
			case 3:					
				return false;
		}	
		return NetworkChecker.isConnected(context);
	}
	
	//----------------
	public static FieldDescriptor setFieldVisible(int cId, boolean value) {
		FieldDescriptor rule = getFieldDescriptor(cId);
		rule.enabled = value;
		return rule;
	}
	public static FieldDescriptor setColumnCount(int cId, int value) {
		FieldDescriptor rule = getFieldDescriptor(cId);
		rule.step = value;
		// Lowering the maximum also pulls the minimum down: count 4 with a new step of 2 becomes
		// 2.
		if (rule.count > value) rule.count = value; 
		return rule;
	}
	public static FieldDescriptor setColumnIcon(int cId, boolean forChecked, int value) {
		FieldDescriptor rule = getFieldDescriptor(cId);
		if (forChecked)
			rule.groupId = value;
		else 
			rule.subgroupId = value;
		return rule;
	}

	public static FieldDescriptor getFieldDescriptorFromString(String value) {
		try {
			return getFieldDescriptor(Integer.parseInt(value));
		} catch (Exception e) {
			// Text that is not a number maps to field 0.
			return getFieldDescriptor(0);
		}
	}

	public static FieldDescriptor getFieldDescriptor(int cId) {
		// The sign is dropped, so negative codes (used by getOptionText for the no case) resolve
		// to the same field.
		cId = Math.abs(cId);
		FieldDescriptor result = fieldDefinitions.get(cId);
		// An unknown id gets a blank, typeless descriptor that is also stored in fieldDefinitions,
		// so later lookups return the same object.
		return result == null ? createField(cId, "", 0, false, false) : result;
	}
	public static FieldDescriptor getOrCreateField(int cId, FieldDescriptor template) {
		FieldDescriptor result = fieldDefinitions.get(cId);
		if (result == null){
			// The template is copied, so changes to the live descriptor do not touch the built-in
			// array.
			result = new FieldDescriptor(template);
			fieldDefinitions.put(cId, result);
		}
		return result;
	}
	public static FieldDescriptor createField(int cId, String caption, int type, boolean enabled, boolean selected) {
		FieldDescriptor result = fieldDefinitions.get(cId);
		if (result == null){
			// Only inserts when missing; an existing descriptor is returned unchanged and the
			// arguments are ignored.
			result = new FieldDescriptor(cId, type, enabled, selected, 1, 0, 0, caption, 0);
			fieldDefinitions.put(cId, result);
		}
		return result;
	}
	
	
	
	
	//-------------Favourites---------------------
	
	private static Record loadFavourite(int itemIndex, Context context){
		// Reads the store on each call, so the returned entry reflects the last commit.
		return loadFavourite(itemIndex, getPreferences(context));
	}
	private static Record loadFavourite(int itemIndex, SharedPreferences pref){
		// Preference to field mapping: screen to flags, shelf id to timestamp, filter to count,
		// search text to label, random flag to dirty.
		Record favourite = getFavouriteEntry(itemIndex);
		
		favourite.flags = pref.getInt("pref_shelf_favourite_screen_" + itemIndex, 0);			
		favourite.timestamp = pref.getLong("pref_shelf_favourite_shelf_" + itemIndex, 0L);
		favourite.count = pref.getInt("pref_shelf_favourite_filter_" + itemIndex, 0);
		favourite.label = pref.getString("pref_shelf_favourite_search_" + itemIndex, "");
		favourite.dirty = pref.getBoolean("pref_shelf_favourite_random_" + itemIndex, false);
		
		return favourite;
	}
	
	
	public static Record getFavouriteEntry(int itemIndex){
		// The index must be 0 to 3; anything else throws ArrayIndexOutOfBoundsException.
		if (favourites[itemIndex] == null){
			favourites[itemIndex] = new Record();
			favourites[itemIndex].code = itemIndex;
		}
		return favourites[itemIndex];
	}
	
	
	public static void clearFavourite(Context context, int itemIndex) {
		// Clearing writes zeros, an empty search and not-random over the slot rather than removing
		// its keys.
		saveFavourite(context, itemIndex, 0, 0L, 0, false, "");
	}

	public static Record getFavourite(Context context, int itemIndex) {
		return loadFavourite(itemIndex, context);		
	}

//Field layout group

private static void loadFieldLayout(SharedPreferences preferences) {
	for (int i = 0; i < fieldLayoutItems.length; i++) {
		// Defaults come from FieldConstants.defaultLayoutItems per slot, with a column count of 1.
		fieldLayoutItems[i] = preferences.getInt("pref_field_layout_item_" + i, FieldConstants.defaultLayoutItems[i]);
		fieldLayoutColumns[i] = preferences.getInt("pref_field_layout_item_column_" + i, 1);
	}
	
}
public static void saveFieldLayout(Context context, int index, int value, int columnCount) {
	// The index must be 0 to 4, the length of both layout arrays.
	fieldLayoutItems[index] = value;
	fieldLayoutColumns[index] = columnCount;
	SharedPreferences preferences = getPreferences(context);
	SharedPreferences.Editor editor = preferences.edit();
	editor.putInt("pref_field_layout_item_" + index, value);
	editor.putInt("pref_field_layout_item_column_" + index, columnCount);
	editor.commit();
}

	private static void syncShelves(Context context, SharedPreferences preferences) {
		Logger.logInfo("INIT PREF", "sync shelves");
		ValueStore store = new ValueStore(context);
		List<Long> shelfIds = new ArrayList<Long>();
		// Shelf id 0 is always included so that it gets sort settings even though no row is
		// returned for it.
		shelfIds.add(Long.valueOf(0L));
		// Each row's _id is treated as a shelf id; the cursor and store are closed before the
		// settings are read.
		Cursor cursor = store.queryValuesByColumn(1);
		int columnIndex = cursor.getColumnIndex("_id");
		for (boolean hasRow = cursor.moveToFirst(); hasRow; hasRow = cursor.moveToNext()) {
			shelfIds.add(Long.valueOf(cursor.getLong(columnIndex)));
		}
		cursor.close();
		store.close();
		for (int i = 0; i < shelfIds.size(); i++) {
			loadShelfSort(preferences, shelfIds.get(i).longValue());
		}
	}

	public static String getColumnName(Context context, int cId) {
		switch (cId) {
			case 1:
				// Without a context each case returns a fixed English name; with one, the
				// translated resource.
				if (context == null) return "Shelf";
				return Language.getTranslation(context, ShelfAppResourceIds.nameof_shelf);
			case 2:
				if (context == null) return "Title";
				return Language.getTranslation(context, ShelfAppResourceIds.nameof_title);
			case 3:
				if (context == null) return "Date Added";
				return Language.getTranslation(context, ShelfAppResourceIds.nameof_added);
			case 4:
				if (context == null) return "Date Released";
				return Language.getTranslation(context, ShelfAppResourceIds.nameof_released);
			case 5:
				if (context == null) return "Image";
				return Language.getTranslation(context, ShelfAppResourceIds.nameof_image);
			case 6:
				if (context == null) return "Rating";
				return Language.getTranslation(context, ShelfAppResourceIds.nameof_rating);
			case 7:
				if (context == null) return "Owned";
				return Language.getTranslation(context, ShelfAppResourceIds.nameof_owned);
			case 8:
				if (context == null) return "Viewed";
				return Language.getTranslation(context, ShelfAppResourceIds.nameof_viewed);
			case 9:
				if (context == null) return "Wanted";
				return Language.getTranslation(context, ShelfAppResourceIds.nameof_wanted);
			case 10:
				if (context == null) return "Series";
				return Language.getTranslation(context, ShelfAppResourceIds.nameof_series);
			case 11:
				if (context == null) return "Code";
				return Language.getTranslation(context, ShelfAppResourceIds.nameof_code);
			case 12:
				if (context == null) return "Genre";
				return Language.getTranslation(context, ShelfAppResourceIds.nameof_genre);
			case 13:
				if (context == null) return "Format";
				return Language.getTranslation(context, ShelfAppResourceIds.nameof_format);
			case 14:
				if (context == null) return "Classification";
				return Language.getTranslation(context, ShelfAppResourceIds.nameof_classification);
			case 15:
				if (context == null) return "Contributor";
				return Language.getTranslation(context, ShelfAppResourceIds.nameof_contributors);
			case 16:
				if (context == null) return "Publisher";
				return Language.getTranslation(context, ShelfAppResourceIds.nameof_publisher);
			case 17:
				if (context == null) return "Description";
				return Language.getTranslation(context, ShelfAppResourceIds.nameof_description);
			case 18:
				if (context == null) return "Characters";
				return Language.getTranslation(context, ShelfAppResourceIds.nameof_characters);
			case 19:
				if (context == null) return "Artists";
				return Language.getTranslation(context, ShelfAppResourceIds.nameof_artists);
			case 20:
				if (context == null) return "Color";
				return Language.getTranslation(context, ShelfAppResourceIds.nameof_color);
			case 21:
				if (context == null) return "Loaned";
				return Language.getTranslation(context, ShelfAppResourceIds.nameof_loaned);
			case 22:
				if (context == null) return "Sequence";
				return Language.getTranslation(context, ShelfAppResourceIds.nameof_sequence);
			case 23:
				if (context == null) return "Date Viewed";
				return Language.getTranslation(context, ShelfAppResourceIds.nameof_dateviewed);
			case 24:
				if (context == null) return "Discs";
				return Language.getTranslation(context, ShelfAppResourceIds.nameof_discs);
			case 25:
				if (context == null) return "Tracks";
				return Language.getTranslation(context, ShelfAppResourceIds.nameof_tracks);
			case 26:
				if (context == null) return "Director";
				return Language.getTranslation(context, ShelfAppResourceIds.nameof_director);
			case 27:
				if (context == null) return "IMDB";
				return Language.getTranslation(context, ShelfAppResourceIds.nameof_imdb);
			case 28:
				if (context == null) return "Link";
				return Language.getTranslation(context, ShelfAppResourceIds.nameof_link);
			case 29:
				if (context == null) return "Duration";
				return Language.getTranslation(context, ShelfAppResourceIds.nameof_duration);
			case 99:
				if (context == null) return "List Marker";
				return Language.getTranslation(context, ShelfAppResourceIds.nameof_listmarker);
			default:
				// Ids without a name, including every custom column, come back as their number,
				// e.g. 105 gives "105".
				return "" + cId;
		}
	}
	
	public static void saveFavourite(Context context, int itemIndex, int mode, long shelfId, int shelfCount, boolean isRandom, String searchText) {
		SharedPreferences preferences = getPreferences(context);
		// The cached entry is loaded first so it can be updated in place after the commit.
		Record entry = loadFavourite(itemIndex, preferences);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("pref_shelf_favourite_screen_" + itemIndex, mode);
		editor.putLong("pref_shelf_favourite_shelf_" + itemIndex, shelfId);
		editor.putInt("pref_shelf_favourite_filter_" + itemIndex, shelfCount);
		editor.putString("pref_shelf_favourite_search_" + itemIndex, searchText);
		editor.putBoolean("pref_shelf_favourite_random_" + itemIndex, isRandom);
		editor.commit();
		 // Keeps the in-memory favourite equal to what was just written, using the same field
		 // mapping as loadFavourite.
		 entry.flags = mode;
		 entry.timestamp = shelfId;
		 entry.count = shelfCount;
		 entry.label = searchText;
		 entry.dirty = isRandom;
		
	}

	protected static void syncGdprConsent(SharedPreferences preferences) {
		AdManager.enabled = preferences.getBoolean("pref_gdpr_consent_given", false);
		AdManager.lastIds = preferences.getString("pref_gdpr_consent_date", "");					
	}


	public static String getOptionText(Context context, int colCode, String textValue){
		// Codes 0 and -2147483647 give no text, as does a disabled field or one with priority 0.
		if (colCode == 0 || colCode == -2147483647) return "";
		FieldDescriptor field = getFieldDescriptor(colCode);
		if (!field.enabled || field.priority == 0) return "";
		
		boolean useOnly = field.type == 3;
		// Field 21 with no value is described as a yes/no tag instead of a field value.
		if (field.priority == 21 && textValue.length() == 0) useOnly = true;
		
		String fieldOption = Language.getTranslation(context, ShelfAppResourceIds.opt_field_only);
		
		// Tag wording picks no for negative codes and yes otherwise; field wording is used for a
		// negative code or a non-empty value, else the field-only wording stays.
		if (useOnly) 
			fieldOption = colCode < 0 ? Language.getTranslation(context, ShelfAppResourceIds.opt_tagno) : Language.getTranslation(context, ShelfAppResourceIds.opt_tagyes);
		else  if (colCode < 0 || textValue.length() > 0)
			fieldOption = Language.getTranslation(context, ShelfAppResourceIds.opt_field);
		
		// The template may use {tag} or {field} for the caption and {value} for the value.
		fieldOption = fieldOption.replace("{tag}", field.caption).replace("{field}", field.caption);
		// An empty value is shown as the translated empty text, except for tag wording, where it
		// stays empty.
		textValue = (textValue.length() == 0 && !useOnly ) ? Language.getTranslation(context, ShelfAppResourceIds.txt_empty) : textValue;
		fieldOption = fieldOption.replace("{value}", textValue);
		
		return fieldOption;	
	}	
	

	public static String getSelectedColumnIds() {
		String result = "";
		for (int i = 0; i < columnIds.length; i++){
			FieldDescriptor rule = AppInit.getFieldDescriptor(columnIds[i]); 
			if (rule.selected && rule.enabled){
				// Comma-joined priorities of columns that are both searchable and visible, in
				// column order, e.g. "2,10,15".
				result += result.length() == 0 ? "" : ","; 
				result += rule.priority;
			}				
		}
		// With none selected, field 2 is used alone.
		return result.length() == 0 ? "2": result;
	}
	//EXPORT
	public static void setCustomExportFields(Context context, String value) {
		SharedPreferences preferences = getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("pref_custom_export_fields", value);				
		editor.commit();
		customExportFields = value;		
	}
	//SORT	for shelf
	public static int getShelfSortType(long idShelf) {
		// Negative shelf ids, or per-shelf sorting turned off, always use the global sort.
		if (idShelf < 0 || !AppInit.useShelfSort) return AppInit.sortItemType;	
		ItemInfo info = getShelfEntry(idShelf);
		// A shelf with no sort of its own (-1) falls back to the global sort; getShelfEntry never
		// returns null.
		return info != null && info.count != -1 ? info.count : AppInit.sortItemType;
	}
	public static void saveSortPrefs(Context context, int sortVal, long shelfId, String customValue) {
		SharedPreferences preferences = getPreferences(context);
		// Per-shelf sort is stored under the shelf's own keys; otherwise the global sort changes
		// and observers of the item URI are notified. The per-shelf path sends no notification.
		if (shelfId >= 0 && AppInit.useShelfSort) {
			saveShelfSort(context, shelfId, sortVal, customValue);
		} else {			
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("pref_sort_item", sortVal);
			editor.putString("pref_sort_item_custom", customValue);			
			editor.commit();
			sortItemType = sortVal;
			sortItemCustom = customValue;
			
			Uri itemUri = ShelfContentProvider.itemUri;
			context.getContentResolver().notifyChange(itemUri, null);
		}
		
	}
	private static String buildTitleSortExpression(String fieldExpression) {
		String exp = fieldExpression;
		// Each REPLACE removes the article with its trailing space everywhere in the value, not
		// only at the start: "The Cat" sorts as "Cat".
		exp = "REPLACE(" + exp + ",'The ','')";
		exp = "REPLACE(" + exp + ",'the ','')";
		exp = "REPLACE(" + exp + ",'A ','')";
		exp = "REPLACE(" + exp + ",'a ','')";
		return exp;
	}

	public static String[] getEditFieldsOrder(Context context) {
		
		return editFieldsOrder;
	}


	
	//---------------  shelf order ---------------
	public static String getSortClause(int sortVal, String customClause) {
		// Turns a sort mode into comma-separated field ids, with a trailing minus marking
		// descending and field 2 appended as the tie-breaker. Mode 1 gives "1,10,2", 10 gives
		// "10,2", -98 gives "15,4,2", 6 gives "6-,2" and 3 gives "3,2".
		String result = "";
		
		switch (sortVal) {
			case 1:
				result = "1,10"; 
				break;
			case 10:
				result = "10";
				break;
			case 22:
				result = "22";
				break;
			case -99:
				// -99 returns without the tie-breaker because its combined sort already ends on
				// the title.
				return "-99";
			case -98:
				result = "15,4";
				break;
			case -97:
				// A custom clause is returned as is; an empty one falls through and results in
				// "2".
				if (customClause.length() > 0) return customClause;
				break;
			default:	
				boolean defaultDirection = false;
				if (sortVal == 6) defaultDirection = true;
				// Only mode 6 sorts descending by default.
				result = "" + sortVal + (defaultDirection ? "-" : "");
			
		}
		// The tie-breaker is added after a comma, or alone when nothing came before it.
		result = (result.length() > 0 ? result + "," : "") + "2";
		return result;
	}
	public static String buildSortSql(ColumnConfig columnConfig, int sortVal, String customClause) {
		String commaClause = getSortClause(sortVal, customClause);
		// Guards against an empty clause so at least one sort column is produced.
		if (commaClause.length() == 0) commaClause = "2"; 
		// Resets the ColumnConfig's sort state, since the aliases are numbered from selectedIndex.
		columnConfig.itemNames = commaClause.split(",");
		columnConfig.selectedIds = new ArrayList<Integer>();
		columnConfig.selectedIndex = 0;
		String result = ""; 
		for (int i = 0; i < columnConfig.itemNames.length; i++){
			String itemVal = columnConfig.itemNames[i];
			boolean desc;
			int cId;
			try {	
				// A trailing minus marks descending and is stripped before parsing: "6-" gives id
				// 6, descending.
				desc  = itemVal.endsWith("-");
				if (itemVal.endsWith("-")) itemVal = itemVal.substring(0, itemVal.length() - 1);
				cId = Integer.parseInt(itemVal);
			}
			catch (Exception e){
				Logger.logDebug("SORT", "unrecognised sort col: " + itemVal);
				// Entries that are not numbers are logged and skipped.
				continue;
			}
			// Ids already added, including those a combined sort added, are skipped, so "2" after
			// -99 adds nothing.
			if (!columnConfig.selectedIds.contains(cId)) result += appendSortColumn(columnConfig, cId, desc);
		}
		// Each fragment starts with a comma; dropping the first gives e.g. "sort_1 desc,sort_2"
		// for "6-,2".
		if (result.startsWith(",")) result =  result.substring(1);
		return result;
	}
	private static String appendSortColumn(ColumnConfig columnConfig, int cId, boolean desc) {
		// Adds the select expressions for one sort id and returns its ORDER BY fragment. In a
		// column name from groupName, # is replaced by the field id and $ by 0, falling back to 1
		// when the 0 name is not already in titles. Joined names are recorded in titles or keys,
		// and the ids used are recorded in selectedIds.
		String highlow = desc ? " desc" : "";
		String columnName;
		String altName;
		String exp;
		//sequence sort
		if (cId == 22) {
			// Field 22 sorts by its numeric value, with null or empty values treated as 0.
			columnName = columnConfig.groupName.replace("#", "" + 22).replace("$", "0");			
			if (!columnConfig.titles.contains(columnName)) columnName = columnConfig.groupName.replace("#", "" + 22).replace("$", "1");			
			if (!columnConfig.titles.contains(columnName)) columnConfig.titles.add(columnName);
			columnConfig.selectedIds.add(22);
			columnConfig.selectedIds.add(22);
			// Both the numeric value of field 22 and its fallback use the sortField prefix.
			return "" + addSortAlias(columnConfig, defaultIfEmpty(columnConfig.sortField + columnName + ".value_numeric", "0", "0"), highlow, "sort_");
		}
		//contributor then release date
		if (cId == -98) {
			// Combined sort: contributor text (field 15) through filterText, then release date
			// text (field 4).
			columnConfig.selectedIds.add(cId);
			columnName = columnConfig.groupName.replace("#", "" + 15).replace("$", "0");			
			if (!columnConfig.titles.contains(columnName)) columnName = columnConfig.groupName.replace("#", "" + 15).replace("$", "1");			
			if (!columnConfig.titles.contains(columnName)) {
				columnConfig.titles.add(columnName);
				if (!columnConfig.keys.contains(columnName)) columnConfig.keys.add(columnName);
			}
			columnConfig.selectedIds.add(15);
			exp = "" + addSortAlias(columnConfig, columnConfig.filterText + columnName + ".value_text", highlow, "sort_");
			altName = columnConfig.groupName.replace("#", "" + 4).replace("$", "0");			
			if (!columnConfig.titles.contains(altName)) altName = columnConfig.groupName.replace("#", "" + 4).replace("$", "1");			
			if (!columnConfig.titles.contains(altName)) columnConfig.titles.add(altName);
			columnConfig.selectedIds.add(4);
			return exp + addSortAlias(columnConfig, columnConfig.sortField + altName + ".value_text", highlow, "sort_");
		}
		//series title (or title), series number, then title
		if (cId == -99) {
			columnConfig.selectedIds.add(cId);
			columnConfig.selectedIds.add(10);
			columnName = columnConfig.groupName.replace("#", "" + 10).replace("$", "0");			
			if (!columnConfig.titles.contains(columnName)) columnName = columnConfig.groupName.replace("#", "" + 10).replace("$", "1");			
			if (!columnConfig.titles.contains(columnName)) {
				columnConfig.titles.add(columnName);
				if (!columnConfig.keys.contains(columnName)) columnConfig.keys.add(columnName);
			}
			columnConfig.selectedIds.add(2);
			altName = columnConfig.groupName.replace("#", "" + 2).replace("$", "0");			
			if (!columnConfig.titles.contains(altName)) altName = columnConfig.groupName.replace("#", "" + 2).replace("$", "1");			
			if (!columnConfig.titles.contains(altName)) columnConfig.titles.add(altName);
			// Combined sort on three keys: the series text or, when null, the title, with articles
			// removed; then the series number, with empty values as 0; then the title with
			// articles removed. These expressions always use the $ = 1 names.
			exp = "" + addSortAlias(columnConfig, buildTitleSortExpression("IFNULL(" + columnConfig.filterText + columnConfig.groupName.replace("#", "10").replace("$", "1") + ".value_text," + columnConfig.sortField + columnConfig.groupName.replace("#", "2").replace("$", "1") + ".value_text)"), highlow, "sort_");
			exp += addSortAlias(columnConfig, defaultIfEmpty(columnConfig.sortField + columnConfig.groupName.replace("#", "10").replace("$", "1") + ".value_numeric", "0", "0"), highlow, "sort_");
			return exp + addSortAlias(columnConfig, buildTitleSortExpression(columnConfig.sortField + columnConfig.groupName.replace("#", "2").replace("$", "1") + ".value_text"), highlow, "sort_");
		}
	
		//use existing
		if (fieldDefinitions.containsKey(cId)) {
			FieldDescriptor rule = fieldDefinitions.get(cId);

			// The $ = 0 name is preferred only if it is already in titles.
			columnName =  columnConfig.groupName.replace("#", "" + rule.priority).replace("$", "0");			
			if (!columnConfig.titles.contains(columnName)) 
				columnName =  columnConfig.groupName.replace("#", "" + rule.priority).replace("$", "1");			
				
			// Text sort for types 1, 5, 11, 12 and 13; numeric sort for types 2, 3 and 7; text
			// then numeric for type 14; text through filterText for 21, plus numeric for 22; any
			// other type cannot be sorted.
			switch (rule.type){
				case 1:
				case 5:
				case 11:
				case 12:
				case 13:
					if (!columnConfig.titles.contains(columnName)) columnConfig.titles.add(columnName);
					// Adds the column to titles if missing, then sorts by its text value.
					exp = "" + addSortAlias(columnConfig, columnConfig.sortField + columnName + ".value_text", highlow, "sort_");	
					break;
				case 2:
				case 3:
				case 7:
					if (!columnConfig.titles.contains(columnName)) columnConfig.titles.add(columnName);
					exp = "" + addSortAlias(columnConfig, columnConfig.sortField + columnName + ".value_numeric", highlow, "sort_");
					break;	
				case 14:
					if (!columnConfig.titles.contains(columnName)) columnConfig.titles.add(columnName);
					exp = "" + addSortAlias(columnConfig, columnConfig.sortField + columnName + ".value_text", highlow, "sort_");
					// The numeric part compares null or empty values as the string '0'.
					exp += addSortAlias(columnConfig, defaultIfEmpty(columnConfig.sortField + columnName + ".value_numeric", "'0'", "'0'"), highlow, "sort_");
					break;
				case 21:
					// Types 21 and 22 go into keys instead of titles and read the text through
					// filterText.
					if (!columnConfig.keys.contains(columnName)) columnConfig.keys.add(columnName);
					exp = "" + addSortAlias(columnConfig, columnConfig.filterText + columnName + ".value_text", highlow, "sort_");
					break;
				case 22:
					if (!columnConfig.keys.contains(columnName)) columnConfig.keys.add(columnName);
					exp = "" + addSortAlias(columnConfig, columnConfig.filterText + columnName + ".value_text", highlow, "sort_");
					exp += addSortAlias(columnConfig, defaultIfEmpty(columnConfig.sortField + columnName + ".value_numeric", "'0'", "'0'"), highlow, "sort_");
					break;
				default:
					// An empty fragment leaves the id out of selectedIds, so a later entry with
					// the same id is tried again.
					exp = "";
					break;
			}
			
			// The id is recorded only when a fragment was produced.
			if (exp.length() > 0){
				columnConfig.selectedIds.add(cId);
				return exp;
			}
		}
				
	return "";
	}
	private static String addSortAlias(ColumnConfig columnConfig, String columnName, String highlow, String keyPrefix) {
		// Numbers aliases from 1 for each buildSortSql call: the first added expression becomes
		// "expr AS sort_1", and the returned fragment is ",sort_1" plus " desc" when descending.
		columnConfig.selectedIndex ++;
		String key = keyPrefix + columnConfig.selectedIndex;
		columnConfig.ids.add(columnName + " AS " + key);
		return "," + key + highlow;
	}
	// replaces null or empty values of the expression with the given default
	private static String defaultIfEmpty(String expression, String nullValue, String defaultValue) {
		// Null compares as the given null value, so both null and an empty string map to the
		// default; any other value passes through.
		return "(CASE WHEN IFNULL(" + expression + "," + nullValue + ") = " + nullValue + " THEN " + defaultValue + " WHEN " + expression + "='' THEN " + defaultValue
				+ " ELSE " + expression + " END)";
	}
	

	/**
	 * ItemInfo fields hold the shelf settings: count is the sort mode (-1 when unset), title is the
	 * custom clause and sortIndex is the view mode (-2 when unset).
	 */
	private static void loadShelfSort(SharedPreferences preferences, long idShelf) {
		// The entry is created if missing, then all three values are overwritten from the store,
		// so a missing key resets the entry to its unset marker.
		ItemInfo entry = getShelfEntry(idShelf);
		int shelfSortMode = preferences.getInt("pref_shelf_sort_" + idShelf, -1);
		String shelfSortText = preferences.getString("pref_shelf_sort_custom_" + idShelf, "");	
		int shelfViewMode = preferences.getInt("pref_shelf_view_" + idShelf, -2);
		entry.count = shelfSortMode;
		entry.title = shelfSortText;
		entry.sortIndex = shelfViewMode;
	}

	private static ItemInfo getShelfEntry(long idShelf) {
		ItemInfo result;
		if (shelfSortSettings.containsKey(idShelf))
			result = shelfSortSettings.get(idShelf);
		else {
			result = new ItemInfo(idShelf);
			result.count = -1; // no sort of its own: the global sort
			shelfSortSettings.put(idShelf, result);
		}
		return result;
	}
	public static void saveShelfSort(Context context, long idShelf, int sortType, String customClause) {
		ItemInfo entry = getShelfEntry(idShelf);
		// The in-memory entry is updated before the commit, so reads see the new sort even if the
		// commit fails.
		entry.count = sortType;
		entry.title = customClause;

		SharedPreferences preferences = getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("pref_shelf_sort_" + idShelf, sortType);
		editor.putString("pref_shelf_sort_custom_" + idShelf, customClause);
		editor.commit();	
		
	}
	public static void saveShelfView(Context context, long idShelf, int viewMode) {
		ItemInfo entry = getShelfEntry(idShelf);
		entry.sortIndex = viewMode;
		
		SharedPreferences preferences = getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("pref_shelf_view_" + idShelf, viewMode);
		editor.commit();	
	}
	public static int getShelfViewMode(long idShelf) {
		// With per-shelf settings off, every shelf uses the global grid size.
		if (!useShelfSort) return AppInit.gridSize;	
		ItemInfo entry = getShelfEntry(idShelf);
		// Any negative stored mode, including the unset -2, falls back to the global grid size.
		return (entry == null || entry.sortIndex < 0) ? AppInit.gridSize : entry.sortIndex;
	}
	public static String getShelfSortCustom(long idShelf) {
		if (idShelf < 0 || !AppInit.useShelfSort) return AppInit.sortItemCustom;
		ItemInfo entry = getShelfEntry(idShelf);
		return entry == null || entry.title == null || entry.title.length() <= 0 ? AppInit.sortItemCustom : entry.title;
	}
	public static int getShelfViewSetting(long idShelf) {
		// Returns -1 when per-shelf settings are off or the shelf has no stored view; other
		// negative values pass through.
		if (!useShelfSort) return -1;	
		ItemInfo entry = getShelfEntry(idShelf);
		return entry == null || entry.sortIndex == -2 ? -1 : entry.sortIndex;
	}

	
	private static int decrementNewVersionMsgCount(Context context, SharedPreferences preferences) {
		SharedPreferences.Editor editor = preferences.edit();
		// Counts down 4, 3, 2, 1, 0 and wraps: a stored 0 becomes 4, a stored 1 becomes 0. The new
		// count is committed and returned.
		int msgCount = preferences.getInt("pref_new_version_msg_displayed", 0);
		if (msgCount > 0)
			msgCount--;
		else
			msgCount = 4;
		
		editor.putInt("pref_new_version_msg_displayed", msgCount);
		editor.commit();
		
		return msgCount;
	}


	public static boolean shouldShowVersionMessage(Context context, boolean isTest) {			
		SharedPreferences preferences = getPreferences(context);						
		// Expects text of the form #code#...; anything not starting with # never shows a message.
		String verInfo = preferences.getString("pref_vi", "");
		if (!verInfo.startsWith("#")) return false;
		
		// The number is read between the first # and the next one: "#120#x" gives 120. A missing
		// second # or text that is not a number leaves it at 0.
		int dotIndex = verInfo.indexOf("#", 1);
		int verCode = 0;
		if (dotIndex > 0) {
			try {
				verCode = Integer.parseInt(verInfo.substring(1, dotIndex));
			}
			catch (Exception e){	}
		}
		
		// No message unless the stored code is newer than the running version, or isTest is set.
		if (verCode <= AppConfig.versionCode && !isTest) return false;
		
		// When due, it shows on one call in five: only when the countdown reaches 0. isTest shows
		// it at once and leaves the count untouched.
		return isTest || decrementNewVersionMsgCount(context, preferences) <= 0;
	}
	private static void updateColumnCount(SharedPreferences preferences, SharedPreferences.Editor editor, int fieldId, FieldDescriptor[] fields) {
		// Looks up the built-in definition by priority; ids without one are left alone.
		FieldDescriptor colDef = null;
		for (FieldDescriptor def : fields){
			if (def.priority == fieldId) {
				colDef = def;
				break;
			}
		}
		if (colDef == null) return;
		
		int userCount = preferences.getInt("pref_column_count_" + fieldId, 0);
		// Only a stored count between 1 and step-1 is raised: step 3 with a stored 1 becomes 3,
		// and the minimum becomes min(step, count). A missing count (0) is not touched.
		if (userCount > 0 && userCount < colDef.step) {
			editor.putInt("pref_column_count_" + fieldId, colDef.step);
			editor.putInt("pref_column_mincount_" + fieldId, Math.min(colDef.step, colDef.count));
		}		
	}
	
	private static void vacuumDatabase(ItemDatabase2 mainDbHelper) {		
		try{
			// Any failure is logged; the helper is closed in every case, so the caller must not
			// reuse it.
			mainDbHelper.runMaintenance();
		}
		catch (Exception e)	{
			Logger.logVerbose("DB VACUUM", "Error: " + e.getMessage());
		}
		finally{
			if (mainDbHelper != null) mainDbHelper.close();
		}
	}

	// runs database maintenance when forced or when the last run is more than 72 hours ago
	public static void checkVacuum(SharedPreferences preferences, Context context, boolean force, boolean inBackground) {
		// Maintenance runs when forced, when no date is stored, when the stored date cannot be
		// parsed, or when the last run was 72 hours or more ago.
		String lastVacuum = null;
		try {
			if (preferences == null) preferences = getPreferences(context);
			lastVacuum = preferences.getString("pref_vacuum_date", "");
		} catch (Exception e) { }
		Calendar nextVacuum = Calendar.getInstance();
		// Starting one second in the past makes the check pass when no date was read or parsing
		// failed.
		nextVacuum.add(Calendar.SECOND, -1);
		Calendar now = Calendar.getInstance();
		final ItemDatabase2 store;
		try {
			if (lastVacuum != null && lastVacuum.length() > 0) {
				try {
					nextVacuum.setTime(DateFormats.dateTimeFormat.parse(lastVacuum));
					// Due 72 hours after the last run: a run at hour 0 is next due after hour 72.
					nextVacuum.add(Calendar.HOUR, 72);
				} catch (Exception e) { }
			}
			// Returns early when not yet due and not forced.
			if (!nextVacuum.before(now) && !force) return;
			String nowText = DateFormats.dateTimeFormat.format(now.getTime());
			// The date is saved before the run starts, so a failed or still-running maintenance is
			// not retried for another 72 hours.
			if (preferences != null) {
				try {
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("pref_vacuum_date", nowText);
					editor.commit();
				} catch (Exception e) { }
			}
			// Opening the database is inside the try; a failure here is logged and nothing runs.
			store = new ItemDatabase2(context);
			// In the background the thread owns the helper and closes it when done; this method
			// returns at once.
			if (inBackground) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							vacuumDatabase(store);
						} catch (Exception e) { }
					}
				}).start();
				return;
			}
		} catch (Exception e) {
			Logger.logVerbose("DB VACUUM CHECK", "error: " + e.getMessage());
			return;
		}
		try {
			vacuumDatabase(store);
		} catch (Exception e) { }
	}


	public static void setAltSdcardFolder(Context context, String newValue) {
		// Null is treated as empty; non-empty input is trimmed and normalized before saving.
		if (newValue == null) newValue = "";
		newValue = newValue.trim();
		if (newValue.length() >= 1) newValue = StringUtils.normalizeFolder(newValue);
		SharedPreferences preferences = getPreferences(context);		
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("pref_alt_sdcard_folder", newValue);								
		editor.commit();
		
		altSdcardFolder = newValue;
		// Applies the new folder to FileCache and the storage paths without creating folders.
		refreshSettings(context, false);
	}


	private static void syncColumns(Context context, SharedPreferences preferences, SharedPreferences.Editor editor) {
		//columns
		Logger.logInfo("INIT PREF", "sync columns");
		// Rebuilds columnIds and columnNames from pref_column_list and refreshes each field's
		// descriptor from its per-column keys. A leading comma is dropped so the split does not
		// start with an empty entry.
		String colList = preferences.getString("pref_column_list", FieldConstants.defaultColumnList);
		if (colList.startsWith(",")) colList = colList.substring(1);
		String[] cols = colList.split(",");
		// Arrays are sized to the split count; empty entries are skipped and keep the array's
		// default value in their slots.
		columnIds = new int[cols.length];
		columnNames = new String[cols.length];
		for (int i = 0; i < cols.length; i++){
			// Text that is not a number (other than empty) makes Integer.parseInt throw, which
			// aborts the sync.
			if (cols[i].length() == 0) continue;
			int cId = Integer.parseInt(cols[i]);
			columnIds[i] = cId;
			columnNames[i] = "" + cId;
			FieldDescriptor rule = getFieldDescriptor(cId);
			//common props
			rule.caption = preferences.getString("pref_column_name_" + cId, rule.caption);
			rule.enabled = preferences.getBoolean("pref_column_visible_" + cId, true);
			rule.selected = preferences.getBoolean("pref_column_searchable_" + cId, rule.selected);
			//custom or updated props
			if (cId >= 100){	
				rule.type = preferences.getInt("pref_column_type_" + cId, rule.type);			 
				rule.flags = preferences.getInt("pref_column_flags_" + cId, rule.flags);
				//fix existing date fields with missing 0x40  flag 
				if (rule.type == 3) {
					if ((rule.flags & 0x40) == 0) rule.flags = rule.flags | 0x40;
				}
				else {
					if ((rule.flags & 0x40) != 0) rule.flags = rule.flags ^ 0x40;
				}
			}
			else {
				// Built-in fields not meant for any of the app's shelf types are disabled.
				if (!rule.containsAnyIndex(AppPrefs.shelfTypes)){
					rule.type = 0;
					rule.enabled = false;
					rule.selected = false;
				}
				// A built-in field without a caption gets its localized name in lower case.
				if (rule.caption == null || rule.caption.length() == 0){
					for (int k = 0; k < columnIds.length; k++){
						if (columnIds[k] == rule.priority) {
							rule.caption = getColumnName(context, rule.priority).toLowerCase();
							break;
						}
					}
				}				
			}
			// A step of 0 or less is raised to 1 before the stored count, if any, replaces it.
			if (rule.step <= 0) rule.step = 1;
			rule.step = preferences.getInt("pref_column_count_" + cId, rule.step);
			rule.count = preferences.getInt("pref_column_mincount_" + cId, rule.count);
			rule.groupId = preferences.getInt("pref_column_icon_" + cId + "_true", rule.groupId);
			rule.subgroupId = preferences.getInt("pref_column_icon_" + cId + "_false", rule.subgroupId); 			
			// Derived values are recomputed after all stored fields are applied.
			rule.computeCategory();
		}
		//set colunn list saved in pref
		syncEditFieldsOrder(preferences, editor);		
	}
	
	
	public static void syncDefaultColumnList(SharedPreferences preferences) {
		// Uses the default list as the custom order, so the edit order is rewritten to match it.
		syncColumnList(preferences, FieldConstants.defaultColumnList);
	}


	private static void parseItemBuyLinks() {
		// Applies stored edit commands to the web lookup list. Entries are split on the entry
		// separator, then each entry is split into rows.
		if (itemBuyRaw == null || itemBuyRaw.length() == 0) return;
		String[] parts = itemBuyRaw.split(Pattern.quote("[|-U-|]")); 
		
		for (int i = 0; i < parts.length; i++) {
			String fieldValue = parts[i];
			// Empty entries and entries starting with --INF-- are skipped, as are entries with
			// fewer than two rows.
			if (fieldValue.length() == 0 || fieldValue.startsWith("--INF--")) continue;
			//check if rule has enough rows			
			String [] rows = fieldValue.split(Pattern.quote("[|-V-|]"));
			if (rows.length < 2) continue;
			
			if (rows[0].equalsIgnoreCase("VVV")){
				rows[1].trim().toLowerCase();
			} 
			else {
				// The second row names the link by rawType, compared without regard to case.
				RecordLine linkRule = AppInit.findLookupLink(webLookupLinks, rows[1]);
				if (rows[0].equalsIgnoreCase("DEL")){
					if (linkRule != null) webLookupLinks.remove(linkRule);
				}
				else if (rows[0].equalsIgnoreCase("ADD") || rows[0].equalsIgnoreCase("UPD")){
					// ADD and UPD both replace any existing link with the one parsed from the
					// third row; if parsing fails, the old link is still removed.
					if (rows.length >= 3){
						if (linkRule != null) webLookupLinks.remove(linkRule);
						linkRule = new RecordLine();
						if (linkRule.parseLine(rows[2]))    webLookupLinks.add(linkRule);
					}					
				}
			}
		}

	}
	
	

	public static void setAltSdcardPath(Context context, String newValue) {
		if (newValue == null) newValue = "";
		newValue = newValue.trim();
		// Input shorter than two characters is not normalized; anything three characters or
		// shorter after normalizing is cleared, so "/a/" stores an empty path.
		if (newValue.length() > 1) newValue = StringUtils.normalizePath(newValue, false);
		if (newValue.length() <= 3) newValue = "";
		SharedPreferences preferences = getPreferences(context);		
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("pref_alt_sdcard_path", newValue);								
		editor.commit();
		
		altSdcardPath = newValue;
		refreshSettings(context, false);
	}


	public static boolean isColumnNameSelected(String colName) {
		// Case-insensitive match against columnNames, which hold the column ids as text.
		for (int i = 0; i < columnNames.length; i ++){
			if (columnNames[i].equalsIgnoreCase(colName)) return true;
		}
		return false;
	}


	public static boolean isColumnIdSelected(int id) {
		for (int i = 0; i < columnIds.length; i ++){
			if (columnIds[i] == id) return true;			
		}
		return false;
	}
	

	public static int indexOfLookupLink(List<RecordLine> webLookupLinks, String name) {
		for (int i = 0; i < webLookupLinks.size(); i++) {
			RecordLine linkRule = webLookupLinks.get(i);
			
			// Case-insensitive match on rawType; returns the first index, or -1 when none matches.
			if (linkRule.rawType.equalsIgnoreCase(name)) return i;
		}
		return -1;
	}
	public static void syncColumnList(SharedPreferences preferences, String colList) {
		// colList is used as the custom order; a null editor lets the write open its own.
		saveEditFieldsOrder(preferences, null, colList);		
	}
	private static void syncEditFieldsOrder(SharedPreferences preferences, SharedPreferences.Editor editor){
		// An empty stored order makes the active column list the order.
		String customOrder = preferences.getString("pref_edit_fields_order", "");
		saveEditFieldsOrder(preferences, editor, customOrder);		
	}
	
	// appends custom columns (ids above 100) that are defined but missing from the column list
	private static void addLastColumnToList(SharedPreferences preferences, SharedPreferences.Editor editor){
		String activeColumns = preferences.getString("pref_column_list", FieldConstants.defaultColumnList);
		// Walks custom ids upward from 101 and stops at the first id with no stored name; ids
		// already active or with type 0 are skipped.
		for (int i = 100; ++i >= 0;){
			if (isColumnIdSelected(i)) continue;
			String colTitle = preferences.getString("pref_column_name_" + i, "");
			if (colTitle == null || colTitle.length() == 0) break;
			int colType = preferences.getInt("pref_column_type_" + i, 0);
			if (colType == 0) continue;			
			activeColumns += "," + i;			
		}
		// Only queued on the editor; the caller's commit writes it.
		editor.putString("pref_column_list", activeColumns);
	}
	
	public static void setActionBarEnabled(Context context, boolean value){
		SharedPreferences preferences = getPreferences(context);		
		// Turning the action bar on or off also clears the upgrade prompt flag, in memory and in
		// the store.
		actionBar = value;
		actionBarUpgrade = false;
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("pref_action_bar", value);
		editor.putBoolean("pref_action_bar_upgrade", false);
		editor.commit();
	}

	public static void clearOldCustomPrefs(Context context, int maxColumnId){
		SharedPreferences preferences; 
		try{
			preferences = getPreferences(context);			
		}
		catch(Exception e){
			return;
		}
		
		Logger.logInfo("INIT PREF", "clear old custom prefs");
		
		SharedPreferences.Editor editor = preferences.edit();

		// Marks every custom column above maxColumnId as type 0, stopping at the first id with no
		// stored name; the names themselves are kept.
		for (int i = maxColumnId + 1; ; i++) {
			String colTitle = preferences.getString("pref_column_name_" + i, "");
			if (colTitle == null || colTitle.length() == 0) break;
			
			editor.putInt("pref_column_type_" + i, 0);
		}		
		editor.commit();
		
	}

	public static void setTreeUri(Context context, String newValue) {
		if (newValue == null) newValue = "";
		newValue = newValue.trim();
		SharedPreferences preferences = getPreferences(context);		
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("pref_tree_uri", newValue);								
		editor.commit();		
	}


	public static int addCustomColumn(Context context, SharedPreferences preferences, String colName, int colType, int maxCount, int minCount, int fieldId) throws Exception {
		// A null name or type 0 adds nothing and returns 0.
		if (colName == null || colType == 0) return 0;
		
		int cId = fieldId;
		// A non-positive fieldId takes the next id after the largest active one, never below 101:
		// active {1, 2, 105} gives 106 and {1, 2} gives 101.
		if (cId <= 0) {
			for (int i = 0; i < columnIds.length; i++) if (columnIds[i] > cId) cId = columnIds[i];
			if (cId < 100) cId = 100; 
			cId ++;
		}
		
		
		SharedPreferences.Editor editor = preferences.edit();
		
		String activeColumns = preferences.getString("pref_column_list", FieldConstants.defaultColumnList);
		// Ensures a separator before the new id, so "1,2" becomes "1,2,106".
		if (!activeColumns.endsWith(",")) activeColumns += ",";
		editor.putString("pref_column_list", activeColumns + cId);
		
		
		// Flags by type: 3 gets 88 (0x40 | 0x18), types 1, 2, 6 and 7 get 0x18, type 13 gets 8,
		// and the rest 0.
		int colFlags = 0;
		if (colType == 3) colFlags = 88;
		if (colType == 1) colFlags = colFlags | 0x18;
		if (colType == 7) colFlags = colFlags | 0x18;
		if (colType == 6) colFlags = colFlags | 0x18;
		if (colType == 2) colFlags = colFlags | 0x18;
		if (colType == 13) colFlags = colFlags | 8;
		
		editor.putInt("pref_column_type_" + cId, colType);
		editor.putString("pref_column_name_" + cId, colName);
		editor.putBoolean("pref_column_visible_" + cId, true);
		editor.putBoolean("pref_column_searchable_" + cId, false);
		editor.putInt("pref_column_count_" + cId, maxCount);
		editor.putInt("pref_column_mincount_" + cId, minCount);
		editor.putInt("pref_column_flags_" + cId, colFlags);
		
		editor.commit();
		
		// Reloads the column tables from the store so the new column is immediately active.
		syncColumns(context, preferences, editor);
		
		return cId;
	}

	public static void setAltBackupPath(Context context, String newValue) {
		if (newValue == null) newValue = "";
		newValue = newValue.trim();
		// Only non-empty input is normalized; the stored value is used as the alternative backup
		// path.
		if (newValue.length() > 0) newValue = StringUtils.normalizePath(newValue, false);
		SharedPreferences.Editor editor = getPreferences(context).edit();
		editor.putString("pref_alt_backup_path", newValue);
		editor.commit();
		altBackupPath = newValue;
	}

	public static void refreshSettings(Context context, boolean prepareFolders) {
		// Reapplies stored paths to FileCache and the cache path; folders are created only when
		// asked.
		syncUtilityPaths();
		syncPathPrefs(context);
		if (prepareFolders) {
			backupDatabase(context);
			cleanStoragePaths();
		}
	}
	
	//
	private static void saveEditFieldsOrder(SharedPreferences preferences, SharedPreferences.Editor editor, String customOrder) {
		if (customOrder == null) customOrder = "";
		String activeColumns = preferences.getString("pref_column_list", FieldConstants.defaultColumnList);
		
		// Builds the edit order: ids from the custom order (or the active list when it is empty)
		// that are active columns come first, then missing active ids, then any other column ids.
		// Custom "2,10" with active "1,2,10,15" gives "2,10,1,15".
		ArrayList<String> shelfList = StringUtils.splitList(customOrder.length() == 0 ? activeColumns : customOrder);

		ArrayList<String> activeList = StringUtils.splitList(activeColumns);		
		ArrayList<String> changedColumns = new ArrayList<String>();
		for (int i = 0; i < shelfList.size(); i++) {
			String key = shelfList.get(i);
			// Ids no longer in the column list are dropped from the custom order.
			if (isColumnNameSelected(key)) changedColumns.add(key);
		}
		//add missing
		for (int i = 0; i < activeList.size(); i++) {
			// Active ids absent from the custom order are appended in list order.
			String key = activeList.get(i);
			if (changedColumns.contains(key)) continue;
			changedColumns.add(key);
		}
		for (int i = 0; i < columnNames.length; i++) {
			// Catches column ids present in columnNames but not yet in the active list.
			String key = columnNames[i];
			if (changedColumns.contains(key)) continue;
			changedColumns.add(key);
		}
		
		// The stored order changes only when the result differs from the custom order read.
		String updatedOrder = writeFieldList(preferences, "pref_edit_fields_order", editor, customOrder, changedColumns);
		editFieldsOrder = StringUtils.splitToArray(updatedOrder);
	}
	private static String writeFieldList(SharedPreferences preferences, String prefId, SharedPreferences.Editor editor, String currentOrder, ArrayList<String> changedColumns) {
		String updated = "";
		for (int i = 0; i < changedColumns.size(); i++) {
			// Joins with commas: ["2", "10"] gives "2,10".
			if (i != 0) updated += ",";
			updated += changedColumns.get(i);
		}
		// Skips the write when the result is empty or equal, ignoring case, to the current value.
		if (updated.length() > 0 && !updated.equalsIgnoreCase(currentOrder)){
			// When the caller passed an editor, this commit also writes everything else queued on
			// it.
			if (editor == null) editor = preferences.edit();
			editor.putString(prefId, updated);
			Logger.logInfo("Settings", "Updated field list " + prefId + ": " + updated + " (" + currentOrder + ")");
			editor.commit();
		}		
		return updated;
	}
	
	//-----------------
	public static void loadLookupPrefs(SharedPreferences preferences) {
		// Both raw values are cleaned, and the link lists are then rebuilt from defaults plus
		// these edits.
		codeLookupRaw = cleanLookupPref(preferences, "pref_code_lookup_uri");
		itemBuyRaw = cleanLookupPref(preferences, "pref_item_buy_uri");
		
		// The rebuild is forced, so links are rebuilt even when both lists already have entries.
		AppInit.initLookupLinks(true, null);
		
	}
	public static String cleanLookupPref(SharedPreferences preferences, String keyName){
		String result = "";
		String pref = preferences.getString(keyName, "");

		// A stored value is kept only if empty or starting with --INF--; any other value is
		// replaced by empty.
		if (pref.length() <= 0 || pref.startsWith("--INF--")) result = pref; 
		
		// The cleaned value is written back only when it changed.
		if (!pref.equalsIgnoreCase(result)){
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(keyName, result);
			editor.commit();	
		}
		return result;
	}
	public static void reloadLookupLinks(boolean force) {
		AppInit.initLookupLinks(force, null);
	}
	public static void initLookupLinks(boolean force, List<RecordLine> currentSettingsLinks){
		// Without force, the lists are rebuilt only if either one is empty.
		boolean doInit = codeLookupLinks.size() > 0 && webLookupLinks.size() > 0 && !force;
		
		if (doInit) return;			
		Logger.logInfo("INIT PREF", "initialize links");

		// Rebuild order: code defaults, code edits from codeLookupRaw, the caller's settings
		// links, web defaults, then web edits from itemBuyRaw.
		codeLookupLinks.clear();
		webLookupLinks.clear();
		//code parsers
		String defValues = SearchSourceConfig.buildSearchSources();
		// Defaults are split on the item separator, and each part is parsed into a link; parts
		// that fail to parse or carry the delete mark are dropped.
		String[] links = defValues.split(Pattern.quote("[|-X-|]")); 
		if (links.length > 0)
		{
			for (int i = 0; i < links.length; i++) {
				RecordLine linkRule = new RecordLine();
				// Parsed defaults marked for deletion are not added.
				if (linkRule.parseLine(links[i]) && !linkRule.pcDelete) codeLookupLinks.add(linkRule);
			}
		}
		Logger.logDebug("INIT PREF", "code lookup init * " + codeLookupLinks.size());
		// Applies the stored code edits to the code list just built.
		parseWebLookupLinks();
		// Each caller link replaces the link with the same rawType at the same index, or removes
		// it when marked for deletion; links with no match are not added.
		if (currentSettingsLinks != null){
			ArrayList<RecordLine> tempSettings = new ArrayList<RecordLine>();
			tempSettings.addAll(currentSettingsLinks);
			//synch settings item if changed
			for (int i = 0; i < tempSettings.size(); i++) {
				RecordLine linkRule = tempSettings.get(i);
				int index = AppInit.indexOfLookupLink(codeLookupLinks, linkRule.rawType);
				if (index >= 0){
					// The link is removed and the replacement inserted at the same index, so list
					// order is kept.
					codeLookupLinks.remove(index);
					if (!linkRule.pcDelete) codeLookupLinks.add(index, linkRule);
				}				
			}
		}
		
		//web links
		defValues = FieldIds.getRawText();
		// Web defaults are split the same way; every link that parses is added.
		links = defValues.split(Pattern.quote("[|-X-|]")); 
		if (links.length > 0)
		{
			for (int i = 0; i < links.length; i++) {
				RecordLine linkRule = new RecordLine();				
				if (linkRule.parseLine(links[i])) webLookupLinks.add(linkRule);
			}
		}
		Logger.logDebug("INIT PREF", "web lookup init * " + webLookupLinks.size());
		
		// Stored web edits are applied last, on top of the defaults.
		parseItemBuyLinks();
	}
	
	
	private static void parseWebLookupLinks() {
		// Applies stored edit commands to codeLookupLinks. Each entry's first row is the command
		// and its second row the target or value.
		if (codeLookupRaw == null || codeLookupRaw.length() == 0) return;
		String[] parts = codeLookupRaw.split(Pattern.quote("[|-U-|]")); 
		// Remembers field-rule slots already replaced in this pass, as typeId.index, so repeated F
		// updates for one field type fill successive slots instead of overwriting the same one.
		ArrayList<String> createdList = new ArrayList<String>();
		
		for (int i = 0; i < parts.length; i++) {
			String fieldValue = parts[i];
			if (fieldValue.length() == 0 || fieldValue.startsWith("--INF--")) continue;
			//check if rule has enough rows			
			String [] rows = fieldValue.split(Pattern.quote("[|-V-|]"));
			if (rows.length < 2) continue;
			
			// VVV stores its lower-cased value as currentLanguageCode.
			if (rows[0].equalsIgnoreCase("VVV")){
				String newVal = rows[1].trim().toLowerCase();
				currentLanguageCode = newVal;
			}
			else if (rows[0].equalsIgnoreCase("WWW")){
				String newVal = rows[1].trim().toLowerCase();
				// WWW turns the search sources on when its value starts with t or 1, and off
				// otherwise.
				SearchSourceConfig.enabled = newVal.startsWith("t") || newVal.startsWith("1");
			}
			else if (rows[0].equalsIgnoreCase("CLR")){
				// CLR empties the code list; later ADD entries in the same text can refill it.
				Logger.logDebug("SETTINGS", "clear parsers");
				codeLookupLinks.clear();
			}			
			else {
				// Other commands look up the target link by rawType.
				RecordLine linkRule = AppInit.findLookupLink(codeLookupLinks, rows[1]);
				
				// A missing target is added only for ADD with a third row that parses; every other
				// command on a missing target is skipped.
				if (linkRule == null){
					if (rows[0].equalsIgnoreCase("ADD") && rows.length >= 3) {
						linkRule = new RecordLine();
						if (!linkRule.parseLine(rows[2])) continue;
						// A link with this rawType is never added from stored commands.
						if (linkRule.rawType.equalsIgnoreCase("4_ggbooks")) continue;
						codeLookupLinks.add(linkRule);
					}
					else continue;
				}
				else if (rows[0].equalsIgnoreCase("ADD")) continue; //item exists
				
				// DEL removes the target; an ADD on an existing link is skipped before reaching
				// here.
				if (rows[0].equalsIgnoreCase("DEL")) {
					codeLookupLinks.remove(linkRule);
				}					
				else if (rows[0].equalsIgnoreCase("UPD") && rows.length >= 5) {						
					String fieldIndex = rows[2];
					String itemIndex = rows[3];
					FieldRule rule = new FieldRule();
					rule.parse(rows[4]);
					
					// T sets the title to the raw text rather than the parsed rule.
					if (fieldIndex.equalsIgnoreCase("T"))  linkRule.title = rows[4]; 
					else if (fieldIndex.equalsIgnoreCase("M")) {
						// M with FLAG sets non-empty flag text and refreshes the link; ROOT sets a
						// single value from a non-empty parsed root; SEARCH, 5, 17 and 2 replace
						// the search, image, description and title rules.
						if (itemIndex.equalsIgnoreCase("FLAG")) {
							if (rows[4].length() > 0) {
								linkRule.flagText = rows[4];
								linkRule.refresh();
							}							
						}
						else if (itemIndex.equalsIgnoreCase("ROOT")) {
							if (rule.root.length() > 0) linkRule.values= new String[]{rule.root};							
						}
						else if (itemIndex.equalsIgnoreCase("SEARCH")) {
							//always update
							linkRule.settings.searchRule = rule;						
						}
						else if (itemIndex.equalsIgnoreCase("5")) {
							//always update
							linkRule.settings.imageRule = rule;						
						}
						else if (itemIndex.equalsIgnoreCase("17")) {
							//always update
							linkRule.settings.descriptionRule = rule;						
						}
						else if (itemIndex.equalsIgnoreCase("2")) {
							//always update
							linkRule.settings.titleRule = rule;						
						}						
					}					
					else if (fieldIndex.equalsIgnoreCase("B")) {
						// A button index that is not a number stays -1 and so appends a rule.
						int buttonIndex = -1;
						try {
							buttonIndex = Integer.parseInt(itemIndex); 
						}
						catch (Exception ex){}
						//button index to update
						if (buttonIndex >= 0 &&  buttonIndex < linkRule.settings.buttonRules.length) 
							linkRule.settings.buttonRules[buttonIndex] = rule;
						else {
							// Out-of-range indexes grow the array by one and put the rule last,
							// e.g. two rules and index 5 gives three rules.
							FieldRule [] buttonRules = new FieldRule[linkRule.settings.buttonRules.length + 1];						
							for (int k = 0; k < linkRule.settings.buttonRules.length; k++) buttonRules[k] = linkRule.settings.buttonRules[k];
							buttonRules[buttonRules.length - 1] = rule;
							linkRule.settings.buttonRules = buttonRules;
						}
					}
					else if (fieldIndex.equalsIgnoreCase("F")) {
						// Slot keys are prefixed with the link's typeId so different links do not
						// share tracking.
						String customId = linkRule.typeId + ".";
						int ruleIndex = -1;
						for (int k = 0; k < linkRule.settings.fieldRules.length; k++) {
							// Slots already replaced in this pass are skipped, so the next update
							// for the same type goes to the next matching slot.
							if (createdList.contains(customId + k)) continue;
							if (itemIndex.equalsIgnoreCase("" + linkRule.settings.fieldRules[k].fieldType)) {
								ruleIndex = k;
								break;
							}
						}
					
						// The first untouched slot whose fieldType equals the item index is
						// replaced; with none left, the rule is appended and its new slot
						// recorded.
						if (ruleIndex >= 0 ) {		
							//always update
							linkRule.settings.fieldRules[ruleIndex] = rule;
							createdList.add(customId + ruleIndex);
						}
						else {												
							FieldRule [] fieldRules = new FieldRule[linkRule.settings.fieldRules.length + 1];						
							for (int k = 0; k < linkRule.settings.fieldRules.length; k++) fieldRules[k] = linkRule.settings.fieldRules[k];
							fieldRules[fieldRules.length - 1] = rule;
							createdList.add(customId + (fieldRules.length - 1));
							linkRule.settings.fieldRules = fieldRules;						
						}
					} 
					
				} 
			}
		}
	}


	/**
	 * Returns the first link whose rawType matches, ignoring case, or null.
	 */
	public static RecordLine findLookupLink(List<RecordLine> searchList, String typeText) {
		for (int i = 0; i < searchList.size(); i++) {
			RecordLine linkRule = searchList.get(i);
			if (linkRule.rawType.equalsIgnoreCase(typeText)) return linkRule;
		}
		return null;
	}


}
