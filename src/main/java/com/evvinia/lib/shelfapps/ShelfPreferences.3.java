package com.evvinia.lib.shelfapps;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import com.evvinia.lib.utility.AndroidHelper;
import com.evvinia.lib.utility.FileCache;
import com.evvinia.lib.utility.Language;
import com.evvinia.lib.utility.Logger;
import com.evvinia.lib.utility.StringUtils2;
import com.evvinia.lib.utility.SyncCallback;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Settings screen. Long text clean-ups run on their own thread behind a progress dialog. Picker
 * and dialog results come back through request codes.
 */
public class ShelfPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
		Preference.OnPreferenceClickListener
{
	/**
	 * Every request and callback code must stay unique, because onActivityResult and the message
	 * handler tell results apart by this number alone.
	 */
	private final static int REQUEST_TEXT_ADD_FIELD = 10120, REQUEST_DEL_FIELD = 10122;
	private final static int REQUEST_MOVE_IMAGES = 10154;
	private final static int REQUEST_AUTOFOCUS_DELAY = 10189;
	private final static int REQUEST_ALT_BACKUP_PATH = 10198, REQUEST_ALT_BACKUP_APP = 10199;
	private final static int REQUEST_UPDATE_SUMMARIES = 10217;
	private final static int REQUEST_BACKUP_INTERVAL = 10225, REQUEST_BACKUP_HISTORY = 10227;
	private final static int REQUEST_RECOVER_FIELD = 10272;
	private final static int REQUEST_SIGNIN = 10179, CB_SIGNIN = 10300;
	private final static int RESULT_MANUAL_LOGIN = -1000, REQUEST_GOOGLE_SETTINGS = 10264;
	private final static int REQUEST_SELECT_DEFAULT_FORMAT = 10266;
	private final static int REQUEST_DOCUMENT_TREE = 10282;

	protected ShelfPreferences activity = this;
	private int[] columnIds = AppInit.columnIds;
	private ProgressDialog progressDialog = null;
	private HashMap<String, b.b.a.a.p> preferenceCache = new HashMap<String, b.b.a.a.p>();
	protected boolean active = true;

	/**
	 * Rebuilds the category from scratch on each call, so calling it again does not duplicate
	 * entries. Cached languages are listed first, then any extra language files.
	 */
	private void loadLanguagePacks() {
		PreferenceGroup prefCategory = (PreferenceGroup) findPreference("pref_cat_lang_packs");
		if (prefCategory == null) return;
		
		prefCategory.removeAll();
		
		ArrayList<String> langList = new ArrayList<String>();
    	final SharedPreferences prefs = (AppInit.getPreferences(this));
		String languagesString = prefs.getString("pref_language_list", "");
		// One counter serves both lists, so file-only languages always sort after the cached ones.
		int order = 0;
		//Cached languages
		if (languagesString != null && languagesString.length() > 0) {
			// The first segment is skipped. An entry needs at least three parts or it is ignored.
			String[] rootParts = StringUtils2.split(languagesString, "[|-Y-|]");
			for (int i=1; i<rootParts.length; i++) {
				String[] langPart = StringUtils2.split(rootParts[i], "[|-Z-|]");
				if (langPart.length < 3) continue;
				final String code = langPart[0].toUpperCase();
				order = order + 1;
				String name = localize(code);
				addLanguagePreference(langPart[0], langPart[1], langPart[2], name, order, prefCategory, false);
				langList.add(code);
			}
		}
		//Language files on external storage
		if (FileCache.isExternalMounted()) {
			// Non-greedy and case-insensitive, so "Language_de.DAT" gives code "de", stored as
			// "DE". find() also accepts names with text before "language_".
			Pattern myLangPattern = Pattern.compile("language[_](.*?)[.]dat", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
			String[] langFiles = FileCache.listFiles2(ShelfStorage.getLanguagesPath());
	        for (String file_name : langFiles) {
	        	Matcher m = myLangPattern.matcher(file_name);
	        	if (m.find()) {
        			// The pattern has one group, so this is group 1.
        			final String code = m.group(m.groupCount()).toUpperCase();
        			// Codes are upper-cased before the check, so a file for a language already in
        			// the cache is not listed twice.
        			if (!langList.contains(code)) {
        				order = order + 1;
        				String name = ShelfPreferences.languageName(this, code);
        				addLanguagePreference(code, name, "", localize(code), order, prefCategory, true);
        				langList.add(code);
        			}
	        	}
	        }
		}
 	}

	/**
	 * Runs on a worker thread. Series are cleaned before titles, and listeners are notified once
	 * after both. The dialog is dismissed on success or failure.
	 */
	private void applyCleanText() {
		try {
			cleanSeriesTitles();
			cleanTitles();
			ShelfContentProvider.notifyUrisChanged(this);
		} catch (Exception ex) {
			try {
				Logger.showToastForText(this, Language.getTranslation(this, ResourceStrings.pref_action_clean_text_failed) +  " " + ex.getMessage());
			} catch (Exception ex2) {
			}
			Logger.logVerbose("PREF", "Apply Clean Text failed: " + ex.getMessage());
		} finally {
			if (progressDialog != null) {
				try {
					progressDialog.dismiss();
					progressDialog = null;
				} catch (Exception ex) {
				}
			}
		}
	}
	
	private void cleanSeriesTitles() throws Exception {
		Cursor cursor = null;
		ValueStore lookups = new ValueStore(this);
		try {
			// lookup values of the series column
			cursor = lookups.queryValuesByColumn(10);
			int idColumn = cursor.getColumnIndex("_id");
			int valueColumn = cursor.getColumnIndex("_title");
			// Missing columns end the pass with no updates; finally still closes the cursor.
			if (idColumn < 0 || valueColumn < 0) return;
			
			for(boolean hasItem=cursor.moveToFirst(); hasItem; hasItem=cursor.moveToNext()) {
				long id = cursor.getLong(idColumn);
				String oldSeries = cursor.getString(valueColumn);
				String newSeries = ShelfTextParser.splitTitleAndSubtitle(ShelfTextParser.removeIgnoredWords(oldSeries), AppInit.cleanCapsSeries, false, false, AppInit.cleanEndText);
				// Only changed values are written back, so an already clean library causes no
				// updates.
				if (!newSeries.equals(oldSeries)) {
					Logger.logDebug("PREF", "Updating Series'" + oldSeries + "' to '" + newSeries + "'");
					lookups.updateValueWithPath(10, id, newSeries);
				}
			}
			
		} catch (Exception ex) {
			// Rethrown so applyCleanText can report the failure after finally has closed the
			// cursor and lookups.
			throw ex;
		} finally {
			if (cursor != null) cursor.close();
			lookups.close();
		}
	}

	private void cleanTitles() throws Exception {
		Cursor cursor = null;
		ItemDatabase itemDb = new ItemDatabase(this);
		try {
			cursor = itemDb.queryItemTitles();
			int idColumn = cursor.getColumnIndex("item_id");
			int valueColumn = cursor.getColumnIndex("value_text");
			if (idColumn < 0 || valueColumn < 0) return;
			
			for(boolean hasItem=cursor.moveToFirst(); hasItem; hasItem=cursor.moveToNext()) {
				long id = cursor.getLong(idColumn);
				String oldTitle = cursor.getString(valueColumn);
				String newTitle = ShelfTextParser.normalizeTitle(oldTitle);
				if (!newTitle.equals(oldTitle)) {
					Logger.logDebug("PREF", "Updating Title '" + oldTitle + "' to '" + newTitle + "'");
					itemDb.updateValue(id, 2, 1, newTitle);
				}
			}
			
		} catch (Exception ex) {
			throw ex;
		} finally {
			if (cursor != null) cursor.close();
			itemDb.close();
		}
	}

	private void reverseContributors() {
		Cursor cursor = null;
		ValueStore lookups = new ValueStore(this);
		try {
			// lookup values of the contributor column
			cursor = lookups.queryValuesByColumn(15);
			int idColumn = cursor.getColumnIndex("_id");
			int valueColumn = cursor.getColumnIndex("_title");
			if (idColumn >= 0 && valueColumn >= 0) {
				for(boolean hasItem=cursor.moveToFirst(); hasItem; hasItem=cursor.moveToNext()) {
					long id = cursor.getLong(idColumn);
					String oldValue = cursor.getString(valueColumn);
					String newValue = ShelfTextParser.swapCommaName(oldValue, AppInit.reverseContributors);
					// Ignores case, so a change that only alters capitalisation is not written.
					if (!newValue.equalsIgnoreCase(oldValue)) {
						Logger.logDebug("PREF", "Updating Contributor '" + oldValue + "' to '" + newValue + "'");
						lookups.updateValueWithPath(15, id, newValue);
					}
				}
			}
			// Notifies even when the columns were missing and nothing changed.
			ShelfContentProvider.notifyUrisChanged(this);
		} catch (Exception ex) {
			try {
				Logger.showToastForText(ShelfPreferences.this, Language.getTranslation(this, ResourceStrings.pref_reverse_contributors_failed) +  " " + ex.getMessage());
			} catch (Exception ex2) {
			}
			Logger.logVerbose("PREF", "Reverse Contributor failed: " + ex.getMessage());
		} finally {
			if (cursor != null) cursor.close();
			lookups.close();
			if (progressDialog != null) try {
				progressDialog.dismiss();
				progressDialog = null;
			} catch (Exception ex) {
			}
		}
	}

	private String[] getFormatNames() {
		ValueStore lookups = new ValueStore(this);
		Cursor cursor = null;
		ArrayList<String> valuesList = new ArrayList<String>();
		// Index 0 is always the "no default" entry; real format names start at index 1.
		valuesList.add(Language.getTranslation(this, ResourceStrings.pref_no_default_format));
		try {
			// lookup values of the format column
			cursor = lookups.queryValuesByColumn(13);
			int valueColumn = cursor.getColumnIndex("_title");
			if (valueColumn >= 0) {
				for(boolean hasItem=cursor.moveToFirst(); hasItem; hasItem=cursor.moveToNext()) {
					// Trimmed so the case-insensitive match in showDefaultFormatDialog can find
					// the stored default.
					valuesList.add(cursor.getString(valueColumn).trim());
				}
			}			
		} catch (Exception ex) {
			Logger.logVerbose("PREF", "List formats failed: " + ex.getMessage());
		} finally {
			if (cursor != null) cursor.close();
			lookups.close();
		}
		String[] valuesArray = new String[valuesList.size()];
		valuesList.toArray(valuesArray);
		return valuesArray;
	}

	private void showAddNameDialog() {
		SyncCallback callback = new SyncCallback(0, REQUEST_TEXT_ADD_FIELD, null, messageHandler);
		AndroidHelper.showTextInputDialog(this, 3, false, 
				Language.getTranslation(this, ResourceStrings.dlg_pref_add_name_title), 
				Language.getTranslation(this, ResourceStrings.dlg_pref_add_name_msg), callback);				
	}

	private void startCleanText() {
		// Cleared first so a failed dialog leaves null; the worker thread then starts without one.
		progressDialog = null;
		try {
			progressDialog = showProgressDialog(ResourceStrings.dlg_prg_clean_text, false);
		} catch (Exception ex) {
		}

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				applyCleanText();
			}
		});
		thread.start();
	}

	private void showDefaultFormatDialog() {
		String formatName = AppInit.defaultFormat;
		String[] valuesList = getFormatNames();

		// Stays -1 when the current default matches no listed name.
		int valueIndex = -1;
		for (int i=0; i < valuesList.length; i++) {
			String value = valuesList[i];
			if (value.equalsIgnoreCase(formatName)) {
				valueIndex = i;
				break;
			}
		}

		SyncCallback callback = new SyncCallback(0, REQUEST_SELECT_DEFAULT_FORMAT, formatName, messageHandler);
		// The callback keeps the same array, so the chosen index maps back to its name.
		callback.values = valuesList;
		AndroidHelper.showListDialog(this, 
				Language.getTranslation(this, ResourceStrings.pref_default_format), 
				valuesList, valueIndex, callback);

	}

	private void showDeleteFieldDialog() {
		ArrayList<String> optonNames = new ArrayList<String>();
		ArrayList<Integer> optionIDs = new ArrayList<Integer>();
		FieldDescriptor descriptor;
		for (int i=0; i<columnIds.length; i++) {
			descriptor = AppInit.getFieldDescriptor(columnIds[i]);
			if (!descriptor.isBuiltIn()) {
				optonNames.add(descriptor.name);
				optionIDs.add(descriptor.id);
			}
		}
		// With no custom fields, no dialog is shown and the user gets no message.
		if (optionIDs.size() == 0) {
			return;
		}

		SyncCallback callback = new SyncCallback(0, REQUEST_DEL_FIELD, "", messageHandler);
		// IDs are kept in the same order as the names, so the chosen position finds the field id.
		callback.values = optionIDs;
		CharSequence[] itemList = new CharSequence[optonNames.size()];
		optonNames.toArray(itemList);
		AndroidHelper.showListDialog(this, 
				Language.getTranslation(this, ResourceStrings.dlg_pref_delete_field), 
				itemList, -1, callback);
	}

	private void openDocumentTree() {
		Intent intentTree = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		startActivityForResult(intentTree, REQUEST_DOCUMENT_TREE);
	}

	private void startSignIn() {
		startActivityForResult(SignInState.getSignInIntent(), REQUEST_SIGNIN);
	}
	
	private void moveImages() {
		try {
			// Checked before the 0 case, so location 1 becomes 2 and never 3.
			if (AppInit.imagesLocation == 1) {
				AppInit.imagesLocation = 2;
			}
			if (AppInit.imagesLocation == 0) {
				// Location 0 is only switched to 3 when external storage is writable; otherwise
				// nothing changes.
				if (!FileCache.isExternalWritable()) {
					Logger.showToastForResource(this, ResourceStrings.error_no_sdcard);
					return;
				}
				AppInit.imagesLocation = 3;
			}
			// The new location is saved before the move starts, and it is applied again when the
			// move activity returns.
			setImagesLocation(this);
			updatePreferenceSummaries();
			Intent intent = new Intent(this, MoveImagesProgress.class);
			startActivityForResult(intent, REQUEST_MOVE_IMAGES);
		} catch (Exception ex) {
			Logger.showToastForText(this, Language.getTranslation(this, ResourceStrings.dlg_pref_move_images_failed) +  " " + ex.getMessage());
		}
	}

	private void showRecoverFieldDialog() {
		ArrayList<String> optonNames = new ArrayList<String>();
		ArrayList<Integer> optionIDs = new ArrayList<Integer>();

		String optionName;
		SharedPreferences prefs = AppInit.getPreferences(this);
		// Scans ids upward from 101. The first id with no stored name ends the scan, so a gap in
		// names hides later fields. Selected ids and type 0 are skipped without ending it.
		int id=100;
		while(true) {
			id+=1;
			if (AppInit.isColumnIdSelected(id))	continue;
			optionName = prefs.getString("pref_column_name_" + id, "");
			if (optionName == null || optionName.length() == 0) 	break;
			if (prefs.getInt("pref_column_type_" + id, 0) == 0) continue;

			optonNames.add(optionName);
			optionIDs.add(id);
		}
		if (optionIDs.size() == 0) {
			Logger.showToastForResource(this, ResourceStrings.dlg_pref_recover_field_none);
			return;
		}
		
		SyncCallback callback = new SyncCallback(0, REQUEST_RECOVER_FIELD, "", messageHandler);
		callback.values = optionIDs;
		CharSequence[] itemList = new CharSequence[optonNames.size()];
		optonNames.toArray(itemList);
		AndroidHelper.showListDialog(this, 
				Language.getTranslation(this, ResourceStrings.dlg_pref_recover_field), 
				itemList, -1, callback);
	}

	private void startReverseContributors() {
		progressDialog = null;
		try {
			progressDialog = showProgressDialog(ResourceStrings.dlg_prg_reverse_contributors, false);
		} catch (Exception ex) {
		}
		
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				reverseContributors();
			}
		});
		thread.start();
	}
	
	private void showAutofocusDelayDialog() {
		String[] valuesList = Language.getTranslationsArray(this, ArrayIds.array_autofocus_delay);
		// The stored setting is used directly as the list index, so it must follow the array
		// order.
		int valueIndex = AppInit.autofocusDelay;

		SyncCallback callback = new SyncCallback(0, REQUEST_AUTOFOCUS_DELAY, "", messageHandler);
		callback.values = valuesList;
		AndroidHelper.showListDialog(this, 
				Language.getTranslation(this, ResourceStrings.dlg_pref_select_autofocus), 
				valuesList, valueIndex, callback);
	}

	private void showBackupHistoryDialog() {
		String[] valuesList = Language.getTranslationsArray(this, ArrayIds.array_backup_count);
		int valueIndex = AppInit.backupKeepHistory;

		SyncCallback callback = new SyncCallback(0, REQUEST_BACKUP_HISTORY, "", messageHandler);
		callback.values = valuesList;
		AndroidHelper.showListDialog(this, 
				Language.getTranslation(this, ResourceStrings.pref_backup_history_title), 
				valuesList, valueIndex, callback);
	}
	
	private void showBackupIntervalDialog() {
		String[] valuesList = Language.getTranslationsArray(this, ArrayIds.array_backup_interval);
		int valueIndex = AppInit.backupInterval;

		SyncCallback callback = new SyncCallback(0, REQUEST_BACKUP_INTERVAL, "", messageHandler);
		callback.values = valuesList;
		AndroidHelper.showListDialog(this, 
				Language.getTranslation(this, ResourceStrings.pref_backup_interval_title), 
				valuesList, valueIndex, callback);
	}

	private void showAltBackupPathDialog() {
		Intent intentText = new Intent(Intent.ACTION_GET_CONTENT);
		intentText.addCategory(Intent.CATEGORY_OPENABLE);
		if (AppInit.anyFileApp) {
			intentText.setType("*/*");
		} else {
			intentText.setDataAndType(null, "file/*");			
		}
		// without an app to pick a file, go straight to the backup type option
		if (!AndroidHelper.canResolveIntent(this, intentText)) {
			selectAltBackupOption(0);
			return;
		}
		
		ArrayList<String> optonNames = new ArrayList<String>();
		ArrayList<Integer> optionIDs = new ArrayList<Integer>();
		optonNames.add(Language.getTranslation(this, ResourceStrings.dlg_pref_alt_backup_default));
		// ID 0 below is the same value used when no picker app exists.
		optionIDs.add(-1);
		optonNames.add(Language.getTranslation(this, ResourceStrings.dlg_pref_alt_backup_file));
		optionIDs.add(1);
		optonNames.add(Language.getTranslation(this, ResourceStrings.dlg_pref_alt_backup_type));
		optionIDs.add(0);

		SyncCallback callback = new SyncCallback(0, REQUEST_ALT_BACKUP_PATH, "", messageHandler);
		callback.values = optionIDs;
		CharSequence[] itemList = new CharSequence[optonNames.size()];
		optonNames.toArray(itemList);
		AndroidHelper.showItemsDialog(this, 
				Language.getTranslation(this, ResourceStrings.pref_alt_backup_path), 
				itemList, callback);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch(requestCode) {
		case REQUEST_MOVE_IMAGES:
			setImagesLocation(this);
			updatePreferenceSummaries();
			break;
		case REQUEST_SIGNIN:
			if (resultCode == RESULT_OK) {
				// Only a state of 0 is raised to 2; other states are kept while the account loads.
				if (AppInit.loginState == 0) {
					setLoginState(this, 2);
				}
				SignInState.loadAccount(
						new SyncCallback(0, CB_SIGNIN, "", messageHandler));
			} else {
				String message = SignInState.getSignInError(resultCode, data);
				//login error
				if (message.length() == 0) {
					Logger.showToastForText(ShelfPreferences.this, 
							Language.getTranslation(this, ResourceStrings.login_failed));
				} else {
					Logger.showToastForText(ShelfPreferences.this, 
							Language.getTranslation(this, ResourceStrings.login_error) + ": " + message);
				}
			}
			updatePreferenceSummaries();
			break;
		case REQUEST_DOCUMENT_TREE:
			if (resultCode == RESULT_OK) {
				Uri treeUri = data.getData();
				String treeString = treeUri.toString();
				AppInit.setTreeUri(this, treeString);
			    // Only the read and write grants the picker actually gave may be persisted; this
			    // keeps access to the tree after restarts.
			    int takeFlags = data.getFlags()
			            & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			    getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
			}
			return;
		case REQUEST_UPDATE_SUMMARIES:
			updatePreferenceSummaries();
			break;
		case REQUEST_ALT_BACKUP_APP:
			// A cancelled picker can return no data.
			if (data == null) {
				return;
			}
			Uri uri = data.getData();
			if (uri == null) return;
			String uriString = uri.toString();
			if (uriString.startsWith("file://")) {
				int location = uriString.lastIndexOf('/');
				if (location > 8) {
					AppInit.setAltBackupPath(this, uriString.substring("file://".length(), location + 1));
					updatePreferenceSummaries();
					break;
				}
			}
			break;
		case REQUEST_GOOGLE_SETTINGS:
			// Passes the manual login result up to the caller and closes this screen.
			if (resultCode == RESULT_MANUAL_LOGIN) {
				setResult(RESULT_MANUAL_LOGIN);
				finish();
			} else {
				refreshPreferences();
			}
			break;
		}
	}
	
}
