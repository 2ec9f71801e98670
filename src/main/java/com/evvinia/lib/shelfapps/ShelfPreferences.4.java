package com.evvinia.lib.shelfapps;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toolbar;
import ad.mediation.BillingManager;
import ad.mediation.Product2;
import app.theme.InstanceState;
import app.theme.ThemeManager;
import app.theme.ThemeState;
import com.evvinia.lib.centraldata.AppPrefs;
import com.evvinia.lib.centraldata.CentralLinks;
import com.evvinia.lib.utility.AndroidHelper;
import com.evvinia.lib.utility.FileCache;
import com.evvinia.lib.utility.Language;
import com.evvinia.lib.utility.Logger;
import com.evvinia.lib.utility.StringUtils2;
import com.evvinia.lib.utility.SyncCallback;
import java.util.HashMap;

/**
 * Settings screen that sends each preference click, by key, to a sub-screen, dialog or action.
 * Several layouts share this class, so every category lookup below may find nothing.
 */
@SuppressWarnings("deprecation")
	public class ShelfPreferences extends PreferenceActivity
	implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

	/**
	 * Static handle to the handler of the most recently created or restarted instance. onCreate
	 * and onRestart both set it, so the last one to do so wins.
	 */
	public static Handler messageHandler2;
    protected Toolbar toolbar;
	protected ShelfPreferences activity = this;
	private int advFieldCount = 0;
	private int countLimit = 100;
	/**
	 * Holds the same array as AppInit.columnIds, not a copy.
	 */
	private int[] columnIds = AppInit.columnIds;
	private HashMap<String, Product2> products = new HashMap<>();

	
	/**
	 * lifecycleHelper, inRestore, inBackup and active are field initializers, so they are already
	 * set here even though they are declared further down.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// plug into the lifecycle
		ThemeManager.markThemeApplied(this, lifecycleHelper);
		// The theme must be attached before super.onCreate, which gets the bundle resolved from
		// the intent extras and saved state.
		super.onCreate(ThemeManager.resolveBundleExtra(getIntent(), savedInstanceState));
		
		messageHandler2 = messageHandler;
		int preferenceId = getContentLayoutId();
		// Only the two top-level layouts consume the product, show online help and pull from the
		// server. Help gets true only for the plain preferences layout.
		if(preferenceId==PreferenceIds.preferences || preferenceId==PreferenceIds.preferences_iap) {
			BillingManager.consumeProduct(SignInState.getAccountKey());
			CentralLinks.showOnlineHelp(this, StringUtils2.messageRunnable(messageHandler, 10309), preferenceId==PreferenceIds.preferences);
			CloudSync.syncFromServer(this, null);
		}

		// Must run before the toolbar title is set further down.
		setupToolbar();

		// Every findPreference call below depends on this resource being loaded first.
		addPreferencesFromResource(preferenceId);
		SharedPreferences sp = AppInit.getPreferences(ShelfPreferences.this);
		// save preferences file name
        AppPrefs.saveSettingsFile(ShelfPreferences.this, sp, getPreferenceManager().getSharedPreferencesName());
		// Null on layouts without this category; it is still passed to addFieldPreferences.
		PreferenceGroup categoryAdv = (PreferenceGroup)findPreference("pref_cat_advfields");
		String[] types = Language.getTranslationsArray(this, ArrayIds.array_type_names_by_id);
		advFieldCount = 0;
		// One set of field preferences is added for each advanced column id, in array order.
		for(int i=0;i<columnIds.length;i++) {
			addFieldPreferences(sp, columnIds[i], categoryAdv, types);
		}

		// remove force isbn
		PreferenceGroup prefGroup = (PreferenceGroup)findPreference("pref_cat_scanning");
		// The scanning category exists only on some layouts. Each force option is removed unless
		// its code type is forced.
		if(prefGroup!=null) {
			if(!ForcedCodes.isIsbnForced()) {
				Preference pref = findPreference("pref_force_isbn");
				if(pref!=null) prefGroup.removePreference(pref);
			}
			if(!ForcedCodes.isUpcForced()) {
				Preference pref = findPreference("pref_force_upc");
				if(pref!=null) prefGroup.removePreference(pref);
			}
		}

		// remove reverse contributors option for shelf type 5
		prefGroup = (PreferenceGroup)findPreference("pref_cat_text");
		// For shelf type 5, the reverse contributors option is removed.
		if(prefGroup!=null && AppPrefs.shelfType==5) {
			Preference pref = findPreference("pref_reverse_contributors");
			if(pref!=null) prefGroup.removePreference(pref);
		}

		prefGroup = (PreferenceGroup)findPreference("pref_cat_interaction");
		populateIapCategories();

    	// Needs both setupToolbar and the loaded preference screen from above.
    	toolbar.setTitle(getPreferenceScreen().getTitle());

		updatePreferenceSummaries();
		
		loadLanguagePacks();

		if(AppPrefs.keepScreenOn) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// State kept across a configuration change is tried first, then state stored by
		// ThemeManager. Any failure in the fallback leaves data null and treats this as a fresh
		// start.
		InstanceState data = (InstanceState)getLastNonConfigurationInstance();
		if(data==null) {
			try {
				data = (InstanceState)ThemeManager.getSavedState(this);
			} catch (Exception e) {
				// no saved state available
			}
		}
		// A restored instance clears active so the delayed message below is not queued again. Both
		// keys must be present, because casting a missing value to Boolean and unboxing it throws.
		if(data!=null) {
			active = false;
			inRestore = (Boolean)data.values.get("inRestore");
			inBackup = (Boolean)data.values.get("inBackup");
		}

        // Only a fresh start queues message 10132, two seconds (2000 ms) after creation.
        if (active) {
       		Message msg = new Message();
        	msg.obj = new SyncCallback(0L, 10132, "", messageHandler);
            messageHandler.sendMessageDelayed(msg, 2000L);
        }
		Logger.logInfo("Preferences", "Restore is :"+inRestore);
		// Defaults are applied after the restore flags are known. The stored state is cleared
		// last, so it is read only once.
		setupPreferenceDefaults();
		ThemeManager.clearSavedState(this);
	}
	
	private boolean inRestore = false;
	private boolean inBackup = false;
	

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// The add and delete field menu exists only on the advanced fields layout.
		if(getContentLayoutId()==PreferenceIds.preferences_advfields) {
	        getMenuInflater().inflate(MenuRes.menu_preferences, menu);
			ShelfDialogs.localizeMenu(this, menu);
		    return true;
		}
		else
		    return super.onCreateOptionsMenu(menu);
	}

	@Override
    protected void onDestroy() {
        super.onDestroy();
        // Open progress and info dialogs are closed so they do not outlive the activity.
        dismissProgress();
        dismissInfoDialog();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	int itemId = item.getItemId();
    	if(itemId==IdRes.menu_pref_add) {
    		showAddNameDialog();
    		return true;
    	}
    	if(itemId==IdRes.menu_pref_delete) {
    		showDeleteFieldDialog();
    		return true;
    	}
    	return super.onOptionsItemSelected(item);
    }
    
	@Override
    protected void onPause() {
        super.onPause();
        dismissProgress();
		// The change listener is dropped on every pause, so no change callbacks arrive while the
		// screen is paused.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	
	protected boolean active = true;
    protected ThemeState lifecycleHelper = new ThemeState();

    /**
     * The key must be non-null, since every branch calls a method on it. Most sub-screens start
     * with request code 10264, locales with 10217 and value editing with 10106.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
    	String key = preference.getKey();
		// Keys up to the language links are matched ignoring case; the later keys need an exact
		// match.
		if(key.equalsIgnoreCase("pref_menu_ui")) {
			Intent intent = new Intent(this, ShelfPreferencesUI.class);
			startActivityForResult(intent, 10264);
			return true;
		}
		if(key.equalsIgnoreCase("pref_menu_iap")) {
			Intent intent = new Intent(this, ShelfPreferencesIAP.class);
			startActivityForResult(intent, 10264);
			return true;
		}
		if(key.equalsIgnoreCase("pref_menu_fields")) {
			Intent intent = new Intent(this, ShelfPreferencesFields.class);
			startActivityForResult(intent, 10264);
			return true;
		}
		if(key.equalsIgnoreCase("pref_menu_scanning")) {
			Intent intent = new Intent(this, ShelfPreferencesScanning.class);
			startActivityForResult(intent, 10264);
			return true;
		}
		if(key.equalsIgnoreCase("pref_menu_lang")) {
			Intent intent = new Intent(this, ShelfPreferencesLang.class);
			startActivityForResult(intent, 10264);
			return true;
		}
		if(key.equalsIgnoreCase("pref_menu_misc")) {
			Intent intent = new Intent(this, ShelfPreferencesMisc.class);
			startActivityForResult(intent, 10264);
			return true;
		}
		if(key.equalsIgnoreCase("pref_menu_user")) {
			Intent intent = new Intent(this, ShelfPreferencesUser.class);
			startActivityForResult(intent, 10264);
			return true;
		}
		if(key.equalsIgnoreCase("pref_language")) {
			showLanguageDialog();
			return true;
		}
		if(key.equalsIgnoreCase("pref_action_sync_lang")) {
	    	showPromptDialog();
			return true;
		}
		if(key.equalsIgnoreCase("pref_action_trans_lang")) {
			CentralLinks.openHelpPage(this, "action-translate");
			return true;
		}
		if(key.equalsIgnoreCase("pref_scr_maintenance")) {
			Intent intent = new Intent(this, ShelfPreferencesReset.class);
			startActivityForResult(intent, 10264);
			return true;
		}
		if(key.equalsIgnoreCase("pref_scr_backup_restore")) {
			Intent intent = new Intent(this, ShelfPreferencesBackup.class);
			startActivityForResult(intent, 10264);
			return true;
		}
		if(key.equalsIgnoreCase("pref_scr_fields")) {
			Intent intent = new Intent(this, ShelfPreferencesAdvFields.class);
			startActivityForResult(intent, 10264);
			return true;
		}
		
		if(key.equalsIgnoreCase("pref_locales_list")) {
			Intent intent = new Intent(ShelfPreferences.this, LocalesSelect.class);
			startActivityForResult(intent, 10217);
			return true;
		}
		
		if(key.equalsIgnoreCase("pref_field_order_update")) {
			Intent intent = new Intent(ShelfPreferences.this, EditFieldListSelect.class);
			startActivityForResult(intent, 10264);
			return true;
		}
		if(key.equalsIgnoreCase("pref_field_order_reset")) {
	        AndroidHelper.showConfirmDialog(
	        		this,
	        		Language.getTranslation(this, ResourceStrings.pref_edit_reset_order_title),
	        		Language.getTranslation(this, ResourceStrings.dlg_reset_order_confirm),
	        		new SyncCallback(0L, 10270, "", messageHandler)
	        	);
			return true;
		}
		
		// The substring offset equals the prefix length (22). This branch does not return, so it
		// falls through to the final return true.
		if(key.startsWith("pref_language_updated_")) {
			downloadLanguage(key.substring(22));
		}
		if(key.startsWith("pref_column_list_")) {
			// Offset 17 strips "pref_column_list_", so "pref_column_list_12" gives 12. A
			// non-numeric suffix throws NumberFormatException. The other column prefixes use their
			// own lengths: 18, 21, 17 and 18.
			int columnId = Integer.parseInt(key.substring(17));
			Intent intent = new Intent(ShelfPreferences.this, ShelfEditValues.class);
			intent.putExtra("column_id", columnId);
			startActivityForResult(intent, 10106);
			return true;
		}
		if(key.startsWith("pref_column_count_")) {
			int columnId = Integer.parseInt(key.substring(18));
			FieldDescriptor fd = AppInit.getFieldDescriptor(columnId);
			// The count picker allows up to 50, or up to 150 when the field type is 31.
			int maxValue = 50;
			if(fd.type==31) maxValue = 150;

			showNumberPicker(columnId, maxValue, 10119, fd.caption, Language.getTranslation(this, ResourceStrings.dlg_pref_change_count), fd.step, "pref_column_count_");
			return true;
		}
		if(key.startsWith("pref_column_mincount_")) {
			int columnId = Integer.parseInt(key.substring(21));
			FieldDescriptor fd = AppInit.getFieldDescriptor(columnId);
			// The lowest allowed minimum is 1 for a hidden field and 0 otherwise. The current
			// count is passed in as well.
			showNumberPickerWithRange(columnId, fd.step, fd.isHidden() ? 1 : 0, 10119, fd.caption, Language.getTranslation(this, ResourceStrings.dlg_pref_change_mincount), fd.count, "pref_column_mincount_");
			return true;
		}
		if(key.startsWith("pref_column_icon_")) {
			int columnId = Integer.parseInt(key.substring(17));
			showIconSelectDialog(columnId, true);
			return true;
		}
		if(key.startsWith("pref_column_clear_")) {
			int columnId = Integer.parseInt(key.substring(18));
			FieldDescriptor fd = AppInit.getFieldDescriptor(columnId);
	        AndroidHelper.showConfirmDialog(
	        		this,
	        		Language.getTranslation(this, ResourceStrings.pref_clear_field_title),
	        		Language.getTranslation(this, ResourceStrings.pref_clear_field_confirm).replace("{column}", fd.caption),
	        		new SyncCallback(columnId, 10152, "", messageHandler)
	        	);
			return true;
		}
		// This branch and the next fall through without returning.
		if(key.equals("pref_alt_sdcard_path")) {
			showMoveSdcardDialog();
		}
		if(key.equals("pref_alt_sdcard_folder")) {
			showMoveSdcardFolderDialog();
		}
		if(key.equals("pref_images_location")) {
			// List view mode moves images at once. Other modes ask first, with wording chosen by
			// gallery mode.
			if(AppInit.isListViewMode()) moveImages(); else
			AndroidHelper.showConfirmDialog(
					this,
	        		Language.getTranslation(this, ResourceStrings.dlg_pref_move_images_title),
	        		Language.getTranslation(this, AppInit.isGalleryViewMode() ? ResourceStrings.dlg_pref_move_images_on_phone : ResourceStrings.dlg_pref_move_images_on_sd),
						new SyncCallback(0L, 10153, "", messageHandler)
	        );		
			return true;
		}
		if(key.equals("pref_main_theme")) {
			showThemeDialog();
			return true;
		}
		if(key.equals("pref_alt_backup_path")) {
			showAltBackupPathDialog();
			return true;
		}
		if(key.equals("pref_backup_interval")) {
			showBackupIntervalDialog();
			return true;
		}
		if(key.equals("pref_backup_keep_history")) {
			showBackupHistoryDialog();
			return true;
		}
		if(key.equals("pref_network_action_search")) {
			showNetworkActionSearchDialog();
			return true;
		}
		if(key.equals("pref_network_background_search")) {
			showNetworkBackgroundSearchDialog();
			return true;
		}
		if(key.equals("pref_network_bulk_search")) {
			showNetworkBulkSearchDialog();
			return true;
		}
		if(key.equals("pref_network_cloud_sync")) {
			showNetworkCloudSyncDialog();
			return true;
		}
		if(key.equals("pref_scan_override")) {
			showScanOverrideDialog();
			return true;
		}
		if(key.equals("pref_scan_duplicates")) {
			showScanDuplicatesDialog();
			return true;
		}
		if(key.equals("pref_grid_size")) {
			showGridSizeDialog();
			return true;
		}
		if(key.equals("pref_default_format")) {
			showDefaultFormatDialog();
			return true;
		}
		if(key.equals("pref_date_format")) {
			showDateFormatDialog();
			return true;
		}
		if(key.equals("pref_autofocus_delay")) {
			showAutofocusDelayDialog();
			return true;
		}
		if(key.equals("pref_display_shelf_total")) {
			showDisplayShelfTotalDialog();
			return true;
		}
		if(key.equals("pref_display_total_field")) {
			ShelfDialogs.buildTotalFieldDialog(this, messageHandler);
			return true;
		}
		if(key.equals("pref_action_clean_lookups")) {
	        AndroidHelper.showConfirmDialog(
	        		this,
	        		Language.getTranslation(this, ResourceStrings.pref_clean_lookups_title),
	        		Language.getTranslation(this, ResourceStrings.pref_clean_lookups_info),
	        		new SyncCallback(0L, 10211, "", messageHandler)
	        	);
			return true;
		}
		if(key.equals("pref_log_to_file")) {
			// Flips the static flag directly, then refreshes the summaries so the new state shows.
			Logger.fileLogging = !Logger.fileLogging;
			updatePreferenceSummaries();
			return true;
		}
		if(key.equals("pref_advanced_key")) {
			SyncCallback cb = new SyncCallback(1L, 10185, AppPrefs.advancedKey, messageHandler);
			cb.inputType = 1;
			AndroidHelper.showTextInputDialog(
					this,
					3,
					true,
					Language.getTranslation(this, ResourceStrings.pref_advanced_key_title),
					Language.getTranslation(this, ResourceStrings.pref_advanced_key_msg),
					cb
			);
			return true;
		}
		if(key.equals("pref_sync_media")) {
			ShelfDialogs.startMediaSync(this, FileCache.cacheDir);
			return true;
		}
		// Exact match, including the trailing underscore.
		if(key.equals("pref_field_layout_item_")) {
			Intent intent = new Intent(this, FieldLayoutItemAssign.class);
			startActivity(intent);
			return true;
		}
		if(key.equals("pref_privacy_policy")) {
			CentralLinks.openPrivacyPolicy(this);
			return true;
		}
		if(key.equals("pref_gdpr_consent")) {
			ConsentDialogs.showConsentDialog(this, messageHandler, true, false);
			return true;
		}
		if(key.equals("pref_download")) {
			CentralLinks.openHelpPage(this, "menu");
			return true;
		}
		if(key.equals("pref_action_images_clear")) {
	        AndroidHelper.showConfirmDialog(
	        		this,
	        		Language.getTranslation(this, ResourceStrings.pref_images_clear_title),
	        		Language.getTranslation(this, ResourceStrings.pref_images_clear_confirm),
	        		new SyncCallback(0L, 10157, "", messageHandler)
	        	);
			return true;
		}
		if(key.equals("pref_action_images_clean")) {
	        String msgTxt = Language.getTranslation(this, ResourceStrings.pref_images_clean_confirm);
	        msgTxt = msgTxt.replace("{item}", Language.getTranslation(this, ResourceStrings.nameof_item));
	        AndroidHelper.showConfirmDialog(
	        		this,
	        		Language.getTranslation(this, ResourceStrings.pref_images_clean_title),
	        		msgTxt,
	        		new SyncCallback(0L, 10261, "", messageHandler)
	        	);
			return true;
		}
		if(key.equals("pref_action_clean_text")) {
	        AndroidHelper.showConfirmDialog(
	        		this,
	        		Language.getTranslation(this, ResourceStrings.pref_action_clean_text_title),
	        		Language.getTranslation(this, ResourceStrings.pref_action_clean_text_confirm),
	        		new SyncCallback(0L, 10168, "", messageHandler)
	        	);
			return true;
		}
		if(key.equals("pref_action_enable_sd")) {
			openDocumentTree();
			return true;
		}
		if(key.equals("pref_action_recover_field")) {
			showRecoverFieldDialog();
			return true;
		}
		if(key.equals("pref_action_reset_settings")) {
	        AndroidHelper.showConfirmDialog(
	        		this,
	        		Language.getTranslation(this, ResourceStrings.pref_action_reset_settings_title),
	        		Language.getTranslation(this, ResourceStrings.pref_action_reset_settings_confirm),
	        		new SyncCallback(0L, 10107, "", messageHandler)
		        	);
			return true;
		}
		if(key.equals("pref_action_reset_data")) {
	        AndroidHelper.showConfirmDialog(
	        		this,
	        		Language.getTranslation(this, ResourceStrings.pref_action_reset_data_title),
	        		Language.getTranslation(this, ResourceStrings.pref_action_reset_data_confirm),
	        		new SyncCallback(0L, 10108, "", messageHandler)
		        	);
			return true;
		}
		if(key.equals("pref_action_recreate_data")) {
	        AndroidHelper.showConfirmDialog(
	        		this,
	        		Language.getTranslation(this, ResourceStrings.pref_action_recreate_data_title),
	        		Language.getTranslation(this, ResourceStrings.pref_action_recreate_data_confirm),
	        		new SyncCallback(0L, 10109, "", messageHandler)
	        	);
			return true;
		}
		// The backup flags are ordered differently from the restore chooser flags for the same
		// kind of data. For example, backup_settings passes (true, false) while restore_settings
		// passes (false, true). Check each call on its own rather than copying one pattern to
		// another.
		if(key.equals("pref_action_backup")) {
			applyRestoreChoice(true, true);
			return true;
		}
		if(key.equals("pref_action_backup_settings")) {
			applyRestoreChoice(true, false);
			return true;
		}
		if(key.equals("pref_action_backup_db")) {
			applyRestoreChoice(false, true);
			return true;
		}
		if(key.equals("pref_action_restore")) {
			showRestoreChooser(true, true, 10180);
			return true;
		}
		if(key.equals("pref_action_restore_settings")) {
			showRestoreChooser(false, true, 10181);
			return true;
		}
		if(key.equals("pref_action_restore_db")) {
			showRestoreChooser(true, false, 10182);
			return true;
		}
		if(key.equals("pref_action_sync_central")) {
	    	showSystemDialog();
			return true;
		}
		if(key.equals("pref_signin")) {
			checkLoginState(1);
			return true;
		}
		if(key.equals("pref_signout")) {
	        AndroidHelper.showConfirmDialog(
	        		this,
	        		Language.getTranslation(this, ResourceStrings.pref_signout_title),
	        		Language.getTranslation(this, ResourceStrings.pref_signout_confirm),
	        		new SyncCallback(0L, 10296, "", messageHandler)
		        	);
			return true;
		}
		if(key.equals("pref_sign_method")) {
			showSignMethodDialog();
			return true;
		}
		if(key.equals("pref_sign_password")) {
			SyncCallback cb = new SyncCallback(1L, 10298, "", messageHandler);
			cb.inputType = 1;
			AndroidHelper.showTextInputDialog(
					this,
					3,
					true,
					Language.getTranslation(this, ResourceStrings.pref_sign_password_title),
					Language.getTranslation(this, ResourceStrings.pref_sign_password_msg),
					cb
			);
			return true;
		}
		if(key.equals("pref_sign_reset")) {
			SyncCallback cb = new SyncCallback(1L, 10302, SignInState.getEmail(), messageHandler);
			cb.inputType = 1;
			AndroidHelper.showTextInputDialog(
					this,
					3,
					true,
					Language.getTranslation(this, ResourceStrings.pref_sign_reset_title),
					Language.getTranslation(this, ResourceStrings.pref_sign_reset_msg),
					cb
			);
			return true;
		}
		if(key.equals("pref_sign_name")) {
			SyncCallback cb = new SyncCallback(1L, 10299, SignInState.getName(), messageHandler);
			cb.inputType = 1;
			AndroidHelper.showTextInputDialog(
					this,
					3,
					true,
					Language.getTranslation(this, ResourceStrings.pref_sign_name_title),
					Language.getTranslation(this, ResourceStrings.pref_sign_name_msg),
					cb
			);
			return true;
		}
		if(key.equals("pref_sign_email")) {
			SyncCallback cb = new SyncCallback(1L, 10297, SignInState.getEmail(), messageHandler);
			cb.inputType = 1;
			AndroidHelper.showTextInputDialog(
					this,
					3,
					true,
					Language.getTranslation(this, ResourceStrings.pref_sign_email_title),
					Language.getTranslation(this, ResourceStrings.pref_sign_email_msg),
					cb
			);
			return true;
		}
		if(key.equals("pref_sign_delete")) {
	        AndroidHelper.showConfirmDialog(
	        		this,
	        		Language.getTranslation(this, ResourceStrings.pref_sign_delete_title),
	        		Language.getTranslation(this, ResourceStrings.pref_sign_delete_confirm),
	        		new SyncCallback(0L, 10301, "", messageHandler)
	        	);
			return true;
		}
		if(key.equals("pref_email_dev")) {
			CentralLinks.emailDeveloper(this);
			return true;
		}
		
		// The offset 22 is the length of "pref_iap_purchase_now_"; the rest of the key is passed
		// to confirmPurchase.
		if(key.startsWith("pref_iap_purchase_now_")) {
			confirmPurchase(key.substring(22));
		}
		// Keys that match nothing are still reported as handled.
		return true;
    }
    
	
	    
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		ShelfDialogs.localizeMenu(this, menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
	    super.onRestart();         
	    // Takes the static handler back, since another instance may have replaced it while this
	    // one was stopped.
	    messageHandler2 = messageHandler;	
	}
}
