package com.evvinia.lib.shelfapps;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toolbar;
import ad.mediation.BillingManager;
import ad.mediation.Product2;
import app.theme.InstanceState;
import com.evvinia.lib.centraldata.AppPrefs;
import com.evvinia.lib.utility.AndroidHelper;
import com.evvinia.lib.utility.FileCache;
import com.evvinia.lib.utility.Language;
import com.evvinia.lib.utility.Logger;
import com.evvinia.lib.utility.StringUtils2;
import com.evvinia.lib.utility.SyncCallback;
import java.util.HashMap;

/**
 * Settings screen that mirrors every stored preference into the static AppInit and AppPrefs
 * fields as soon as it changes, so the rest of the app reads them without going back to
 * SharedPreferences. It also handles in-app purchase confirmation and the settings toolbar.
 */
public class ShelfPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

	// ============================================================
	// MEMBERS
	// ============================================================

	public static Handler messageHandler2;

	/**
	 * This refers to the outer activity, for use inside anonymous listeners where "this" means the
	 * listener.
	 */
	protected ShelfPreferences activity = this;

	private int limit = 100;
	private ProgressDialog progressDialog = null;
	private boolean inRestore = false;
	private boolean inBackup = false;
	private HashMap<String, Product2> preferenceCache = new HashMap<String, Product2>();
	protected Toolbar toolbar;
	// ============================================================
	// LIFECYCLE
	// ============================================================

	@Override
	protected void onResume() {
		super.onResume();
		// This screen's handler is published through the static field on every resume, so code
		// outside the activity posts to the instance currently in front.
		messageHandler2 = messageHandler;
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		setupPreferenceClickListeners();

		// These flags survive a configuration change through onRetainNonConfigurationInstance. The
		// progress dialog is rebuilt here because the old one went with the destroyed window. If
		// both flags are set, the backup dialog replaces the restore one in progressDialog.
		if (inRestore) {
			progressDialog = showProgressDialog(ShelfAppResourceIds.pref_action_restore_started, true);
		}
		if (inBackup) {
			progressDialog = showProgressDialog(ShelfAppResourceIds.pref_action_backup_started, true);
		}
		if (progressDialog != null) {
			// The dialog is not cancelable, so it cannot be dismissed while a restore or backup is
			// still running.
			progressDialog.setCancelable(false);
		}

		setupPreferenceDefaults();
		updatePreferenceSummaries();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The keys "inRestore" and "inBackup" must match whatever reads this InstanceState back.
		// Any failure returns null, so nothing is retained.
		try {
			InstanceState data = new InstanceState();
			data.values.put("inRestore", inRestore);
			data.values.put("inBackup", inBackup);
			return data;
		} catch (Exception e) {
			Logger.logVerbose("InstanceData", e.getMessage());
			return null;
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

		// Field settings
		if (key.equals("pref_sort_item")) {
			// The custom-sort fallbacks "10" and "1" match the numeric defaults of the matching
			// sort type.
			AppInit.sortItemType = prefs.getInt("pref_sort_item", 10);
		} else if (key.equals("pref_sort_item_custom")) {
			AppInit.sortItemCustom = prefs.getString("pref_sort_item_custom", "10");
		} else if (key.equals("pref_sort_shelf")) {
			AppInit.sortShelfType = prefs.getInt("pref_sort_shelf", 1);
		} else if (key.equals("pref_sort_shelf_custom")) {
			AppInit.sortShelfCustom = prefs.getString("pref_sort_shelf_custom", "1");
		} else if (key.equals("pref_clean_caps")) {
			AppInit.cleanCaps = prefs.getBoolean("pref_clean_caps", true);
		} else if (key.equals("pref_clean_remove_words")) {
			AppInit.cleanRemoveWords = prefs.getBoolean("pref_clean_remove_words", true);
		} else if (key.equals("pref_clean_caps_series")) {
			AppInit.cleanCapsSeries = prefs.getBoolean("pref_clean_caps_series", true);
		} else if (key.equals("pref_keep_screen_on")) {
			AppPrefs.keepScreenOn = prefs.getBoolean("pref_keep_screen_on", false);
			if (AppPrefs.keepScreenOn) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		} else if (key.equals("pref_images_location")) {
			AppInit.imagesLocation = prefs.getInt("pref_images_location", 0);
		} else if (key.equals("pref_scan_override")) {
			AppInit.scanOverride = prefs.getInt("pref_scan_override", -1);
			AppInit.selectScannerApp(this);
		} else if (key.equals("pref_grid_size")) {
			AppInit.gridSize = prefs.getInt("pref_grid_size", 2);
		} else if (key.equals("pref_autofocus_delay")) {
			AppInit.autofocusDelay = prefs.getInt("pref_autofocus_delay", 0);
		} else if (key.equals("pref_date_format")) {
			AppPrefs.dateFormat = prefs.getInt("pref_date_format", 0);
		} else if (key.equals("pref_large_images")) {
			AppInit.largeImages = prefs.getBoolean("pref_large_images", false);
		} else if (key.equals("pref_expand_images")) {
			AppInit.expandImages = prefs.getBoolean("pref_expand_images", true);
		} else if (key.equals("pref_always_title_search")) {
			AppInit.alwaysTitleSearch = prefs.getBoolean("pref_always_title_search", false);
		} else if (key.equals("pref_backup_notification")) {
			AppInit.backupNotification = prefs.getBoolean("pref_backup_notification", true);
		} else if (key.equals("pref_network_not_roaming")) {
			AppInit.networkNotRoaming = prefs.getBoolean("pref_network_not_roaming", true);
		} else if (key.equals("pref_sync_timeout")) {
			AppInit.syncTimeout = prefs.getBoolean("pref_sync_timeout", false);
		} else if (key.equals("pref_connect_wifi_only")) {
			AppInit.connectWifiOnly = prefs.getBoolean("pref_connect_wifi_only", false);
		} else if (key.equals("pref_connect_all_apps")) {
			AppInit.connectAllApps = prefs.getBoolean("pref_connect_all_apps", false);
		} else if (key.equals("pref_bluetooth_discover")) {
			AppInit.bluetoothDiscover = prefs.getBoolean("pref_bluetooth_discover", true);
		} else if (key.equals("pref_network_background_search")) {
			AppInit.networkBackgroundSearch = prefs.getInt("pref_network_background_search", 0);
			// This refreshes the summaries because this setting's current value is shown on
			// screen.
			updatePreferenceSummaries();
		} else if (key.equals("pref_network_bulk_search")) {
			AppInit.networkBulkSearch = prefs.getInt("pref_network_bulk_search", 0);
			updatePreferenceSummaries();
		} else if (key.equals("pref_network_cloud_sync")) {
			AppInit.networkCloudSync = prefs.getInt("pref_network_cloud_sync", 2);
			updatePreferenceSummaries();
		} else if (key.equals("pref_cloud_sync_enabled")) {
			AppInit.cloudSyncEnabled = prefs.getBoolean("pref_cloud_sync_enabled", true);
			updatePreferenceSummaries();
		} else if (key.equals("pref_network_action_search")) {
			AppInit.networkActionSearch = prefs.getInt("pref_network_action_search", 0);
			updatePreferenceSummaries();
		} else if (key.equals("pref_show_list_images")) {
			AppInit.showListImages = prefs.getBoolean("pref_show_list_images", true);
		} else if (key.equals("pref_show_images_in_gallery")) {
			AppInit.showImagesInGallery = prefs.getBoolean("pref_show_images_in_gallery", true);
			ShelfStorage.prepareFolder(FileCache.cacheDir);
			// only sync if on misc preferences
			if (getClass() == ShelfPreferencesMisc.class) {
				Logger.logDebug("Preferences", "gallery changed - updating media files");
				ShelfDialogs.startMediaSync(this, FileCache.cacheDir);
			}

		} else if (key.equals("pref_set_wanted")) {
			AppInit.setWanted = prefs.getBoolean("pref_set_wanted", false);
		} else if (key.equals("pref_set_owned")) {
			AppInit.setOwned = prefs.getBoolean("pref_set_owned", false);
		} else if (key.equals("pref_set_viewed")) {
			AppInit.setViewed = prefs.getBoolean("pref_set_viewed", false);
		} else if (key.equals("pref_update_viewed_date")) {
			AppInit.updateViewedDate = prefs.getBoolean("pref_update_viewed_date", true);
		} else if (key.equals("pref_viewed_not_owned")) {
			AppInit.viewedNotOwned = prefs.getBoolean("pref_viewed_not_owned", true);
		} else if (key.equals("pref_exclude_wanted_total")) {
			AppInit.excludeWantedTotal = prefs.getBoolean("pref_exclude_wanted_total", false);
		} else if (key.equals("pref_force_isbn")) {
			AppInit.forceIsbn = prefs.getBoolean("pref_force_isbn", false);
		} else if (key.equals("pref_force_upc")) {
			AppInit.forceUpc = prefs.getBoolean("pref_force_upc", false);
		} else if (key.equals("pref_two_part_codes")) {
			// This value is stored as a string, like pref_autostart_screen, so it is parsed here.
			// Text that is not an integer throws.
			AppInit.twoPartCodes = Integer.parseInt(prefs.getString("pref_two_part_codes", "0"));
			updatePreferenceSummaries();
		} else if (key.equals("pref_type_upc_extra")) {
			AppInit.typeUpcExtra = prefs.getBoolean("pref_type_upc_extra", true);
		} else if (key.equals("pref_scan_to_clip")) {
			AppInit.scanToClipboard = prefs.getBoolean("pref_scan_to_clip", true);
		} else if (key.equals("pref_long_search_delay")) {
			AppInit.longSearchDelay = prefs.getBoolean("pref_long_search_delay", false);
		} else if (key.equals("pref_any_file_app")) {
			AppInit.anyFileApp = prefs.getBoolean("pref_any_file_app", false);
		} else if (key.equals("pref_always_keep_images")) {
			AppInit.alwaysKeepImages = prefs.getBoolean("pref_always_keep_images", true);
		} else if (key.equals("pref_reverse_contributors")) {
			AppInit.reverseContributors = prefs.getBoolean("pref_reverse_contributors", false);
			// only reverse if on field preferences
			if (getClass() == ShelfPreferencesFields.class) {
				startReverseContributors();
			}
		} else if (key.equals("pref_default_format")) {
			AppInit.defaultFormat = prefs.getString("pref_default_format", "");
			updatePreferenceSummaries();

		} else if (key.equals("pref_advanced_key")) {
			AppPrefs.advancedKey = prefs.getString("pref_advanced_key", "");
			// The verified key is re-read together with the advanced key. Changes to "pref_v" on
			// its own are ignored further down, so it is refreshed only here.
			AppPrefs.verifiedKey = prefs.getString("pref_v", "");
			updatePreferenceSummaries();

		} else if (key.equals("pref_series_reduce_list")) {
			AppInit.seriesReduceListText = prefs.getString("pref_series_reduce_list", AppInit.defaultSeriesReduceList);
			updatePreferenceSummaries();
		} else if (key.equals("pref_password")) {
			AppInit.password = prefs.getString("pref_password", "");
			updatePreferenceSummaries();
		} else if (key.equals("pref_large_description_field")) {
			AppInit.largeDescriptionField = prefs.getBoolean("pref_large_description_field", false);
		} else if (key.equals("pref_tag_icons")) {
			AppInit.tagIcons = prefs.getBoolean("pref_tag_icons", true);
		} else if (key.equals("pref_fast_restore")) {
			AppInit.fastRestore = prefs.getBoolean("pref_fast_restore", true);
		} else if (key.equals("pref_clean_upper")) {
			AppInit.cleanUpper = prefs.getBoolean("pref_clean_upper", false);
		} else if (key.equals("pref_clean_end_text")) {
			AppInit.cleanEndText = prefs.getBoolean("pref_clean_end_text", true);
		} else if (key.equals("pref_all_number_inputs")) {
			AppInit.allNumberInputs = prefs.getBoolean("pref_all_number_inputs", false);
		} else if (key.equals("pref_display_shelf_total")) {
			AppInit.displayShelfTotal = prefs.getInt("pref_display_shelf_total", 0);
		} else if (key.equals("pref_display_total_field")) {
			AppInit.displayTotalField = prefs.getInt("pref_display_total_field", 0);
		} else if (key.equals("pref_hide_shelf_totals")) {
			AppInit.hideShelfTotals = prefs.getBoolean("pref_hide_shelf_totals", false);
		} else if (key.equals("pref_hide_unshelved")) {
			AppInit.hideUnshelved = prefs.getBoolean("pref_hide_unshelved", true);
		} else if (key.equals("pref_display_quicklist_2")) {
			AppInit.displayQuicklist2 = prefs.getBoolean("pref_display_quicklist_2", true);
		} else if (key.equals("pref_display_quicklist_3")) {
			AppInit.displayQuicklist3 = prefs.getBoolean("pref_display_quicklist_3", true);
		} else if (key.equals("pref_use_shelf_sort")) {
			AppInit.useShelfSort = prefs.getBoolean("pref_use_shelf_sort", true);
		} else if (key.equals("pref_action_bar")) {
			AppInit.actionBar = prefs.getBoolean("pref_action_bar", false);
		} else if (key.equals("pref_compact_views")) {
			AppInit.compactViews = prefs.getBoolean("pref_compact_views", false);
		} else if (key.equals("pref_detect_scan_00")) {
			AppInit.detectScan00 = prefs.getBoolean("pref_detect_scan_00", false);
		} else if (key.equals("pref_alt_backup_path")) {
			AppInit.altBackupPath = prefs.getString("pref_alt_backup_path", "");
			updatePreferenceSummaries();
		} else if (key.equals("pref_alt_sdcard_path")) {
			AppInit.altSdcardPath = prefs.getString("pref_alt_sdcard_path", "");
			Logger.logDebug("Preferences", "sd path changed - updating folders");
			// Changing the alternate SD path or folder recomputes the utility paths right away, so
			// later file access uses the new location.
			AppInit.syncUtilityPaths();
			updatePreferenceSummaries();
		} else if (key.equals("pref_alt_sdcard_folder")) {
			AppInit.altSdcardFolder = prefs.getString("pref_alt_sdcard_folder", "");
			Logger.logDebug("Preferences", "sd folderchanged - updating folders");
			AppInit.syncUtilityPaths();
			updatePreferenceSummaries();
		} else if (key.equals("pref_backup_interval")) {
			AppInit.backupInterval = prefs.getInt("pref_backup_interval", 0);
			updatePreferenceSummaries();
		} else if (key.equals("pref_backup_keep_history")) {
			AppInit.backupKeepHistory = prefs.getInt("pref_backup_keep_history", 3);
			updatePreferenceSummaries();
		} else if (key.equals("pref_language")) {
			updatePreferenceSummaries();
		} else if (key.equals("pref_prefix_sequence")) {
			AppInit.prefixSequence = prefs.getString("pref_prefix_sequence", "None");
			updatePreferenceSummaries();
		} else if (key.equals("pref_autostart_screen")) {
			AppInit.autostartScreen = Integer.parseInt(prefs.getString("pref_autostart_screen", "0"));
			updatePreferenceSummaries();
		} else if (key.equals("pref_scan_duplicates")) {
			AppInit.scanDuplicates = prefs.getInt("pref_scan_duplicates", 0);
			updatePreferenceSummaries();
		}

		// Custom settings
		else if (key.startsWith("pref_column_name_")) {
			// The offset 17 is the length of "pref_column_name_", so "pref_column_name_3" yields
			// column 3. A suffix that is not a plain integer throws NumberFormatException. The
			// same rule holds for the offsets below: 20 for visible, 23 for searchable, 18 for
			// count and 21 for mincount.
			int i = Integer.parseInt(key.substring(17));
			AppInit.setFieldCaption(i, prefs.getString("pref_column_name_" + i, ""));
			updateColumnPreferences(prefs, i);
		} else if (key.startsWith("pref_column_visible_")) {
			int i = Integer.parseInt(key.substring(20));
			AppInit.setFieldVisible(i, prefs.getBoolean("pref_column_visible_" + i, true));
		} else if (key.startsWith("pref_column_searchable_")) {
			int i = Integer.parseInt(key.substring(23));
			AppInit.setFieldSelected(i, prefs.getBoolean("pref_column_searchable_" + i, false));
		} else if (key.equals("pref_log_to_file")) {
			// This flips the in-memory flag on each change event instead of reading the stored
			// value, so the two stay in step only if every change reaches this listener.
			Logger.fileLogging = !Logger.fileLogging;
			updatePreferenceSummaries();
		} else if (key.startsWith("pref_column_count_")) {
			int i = Integer.parseInt(key.substring(18));
			AppInit.setColumnCount(i, prefs.getInt("pref_column_count_" + i, 1));
		} else if (key.startsWith("pref_column_mincount_")) {
			int i = Integer.parseInt(key.substring(21));
			AppInit.setColumnMinCount(i, prefs.getInt("pref_column_mincount_" + i, 0));
		} else if (key.startsWith("pref_column_icon_")) {
			// Icon keys carry a second part, as in "pref_column_icon_4_true": this gives si
			// "4_true", empty true, then si "4". The stored value is read back under the key
			// rebuilt from the index and the lowercase flag.
			String si = key.substring(17);
			boolean empty = si.toLowerCase().contains("true");
			if (si.contains("_"))
				si = si.substring(0, si.indexOf('_'));
			int i = Integer.parseInt(si);
			AppInit.setColumnIcon(i, empty, prefs.getInt("pref_column_icon_" + i + "_" + empty, 0));
		} else if (key.startsWith("pref_column_flags_")) {
			// nothing to update
		} else if (key.startsWith("pref_shelf_favourite_shelf_") ||
				   key.startsWith("pref_shelf_favourite_screen_") ||
				   key.startsWith("pref_shelf_favourite_filter_")) {
			// nothing to update
		} else if (key.equals("pref_main_theme")) {
			updatePreferenceSummaries();
			// The summaries are updated before the restart so the stored theme is already
			// reflected in the current screen.
			restartForTheme();

		}

		// Other preferences we do not need to do anything for
		else if (key.equals("pref_sync_date") || key.equals("pref_ai") || key.equals("pref_vacuum_date")
				|| key.equals("pref_edit_fields_order")
				|| key.equals("pref_first_info_version")
				|| key.equals("pref_field_order_update")
				|| key.equals("pref_data_version")
				|| key.equals("pref_last_backup") || key.equals("pref_locales_list") || key.startsWith("pref_field_layout_item_")
				|| key.equals("pref_custom_export_fields") || key.equals("pref_v") || key.equals("pref_privacy_policy")
				|| key.equals("pref_gdpr_consent") || key.equals("pref_signin") || key.equals("pref_signout")) {

			// no need to do anything here
		} else if (key.equals("pref_login_state")) {
			AppInit.loginState = prefs.getInt("pref_login_state", 0);
		} else if (key.equals("pref_sign_password") || key.equals("pref_sign_name") || key.equals("pref_sign_email")
				|| key.equals("pref_sign_reset") || key.equals("pref_sign_delete") || key.equals("pref_email_dev")) {

			// no need to do anything here
		} else {
			// Any key not listed above falls through to here and is only logged. A new preference
			// needs its own branch to reach AppInit.
			Logger.logInfo("Preferences", "Unknown pref changed: " + key);
		}
	}

	// ============================================================
	// LOCALIZATION
	// ============================================================

	public static String localize(String cls) {
		// English needs no translation file, so an empty string comes back for "EN" in any letter
		// case.
		if (cls.equalsIgnoreCase("EN")) {
			return "";
		}
		return Language.getUpdated(cls, "[|-Y-|]", "[|-Z-|]", ShelfStorage.getLanguagesPath());
	}

	// ============================================================
	// PURCHASE HANDLING
	// ============================================================

	/**
	 * Returns the English title for a known product SKU.
	 */
	private String getProductTitle(String sku) {
		switch (sku) {
			case "PROMODE":  return "Pro Mode";
			case "ADVERTS":  return "No Adverts";
			case "C0050":    return "Cloud Storage + 50";
			case "C0100":    return "Cloud Storage + 100";
			case "C0200":    return "Cloud Storage + 200";
			case "C0250":    return "Cloud Storage + 250";
			case "C0500":    return "Cloud Storage + 500";
			case "C0750":    return "Cloud Storage + 750";
			case "C1000":    return "Cloud Storage + 1000";
			case "C1500":    return "Cloud Storage + 1500";
			case "C2000":    return "Cloud Storage + 2000";
			case "C2500":    return "Cloud Storage + 2500";
			case "C5000":    return "Cloud Storage + 5000";
			default:         return sku;
		}
	}

	/**
	 * Confirms a purchase by showing a dialog with the product details.
	 */
	private void confirmPurchase(final String sku) {
		// Consumption is requested for the signed-in account on every confirm attempt, before the
		// licence and product checks.
		BillingManager.consumeProduct(SignInState.getAccountId());

		if (AppPrefs.isLicensed()) {
			Logger.showToastForResource(this, ShelfAppResourceIds.iap_purchase_already_pro);
			return;
		}

		// Only products already held in preferenceCache can be bought. An unknown sku stops here
		// with a toast.
		final Product2 product = preferenceCache.get(sku);
		if (product == null) {
			Logger.showToastForResource(this, ShelfAppResourceIds.iap_purchase_not_found);
			return;
		}

		// cloud tiers need a signed-in user
		if (product.isCloudTier() && (!SignInState.isSignedIn() || StringUtils2.isEmpty(BillingManager.getUserId()))) {
			Logger.showToastForResource(this, ShelfAppResourceIds.iap_purchase_not_logged_in);
			checkLoginState(0);
			return;
		}

		// Code 10310 carries the sku to messageHandler once the user confirms. The purchase itself
		// is started from there.
		SyncCallback doit = new SyncCallback(0L, 10310, sku, messageHandler);
		String desc = product.price + "\n\n" + Language.getTranslation(this, ShelfAppResourceIds.iap_cost) + ": " + product.iconUrl;
		String body = desc + "\n\n" + product.currency;
		AndroidHelper.showConfirmDialog(this, Language.getTranslation(this, ShelfAppResourceIds.pref_iap_confirm), body, doit);
	}

	/**
	 * Executes the actual purchase via BillingManager and reports the
	 * result to the message handler (1 on success, 0 on failure).
	 */
	private void executePurchase(final String sku) {
		// The product is looked up again because the cache may have changed since confirmation. A
		// missing product ends as a failure toast with no 10311 message.
		final Product2 product = preferenceCache.get(sku);
		if (product == null) {
			Logger.showToastForResource(this, ShelfAppResourceIds.iap_purchase_failed);
			return;
		}
		Logger.logDebug("iap", "start purchase " + product.category + "/" + product.sku);
		// Both outcomes post code 10311 for the same sku, with resultCode 1 on success and 0 on
		// failure, so the handler always gets exactly one result per started purchase.
		Runnable onSuccess = new Runnable() {
			public void run() {
				SyncCallback done = new SyncCallback(0L, 10311, sku, messageHandler);
				done.resultCode = 1;
				done.finish();
			}
		};
		Runnable onFailure = new Runnable() {
			public void run() {
				SyncCallback done = new SyncCallback(0L, 10311, sku, messageHandler);
				done.resultCode = 0;
				done.finish();
			}
		};
		BillingManager.consumeProduct(SignInState.getAccountId());
		BillingManager.purchaseProduct(this, product.sku, onSuccess, onFailure);
	}

	/**
	 * Calling this is harmless when no dialog is showing. Clearing the field lets onResume decide
	 * afresh whether to show one.
	 */
	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	// ============================================================
	// TOOLBAR
	// ============================================================

	private void setupToolbar() {
		// The layout must be set before findViewById, and setActionBar must run before
		// getActionBar, which otherwise has no toolbar to return.
		setContentView(LayoutIds.preferences);
		toolbar = (Toolbar) findViewById(IdIds.settings_toolbar);
		// no shadow under the toolbar
		toolbar.setElevation(0);
		setActionBar(toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				// Toolbar menu clicks are routed through the normal options-menu path, so one
				// handler serves both.
				return onOptionsItemSelected(item);
			}
		});
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setHomeButtonEnabled(true);
	}

}
