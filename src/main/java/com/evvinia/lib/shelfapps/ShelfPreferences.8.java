package com.evvinia.lib.shelfapps;

import ad.mediation.Product2;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;

import com.evvinia.lib.centraldata.AppPrefs;
import com.evvinia.lib.utility.AndroidHelper;
import com.evvinia.lib.utility.FileCache;
import com.evvinia.lib.utility.Language;
import com.evvinia.lib.utility.Logger;
import com.evvinia.lib.utility.StringUtils2;
import com.evvinia.lib.utility.SyncCallback;

import java.io.File;
import java.util.HashMap;

public class ShelfPreferences extends PreferenceActivity implements
		OnSharedPreferenceChangeListener, OnPreferenceClickListener {

	protected ShelfPreferences activity = this;
	private int defaultLimit = 100;
	private int columnIds[] = AppInit.columnIds;
	private ProgressDialog progress = null;
	private boolean inBackup = false;
	private HashMap<String, Product2> progressCache = new HashMap<String, Product2>();


	/**
	 * Replaces the {viewed}, {wanted}, {owned} and {items} tokens in both summary and title; a
	 * null summary or title is passed back unchanged.
	 */
	private void applyCountPlaceholders(Preference preference) {
		if (preference == null) return;
		String itemsText;
		String wishlistText;
		String ownedText;
		String viewedText;
		// The captions of field descriptors 8, 9 and 7 fill the viewed, wanted and owned tokens,
		// so renamed fields show up in these texts.
		viewedText=AppInit.getFieldDescriptor(8).caption;
		wishlistText=AppInit.getFieldDescriptor(9).caption;
		ownedText=AppInit.getFieldDescriptor(7).caption;
		itemsText=Language.getTranslation(this, ResourceStrings.nameof_items);
		//summary
		CharSequence seq=preference.getSummary();
		String s=seq!=null?seq.toString():null;
		s=(s!=null?s.replace("{viewed}", viewedText)
				.replace("{wanted}", wishlistText)
				.replace("{owned}", ownedText)
				.replace("{items}", itemsText):s);
		preference.setSummary(s );
		//title
		seq=preference.getTitle();
		s=seq!=null?seq.toString():null;
		s=(s!=null?s.replace("{viewed}", viewedText)
				.replace("{wanted}", wishlistText)
				.replace("{owned}", ownedText)
				.replace("{items}", itemsText):s);
		preference.setTitle(s);
	}


	private void clearImageCache() {
		FileCache.getInstance().clearCache();
		AppInit.backupDatabase(activity);
		AppInit.checkVacuum(null, activity, true, true);
		Logger.showToastForResource(activity, ResourceStrings.pref_images_clear_done);
	}


	public static void setLocalesList(Context context, String newValue) {
		// Null or a value starting with "*" is stored as an empty string.
		if (newValue == null || newValue.startsWith("*"))
			newValue = "";
		AppInit.localesList = newValue;
		SharedPreferences preferences = AppInit.getPreferences(context);
		Editor ed = preferences.edit();
		ed.putString("pref_locales_list", AppInit.localesList);
		ed.commit();
	}


	/**
	 * Removes the preference from its parent group; if no parent is found it stays on screen but
	 * is disabled.
	 */
	private void removePreferenceOrDisable(Preference preference) {
		if (preference == null) return;
		PreferenceGroup group = findParentGroup(preference);
		if (group == null) 
			preference.setEnabled(false);
		else
			group.removePreference(preference); 
	}


	public static void setGridSize(Context context, int newValue) {
		AppInit.gridSize = newValue;
		SharedPreferences preferences = AppInit.getPreferences(context);
		Editor ed = preferences.edit();
		ed.putInt("pref_grid_size", AppInit.gridSize);
		ed.commit();
	}


	private void moveImagesToFolder(String newPath, boolean toSdcard) {
		try {
			if (com.evvinia.lib.utility.FileCache.isExternalWritable()==false) {
				Logger.showToastForResource(this, ResourceStrings.error_no_sdcard);
				return;
			}
			// Paths of three characters or fewer count as unset and fall back to the external
			// storage root.
			String fp = AppInit.altSdcardPath.length()>3 ? AppInit.altSdcardPath : com.evvinia.lib.utility.FileCache.getExternalStorageRoot();
			String toPath;
			if (newPath.length()<=3)
				toPath = com.evvinia.lib.utility.FileCache.getExternalStorageRoot();
			else
				toPath = newPath;
			// Both paths get a trailing separator so "/a" and "/a/" compare equal; if source and
			// target match, nothing is saved or moved.
			if (!toPath.endsWith(File.separator))
				toPath += File.separator;
			if (!fp.endsWith(File.separator))
				fp+= File.separator;
			if (fp.equalsIgnoreCase(toPath)) return;
			// The new path is saved only after the target proves writable, so a bad folder leaves
			// the old setting in place.
			Exception e=com.evvinia.lib.utility.FileCache.testDirectoryWritable(toPath);
			if(e!=null) {
				Logger.showToastForText(this, Language.getTranslation(this,  ResourceStrings.error_sd_card) +" "+ e.getMessage());
				return;
			}
			
			AppInit.setAltSdcardPath(this, newPath);
			updatePreferenceSummaries();
			
			// Without toSdcard only the path setting changes; no images are moved.
			if (!toSdcard)
			{
				AppInit.refreshSettings(this, true);
				return;
			}
			Intent intent=new Intent(activity, MoveImagesProgress.class);
			intent.putExtra("moveSDCard", true);
			intent.putExtra("fromPath", fp);
			intent.putExtra("toPath", toPath);
			intent.putExtra("pathInclFolder", false);
			activity.startActivityForResult(intent, 10264);
		} catch (Exception e) {
			Logger.showToastForText(this, Language.getTranslation(this, ResourceStrings.dlg_pref_move_sdcard_failed)+" "+e.getMessage());
		}
	}


	public static void setDisplayShelfTotal(Context context, int newValue) {
		AppInit.displayShelfTotal = newValue;
		SharedPreferences preferences = AppInit.getPreferences(context);
		Editor ed = preferences.edit();
		ed.putInt("pref_display_shelf_total", AppInit.displayShelfTotal);
		ed.commit();
	}


	public static void setMainTheme(Context context, String newValue) {
		SharedPreferences preferences = AppInit.getPreferences(context);
		Editor ed = preferences.edit();
		ed.putString("pref_main_theme", newValue);
		ed.commit();
	}


	public static void setLastCloudSyncTs(Context context, String newValue) {
		// An empty timestamp is ignored; newValue must not be null.
		if (newValue.isEmpty()) return;
		SharedPreferences preferences = AppInit.getPreferences(context);
		AppInit.lastCloudSyncTimestamp=newValue;
		Editor ed = preferences.edit();
		ed.putString("pref_last_cloud_sync_ts", AppInit.lastCloudSyncTimestamp);
		ed.commit();
	}


	public static void setDateFormat(Context context, int newValue) {
		AppPrefs.dateFormat = newValue;
		SharedPreferences preferences = AppInit.getPreferences(context);
		Editor ed = preferences.edit();
		ed.putInt("pref_date_format", AppPrefs.dateFormat);
		ed.commit();
	}


	private void showRestoreDialog(final SyncCallback cc) {
		// A negative index means the choice was cancelled.
		if (cc.index < 0) 
			return;
		// The action just confirmed moves to previousAction and the chosen option becomes the new
		// action; the switch below uses the previous one.
		cc.previousAction = cc.action;
		cc.action = ((int[])cc.options)[cc.position];
		Logger.logDebug("restore",  "from "+cc.action);
		switch (cc.previousAction) 
		{
		// 10180, 10181 and 10182 pick the full, settings-only and database-only restore
		// confirmations; any other value shows nothing.
		case 10180:
			AndroidHelper.showConfirmDialog(activity, Language.getTranslation(this, ResourceStrings.pref_action_restore_title), Language.getTranslation(this, ResourceStrings.pref_action_restore_confirm), cc);
			break;
		case 10181:
			AndroidHelper.showConfirmDialog(activity, Language.getTranslation(this, ResourceStrings.pref_action_restore_settings_title), Language.getTranslation(this, ResourceStrings.pref_action_restore_settings_confirm), cc);
			break;
		case 10182:
			AndroidHelper.showConfirmDialog(activity, Language.getTranslation(this, ResourceStrings.pref_action_restore_db_title), Language.getTranslation(this, ResourceStrings.pref_action_restore_db_confirm), cc);
			break;
		}
	}


	public static void setImagesLocation(Context context) {
		SharedPreferences preferences = AppInit.getPreferences(context);
		Editor ed = preferences.edit();
		// Writes the value already held in AppInit.imagesLocation, then reloads all settings so
		// dependent values pick it up.
		ed.putInt("pref_images_location", AppInit.imagesLocation);
		ed.commit();
		//force refresh
		AppInit.loadSettings(context);
	}


	public static void setDefaultFormat(Context context, String newValue) {
		// Null or the translated "no default format" text (any case) is stored as an empty string;
		// other values are trimmed.
		AppInit.defaultFormat = (newValue==null || newValue.equalsIgnoreCase(Language.getTranslation(context,ResourceStrings.pref_no_default_format))?
				"" : newValue).trim();
		SharedPreferences preferences = AppInit.getPreferences(context);
		Editor ed = preferences.edit();
		ed.putString("pref_default_format", AppInit.defaultFormat);
		ed.commit();
	}


	public static void setAutostartScreen(Context context, int newValue) {
		AppInit.autostartScreen = newValue;
		SharedPreferences preferences = AppInit.getPreferences(context);
		Editor ed = preferences.edit();
		// Stored as a string although the value is an int, so readers of this key must parse it.
		ed.putString("pref_autostart_screen", AppInit.autostartScreen+"");
		ed.commit();
	}


	private void runBackup(boolean prefs, boolean db) {
		BackupManager bm = new BackupManager(this, AppPrefs.getSettingsFile(this, AppInit.getPreferences(this), true)); 
		boolean success = false;
		if (FileCache.isExternalWritable() == false) {
			Logger.showToastForResource(activity, ResourceStrings.error_no_sdcard);
			return;
		}
		try {
			boolean success1 = false;
			// The settings backup runs synchronously; a successful one refreshes the cached column
			// ids.
			if (prefs) {
				Logger.showToastForResource(activity, ResourceStrings.pref_action_backup_started);
				success1 = bm.backupPrefs();
				if (success1)
					columnIds = AppInit.columnIds;
			}
			// The database backup runs asynchronously and reports through messageHandler, which
			// owns the non-cancelable progress dialog and the final result.
			if (db)
			{
				inBackup = true;
				progress = showProgressDialog(ResourceStrings.pref_action_backup_started, true);
				progress.setCancelable(false);
				bm.handler = messageHandler;
				success = bm.backupAsync();
			}
			// A failure toast appears only when neither backup succeeded; the done toast is left
			// to the handler when the database was backed up.
			if (!success1 && !success)
				Logger.showToastForResource(activity,  ResourceStrings.pref_action_backup_failed);
			else
				if (!db)
					Logger.showToastForResource(activity, ResourceStrings.pref_action_backup_done);
		}
		catch (Exception e)
		{
			Logger.showToastForText(activity, Language.getTranslation(this,  ResourceStrings.pref_action_backup_failed)+": "+e.getMessage());
		}
		if (!db)
		{
			dismissProgress();
			updatePreferenceSummaries();
		}
	}


	private void startRestore(SyncCallback cc) {
		if (cc.index < 0) return;
		cc.position = cc.index;
		cc.previousAction = cc.action;
		// The timestamp is reset so a previous restore does not carry over.
		cc.timestamp=0;

		//we cannot restore settings from cloud, and only if signed-in
		if (cc.action != 10181 && SignInState.isSignedIn()) {
			// 10306 marks the cloud prompt as the step the callback answers next.
			cc.previousAction = 10306;
			AndroidHelper.showAlert(activity, Language.getTranslation(activity, ResourceStrings.pref_action_restore_cloud_title), Language.getTranslation(activity, ResourceStrings.pref_action_restore_cloud_confirm), cc);
		}
		else
		{
			showRestoreDialog(cc);
		}
	}


	private void addLanguagePreference(String name, String unicodeName, String currentVersion, String updateVersion, int order, PreferenceGroup group, boolean singleFile) 
	{
		Preference p = new Preference(this);
		// One key per language name; not persistent, since the row only triggers a download.
		p.setKey("pref_language_updated_"+name);
		//no need to be persistent
		p.setPersistent(false);
		p.setOrder(order);
		p.setTitle(unicodeName);
		String summary = Language.getTranslation(this,  ResourceStrings.pref_lang_download_info);
		if (updateVersion.length()>0) {
			if (currentVersion.compareTo(updateVersion)>0)
				summary = Language.getTranslation(this,  ResourceStrings.pref_lang_update_new_info);
			else
				summary = Language.getTranslation(this,  ResourceStrings.pref_lang_update_info);
		}
		// Single-file languages get no click listener or download widget, and their summary
		// replaces the version text.
		if (singleFile) {
			summary = Language.getTranslation(this,  ResourceStrings.pref_lang_download_filebased);
		}
		else
		{
			p.setOnPreferenceClickListener(this);
			p.setWidgetLayoutResource(LayoutRes.pref_download);
		}
		// {0} shows the current version, else the update version, else the "never" text.
		if (currentVersion.length()==0)
			currentVersion = updateVersion;
		p.setSummary(summary.replace("{0}", (currentVersion.length()==0?Language.getTranslation(this, ResourceStrings.txt_never):currentVersion)));
		group.addPreference(p);
	}


	public static String languageName(Context context, String languageTag) {
		// English uses the built-in name; other tags are looked up in the languages folder.
		if (languageTag.equalsIgnoreCase("EN")) 
			return Language.getTranslation(context, ResourceStrings.txt_lang_en);
		return Language.getNameTranslation(languageTag, "[|-Y-|]", "[|-Z-|]", ShelfStorage.getLanguagesPath());
	}


	private void downloadLanguage(String name) {
		Logger.showToastForResource(activity, ResourceStrings.pref_lang_download_start);
		StringUtils2.sleep(200L); 
		if (!CloudSync.downloadFile(name))
			Logger.showToastForResource(activity, ResourceStrings.pref_lang_download_failed);
		else
		{
			//reload if the current language was updated
			if (name.equals(Language.languageCode))
				AppInit.loadLanguage(this);
			Logger.showToastForResource(activity, ResourceStrings.pref_lang_download_ok);
		}
	}


	private void updateColumnPreferences(SharedPreferences sharedPreferences, int column) { 
		// Columns are numbered from 1; zero or negative does nothing.
		if (column <= 0) return;
		FieldDescriptor ci = AppInit.getFieldDescriptor(column);
		// Caption falls back from the saved name to the column name to the "not set" text.
		String caption = sharedPreferences.getString("pref_column_name_" + column, ci.caption);
		if (caption == null || caption.length() == 0)
			caption = AppInit.getColumnName(activity, column);
		if (caption == null || caption.length() == 0)
			caption = Language.getTranslation(activity, ResourceStrings.pref_field_not_set);
		EditTextPreference etp = (EditTextPreference) findPreference("pref_column_name_" + column);
		if (etp != null) {
			etp.setDialogTitle(caption);
		}
		PreferenceCategory cat =(PreferenceCategory) findPreference("pref_column_heading_" + column);
		if (cat!=null) {
			//keep the heading text before the dash and append the caption
			String catTitle = cat.getTitle().toString();
			// Keeps the text before the first dash, dropping the character before it: "Column 3 -
			// Title" becomes "Column 3 - " plus the caption. With no dash or a leading dash the
			// whole title is kept.
			int split = catTitle.indexOf('-');
			if (split>0)
				catTitle=catTitle.substring(0,split-1).trim();
			catTitle = catTitle+" - "+caption;
			cat.setTitle(catTitle);
		}
		Preference pref=findPreference("pref_column_count_" + column);
		if (pref!=null)
			pref.setSummary(ci.step+"");
		pref=findPreference("pref_column_mincount_" + column);
		if (pref!=null)
			pref.setSummary(ci.count+"");
		EditIconPreference ep=(EditIconPreference)findPreference("pref_column_icon_" + column);
		if (ep!=null) {
			String[] icons = Language.getTranslationsArray(activity, ArrayIds.array_icon_names);
			String noValue = Language.getTranslation(activity, ResourceStrings.emoji_name);
			// A negative group or subgroup id shows the no-value text instead of an icon name.
			ep.setSummary((ci.groupId<0?noValue:icons[ci.groupId])+" / "+(ci.subgroupId<0?noValue:icons[ci.subgroupId]));
			ep.refreshIcons();
		}
	}




}
