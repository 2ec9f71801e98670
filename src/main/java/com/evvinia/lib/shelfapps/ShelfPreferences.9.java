package com.evvinia.lib.shelfapps;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.NumberPicker;
import com.evvinia.lib.centraldata.AppPrefs;
import com.evvinia.lib.centraldata.CloudSync;
import com.evvinia.lib.utility.ContextHolder;
import com.evvinia.lib.utility.Language;
import com.evvinia.lib.utility.SyncCallback;
import com.evvinia.lib.utility.StringUtils2;
import com.evvinia.lib.utility.Logger;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import lib.base.app.billing.BillingStore;
import ad.mediation.Product2;
import app.theme.ThemeManager;

/**
 * Preference screen that also receives every dialog and background result for its settings through
 * handleCallback. It listens for preference changes and clicks.
 */
public class ShelfPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
        Preference.OnPreferenceClickListener {
    /**
     * Inner runnables use this field to reach the activity instead of the bare this.
     */
    protected ShelfPreferences activity = this;
    private int limit = 100;
    private ProgressDialog progressDialog = null;
    private AlertDialog alertDialog = null;
    /**
     * Set while a restore is in progress. Only the restore completion (event 10183) clears it.
     */
    private boolean inRestore = false;
    /**
     * Set while a backup is in progress. Only the backup completion (event 10230) clears it.
     */
    private boolean inBackup = false;
    private HashMap<String, Product2> preferenceCache = new HashMap<>();
    protected boolean active = true;

    // Dispatches the results of dialogs and background tasks by event id
    private void handleCallback(SyncCallback event) {
        // Results follow one convention. A confirm dialog reports 1 in event.result for yes, and a
        // list dialog reports the chosen position, with any negative value meaning nothing was
        // chosen. Unknown ids fall through every switch and are ignored.
        int eventId = event.id;
        // The six ids tested by these nested ifs are handled at the bottom of the method, in
        // reverse order. 10152 is the last block, then 10153, 10168, 10169, 10198, and 10199 just
        // after the switches.
        if (eventId != 10152) {
            if (eventId != 10153) {
                if (eventId != 10168) {
                    if (eventId != 10169) {
                        if (eventId != 10198) {
                            if (eventId != 10199) {
                                switch (eventId) {
                                    // Confirmed reset of defaults. The screen closes so it is not
                                    // left showing stale values.
                                    case 10107:
                                        if (event.result == 1) {
                                            AppInit.resetPreferences(this);
                                            dismissProgress();
                                            finish();
                                        }
                                        return;
                                    case 10108:
                                        // Confirmed wipe of the shelf database. The helper is
                                        // closed before observers are notified, then settings are
                                        // reapplied and the screen closes.
                                        if (event.result == 1) {
                                            ItemDatabase shelfDb = new ItemDatabase(this);
                                            shelfDb.clearAll();
                                            shelfDb.close();
                                            ShelfContentProvider.notifyUrisChanged(this);
                                            AppInit.applySettings(null, this, true, false);
                                            dismissProgress();
                                            finish();
                                        }
                                        return;
                                    case 10109:
                                        // Same as 10108, but for the lookup database. Defaults are
                                        // also reset before the settings are reapplied.
                                        if (event.result == 1) {
                                            ValueStore lookupDb = new ValueStore(this);
                                            lookupDb.deleteAll();
                                            lookupDb.close();
                                            AppInit.resetPreferences(this);
                                            ShelfContentProvider.notifyUrisChanged(this);
                                            AppInit.applySettings(null, this, true, false);
                                            dismissProgress();
                                            finish();
                                        }
                                        return;
                                    default:
                                        switch (eventId) {
                                            case 10119:
                                                {
                                                    // The picker is held weakly. If it has already been
                                                    // collected, or the key text is empty, the picked
                                                    // value is dropped.
                                                    WeakReference<View> viewRef = event.viewRef;
                                                    if (viewRef != null) {
                                                        NumberPicker picker = (NumberPicker) viewRef.get();
                                                        if (picker != null && event.text.length() > 0) {
                                                            String key = event.text;
                                                            // These two keys are prefixes, not full keys. The
                                                            // column number comes from event.index, and both go
                                                            // through the column setters instead of being saved
                                                            // directly.
                                                            if (key.equals("pref_column_mincount_")) {
                                                                setColumnMinCount((int) event.index, picker.getValue());
                                                            } else if (key.equals("pref_column_count_")) {
                                                                setColumnCount((int) event.index, picker.getValue());
                                                            } else {
                                                                // Any other key is saved as the picker's int value
                                                                // under that exact key.
                                                                savePreference(key, picker.getValue());
                                                                updatePreferenceSummaries();
                                                            }
                                                        }
                                                    }
                                                    return;
                                                }
                                            case 10120:
                                                renameField(event.value);
                                                return;
                                            case 10121:
                                                {
                                                    // The choice is a position in
                                                    // FieldConstants.TYPE_IDS. A negative value or a
                                                    // position past the end adds nothing.
                                                    int choice = event.result;
                                                    if (choice >= 0) {
                                                        int[] typeIds = FieldConstants.TYPE_IDS;
                                                        if (choice < typeIds.length) {
                                                            int typeId = typeIds[choice];
                                                            // The names array is indexed by type id, not by
                                                            // dialog position. So the whole array is passed
                                                            // along with the chosen id.
                                                            String[] typeNames = Language.getTranslationsArray(this,
                                                                    ArrayIds.array_type_names_by_id);
                                                            addCustomField(event.value, typeId, typeNames);
                                                        }
                                                    }
                                                    return;
                                                }
                                            case 10122:
                                                {
                                                    Object items = event.items;
                                                    // Only a plain ArrayList is accepted, because
                                                    // getClass() equality rejects subclasses. Its
                                                    // entries are Integer column ids, and the chosen
                                                    // position is mapped to the id.
                                                    if (items != null && items.getClass() == ArrayList.class) {
                                                        ArrayList list = (ArrayList) event.items;
                                                        int choice = event.result;
                                                        if (choice >= 0 && choice < list.size()) {
                                                            editColumn(((Integer) list.get(event.result)).intValue());
                                                        }
                                                    }
                                                    return;
                                                }
                                            default:
                                                {
                                                    switch (eventId) {
                                                        case 10132:
                                                            {
                                                                // Read on the calling thread and captured for the
                                                                // worker thread.
                                                                SharedPreferences prefs = AppInit.getPreferences(this);
                                                                new Thread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        // Each step has its own catch, so a failed sync
                                                                        // still lets the settings be applied. Errors from
                                                                        // either step are discarded.
                                                                        try {
                                                                            AppHelper.syncSettings(prefs, ShelfPreferences.this.activity);
                                                                        } catch (Exception e) {}
                                                                        try {
                                                                            AppInit.applySettings(prefs, ShelfPreferences.this.activity, false, true);
                                                                        } catch (Exception e) {}
                                                                    }
                                                                }).start();
                                                                return;
                                                            }
                                                        case 10150:
                                                            // The alert is closed before the value is saved. The
                                                            // save is posted to the UI thread because this
                                                            // callback may arrive on another thread.
                                                            dismissAlert();
                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    ShelfPreferences preferences = ShelfPreferences.this;
                                                                    SyncCallback callback = event;
                                                                    // event.text is the preference key and event.mode is
                                                                    // the value stored under it.
                                                                    preferences.savePreference(callback.text, callback.mode);
                                                                }
                                                            });
                                                            return;
                                                        case 10157:
                                                            if (event.result == 1) {
                                                                // A yes here only leads to a further confirmation,
                                                                // not to clearing anything directly.
                                                                confirmClearData();
                                                            }
                                                            return;
                                                        case 10174:
                                                            if (event.items != null) {
                                                                int choice = event.result;
                                                                if (choice >= 0) {
                                                                    // Positions are shifted down by one before storing.
                                                                    // Picking the first entry (0) stores -1, and the
                                                                    // second stores 0.
                                                                    setDisplayMode(this, choice - 1);
                                                                    updatePreferenceSummaries();
                                                                }
                                                            }
                                                            return;
                                                        case 10179:
                                                            if (eventId != 0) {
                                                                setSortOrder(event.result);
                                                            }
                                                            return;
                                                        case 10180:
                                                            if (event.result == 1) {
                                                                // Only a flags value of exactly 1 turns on the
                                                                // fourth argument. 10181 always passes false there.
                                                                runBackup(true, true, event.option, event.flags == 1L, true);
                                                            }
                                                            return;
                                                        case 10181:
                                                            if (event.result == 1) {
                                                                runBackup(true, false, event.option, false, true);
                                                            }
                                                            return;
                                                        case 10182:
                                                            if (event.result == 1) {
                                                                runBackup(false, true, event.option, event.flags == 1L, true);
                                                            }
                                                            return;
                                                        case 10183:
                                                            {
                                                                Logger.logDebug("RESTORE",
                                                                        "Restore called back to Preferences");
                                                                // The flag is cleared and the progress dialog closed
                                                                // before anything else, whether the restore failed
                                                                // or not.
                                                                inRestore = false;
                                                                dismissProgress();
                                                                String error = event.text;
                                                                // A non-empty event.text carries the failure reason,
                                                                // and null or empty means success. Either way the
                                                                // settings are reapplied, observers notified and the
                                                                // screen closed.
                                                                if (error != null && error.length() != 0) {
                                                                    Logger.showToastForText(this,
                                                                            Language.getTranslation(this,
                                                                            StringIds.pref_action_restore_failed) + ": " + event.text);
                                                                } else {
                                                                    Logger.showToastForResource(this,
                                                                            StringIds.pref_action_restore_done);
                                                                }
                                                                AppInit.applySettings(null, this, true, false);
                                                                ShelfContentProvider.notifyUrisChanged(this);
                                                                finish();
                                                                return;
                                                            }
                                                        case 10184:
                                                            if (event.items != null) {
                                                                int choice = event.result;
                                                                if (choice >= 0) {
                                                                    setImageQuality(this, choice);
                                                                    updatePreferenceSummaries();
                                                                }
                                                            }
                                                            return;
                                                        case 10185:
                                                            if (event.result == 1) {
                                                                // event.value is the text being imported. The cloud
                                                                // state is refreshed afterwards so the summaries
                                                                // show the imported values.
                                                                CloudSync.importSettings(this, AppInit.getPreferences(this),
                                                                        event.value);
                                                                CloudSync.refresh(this);
                                                                updatePreferenceSummaries();
                                                            }
                                                            return;
                                                        case 10201:
                                                            if (event.items != null) {
                                                                int choice = event.result;
                                                                if (choice >= 0) {
                                                                    setStartScreen(this, choice);
                                                                    updatePreferenceSummaries();
                                                                }
                                                            }
                                                            return;
                                                        case 10211:
                                                            if (event.result == 1) {
                                                                clearImageCache();
                                                            }
                                                            return;
                                                        case 10222:
                                                            DialogHelper.showHelp(this, event.text, event.result);
                                                            return;
                                                        case 10235:
                                                            {
                                                                int choice = event.result;
                                                                if (choice >= 0) {
                                                                    // Stores the chosen list position itself, not a
                                                                    // mapped value. The same applies to the other plain
                                                                    // position saves below.
                                                                    savePreference("pref_network_bulk_search", choice);
                                                                    updatePreferenceSummaries();
                                                                }
                                                                return;
                                                            }
                                                        case 10239:
                                                            break;
                                                        case 10261:
                                                            if (event.result == 1) {
                                                                resetPreferences();
                                                            }
                                                            return;
                                                        case 10263:
                                                            {
                                                                int choice = event.result;
                                                                if (choice >= 0) {
                                                                    // The name is read after setTheme, so any name it
                                                                    // assigns is the one stored and shown.
                                                                    ThemeManager.setTheme(choice);
                                                                    setThemeName(this, ThemeManager.themeName);
                                                                    Logger.showToastForText(this,
                                                                            Language.getTranslation(this,
                                                                            StringIds.dlg_theme_changed)
                                                                            .replace("{theme}", ThemeManager.themeName));
                                                                    updatePreferenceSummaries();
                                                                    // The screen is restarted so the new theme is
                                                                    // applied to it.
                                                                    restartActivity();
                                                                }
                                                                return;
                                                            }
                                                        case 10276:
                                                            // Unlike 10277, the export step runs only on a yes.
                                                            // The alert is closed either way.
                                                            dismissAlert();
                                                            if (event.result == 1) {
                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        ShelfPreferences.this.onExportReady();
                                                                    }
                                                                });
                                                            }
                                                            return;
                                                        case 10277:
                                                            dismissAlert();
                                                            // The import step runs whatever the result, once the
                                                            // alert is closed.
                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    ShelfPreferences.this.onImportReady();
                                                                }
                                                            });
                                                            return;
                                                        case 10278:
                                                            {
                                                                int choice = event.result;
                                                                if (choice >= 0) {
                                                                    applyFieldSelection(choice, (ArrayList) event.data);
                                                                }
                                                                return;
                                                            }
                                                        case 10279:
                                                            onLanguageChosen(event);
                                                            return;
                                                        case 10280:
                                                            {
                                                                int choice = event.result;
                                                                // Only 1 saves true and only 10114 saves false. Any
                                                                // other result leaves the key in event.text
                                                                // unchanged.
                                                                if (choice == 1) {
                                                                    savePreference(event.text, true);
                                                                } else if (choice == 10114) {
                                                                    savePreference(event.text, false);
                                                                }
                                                                return;
                                                            }
                                                        case 10293:
                                                            CloudSync.refresh(this);
                                                            updatePreferenceSummaries();
                                                            return;
                                                        case 10295:
                                                            {
                                                                int choice = event.result;
                                                                if (choice >= 0) {
                                                                    // Positions are stored shifted up by one. The first
                                                                    // entry (0) is saved as 1.
                                                                    savePreference("pref_login_state", choice + 1);
                                                                    updatePreferenceSummaries();
                                                                }
                                                                return;
                                                            }
                                                        case 10296:
                                                            if (event.result == 1) {
                                                                // The id is switched to 10300 and the success text
                                                                // set before the event is handed over. If
                                                                // CloudAccount posts this event back, the 10300 case
                                                                // shows that text on success. The account calls
                                                                // below follow the same pattern.
                                                                event.id = 10300;
                                                                event.text = Language.getTranslation(this,
                                                                        StringIds.pref_sign_signout_done);
                                                                CloudAccount.signOut(event);
                                                            }
                                                            return;
                                                        case 10297:
                                                            if (event.result == 1 && !StringUtils2.isEmpty(event.value)) {
                                                                event.id = 10300;
                                                                event.text = Language.getTranslation(this,
                                                                        StringIds.pref_sign_email_done);
                                                                CloudAccount.changeEmail(event.value, event);
                                                            }
                                                            return;
                                                        case 10298:
                                                            if (event.result == 1 && !StringUtils2.isEmpty(event.value)) {
                                                                event.id = 10300;
                                                                event.text = Language.getTranslation(this,
                                                                        StringIds.pref_sign_email_password_done);
                                                                CloudAccount.changePassword(event.value, event);
                                                            }
                                                            return;
                                                        case 10299:
                                                            if (event.result == 1 && !StringUtils2.isEmpty(event.value)) {
                                                                event.id = 10300;
                                                                event.text = Language.getTranslation(this,
                                                                        StringIds.pref_sign_name_done);
                                                                CloudAccount.changeName(event.value, event);
                                                            }
                                                            return;
                                                        // Shared completion for the account operations. On
                                                        // success the prepared text is shown. On failure the
                                                        // error message is followed by event.value.
                                                        case 10300:
                                                            if (event.result == 1) {
                                                                if (!StringUtils2.isEmpty(event.text)) {
                                                                    Logger.showToastForText(this, event.text);
                                                                }
                                                                // Option 10301 is set only by the account deletion
                                                                // path (10303). The local user id and sign-in state
                                                                // are then cleared as well.
                                                                if (event.option == 10301) {
                                                                    AppPrefs.appKey = "";
                                                                    setSignInState(this, 0);
                                                                }
                                                            } else {
                                                                Logger.showToastForText(this,
                                                                        Language.getTranslation(this,
                                                                        StringIds.dlg_lookup_list_error) + event.value);
                                                            }
                                                            updatePreferenceSummaries();
                                                            return;
                                                        case 10301:
                                                            if (event.result == 1) {
                                                                Logger.showToastForText(this,
                                                                        Language.getTranslation(this,
                                                                        StringIds.deleting_cloud_data));
                                                                // Step one of account deletion: delete the cloud
                                                                // data first, with completion id 10303. Result
                                                                // starts at 0 and input at "cloud error", so a reply
                                                                // that sets neither is reported as a failure with
                                                                // that text.
                                                                SyncCallback deleteEvent = new SyncCallback(0L,
                                                                        10303, "", messageHandler);
                                                                deleteEvent.result = 0;
                                                                deleteEvent.value = "cloud error";
                                                                // The user id is refreshed from the account before
                                                                // the data delete uses it.
                                                                AppPrefs.appKey = CloudAccount.getUserId();
                                                                CloudSync.deleteData(deleteEvent, 0,
                                                                        new ContextHolder(this));
                                                            }
                                                            return;
                                                        case 10302:
                                                            if (event.result == 1 && !StringUtils2.isEmpty(event.value)) {
                                                                event.id = 10300;
                                                                event.text = Language.getTranslation(this,
                                                                        StringIds.pref_sign_email_reset_done);
                                                                CloudAccount.sendPasswordReset(event.value, event);
                                                            }
                                                            return;
                                                        case 10303:
                                                            // Cloud data is gone, so the account itself is
                                                            // deleted next. Option 10301 makes the 10300 handler
                                                            // also clear the local sign-in.
                                                            if (event.result == 1) {
                                                                event.id = 10300;
                                                                event.option = 10301;
                                                                event.text = Language.getTranslation(this,
                                                                        StringIds.pref_sign_delete_done);
                                                                CloudAccount.deleteAccount(event);
                                                            } else {
                                                                Logger.showToastForText(this,
                                                                        Language.getTranslation(this,
                                                                        StringIds.dlg_lookup_list_error) + event.value);
                                                            }
                                                            return;
                                                        case 10306:
                                                            // The result is copied into flags before the event
                                                            // is passed on.
                                                            event.flags = event.result;
                                                            onCloudChoice(event);
                                                            return;
                                                        case 10307:
                                                            {
                                                                int choice = event.result;
                                                                if (choice >= 0) {
                                                                    savePreference("pref_network_cloud_sync", choice);
                                                                    updatePreferenceSummaries();
                                                                }
                                                                return;
                                                            }
                                                        case 10308:
                                                        // Both ids only refresh the cloud status display.
                                                        // 10309 is also what the purchase check in 10311
                                                        // posts when it finishes.
                                                        case 10309:
                                                            refreshCloudStatus();
                                                            updatePreferenceSummaries();
                                                            return;
                                                        case 10310:
                                                            if (event.result == 1) {
                                                                applyCode(event.text);
                                                            }
                                                            return;
                                                        case 10311:
                                                            {
                                                                // Posted once the purchase check completes, so the
                                                                // status is refreshed from its outcome.
                                                                Runnable onChecked = new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        new SyncCallback(0L, 10309, "",
                                                                                ShelfPreferences.this.messageHandler).post();
                                                                    }
                                                                };
                                                                // The billing user is set before purchases are
                                                                // checked, so the check runs for the signed-in
                                                                // account.
                                                                BillingStore.setUser(CloudAccount.getUserId());
                                                                AppHelper.checkPurchases(this, onChecked);
                                                                // The purchase check above runs whether the purchase
                                                                // succeeded or failed. Only success notifies the
                                                                // cloud sync.
                                                                if (event.result == 1) {
                                                                    CloudSync.onPurchased(this);
                                                                    Logger.showToastForResource(this,
                                                                            StringIds.iap_purchase_success);
                                                                } else {
                                                                    Logger.showToastForResource(this,
                                                                            StringIds.iap_purchase_failed);
                                                                }
                                                                return;
                                                            }
                                                        default:
                                                            switch (eventId) {
                                                                case 10187:
                                                                    if (event.result >= 0) {
                                                                        // event.index carries the column and event.data a
                                                                        // Boolean sort flag. A null data value would fail
                                                                        // when unboxed.
                                                                        int column = (int) event.index;
                                                                        boolean sorted = (Boolean) event.data;
                                                                        // With option 1 the result is a position in
                                                                        // FieldConstants.FIELD_IDS and is mapped to the
                                                                        // field id. Otherwise it is already a field id.
                                                                        if (event.option == 1) {
                                                                            event.result = FieldConstants.FIELD_IDS[event.result];
                                                                        }
                                                                        setColumnField(column, sorted, event.result);
                                                                        if (sorted) {
                                                                            setColumnSorted(column, false);
                                                                        }
                                                                    }
                                                                    return;
                                                                case 10188:
                                                                    // Falls out of this switch to the break below and on
                                                                    // to the progress update.
                                                                    break;
                                                                case 10189:
                                                                    if (event.items != null) {
                                                                        int choice = event.result;
                                                                        if (choice >= 0) {
                                                                            setGridSize(this, choice);
                                                                            updatePreferenceSummaries();
                                                                        }
                                                                    }
                                                                    return;
                                                                case 10190:
                                                                    {
                                                                        int choice = event.result;
                                                                        if (choice >= 0) {
                                                                            setFontSize(this, choice);
                                                                            updatePreferenceSummaries();
                                                                        }
                                                                        return;
                                                                    }
                                                                case 10191:
                                                                    if (event.items != null) {
                                                                        int choice = event.result;
                                                                        if (choice >= 0) {
                                                                            // The whole event is passed along, not just the
                                                                            // chosen position.
                                                                            setFieldOption(this, choice, event);
                                                                            updatePreferenceSummaries();
                                                                        }
                                                                    }
                                                                    return;
                                                                default:
                                                                    switch (eventId) {
                                                                        case 10225:
                                                                            {
                                                                                int choice = event.result;
                                                                                if (choice >= 0) {
                                                                                    // The interval is saved before rescheduling, so the
                                                                                    // new schedule uses the new value.
                                                                                    savePreference("pref_backup_interval", choice);
                                                                                    AppInit.scheduleAlarms(this);
                                                                                    updatePreferenceSummaries();
                                                                                }
                                                                                return;
                                                                            }
                                                                        case 10226:
                                                                            onBackupFolderChosen(event);
                                                                            return;
                                                                        case 10227:
                                                                            {
                                                                                int choice = event.result;
                                                                                if (choice >= 0) {
                                                                                    savePreference("pref_backup_keep_history", choice);
                                                                                    updatePreferenceSummaries();
                                                                                }
                                                                                return;
                                                                            }
                                                                        case 10228:
                                                                            {
                                                                                int choice = event.result;
                                                                                if (choice >= 0) {
                                                                                    savePreference("pref_network_background_search", choice);
                                                                                    updatePreferenceSummaries();
                                                                                }
                                                                                return;
                                                                            }
                                                                        case 10229:
                                                                            {
                                                                                int choice = event.result;
                                                                                if (choice >= 0) {
                                                                                    savePreference("pref_network_action_search", choice);
                                                                                    updatePreferenceSummaries();
                                                                                }
                                                                                return;
                                                                            }
                                                                        case 10230:
                                                                            // Backup has finished. The flag is cleared and the
                                                                            // progress dialog closed.
                                                                            inBackup = false;
                                                                            dismissProgress();
                                                                            updatePreferenceSummaries();
                                                                            return;
                                                                        case 10231:
                                                                            dismissAlert();
                                                                            // The backup step runs only on a yes. The alert is
                                                                            // closed in both cases.
                                                                            if (event.result == 1) {
                                                                                runOnUiThread(new Runnable() {
                                                                                    @Override
                                                                                    public void run() {
                                                                                        ShelfPreferences.this.onBackupReady();
                                                                                    }
                                                                                });
                                                                            }
                                                                            return;
                                                                        default:
                                                                            switch (eventId) {
                                                                                case 10266:
                                                                                    {
                                                                                        Object items = event.items;
                                                                                        if (items != null) {
                                                                                            int choice = event.result;
                                                                                            if (choice >= 0) {
                                                                                                // The items are expected to be a String[]. A wrong
                                                                                                // type or a position past the end is swallowed,
                                                                                                // leaving the format and summaries unchanged.
                                                                                                try {
                                                                                                setDateFormat(this, ((String[]) items)[choice]);
                                                                                                updatePreferenceSummaries();
                                                                                                } catch (Exception e) {}
                                                                                            }
                                                                                        }
                                                                                        return;
                                                                                    }
                                                                                case 10267:
                                                                                    onImportChosen(event);
                                                                                    return;
                                                                                case 10268:
                                                                                    {
                                                                                        int choice = event.result;
                                                                                        // Same yes/no rule as 10280: 1 shows the field named
                                                                                        // in event.text, 10114 hides it, and anything else
                                                                                        // does nothing.
                                                                                        if (choice == 1) {
                                                                                            setFieldVisible(event.text, true);
                                                                                        } else if (choice == 10114) {
                                                                                            setFieldVisible(event.text, false);
                                                                                        }
                                                                                        return;
                                                                                    }
                                                                                default:
                                                                                    switch (eventId) {
                                                                                        case 10270:
                                                                                            if (event.result == 1) {
                                                                                                AppInit.syncDefaultColumnList(AppInit.getPreferences(this));
                                                                                            }
                                                                                            return;
                                                                                        case 10271:
                                                                                            dismissAlert();
                                                                                            runOnUiThread(new Runnable() {
                                                                                                @Override
                                                                                                public void run() {
                                                                                                ShelfPreferences preferences = ShelfPreferences.this;
                                                                                                // The new dialog is kept in alertDialog, so a later
                                                                                                // dismissAlert closes it.
                                                                                                preferences.alertDialog = DialogHelper.showSettingsDialog(preferences.activity,
                                                                                                        preferences.messageHandler, event, "screen-settings");
                                                                                                }
                                                                                            });
                                                                                            return;
                                                                                        case 10272:
                                                                                            {
                                                                                                Object items = event.items;
                                                                                                if (items != null
                                                                                                        && items.getClass() == ArrayList.class) {
                                                                                                ArrayList list = (ArrayList) event.items;
                                                                                                int choice = event.result;
                                                                                                if (choice >= 0 && choice < list.size()) {
                                                                                                editField(((Integer) list.get(event.result)).intValue());
                                                                                                }
                                                                                                }
                                                                                                return;
                                                                                            }
                                                                                        default:
                                                                                            return;
                                                                                    }
                                                                            }
                                                                    }
                                                            }
                                                            // Reached only from 10188. Leaves this switch for
                                                            // the progress update below.
                                                            break;
                                                    }
                                                    // Progress updates: advance the progress dialog by one step
                                                    long total = event.total;
                                                    if (total > 0L) {
                                                        int step = event.step;
                                                        if (step > 0) {
                                                            ProgressDialog dialog = this.progressDialog;
                                                            if (dialog != null) {
                                                                // Example: a total of 500 with a step of 5 gives 100
                                                                // steps. The maximum is only ever raised, never
                                                                // lowered.
                                                                int steps = (int) total / step;
                                                                if (steps > dialog.getMax()) {
                                                                    this.progressDialog.setMax(steps);
                                                                }
                                                                // The running position is kept on the event itself.
                                                                // Re-posting a fresh event would restart from its
                                                                // own index.
                                                                event.index += (long) event.step;
                                                                // The maths is done in double so the product is not
                                                                // truncated before dividing. With a maximum of 100,
                                                                // an index of 250 and a total of 500, progress is
                                                                // 50.
                                                                int progress = (int) ((double) this.progressDialog.getMax() * event.index / event.total);
                                                                this.progressDialog.setProgress(progress);
                                                            }
                                                        }
                                                    }
                                                    return;
                                                }
                                        }
                                }
                            }
                            // Event 10199: the entered path is normalised before it is stored.
                            AppInit.setAltSdcardPath(this, StringUtils2.normalizePath(event.value, false));
                            updatePreferenceSummaries();
                            return;
                        }
                        // Event 10198: the items list holds Integer field ids, and the choice is a
                        // position in it.
                        int choice = event.result;
                        if (choice >= 0) {
                            ArrayList items = (ArrayList) event.items;
                            if (choice >= 0 && choice < items.size()) {
                                selectField(((Integer) items.get(event.result)).intValue());
                            }
                        }
                        return;
                    }
                    // Event 10169: same plain-ArrayList rule as 10122. The chosen position is
                    // mapped to the Integer id that becomes the default sort.
                    Object items = event.items;
                    if (items != null && items.getClass() == ArrayList.class) {
                        ArrayList list = (ArrayList) event.items;
                        int choice = event.result;
                        if (choice >= 0 && choice < list.size()) {
                            setDefaultSort(this, ((Integer) list.get(event.result)).intValue());
                            updatePreferenceSummaries();
                        }
                    }
                    return;
                }
                // Event 10168: the fields are reset only on a yes.
                if (event.result == 1) {
                    resetFields();
                }
                return;
            }
            // Event 10153: the columns are reset only on a yes.
            if (event.result == 1) {
                resetColumns();
            }
            return;
        }
        // Event 10152: on a yes, removes the column whose number is carried in event.index.
        if (event.result == 1) {
            removeColumn((int) event.index);
        }
    }
}
