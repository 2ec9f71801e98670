package com.evvinia.lib.shelfapps;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.widget.NumberPicker;
import android.widget.Toolbar;

import com.evvinia.lib.centraldata.AppPrefs;
import com.evvinia.lib.utility.AndroidHelper;
import com.evvinia.lib.utility.AppConfig;
import com.evvinia.lib.utility.DateFormats;
import com.evvinia.lib.utility.FileCache;
import com.evvinia.lib.utility.Language;
import com.evvinia.lib.utility.Logger;
import com.evvinia.lib.utility.StringUtils2;
import com.evvinia.lib.utility.SyncCallback;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ShelfPreferences extends PreferenceActivity implements
		OnSharedPreferenceChangeListener,
		android.preference.Preference.OnPreferenceClickListener {
	protected Toolbar toolbar;
	protected ShelfPreferences activity = this;
	/**
	 * A copy of the reference to the shared column list; it is re-read after adding a column or
	 * restoring settings.
	 */
	private int[] columnIds = AppInit.columnIds;
	private ProgressDialog progressDialog = null;
	private AlertDialog alertDialog = null;
	private boolean inRestore = false;

	private void showNumberPicker(int apiId, int maxValue, int reqCode,
			String resTitle, String resMsg, int curValue,
			String dataExtra) {
		showNumberPickerWithRange(apiId, maxValue, 1, reqCode, resTitle, resMsg,
				curValue, dataExtra);
	}

	private void showNumberPickerWithRange(int apiId, int maxValue, int minValue,
			int reqCode, String resTitle, String resMsg, int curValue,
			String dataExtra) {
		NumberPicker valueEditor = new NumberPicker(this);
		// The range is set before the value so the current value is applied against the new
		// bounds.
		valueEditor.setMinValue(minValue);
		valueEditor.setMaxValue(maxValue);
		valueEditor.setValue(curValue);
		SyncCallback callback = new SyncCallback(apiId, reqCode, "",
				messageHandler);
		callback.n = -1;
		callback.q = new WeakReference<>(valueEditor);
		callback.g = dataExtra;
		AndroidHelper.showViewDialog(this, resTitle, resMsg, callback,
				valueEditor);
	}

	private void applyIndexedValue(int index, ArrayList<String> values) {
		// A negative index, a null list or an index past the end leaves the language unchanged.
		if (index >= 0 && values != null && index < values.size()) {
			String val = values.get(index);
			AppInit.setLanguage(activity, val);
		}
	}

	private void saveColumnIcon(int columnId, boolean defaultIcon, int iconType) {
		if (columnId <= 0) {
			return;
		}
		// The key combines column id and icon kind, for example column 5 with defaultIcon true
		// gives "pref_column_icon_5_true". The preference is committed before the in-memory value
		// and the screen are updated.
		String columnIconKey = "pref_column_icon_" + columnId + "_"
				+ defaultIcon;
		SharedPreferences prefs = AppInit.getPreferences(this);
		Editor editor = prefs.edit();
		editor.putInt(columnIconKey, iconType);
		editor.commit();
		AppInit.setColumnIcon(columnId, defaultIcon, iconType);
		updateColumnPreferences(prefs, columnId);
	}

	private void savePrefInt(String settingKey, int settingValue) {
		if (settingKey == null || settingKey.length() == 0) {
			return;
		}
		SharedPreferences prefs = AppInit.getPreferences(this);
		Editor editor = prefs.edit();
		editor.putInt(settingKey, settingValue);
		editor.commit();
	}

	private void saveColumnCount(int columnId, int newMax) {
		if (columnId <= 0 || newMax <= 0) {
			return;
		}
		// The count is saved under a per-column key, for example "pref_column_count_7", before the
		// database is updated with the column id and new maximum as arguments.
		String columnCountKey = "pref_column_count_" + columnId;
		savePrefInt(columnCountKey, newMax);
		// apply update to database
		Uri valuesUri = ContentUris.withAppendedId(
				ShelfContentProvider.valuesUri, 0);
		String sqlCountWhr = "?DC";
		getContentResolver().delete(valuesUri, sqlCountWhr,
				new String[] { "" + columnId, "" + newMax });
		Logger.showToastForResource(this,
				R.string.dlg_pref_change_count_msg);
		AppInit.setColumnCount(columnId, newMax);
		updateColumnPreferences(AppInit.getPreferences(this), columnId);
	}

	private void addCustomField(String fieldName, int fieldType, String[] fieldOptions) {
		try {
			// A null name or a type of 0 adds nothing, and a non-positive column id from
			// addCustomColumn returns silently without a toast.
			if (fieldName != null && fieldType != 0) {
				SharedPreferences prefs = AppInit.getPreferences(this);
				int columnId = AppInit.addCustomColumn(activity, prefs, fieldName,
						fieldType, 1, 0, 0);
				if (columnId <= 0) {
					return;
				}
				// Re-read so the new column is included before its preferences are added.
				columnIds = AppInit.columnIds;
				PreferenceGroup prefCat = (PreferenceGroup)findPreference("pref_cat_advfields");
				addFieldPreferences(prefs, columnId, prefCat, fieldOptions);
				// Listeners are registered again so the preferences just added respond to clicks.
				setupPreferenceClickListeners();
				String strSuccess = Language
						.getTranslation(this, R.string.dlg_pref_add_field_done);
				Logger.showToastForText(this, strSuccess + " " + fieldName);
				Logger.logInfo("PREF", "Added Field #" + columnId + " "
						+ fieldName + " = " + fieldType);
			}
		} catch (Exception ex) {
			String strFailed = Language.getTranslation(this,
					R.string.dlg_pref_add_field_failed);
			Logger.showToastForText(this, strFailed + " " + ex.getMessage());
			Logger.logVerbose("PREF", "Add Field failed: " + ex.getMessage());
		}
	}

	/**
	 * The dialog always starts indeterminate; the determinate form uses a horizontal bar with a
	 * maximum of 1.
	 */
	private ProgressDialog showProgressDialog(int resMessage, boolean determinate) {
		ProgressDialog progress = new ProgressDialog(this);
		progress.setIndeterminate(true);
		if (determinate) {
			progress.setIndeterminate(false);
			progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progress.setMax(1);
		}
		progress.setMessage(Language.getTranslation(this, resMessage));
		progress.show();
		return progress;
	}

	private void removePreferenceByKey(PreferenceGroup prefCat, String key) {
		Preference preference = findPreference(key);
		if (preference != null) {
			// Removal only takes effect when the preference is a direct child of prefCat, although
			// findPreference searches the whole screen.
			prefCat.removePreference(preference);
		}
	}

	private PreferenceGroup findParentGroup(Preference preference) {
		return findParentGroupIn(getPreferenceScreen(), preference);
	}

	/**
	 * Depth-first search by identity that returns the group directly holding the target, or null
	 * when it is absent or either argument is null.
	 */
	private PreferenceGroup findParentGroupIn(PreferenceGroup parentGroup,
			Preference target) {
		if (parentGroup == null || target == null) {
			return null;
		}
		for (int index = 0; index < parentGroup.getPreferenceCount(); index++) {
			Preference current = parentGroup.getPreference(index);
			if (current == target) {
				return parentGroup;
			}
			if (PreferenceGroup.class.isInstance(current)) {
				PreferenceGroup match = findParentGroupIn(
						(PreferenceGroup) current, target);
				if (match != null) {
					return match;
				}
			}
		}
		return null;
	}

	private void moveDataFolder(String newPath, boolean copyData) {
		try {
			if (!FileCache.isExternalWritable()) {
				Logger.showToastForResource(this, R.string.error_no_sdcard);
				return;
			}
			String oldPath = AppInit.altSdcardFolder;
			// The default folder is stored as an empty string; the comparisons below lower-case
			// both sides so a differently cased default still maps to "".
			String defFolder = AppConfig.appName.toLowerCase(); // if default
																	// use
																	// empty
			String newPathNorm = StringUtils2.normalizePath((newPath != null ? newPath : ""))
					.toLowerCase();
			// if new path = default, new path = ''
			if (newPathNorm.equalsIgnoreCase(defFolder)) {
				newPathNorm = "";
			}
			if (newPathNorm.equalsIgnoreCase(oldPath)) {
				// no change in path
				return;
			}
			// store new folder path
			AppInit.setAltSdcardFolder(this, newPathNorm);
			updatePreferenceSummaries();
			if (!copyData) {
				// don't need to move anything - refresh settings
				AppInit.refreshSettings(this, true);
				return;
			}
			// An empty stored path means the default folder, so both ends are turned back into
			// real folder names before building absolute paths.
			if (oldPath.length() == 0) {
				oldPath = defFolder;
			}
			if (newPathNorm.length() == 0) {
				newPathNorm = defFolder;
			}
			String fromDir = FileCache.getExternalDir() + oldPath
					+ File.separator;
			String toDir = FileCache.getExternalDir() + newPathNorm
					+ File.separator;
			Exception ex = FileCache.testDirectoryWritable(toDir);
			if (ex != null) {
				Logger.showToastForText(
						this,
						Language.getTranslation(this,
								R.string.error_sd_card)
								+ " " + ex.getMessage());
				return;
			}
			// remove new folder if exists
			FileCache.deleteDirRecursive(toDir, "");
			Intent progress = new Intent(this, MoveImagesProgress.class);
			progress.putExtra("moveSDCard", Boolean.valueOf(true));
			progress.putExtra("fromPath", fromDir);
			progress.putExtra("toPath", toDir);
			progress.putExtra("pathInclFolder", Boolean.valueOf(true));
			startActivityForResult(progress, 10264);
		} catch (Exception ex) {
			Logger.showToastForText(this,
					Language.getTranslation(this,
							R.string.dlg_pref_move_sdcard_failed) + " "
							+ ex.getMessage());
		}
	}

	public static void recordCloudSyncTime(Context context) {
		SharedPreferences prefs = AppInit.getPreferences(context);
		// The current time is kept in memory and in preferences in the same format.
		AppInit.lastCloudSync = DateFormats.dateTimeFormat.format(Calendar.getInstance().getTime());
		Editor editor = prefs.edit();
		editor.putString("pref_last_cloud_sync", AppInit.lastCloudSync);
		editor.commit();
	}

	public static void saveGdprConsent(Context context, boolean consent, String dateTime) {
		SharedPreferences prefs = AppInit.getPreferences(context);
		// A blank consent date always stores consent as false, so consent is never saved without a
		// date.
		if (StringUtils2.isBlank(dateTime)) {
			consent = false;
		}
		Editor editor = prefs.edit();
		editor.putBoolean("pref_gdpr_consent_given", consent);
		editor.putString("pref_gdpr_consent_date", dateTime);
		editor.commit();
		AppInit.syncGdprConsent(prefs);
	}

	public static void saveAutofocusDelay(Context context, int delay) {
		AppInit.autofocusDelay = delay;
		Editor editor = AppInit.getPreferences(context).edit();
		editor.putInt("pref_autofocus_delay", AppInit.autofocusDelay);
		editor.commit();
	}

	@SuppressWarnings("unchecked")
	public static void saveDisplayTotalField(Context context, int index,
			SyncCallback callback) {
		List<Integer> numericFieldIds = (List<Integer>) callback.k;
		// An index outside the list stores 0 for the display total field.
		if (index >= 0 && index < numericFieldIds.size()) {
			AppInit.displayTotalField = numericFieldIds.get(index);
		} else {
			AppInit.displayTotalField = 0;
		}
		Editor editor = AppInit.getPreferences(context).edit();
		editor.putInt("pref_display_total_field", AppInit.displayTotalField);
		editor.commit();
	}

	private void applyRestoreChoice(boolean restoreDatabase,
			boolean restoreSettings) {
		runBackup(restoreDatabase, restoreSettings);
	}

	protected void restoreBackup(boolean restoreDatabase,
			boolean restoreSettings, int fileIndex, boolean uploadOnly,
			boolean stopProgress) {
		BackupManager backup = new BackupManager(this,
				AppPrefs.getSettingsFile(this, AppInit.getPreferences(this),
						true));
		if (!FileCache.isExternalWritable()) {
			Logger.showToastForResource(this, R.string.error_no_sdcard);
			return;
		}
		boolean restoredSettings = false;
		boolean restoredDB = false;
		try {
			if (restoreDatabase) {
				Logger.showToastForResource(this,
						R.string.pref_action_restore_started);
				restoredSettings = backup.restoreSettings(fileIndex);
				if (restoredSettings) {
					columnIds = AppInit.columnIds;
				}
			}
			if (restoreSettings) {
				restoredDB = backup.canRestore(fileIndex);
				if (restoredDB) {
					// show dialog
					inRestore = true;
					progressDialog = showProgressDialog(
							R.string.pref_action_restore_started, true);
					progressDialog.setCancelable(false);
					backup.handler = messageHandler;
					restoredDB = backup.restoreAsync(fileIndex, uploadOnly);
				}
			}
			if (restoredSettings || restoredDB) {
				if (!inRestore) {
					Logger.showToastForResource(this,
							R.string.pref_action_restore_done);
				}
			} else {
				Logger.showToastForResource(this,
						R.string.pref_action_restore_failed);
			}
		} catch (Exception ex) {
			Logger.showToastForText(this,
					Language.getTranslation(this,
							R.string.pref_action_restore_failed)
							+ ": " + ex.getMessage());
		}
		if (stopProgress) {
			dismissProgress();
		}
		if (!inRestore) {
			dismissProgress();
			updatePreferenceSummaries();
			// Once settings have been restored, the activity closes rather than showing stale
			// preference values.
			if (restoredSettings && restoreDatabase) {
				finish();
			}
		}
	}

	private void showRestoreChooser(boolean restoreDatabase,
			boolean restoreSettings, int nextId) {
		// show all valid backup files
		boolean[] validBackups = new boolean[10];
		long[] backupDate = new long[10];
		int maxList = 0;
		String backupDir = BackupManager.getBackupFolder();
		for (int i = 0; i < 10; i++) {
			String theFileName = "";
			if (restoreDatabase) {
				theFileName = BackupManager.getMainDbName(i);
				if (!FileCache.fileExists(backupDir, theFileName)) {
					theFileName = BackupManager.getAltDbName(i);
					if (!FileCache.fileExists(backupDir, theFileName)) {
						theFileName = "";
					} else {
						validBackups[i] = true;
					}
				} else {
					validBackups[i] = true;
				}
			} else {
				theFileName = BackupManager.getMainPrefsName(i);
				if (!FileCache.fileExists(backupDir, theFileName)) {
					theFileName = BackupManager.getAltPrefsName(i);
					if (!FileCache.fileExists(backupDir, theFileName)) {
						theFileName = "";
					} else {
						validBackups[i] = true;
					}
				} else {
					validBackups[i] = true;
				}
			}
			if (validBackups[i]) {
				maxList++;
				backupDate[i] = FileCache.getFile(backupDir, theFileName)
						.lastModified();
			}
		}
		if (maxList == 0) {
			if (restoreDatabase) {
				Logger.showToastForResource(this,
						R.string.pref_action_restore_no_database);
			} else {
				Logger.showToastForResource(this,
						R.string.pref_action_restore_no_settings);
			}
			return;
		}
		// Only valid slots are listed, with backupFileIndex mapping list position to slot. For
		// example, if slots 0 and 3 are valid, the labels are the current file and backup 3, and
		// the index array is {0, 3}.
		String[] backupFiles = new String[maxList];
		int[] backupFileIndex = new int[maxList];
		int filePos = 0;
		for (int i = 0; i < 10; i++) {
			if (validBackups[i]) {
				if (i == 0) {
					backupFiles[filePos] = Language
							.getTranslation(this,
									R.string.pref_action_restore_file_current);
				} else {
					backupFiles[filePos] = Language
							.getTranslation(this,
									R.string.pref_action_restore_file_backup)
							+ i;
				}
				backupFiles[filePos] += " :  "
						+ DateFormats.dateTimeFormat
								.format(new Date(backupDate[i]));
				backupFileIndex[filePos] = i;
				filePos++;
			}
		}
		SyncCallback callback = new SyncCallback(0L,
				10226, "", messageHandler);
		callback.h = -1;
		callback.n = -1;
		callback.j = backupFiles;
		callback.k = backupFileIndex;
		callback.d = nextId;
		// With exactly one valid backup, the restore starts at list position 0 without asking.
		if (maxList == 1) {
			// don't bother with single dialog
			callback.n = 0;
			startRestore(callback);
		} else {
			AndroidHelper
					.showListDialog(
							this,
							Language.getTranslation(this,
									R.string.pref_action_restore_file),
							backupFiles, -1, callback);
		}
	}

	private void onUpdateCheckResult(String save_tag, String error) {
		if (error != null) {
			// The error text is appended directly to the translated message with no separator.
			Logger.showToastForText(ShelfPreferences.this,
					Language.getTranslation(this,
							R.string.dlg_check_updates_failed)
							+ error);
		} else {
			alertDialog = ShelfDialogs.buildFirstRunDialog(this);
			populateIapCategories();
		}
	}

	private void applyPreferenceLabels(String prefScreen, String entryKey,
			int resLabel, int resSummary) {
		String lang_label = "";
		if (resLabel != 0) {
			lang_label = Language.getTranslation(this, resLabel);
		}
		// The top-level screen only changes the activity and toolbar titles, so toolbar must
		// already be set; an empty translation keeps the existing title.
		if (prefScreen.equalsIgnoreCase("PreferenceScreen")) {
			// top-level screen
			if (lang_label.length() > 0) {
				setTitle(lang_label);
				toolbar.setTitle(lang_label);
			}
			return;
		}
		Preference pref = (entryKey != null ? findPreference(entryKey) : null);
		if (pref == null) {
			return;
		}
		String lang_summary = "";
		if (resSummary != 0) {
			lang_summary = Language.getTranslation(this, resSummary);
		}
		// Empty translations leave the existing title or summary in place.
		if (lang_label.length() > 0) {
			pref.setTitle(lang_label);
		}
		if (lang_summary.length() > 0) {
			pref.setSummary(lang_summary);
		}
	}

	private void setListPreferenceLabels(String entryKey, int resEntries,
			int resEntryValues) {
		// Any failure, including a key that is not a ListPreference, is only logged and the
		// entries stay as they were.
		try {
			ListPreference pref = (ListPreference) findPreference(entryKey);
			if (pref != null) {
				if (resEntries != 0) {
					String[] mainValues = Language.getTranslationsArray(
							this, resEntries);
					pref.setEntries(mainValues);
				}
				if (resEntryValues != 0) {
					String[] valueKeys = Language.getTranslationsArray(
							this, resEntryValues);
					pref.setEntryValues(valueKeys);
				}
			}
		} catch (Exception lex) {
			Logger.logDebug("Pref",
					"Unable to set list pref lang: " + lex.getMessage());
		}
	}
}
