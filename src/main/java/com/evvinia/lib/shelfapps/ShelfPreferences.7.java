package com.evvinia.lib.shelfapps;

import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.evvinia.lib.utility.AndroidHelper;
import com.evvinia.lib.utility.FileCache;
import com.evvinia.lib.utility.Language;
import com.evvinia.lib.utility.Logger;
import com.evvinia.lib.utility.StringUtils2;
import com.evvinia.lib.utility.SyncCallback;

/**
 * Settings activity that labels each preference screen with translated text. It also receives
 * preference changes and clicks through the two listener interfaces it implements.
 */
public class ShelfPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

	//region FIELDS

	//class properties
	protected ShelfPreferences				activity = this;

	//endregion

	//region CLASS METHODS

	//build the settings screen
	private void buildScreen(int screen) {

		//build the Root screen
		if (screen==PreferenceIds.preferences) {

			// Root screen. Each screen id below is tested on its own, and an id that matches no
			// branch leaves every label untouched.
			applyPreferenceLabels("PreferenceScreen", null, ResourceIds.pref_title, 0);

			applyPreferenceLabels("Preference", "pref_menu_user", ResourceIds.pref_scr_user_title, ResourceIds.pref_scr_user_info);

			applyPreferenceLabels("Preference", "pref_menu_ui", ResourceIds.pref_cat_ui, ResourceIds.pref_cat_ui_info);

			applyPreferenceLabels("Preference", "pref_menu_iap", ResourceIds.pref_cat_store_iap, ResourceIds.pref_cat_iap_info);

			applyPreferenceLabels("Preference", "pref_menu_fields", ResourceIds.pref_cat_fields, ResourceIds.pref_cat_fields_info);

			applyPreferenceLabels("Preference", "pref_menu_scanning", ResourceIds.pref_cat_scanning, ResourceIds.pref_cat_scanning_info);

			applyPreferenceLabels("Preference", "pref_menu_misc", ResourceIds.pref_cat_misc, ResourceIds.pref_cat_misc_info);

			applyPreferenceLabels("Preference", "pref_menu_lang", ResourceIds.pref_cat_lang, ResourceIds.pref_cat_lang_info);

			applyPreferenceLabels("Preference", "pref_scr_backup_restore", ResourceIds.pref_scr_backup_restore_title, ResourceIds.pref_scr_backup_restore_info);

			applyPreferenceLabels("Preference", "pref_scr_maintenance", ResourceIds.pref_scr_maintenance_title, ResourceIds.pref_scr_maintenance_info);

		}

		if (screen==PreferenceIds.preferences_user) {
			
			// Two entries are labelled on this one line, the privacy policy and the consent
			// question, which reuses the dialog's own title and question text.
			applyPreferenceLabels("Preference", "pref_privacy_policy", ResourceIds.pref_privacy_policy_title, ResourceIds.pref_privacy_policy_info);	applyPreferenceLabels("Preference", "pref_gdpr_consent", ResourceIds.dlg_gdpr_consent_title, ResourceIds.dlg_gdpr_consent_question);
			
		}
		

		if (screen==PreferenceIds.preferences_iap) {

			applyPreferenceLabels("PreferenceScreen", null, ResourceIds.pref_cat_store_iap, 0);

			applyPreferenceLabels("PreferenceCategory", "pref_cat_store_iap", ResourceIds.pref_cat_store_iap, 0);
			applyPreferenceLabels("PreferenceCategory", "pref_cat_store_history", ResourceIds.pref_cat_store_history, 0);

			applyPreferenceLabels("Preference", "pref_email_dev", ResourceIds.pref_email_dev, ResourceIds.pref_email_dev_info);
			applyPreferenceLabels("Preference", "pref_action_sync_central", ResourceIds.pref_action_sync_central_title, ResourceIds.pref_action_sync_central_info);

		}

		if (screen==PreferenceIds.preferences_advfields) {
			// This branch labels its PreferenceScreen by key rather than with a null key, like the
			// maintenance screen further down.
			applyPreferenceLabels("PreferenceScreen", "pref_cat_advfields", ResourceIds.pref_cat_fields_edit, ResourceIds.pref_cat_fields_edit_msg);

			applyPreferenceLabels("PreferenceCategory", "pref_cat_field_buttons", ResourceIds.pref_cat_fields_buttons_title, 0);

			applyPreferenceLabels("Preference", "pref_action_recover_field", ResourceIds.pref_action_recover_field_title, ResourceIds.pref_action_recover_field_info);
		}

		if (screen==PreferenceIds.preferences_backup) {

			applyPreferenceLabels("PreferenceScreen", null, ResourceIds.pref_scr_backup_restore_title, ResourceIds.pref_scr_backup_restore_info);

			applyPreferenceLabels("PreferenceCategory", "pref_cat_backup", ResourceIds.pref_cat_backup, 0);

			applyPreferenceLabels("Preference", "pref_action_enable_sd", ResourceIds.pref_action_enable_sd_title, ResourceIds.pref_action_enable_sd_info);
			applyPreferenceLabels("Preference", "pref_action_backup", ResourceIds.pref_action_backup_title, ResourceIds.pref_action_backup_info);
			applyPreferenceLabels("Preference", "pref_action_backup_settings", ResourceIds.pref_action_backup_settings_title, ResourceIds.pref_action_backup_settings_info);
			applyPreferenceLabels("Preference", "pref_action_backup_db", ResourceIds.pref_action_backup_db_title, ResourceIds.pref_action_backup_db_info);
			// The path entry starts with the dots text as its summary.
			applyPreferenceLabels("Preference", "pref_alt_backup_path", ResourceIds.pref_alt_backup_path, ResourceIds.txt_dots);

			applyPreferenceLabels("PreferenceCategory", "pref_cat_auto_backup", ResourceIds.pref_cat_auto_backup, 0);

			applyPreferenceLabels("Preference", "pref_backup_interval", ResourceIds.pref_backup_interval_title, 0);
			applyPreferenceLabels("Preference", "pref_backup_keep_history", ResourceIds.pref_backup_history_title, 0);
			applyPreferenceLabels("SwitchPreference", "pref_backup_notification", ResourceIds.pref_backup_notification_title, ResourceIds.pref_backup_notification_info);

			applyPreferenceLabels("PreferenceCategory", "pref_cat_restore", ResourceIds.pref_cat_restore, 0);

			applyPreferenceLabels("SwitchPreference", "pref_fast_restore", ResourceIds.pref_fast_restore, ResourceIds.pref_fast_restore_info);
			applyPreferenceLabels("Preference", "pref_action_restore", ResourceIds.pref_action_restore_title, ResourceIds.pref_action_restore_info);
			applyPreferenceLabels("Preference", "pref_action_restore_settings", ResourceIds.pref_action_restore_settings_title, ResourceIds.pref_action_restore_settings_info);
			applyPreferenceLabels("Preference", "pref_action_restore_db", ResourceIds.pref_action_restore_db_title, ResourceIds.pref_action_restore_db_info);

		}

		if (screen==PreferenceIds.preferences_fields) {

			applyPreferenceLabels("PreferenceScreen", null, ResourceIds.pref_cat_fields, 0);

			applyPreferenceLabels("PreferenceCategory", "pref_cat_fields", ResourceIds.pref_cat_fields, 0);

			applyPreferenceLabels("Preference", "pref_scr_fields", ResourceIds.pref_cat_fields_edit, ResourceIds.pref_cat_fields_edit_msg);

			applyPreferenceLabels("Preference", "pref_action_clean_lookups", ResourceIds.pref_clean_lookups_title, ResourceIds.pref_clean_lookups_info);

			// pref_compact_views is also labelled on the UI screen with the same resources. Change
			// both together.
			applyPreferenceLabels("SwitchPreference", "pref_compact_views", ResourceIds.pref_display_compact_views_title, ResourceIds.pref_display_compact_views_info);

			applyPreferenceLabels("PreferenceCategory", "pref_cat_defaults", ResourceIds.pref_cat_defaults, 0);

			applyPreferenceLabels("SwitchPreference", "pref_set_owned", ResourceIds.pref_set_owned, ResourceIds.pref_set_owned_info);
			applyPreferenceLabels("SwitchPreference", "pref_set_viewed", ResourceIds.pref_set_viewed, ResourceIds.pref_set_viewed_info);
			applyPreferenceLabels("SwitchPreference", "pref_set_wanted", ResourceIds.pref_set_wanted, ResourceIds.pref_set_wanted_info);
			applyPreferenceLabels("SwitchPreference", "pref_update_viewed_date", ResourceIds.pref_update_viewed_date, ResourceIds.pref_update_viewed_date_info);
			applyPreferenceLabels("Preference", "pref_default_format", ResourceIds.pref_default_format, 0);

			applyPreferenceLabels("PreferenceCategory", "pref_cat_text", ResourceIds.pref_cat_text, 0);

			applyPreferenceLabels("SwitchPreference", "pref_clean_caps", ResourceIds.pref_clean_caps, ResourceIds.pref_clean_caps_info);
			applyPreferenceLabels("SwitchPreference", "pref_clean_upper", ResourceIds.pref_clean_upper, ResourceIds.pref_clean_upper_info);
			applyPreferenceLabels("SwitchPreference", "pref_clean_remove_words", ResourceIds.pref_clean_remove_words, ResourceIds.pref_clean_remove_words_info);
			applyPreferenceLabels("SwitchPreference", "pref_clean_caps_series", ResourceIds.pref_clean_caps_series, ResourceIds.pref_clean_caps_series_info);
			// The series reduce list is an EditTextPreference and gets no summary resource here.
			applyPreferenceLabels("EditTextPreference","pref_series_reduce_list",ResourceIds.pref_series_reduce_list,0);
			applyPreferenceLabels("SwitchPreference", "pref_reverse_contributors", ResourceIds.pref_reverse_contributors, ResourceIds.pref_reverse_contributors_info);
			applyPreferenceLabels("SwitchPreference", "pref_clean_end_text", ResourceIds.pref_clean_end_text, ResourceIds.pref_clean_end_text_info);

			applyPreferenceLabels("Preference", "pref_action_clean_text", ResourceIds.pref_action_clean_text_title, ResourceIds.pref_action_clean_text_info);

		}

		if (screen==PreferenceIds.preferences_lang) {

			applyPreferenceLabels("PreferenceScreen", null, ResourceIds.pref_cat_lang, 0);

			applyPreferenceLabels("PreferenceCategory", "pref_cat_lang", ResourceIds.pref_cat_lang, 0);

			applyPreferenceLabels("Preference", "pref_language", ResourceIds.pref_language, 0);

			applyPreferenceLabels("Preference", "pref_action_sync_lang", ResourceIds.pref_action_sync_lang_title, ResourceIds.pref_action_sync_lang_info);
			applyPreferenceLabels("Preference", "pref_action_trans_lang", ResourceIds.pref_action_trans_lang_title, ResourceIds.pref_action_trans_lang_info);

			applyPreferenceLabels("PreferenceCategory", "pref_cat_lang_packs", ResourceIds.pref_cat_lang_packs, 0);
		}

		if (screen==PreferenceIds.preferences_misc) {

			applyPreferenceLabels("PreferenceScreen", null, ResourceIds.pref_cat_misc, 0);

			applyPreferenceLabels("PreferenceCategory", "pref_cat_general", ResourceIds.pref_cat_general, 0);

			applyPreferenceLabels("Preference", "pref_advanced_key", ResourceIds.pref_advanced_key, 0);
			applyPreferenceLabels("Preference", "pref_download", ResourceIds.pref_download_title, ResourceIds.pref_download_info);
			applyPreferenceLabels("SwitchPreference", "pref_log_to_file", ResourceIds.pref_log_to_file, ResourceIds.pref_log_to_file_info);
			applyPreferenceLabels("SwitchPreference", "pref_cloud_sync_enabled", ResourceIds.pref_cloud_sync_enabled_title, ResourceIds.pref_cloud_sync_enabled_info);

			applyPreferenceLabels("PreferenceCategory", "pref_cat_images", ResourceIds.pref_cat_images, 0);
			applyPreferenceLabels("Preference", "pref_images_location", ResourceIds.pref_images_location_title, 0);
			applyPreferenceLabels("SwitchPreference", "pref_always_keep_images", ResourceIds.pref_keep_deleted_images, ResourceIds.pref_keep_deleted_images_info);
			applyPreferenceLabels("SwitchPreference", "pref_show_images_in_gallery", ResourceIds.pref_show_images_in_gallery, ResourceIds.pref_show_images_in_gallery_info);

			applyPreferenceLabels("Preference", "pref_sync_media", ResourceIds.pref_action_sync_media_title, ResourceIds.pref_action_sync_media_info);
			applyPreferenceLabels("Preference", "pref_action_images_clean", ResourceIds.pref_images_clean_title, ResourceIds.pref_images_clean_info);
			// The same key and labels are used on the backup screen. Keep both calls in step when
			// either one changes.
			applyPreferenceLabels("Preference", "pref_action_enable_sd", ResourceIds.pref_action_enable_sd_title, ResourceIds.pref_action_enable_sd_info);

			applyPreferenceLabels("PreferenceCategory", "pref_cat_sync", ResourceIds.pref_cat_sync, 0);
			applyPreferenceLabels("SwitchPreference", "pref_sync_timeout", ResourceIds.pref_sync_timeout_title, ResourceIds.pref_sync_timeout_info);
			applyPreferenceLabels("SwitchPreference", "pref_connect_wifi_only", ResourceIds.pref_connect_wifi_only_title, ResourceIds.pref_connect_wifi_only_info);
			applyPreferenceLabels("SwitchPreference", "pref_connect_all_apps", ResourceIds.pref_connect_all_apps_title, ResourceIds.pref_connect_all_apps_info);
			applyPreferenceLabels("SwitchPreference", "pref_bluetooth_discover", ResourceIds.pref_bluetooth_discover_title, ResourceIds.pref_bluetooth_discover_info);

		}

		if (screen==PreferenceIds.preferences_reset) {

			// The maintenance screen is labelled by its key, pref_scr_maintenance, which is the
			// same key the root screen uses for its menu entry.
			applyPreferenceLabels("PreferenceScreen", "pref_scr_maintenance", ResourceIds.pref_scr_maintenance_title, 0);

			applyPreferenceLabels("PreferenceCategory", "pref_cat_maint", ResourceIds.pref_cat_maint, 0);
			// Both alternative SD card entries start with the dots text as their summary.
			applyPreferenceLabels("Preference", "pref_alt_sdcard_path", ResourceIds.pref_alt_sdcard_path, ResourceIds.txt_dots);
			applyPreferenceLabels("Preference", "pref_alt_sdcard_folder", ResourceIds.pref_alt_sdcard_folder, ResourceIds.txt_dots);
			applyPreferenceLabels("Preference", "pref_action_images_clear", ResourceIds.pref_images_clear_title, ResourceIds.pref_images_clear_info);
			applyPreferenceLabels("Preference", "pref_action_reset_data", ResourceIds.pref_action_reset_data_title, ResourceIds.pref_action_reset_data_info);
			applyPreferenceLabels("Preference", "pref_action_reset_settings", ResourceIds.pref_action_reset_settings_title, ResourceIds.pref_action_reset_settings_info);
			applyPreferenceLabels("Preference", "pref_action_recreate_data", ResourceIds.pref_action_recreate_data_title, ResourceIds.pref_action_recreate_data_info);

		}

		if (screen==PreferenceIds.preferences_scanning) {

			applyPreferenceLabels("PreferenceScreen", null, ResourceIds.pref_cat_scanning, 0);

			applyPreferenceLabels("PreferenceCategory", "pref_cat_connect", ResourceIds.pref_cat_connect, 0);

			applyPreferenceLabels("SwitchPreference", "pref_network_not_roaming", ResourceIds.pref_network_not_roaming_title, ResourceIds.pref_network_not_roaming_info);
			applyPreferenceLabels("Preference", "pref_network_action_search", ResourceIds.pref_network_action_search_title, 0);
			applyPreferenceLabels("Preference", "pref_network_bulk_search", ResourceIds.pref_network_bulk_search_title, 0);
			applyPreferenceLabels("Preference", "pref_network_background_search", ResourceIds.pref_network_background_search_title, 0);
			applyPreferenceLabels("Preference", "pref_network_cloud_sync", ResourceIds.pref_network_cloud_sync_title, 0);

			applyPreferenceLabels("PreferenceCategory", "pref_cat_scanning", ResourceIds.pref_cat_scanning, 0);

			applyPreferenceLabels("Preference","pref_scan_override",ResourceIds.pref_scan_override,0);
			applyPreferenceLabels("Preference","pref_scan_duplicates",ResourceIds.pref_scan_duplicates,0);
			applyPreferenceLabels("Preference","pref_autofocus_delay",ResourceIds.pref_autofocus_delay,0);

			applyPreferenceLabels("SwitchPreference", "pref_force_isbn", ResourceIds.pref_force_isbn, ResourceIds.pref_force_isbn_info);
			applyPreferenceLabels("SwitchPreference", "pref_force_upc", ResourceIds.pref_force_upc, ResourceIds.pref_force_upc_info);
			// This list starts with the blank string resource as its summary, as does the
			// autostart screen list.
			applyPreferenceLabels("ListPreference", "pref_two_part_codes", ResourceIds.pref_two_part_codes, ResourceIds.txt_blank_string);
			applyPreferenceLabels("SwitchPreference", "pref_type_upc_extra", ResourceIds.pref_type_upc_extra, ResourceIds.pref_type_upc_extra_info);
			applyPreferenceLabels("SwitchPreference", "pref_detect_scan_00", ResourceIds.pref_detect_scan_00, ResourceIds.pref_detect_scan_00_info);
			applyPreferenceLabels("SwitchPreference", "pref_scan_to_clip", ResourceIds.pref_scan_to_clip, ResourceIds.pref_scan_to_clip_info);

			applyPreferenceLabels("PreferenceCategory", "pref_cat_search", ResourceIds.pref_cat_search, 0);

			applyPreferenceLabels("SwitchPreference", "pref_always_title_search", ResourceIds.pref_always_title_search, ResourceIds.pref_always_title_search_info);
			applyPreferenceLabels("SwitchPreference", "pref_long_search_delay", ResourceIds.pref_long_search_delay, ResourceIds.pref_long_search_delay_info);
			applyPreferenceLabels("Preference", "pref_locales_list", ResourceIds.pref_action_set_locales_title, ResourceIds.pref_action_set_locales_info);

			applyPreferenceLabels("SwitchPreference", "pref_large_images", ResourceIds.pref_large_images, ResourceIds.pref_large_images_info);

		}

		if (screen==PreferenceIds.preferences_ui) {

			// In this branch the theme category and entry are labelled before the screen title
			// itself.
			applyPreferenceLabels("PreferenceCategory", "pref_cat_theme", ResourceIds.pref_cat_theme, 0);

			applyPreferenceLabels("Preference", "pref_main_theme", ResourceIds.pref_theme_main_title, 0);

			applyPreferenceLabels("PreferenceScreen", null, ResourceIds.pref_cat_ui, 0);

			applyPreferenceLabels("PreferenceCategory", "pref_cat_screens", ResourceIds.pref_cat_screens, 0);

			applyPreferenceLabels("Preference", "pref_date_format", ResourceIds.pref_date_format, 0);

			applyPreferenceLabels("SwitchPreference", "pref_tag_icons", ResourceIds.pref_tag_icons, ResourceIds.pref_tag_icons_info);
			applyPreferenceLabels("SwitchPreference", "pref_viewed_not_owned", ResourceIds.pref_viewed_not_owned, ResourceIds.pref_viewed_not_owned_info);
			applyPreferenceLabels("SwitchPreference", "pref_use_shelf_sort", ResourceIds.pref_use_shelf_sort, ResourceIds.pref_use_shelf_sort_info);

			applyPreferenceLabels("PreferenceCategory", "pref_cat_shelves", ResourceIds.pref_cat_shelves, 0);

			// The key is used as it stands, ending in an underscore.
			applyPreferenceLabels("Preference", "pref_field_layout_item_", ResourceIds.pref_field_layout_items, ResourceIds.pref_field_layout_items_info);
			applyPreferenceLabels("SwitchPreference", "pref_hide_unshelved", ResourceIds.pref_hide_unshelved, ResourceIds.pref_hide_unshelved_info);
			applyPreferenceLabels("SwitchPreference", "pref_hide_shelf_totals", ResourceIds.pref_hide_shelf_totals, ResourceIds.pref_hide_shelf_totals_info);
			applyPreferenceLabels("SwitchPreference", "pref_exclude_wanted_total", ResourceIds.pref_exclude_wanted_total, ResourceIds.pref_exclude_wanted_total_info);
			applyPreferenceLabels("Preference", "pref_display_shelf_total", ResourceIds.pref_display_shelf_total, 0);
			applyPreferenceLabels("Preference", "pref_display_total_field", ResourceIds.pref_display_total_field, 0);

			applyPreferenceLabels("PreferenceCategory", "pref_cat_edit", ResourceIds.pref_cat_edit, 0);

			applyPreferenceLabels("SwitchPreference", "pref_large_description_field", ResourceIds.pref_large_description_field, ResourceIds.pref_large_description_field_info);
			// The prefix sequence list starts with the none text as its summary.
			applyPreferenceLabels("ListPreference","pref_prefix_sequence",ResourceIds.pref_prefix_sequence,ResourceIds.txt_none);
			applyPreferenceLabels("Preference", "pref_field_order_update", ResourceIds.pref_edit_field_order_title, ResourceIds.pref_edit_field_order_info);
			applyPreferenceLabels("Preference", "pref_field_order_reset", ResourceIds.pref_edit_reset_order_title, ResourceIds.pref_edit_reset_order_info);

			applyPreferenceLabels("PreferenceCategory", "pref_cat_home", ResourceIds.pref_cat_home, 0);

			applyPreferenceLabels("SwitchPreference", "pref_display_quicklist_2", ResourceIds.pref_quicklist_2, ResourceIds.pref_quicklist_2_info);
			applyPreferenceLabels("SwitchPreference", "pref_display_quicklist_3", ResourceIds.pref_quicklist_3, ResourceIds.pref_quicklist_3_info);
			applyPreferenceLabels("ListPreference","pref_autostart_screen",ResourceIds.pref_autostart_screen,ResourceIds.txt_blank_string);
			applyPreferenceLabels("SwitchPreference", "pref_keep_screen_on", ResourceIds.pref_keep_screen_on, ResourceIds.pref_keep_screen_on_info);
			// The password entry takes the no-password text as its summary.
			applyPreferenceLabels("EditTextPreference", "pref_password", ResourceIds.pref_password, ResourceIds.pref_password_none);
			applyPreferenceLabels("SwitchPreference", "pref_action_bar", ResourceIds.pref_display_home_action_bar_title, ResourceIds.pref_display_home_action_bar_info);
			// Same key and labels as on the fields screen.
			applyPreferenceLabels("SwitchPreference", "pref_compact_views", ResourceIds.pref_display_compact_views_title, ResourceIds.pref_display_compact_views_info);
			applyPreferenceLabels("SwitchPreference", "pref_all_number_inputs", ResourceIds.pref_all_number_inputs, ResourceIds.pref_all_number_inputs_info);
			applyPreferenceLabels("SwitchPreference", "pref_any_file_app", ResourceIds.pref_any_file_app, ResourceIds.pref_any_file_app_info);
			applyPreferenceLabels("SwitchPreference", "pref_show_list_images", ResourceIds.pref_show_list_images, ResourceIds.pref_show_list_images_info);
			applyPreferenceLabels("Preference", "pref_grid_size", ResourceIds.pref_images_grid_size, 0);

			applyPreferenceLabels("SwitchPreference", "pref_expand_images", ResourceIds.pref_expand_images, ResourceIds.pref_expand_images_info);

		}
	}

	public static void setScanDuplicates(Context context,int scan_duplicates) {
		// The in-memory value is set before the write, so it holds the new number even if commit
		// fails. The boolean result of commit is not checked.
		AppInit.scanDuplicates= scan_duplicates;
		SharedPreferences preferences = AppInit.getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("pref_scan_duplicates",AppInit.scanDuplicates);
		// Unlike apply, commit writes synchronously, so the value is on disk when this returns.
		editor.commit();

	}

	//set the minimum characters to show before shrinking the column
	private void setColumnMinCount(int column_id,int mincount) {
		// Only a positive column id and a non-negative count are stored. Anything else changes
		// nothing. The steps run in a fixed order: persist the value, update AppInit, then
		// refresh that column's preference entries.
		if (column_id > 0 && mincount>=0) {
			savePrefInt("pref_column_mincount_"+column_id,mincount);
			AppInit.setColumnMinCount(column_id, mincount);
			SharedPreferences preferences = AppInit.getPreferences(this);
			updateColumnPreferences(preferences,column_id);
		}
	}

	//copy to new SD card location
	private void moveToSdCard(SyncCallback callback) {
		String newPath=StringUtils2.cleanText(callback.text,false);
		// A null path, or one of three characters or fewer, becomes the empty string, and the
		// empty string stands for the default external storage root from here on.
		if (newPath!=null && newPath.length()>3) newPath=newPath; else newPath="";
		// The root spelled out in full is folded into the same empty value, so both forms compare
		// equal against the stored sdCardPath on the next line.
		if (newPath.equalsIgnoreCase(FileCache.getExternalStorageRoot())) newPath="";
		// Choosing the folder already in use ends here without a message. This check runs before
		// the writable test, so no error toast is shown for a no-op.
		if (newPath.equalsIgnoreCase(AppInit.altSdcardPath)) return;

		if (FileCache.isExternalWritable()==false) {
			Logger.showToastForResource(this, ResourceIds.error_no_sdcard);
			return;
		}

		//show question
		if (newPath.length()>0) {
			// The target folder is created first and then checked. If it still does not exist
			// afterwards, for example because it could not be created, the move stops before any
			// question is asked.
			FileCache.makeDirs(newPath);
			if (FileCache.pathExists(newPath) == false) {
				Logger.showToastForResource(this, ResourceIds.error_import_nofile);
				return;
			}
		}

		//display message
		SyncCallback confirmCallback=new SyncCallback(0L,10268,newPath,messageHandler);

		String folderName=newPath;
		// An empty path is never shown to the user. The dialog names the actual root folder
		// instead.
		if (folderName.length()==0) folderName=FileCache.getExternalStorageRoot();
		AndroidHelper.showOptionDialog(this, Language.getTranslation(this, ResourceIds.dlg_pref_move_sdcard_title), Language.getTranslation(this,ResourceIds.dlg_pref_move_sdcard_confirm)+"\n"+folderName, confirmCallback, Language.getTranslation(this,ResourceIds.dlg_pref_move_sdcard_folder_ok), Language.getTranslation(this,ResourceIds.dlg_pref_move_sdcard_folder_transfer), 10114, null);
	}

	//clear Field
	private void clearField(int fieldId) {
		// Ids of zero or below are ignored without any message.
		if (fieldId<=0) return;
		try {
			// The name is read before the delete, because the field no longer exists afterwards
			// and the toast and log still need to name it.
			String fieldName = AppInit.getFieldDescriptor(fieldId).name;
			Uri uri = ContentUris.withAppendedId(ShelfContentProvider.valueUri,fieldId);
			getContentResolver().delete(uri, null, null);
			// Only field id 5 also clears the whole FileCache. Every other id deletes just the
			// field row.
			if (fieldId==5) {
				//clear cache
				FileCache.getInstance().clearCache();
			}
			// Settings are reloaded after the delete so the in-memory field list no longer holds
			// the removed field.
			AppInit.checkVacuum(null, this, true, true);
			Logger.showToastForText(this, Language.getTranslation(this, ResourceIds.dlg_pref_clear_field_done)+" "+fieldName);
			Logger.logInfo("PREF", "Cleared Field #" + fieldId+" "+fieldName);
		} catch (Exception e) {
			Logger.showToastForText(this, Language.getTranslation(this, ResourceIds.dlg_pref_clear_field_failed)+" "+e.getMessage());
			Logger.logError("PREF", "Clear Field failed: "+e.getMessage());
		}
	}

	//endregion
}
