package com.evvinia.lib.shelfapps;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.TextView;
import java.util.HashMap;
import java.util.List;

import ad.mediation.AdManager;
import ad.mediation.BillingManager;
import ad.mediation.Product2;
import app.theme.ThemeManager;
import com.evvinia.lib.centraldata.AppPrefs;
import com.evvinia.lib.utility.AppConfig;
import com.evvinia.lib.utility.FileCache;
import com.evvinia.lib.utility.Language;
import com.evvinia.lib.utility.Logger;
import com.evvinia.lib.utility.StringUtils2;

/**
 * Settings screen that also lists in-app purchases. It listens for shared-preference changes and
 * for clicks on the purchase rows it builds.
 */
public class ShelfPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

	protected ShelfPreferences activity = this;

	private int limit = 100;
	/**
	 * Holds the first unowned product seen for each upper-cased category, so the store shows at
	 * most one row per category.
	 */
	private HashMap<String, Product2> preferenceCache = new HashMap<>();

	/**
	 * Rebuilds the store and purchase-history categories from BillingManager. If billing is not
	 * ready, it hides both categories on API 26 and above; below that they stay, but empty.
	 */
	private void populateIapCategories() {
		PreferenceCategory prefIapStore = (PreferenceCategory) findPreference("pref_cat_store_iap");
		PreferenceCategory prefHistoryStore = (PreferenceCategory) findPreference("pref_cat_store_history");
		// Both categories must exist in the layout; if either is missing, neither is touched.
		if (prefHistoryStore == null || prefIapStore == null) return; // layout does not support


		// Cleared first so a repeated call replaces the rows instead of adding a second copy.
		prefIapStore.removeAll();
		prefHistoryStore.removeAll();

		if (BillingManager.isReady()) {
			List<Product2> inventory = BillingManager.getPurchasedProducts();
			List<Product2> purchases = BillingManager.getSubscriptions();
			BillingManager.getUserId();
			Preference pref;
			// One counter orders the rows in both categories, so rows keep the order of the
			// billing lists.
			int orderNo = 0;

			for (int i = 0; i < purchases.size(); i++) {
				Product2 p = purchases.get(i);

				pref = new Preference(this);
				pref.setPersistent(false);
				pref.setOrder(++orderNo);


				String price = p.price;
				if (StringUtils2.isEmpty(price)) { // take the missing details from the matching inventory item
					p.mergeFrom(inventory);
					price = p.price;
				}
				if (StringUtils2.isEmpty(price)) { // still missing - fall back to a generic title
					price = getProductTitle(p.category);
				}

				pref.setTitle(price);
				String summary = p.currency + "\n" + Language.getTranslation(this, ShelfAppResourceIds.iap_purchased) + ":" + p.description;
				if (p.owned) summary += "\n" + Language.getTranslation(this, ShelfAppResourceIds.iap_cancelled) + ":" + p.displayName;
				summary += "\n(" + Language.getTranslation(this, ShelfAppResourceIds.iap_receipt) + ":" + p.orderId + ")";
				pref.setSummary(summary.trim());

				prefHistoryStore.addPreference(pref);
			}

			// Reset on every rebuild, so the duplicate check only covers products in the current
			// inventory.
			preferenceCache.clear();
			for (int i = 0; i < inventory.size(); i++) {
				Product2 p = inventory.get(i);
				if (!p.owned) {
					// Products missing a category, price or iconUrl get no store row.
					if (!p.category.isEmpty() && !p.price.isEmpty() && !p.iconUrl.isEmpty()) {

						// Upper-cased, so categories that differ only in case count as one, and
						// the first one listed wins.
						String category = p.category.toUpperCase();


						// skip duplicate categories in the sku list
						if (!preferenceCache.containsKey(category)) {
							preferenceCache.put(category, p);

							IapPurchasePreference ipp = new IapPurchasePreference(this);
							ipp.setKey("pref_iap_purchase_now_" + category);
							ipp.setPersistent(false);
							ipp.setOrder(++orderNo);
							ipp.setWidgetLayoutResource(LayoutIds.pref_iap);
							ipp.setTitle(p.price);
							ipp.setSummary(p.currency + "\n(" + Language.getTranslation(this, p.hasValidCategory() ? ShelfAppResourceIds.iap_consumable : ShelfAppResourceIds.iap_not_consumable) + ")");
							// Redraws the right-hand price text of the bound row. Nothing happens
							// while the row has no view yet. A disabled row shows a purchased
							// label in place of the price and hides its icon. If the price view is
							// missing, the whole disabled row is made invisible.
							ipp.priceListener = new Preference.OnPreferenceChangeListener() {
								@Override
								public boolean onPreferenceChange(Preference preference, Object newValue) {


									View itemView = ipp.itemView;
									if (itemView != null) {
										View v = itemView.findViewById(IdIds.pref_iap_price_right);
										if (v != null && v instanceof TextView) {
											TextView tvRight = (TextView) v;
											tvRight.setText(p.iconUrl);
											if (!ipp.isEnabled()) {
												if (BillingManager.isOwned(p.category)) {
													tvRight.setText(Language.getTranslation(activity, ShelfAppResourceIds.iap_purchased_name));
												} else {
													tvRight.setText(Language.getTranslation(activity, ShelfAppResourceIds.iap_purchased_pro_mode_name));
												}
												tvRight.setTextColor(ThemeManager.resolveColor(activity, android.R.attr.textColor, Color.GRAY));

												View icon = itemView.findViewById(IdIds.pref_iap_price_icon);
												if (icon != null) icon.setVisibility(View.INVISIBLE);
											}
										} else if (!ipp.isEnabled()) {
											itemView.setVisibility(View.INVISIBLE);
										}
									}
									return true;
								}
							};

							// A licensed app disables every purchase row. Otherwise a row is
							// disabled only when its product lacks a valid category and the
							// category is already entitled. Every other row stays clickable
							// through this activity.
							boolean unlocked = AppPrefs.isLicensed();
							if (unlocked) { // general - disable all options
								ipp.setEnabled(false);
							} else { // specific category
								if (!p.hasValidCategory() && BillingManager.isOwned(category)) {
									ipp.setEnabled(false);
								} else {
									ipp.setOnPreferenceClickListener(this);
								}
							}
							prefIapStore.addPreference(ipp);
						}
					}
				}
			}
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				prefIapStore.getParent().removePreference(prefIapStore);
				prefHistoryStore.getParent().removePreference(prefHistoryStore);
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void setupPreferenceDefaults() {
		buildScreen(getContentLayoutId());
		setListPreferenceLabels("pref_two_part_codes", ArrayIds.array_two_part_codes, ArrayIds.array_two_part_codes_values);
		setListPreferenceLabels("pref_prefix_sequence", ArrayIds.array_prefix_sequence, ArrayIds.array_prefix_sequence);
		setListPreferenceLabels("pref_autostart_screen", ArrayIds.array_autostart_screen, ArrayIds.array_autostart_screen_values);
	}

	@SuppressWarnings("deprecation")
	private void updatePreferenceSummaries() {
		/*
		 * set the summary text for several preferences
		 */
		Preference pref = findPreference("pref_default_format");
		if (pref != null) {
			String format = AppInit.defaultFormat;
			// An empty value shows a translated placeholder instead of a blank summary.
			pref.setSummary(format.length() == 0 ? Language.getTranslation(this, ShelfAppResourceIds.pref_no_default_format) : format);
		}

		pref = findPreference("pref_advanced_key");
		if (pref != null) {
			String key = AppPrefs.advancedKey;
			// An invalid key is shown as the info text, never as the stored key.
			if (!AppPrefs.isKeyValid()) key = "";
			pref.setSummary(key.length() == 0 ? Language.getTranslation(this, ShelfAppResourceIds.pref_advanced_key_info) : key);
		}

		pref = findPreference("pref_series_reduce_list");
		if (pref != null) {
			String reduceList = AppInit.seriesReduceListText;
			pref.setSummary(reduceList.length() == 0 ? Language.getTranslation(this, ShelfAppResourceIds.not_defined) : reduceList);
		}

		pref = findPreference("pref_password");
		if (pref != null) {
			String password = AppInit.password;
			pref.setSummary(password.length() == 0 ? Language.getTranslation(this, ShelfAppResourceIds.pref_password_none) : password);
		}

		pref = findPreference("pref_grid_size");
		if (pref != null) {
			String s = "";
			try {
				// The array is offset by one, so a gridSize of -1 shows entry 0. An out-of-range
				// index is caught and falls back to "not defined".
				s = Language.getTranslationsArray(this, ArrayIds.array_grid_sizes)[AppInit.gridSize + 1];
			} catch (Exception ex) {
			}
			pref.setSummary(s.length() == 0 ? Language.getTranslation(this, ShelfAppResourceIds.not_defined) : s);
		}

		pref = findPreference("pref_scan_duplicates");
		if (pref != null) {
			// These arrays are indexed directly by the stored setting, with no range check.
			String s = Language.getTranslationsArray(this, ArrayIds.array_scan_duplicates)[AppInit.scanDuplicates];
			pref.setSummary(s.length() == 0 ? Language.getTranslation(this, ShelfAppResourceIds.not_defined) : s);
		}

		pref = findPreference("pref_autofocus_delay");
		if (pref != null) {
			String s = Language.getTranslationsArray(this, ArrayIds.array_autofocus_delay)[AppInit.autofocusDelay];
			pref.setSummary(s.length() == 0 ? Language.getTranslation(this, ShelfAppResourceIds.not_defined) : s);
		}

		pref = findPreference("pref_date_format");
		if (pref != null) {
			String s = Language.getTranslationsArray(this, ArrayIds.array_date_formats)[AppPrefs.dateFormat];
			pref.setSummary(s.length() == 0 ? Language.getTranslation(this, ShelfAppResourceIds.not_defined) : s);
		}

		pref = findPreference("pref_display_shelf_total");
		if (pref != null) {
			String s = Language.getTranslationsArray(this, ArrayIds.array_display_shelf_total)[AppInit.displayShelfTotal];
			pref.setSummary(s.length() == 0 ? Language.getTranslation(this, ShelfAppResourceIds.not_defined) : s);
		}

		pref = findPreference("pref_display_total_field");
		if (pref != null) {
			String caption = Language.getTranslation(this, ShelfAppResourceIds.txt_none);
			int field = AppInit.displayTotalField;
			// 0 means the built-in total and -1 means none. Any other value is a field id, and it
			// is shown only if that field is enabled and of type 3.
			if (field == 0) {
				caption = Language.getTranslation(this, ShelfAppResourceIds.txt_total_field);
			} else if (field != -1) {
				FieldDescriptor fd = AppInit.getFieldDescriptor(field);
				if (fd.enabled && fd.type == 3) {
					caption = fd.caption;
					// Field id 8 is shown through the tag-number template, with its caption put in
					// for {tag}.
					if (fd.id == 8) {
						caption = Language.getTranslation(this, ShelfAppResourceIds.opt_tagno).replace("{tag}", caption);
					}
				} else {
					// The summary still reads "none" on this pass, because the caption is not
					// updated after the reset.
					AppInit.displayTotalField = 0; // field no longer usable - reset to the default total
				}
			}

			pref.setSummary(caption.length() == 0 ? Language.getTranslation(this, ShelfAppResourceIds.not_defined) : caption);
		}
		pref = findPreference("pref_prefix_sequence");
		if (pref != null) {
			String s = Language.getTranslation(this, ShelfAppResourceIds.txt_none);
			String filter = AppInit.prefixSequence;
			if (filter != null && filter.length() > 0 && !filter.equalsIgnoreCase("0")) s = filter; // "0" means no sequence
			pref.setSummary(s);
		}

		pref = findPreference("pref_two_part_codes");
		if (pref != null) {
			// Matched as text against the values array, ignoring case. For example, twoPartCodes 2
			// matches the value "2", and that option's label goes above the info text. With no
			// match, only the info text is shown.
			String pop = "" + AppInit.twoPartCodes;
			String s = Language.getTranslation(this, ShelfAppResourceIds.pref_two_part_codes_info);
			String[] opts = Language.getTranslationsArray(this, ArrayIds.array_two_part_codes);
			String[] vals = Language.getTranslationsArray(this, ArrayIds.array_two_part_codes_values);
			for (int i = 0; i < vals.length; i++) {
				if (vals[i].equalsIgnoreCase(pop)) {
					s = opts[i] + "\n" + s;
					break;
				}
			}
			pref.setSummary(s);
		}

		pref = findPreference("pref_autostart_screen");
		if (pref != null) {
			int option = AppInit.autostartScreen;
			// Negative values are clamped to 0. Values past the end of the array are not handled.
			if (option < 0) option = 0;
			String s = Language.getTranslationsArray(this, ArrayIds.array_autostart_screen)[option];

			pref.setSummary(s);
		}

		pref = findPreference("pref_locales_list");
		if (pref != null) {
			String s = LocaleUtil.getLocalesList();
			// An empty list, or one starting with "*", shows the set-locales info instead.
			pref.setSummary(s.length() == 0 || s.startsWith("*") ? Language.getTranslation(this, ShelfAppResourceIds.pref_action_set_locales_info) : s);
		}

		pref = findPreference("pref_action_backup_db");
		if (pref != null) {
			String s = BackupManager.getLastBackupDate(this);
			// A null date means no backup file was found.
			if (s == null) s = Language.getTranslation(this, ShelfAppResourceIds.pref_action_backup_no_file);
			pref.setSummary(Language.getTranslation(this, ShelfAppResourceIds.pref_action_backup_db_info) + ": " + s);
		}
		pref = findPreference("pref_action_backup_settings");
		if (pref != null) {
			String s = BackupManager.getLastBackupTime(this);
			if (s == null) s = Language.getTranslation(this, ShelfAppResourceIds.pref_action_backup_no_file);
			pref.setSummary(Language.getTranslation(this, ShelfAppResourceIds.pref_action_backup_settings_info) + ": " + s);
		}
		pref = findPreference("pref_backup_interval");
		if (pref != null) {
			int option = AppInit.backupInterval;
			if (option < 0) option = 0;
			String s = Language.getTranslationsArray(this, ArrayIds.array_backup_interval)[option];
			pref.setSummary(s);
		}
		pref = findPreference("pref_backup_keep_history");
		if (pref != null) {
			int option = AppInit.backupKeepHistory;
			if (option < 0) option = 0;
			String s = Language.getTranslationsArray(this, ArrayIds.array_backup_count)[option];
			pref.setSummary(s);
		}
		pref = findPreference("pref_network_action_search");
		if (pref != null) {
			int option = AppInit.networkActionSearch;
			if (option < 0) option = 0;
			String s = Language.getTranslationsArray(this, ArrayIds.array_network_action_search_info)[option];
			pref.setSummary(s);
		}

		pref = findPreference("pref_language");
		if (pref != null) {
			pref.setSummary(languageName(this, Language.languageCode));
		}

		pref = findPreference("pref_network_bulk_search");
		if (pref != null) {
			int option = AppInit.networkBulkSearch;
			if (option < 0) option = 0;
			String s = Language.getTranslationsArray(this, ArrayIds.array_network_action_search_info)[option];
			pref.setSummary(s);
		}
		pref = findPreference("pref_network_cloud_sync");
		if (pref != null) {
			int option = AppInit.networkCloudSync;
			if (option < 0) option = 0;
			String s = Language.getTranslationsArray(this, ArrayIds.array_network_action_search_info)[option];
			pref.setSummary(s);
		}
		pref = findPreference("pref_network_background_search");
		if (pref != null) {
			int option = AppInit.networkBackgroundSearch;
			if (option < 0) option = 0;
			String s = Language.getTranslationsArray(this, ArrayIds.array_network_background_search_info)[option];
			pref.setSummary(s);
		}


		applyCountPlaceholders(findPreference("pref_viewed_not_owned"));
		applyCountPlaceholders(findPreference("pref_exclude_wanted_total"));
		applyCountPlaceholders(findPreference("pref_set_viewed"));
		applyCountPlaceholders(findPreference("pref_set_owned"));
		applyCountPlaceholders(findPreference("pref_set_wanted"));
		applyCountPlaceholders(findPreference("pref_update_viewed_date"));

		pref = findPreference("pref_gdpr_consent");
		if (pref != null) {
			String msg = AdManager.lastIds;
			// An empty id list means consent has not been recorded, so the consent question is
			// shown instead.
			if (msg.length() > 0) {
				if (AdManager.enabled) {
					pref.setSummary("\n" + msg + ": " + Language.getTranslation(this, ShelfAppResourceIds.btn_gdpr_consent_yes));
				} else {
					pref.setSummary("\n" + msg + ": " + Language.getTranslation(this, ShelfAppResourceIds.btn_gdpr_consent_no));
				}
			} else {
				pref.setSummary(Language.getTranslation(this, ShelfAppResourceIds.dlg_gdpr_consent_question));
			}
		}
		pref = findPreference("pref_alt_backup_path");
		if (pref != null) {
			String path = AppInit.altBackupPath;
			// With no alternate path, the default location is shown.
			if (path == null || path.length() == 0) path = StringUtils2.toDisplayPath(ShelfStorage.getBackupsPath(), false);
			pref.setSummary(path);
		}
		pref = findPreference("pref_alt_sdcard_path");
		if (pref != null) {
			String path = AppInit.altSdcardPath;
			if (path == null || path.length() == 0) path = StringUtils2.toDisplayPath(FileCache.getExternalDir(), false);
			pref.setSummary(path);
		}
		pref = findPreference("pref_alt_sdcard_folder");
		if (pref != null) {
			String path = AppInit.altSdcardFolder;
			if (path == null || path.length() == 0) path = AppConfig.appName.toLowerCase();
			pref.setSummary(path);
		}


		pref = findPreference("pref_images_location");
		if (pref != null) {
			String msg = "";
			// Location 1 also removes or disables the preference. Any value outside 0-3 leaves the
			// summary empty.
			switch (AppInit.imagesLocation) {
				case 0:
					msg = Language.getTranslation(this, ShelfAppResourceIds.dlg_pref_move_images_stored_on_phone);
					break;
				case 1:
					msg = Language.getTranslation(this, ShelfAppResourceIds.dlg_pref_move_images_stored_on_sd);
					removePreferenceOrDisable(pref);
					break;
				case 2:
					msg = Language.getTranslation(this, ShelfAppResourceIds.dlg_pref_move_images_going_on_phone);
					break;
				case 3:
					msg = Language.getTranslation(this, ShelfAppResourceIds.dlg_pref_move_images_going_on_sd);
					break;
			}
			pref.setSummary(msg);
		}

		pref = findPreference("pref_scan_override");
		if (pref != null) {
			int option = AppInit.scanOverride;
			// A negative override falls back to the default scan option, then to 3. Values outside
			// 0-5 give an empty summary.
			if (option < 0) option = AppInit.defaultScanOption;
			if (option < 0) option = 3;
			String s = "";
			switch (option) {
				case 0:
					s = Language.getTranslation(this, ShelfAppResourceIds.pref_scan_override_system);
					break;
				case 1:
					s = Language.getTranslation(this, ShelfAppResourceIds.pref_scan_override_force_zxing);
					break;
				case 2:
					s = Language.getTranslation(this, ShelfAppResourceIds.pref_scan_override_internal_safe);
					break;
				case 3:
					s = Language.getTranslation(this, ShelfAppResourceIds.pref_scan_override_internal);
					break;
				case 4:
					s = Language.getTranslation(this, ShelfAppResourceIds.pref_scan_override_force_pic2shop);
					break;
				case 5:
					s = Language.getTranslation(this, ShelfAppResourceIds.pref_scan_override_internal_basic);
					break;
			}
			pref.setSummary(s);
		}

		SwitchPreference spref;
		spref = (SwitchPreference) findPreference("pref_log_to_file");
		if (spref != null) {
			// The switch follows the logger's current state, not the stored preference.
			spref.setChecked(Logger.fileLogging);
		}

		pref = findPreference("pref_main_theme");
		if (pref != null) {
			String themeName = ThemeManager.themeName;
			// An empty theme name shows the first theme's name.
			if (themeName.length() == 0) themeName = ThemeManager.themeNames[0];
			pref.setSummary(Language.getTranslation(this, ShelfAppResourceIds.pref_theme_main_info).replace("{theme}", themeName));
		}

		pref = findPreference("pref_signin");
		if (pref != null) {
			pref.setSummary(SignInState.isSignedIn() ? Language.getTranslation(this, ShelfAppResourceIds.pref_signin_again_info) : Language.getTranslation(this, ShelfAppResourceIds.pref_signin_info));
		}

		pref = findPreference("pref_signout");
		if (pref != null) {
			pref.setEnabled(SignInState.isSignedIn());
		}

		pref = findPreference("pref_sign_method");
		if (pref != null) {
			pref.setEnabled(SignInState.isSignedIn());
			// loginState is 1-based into the sign-method array, so 1 shows entry 0. A value of 0
			// means never signed in.
			pref.setSummary(AppInit.loginState == 0 ? Language.getTranslation(this, ShelfAppResourceIds.pref_signin_never) : Language.getTranslationsArray(this, ArrayIds.array_sign_method)[AppInit.loginState - 1]);
		}

		pref = findPreference("pref_sign_password");
		if (pref != null) {
			pref.setEnabled(SignInState.isSignedIn());
			String s = Language.getTranslation(this, ShelfAppResourceIds.pref_sign_password_info);
			// When signed out, the account rows are disabled and show the not-signed-in text.
			pref.setSummary(!SignInState.isSignedIn() ? Language.getTranslation(this, ShelfAppResourceIds.pref_signin_not_info) : s);
		}
		pref = findPreference("pref_sign_name");
		if (pref != null) {
			pref.setEnabled(SignInState.isSignedIn());
			String s = Language.getTranslation(this, ShelfAppResourceIds.pref_sign_name_info).replace("{name}", SignInState.getDisplayName());
			pref.setSummary(!SignInState.isSignedIn() ? Language.getTranslation(this, ShelfAppResourceIds.pref_signin_not_info) : s);
		}
		pref = findPreference("pref_sign_email");
		if (pref != null) {
			pref.setEnabled(SignInState.isSignedIn());
			String s = Language.getTranslation(this, ShelfAppResourceIds.pref_sign_email_info).replace("{email}", SignInState.getEmail());
			pref.setSummary(!SignInState.isSignedIn() ? Language.getTranslation(this, ShelfAppResourceIds.pref_signin_not_info) : s);
		}
		pref = findPreference("pref_sign_delete");
		if (pref != null) {
			pref.setEnabled(SignInState.isSignedIn());
		}
	}
}
