/*
 * Moves the shared link state in app.bluetooth.ConnectManager (stage, target, found devices, byte
 * counts, log, last error) between stages from the screen's buttons, while the local
 * ConnectManager queues or cancels the actions and sends callbacks to this screen's handler. The
 * handler is attached only between onResume and onPause. Each callback the base class does not
 * take ends in refresh, which rebuilds every view from the shared state, not from fields here.
 * Restore confirmations come back as code 10243 with the chosen action in id, and a finished scan
 * as code 14016. Finishing the screen cancels a running action and puts the link back to its
 * initial stage.
 */
package com.evvinia.lib.shelfapps;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import app.bluetooth.ConnectTarget;
import com.evvinia.lib.utility.AndroidHelper;
import com.evvinia.lib.utility.Language;
import com.evvinia.lib.utility.SyncCallback;

/**
 * The phone-to-phone link (opened by ShelfShare with extra "method": 1 Wi-Fi, 2 Bluetooth). One side
 * waits, the other finds it or connects to a typed address; once the link is confirmed either side
 * runs an action of ConnectManager (send a backup, have the other restore it, restore from the other,
 * copy shelves, sync items). The log, the progress and the errors come from app.bluetooth.ConnectManager.
 */
public class ConnectDevices extends BaseShelfActivity {
	/**
	 * Set only by the ping button, so a scan-finished callback opens the device list only for a
	 * scan this screen asked for; cleared once used.
	 */
	private boolean scanRequested = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.screenName = "screen-connect";
		super.onCreate(savedInstanceState);
		int method = getIntent().getIntExtra("method", 1);
		setTitle(Language.getTranslation(this, method == 2 ? R.string.btn_connect_bluetooth : R.string.btn_connect_wifi));
		setContentView(R.layout.connect_devices);

		ConnectManager.init(this);
		app.bluetooth.ConnectManager.start(this, 0);
		app.bluetooth.ConnectManager.loadMessages(this);
		// a link of the same method survives a restart of the screen
		if (app.bluetooth.ConnectManager.method != method || app.bluetooth.ConnectManager.stage < app.bluetooth.ConnectManager.STAGE_READY) {
			// A different method, or a link below STAGE_READY, resets to STAGE_READY; a ready or
			// later link of the same method keeps its stage.
			app.bluetooth.ConnectManager.method = method;
			app.bluetooth.ConnectManager.changeStage(app.bluetooth.ConnectManager.STAGE_READY, true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// While paused no callbacks arrive, so refresh right after attaching catches up with
		// anything that changed meanwhile.
		ConnectManager.setHandler(handler);
		refresh();
	}

	@Override
	protected void onPause() {
		ConnectManager.setHandler(null);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Only a real exit tears the link down; a destroy for a configuration change keeps the
		// stage, which onCreate then leaves alone.
		if (isFinishing()) {
			if (isRunning()) {
				ConnectManager.cancelAction(true);
			}
			app.bluetooth.ConnectManager.changeStage(app.bluetooth.ConnectManager.STAGE_INITIAL, true);
		}
		super.onDestroy();
	}

	private boolean isConnected() {
		int stage = app.bluetooth.ConnectManager.stage;
		// STAGE_SCANNED counts as connected too; isRunning narrows that stage to an action that
		// has not ended.
		return stage == app.bluetooth.ConnectManager.STAGE_CONFIRMED || stage == app.bluetooth.ConnectManager.STAGE_SCANNED;
	}

	/** Stage 11 is a running action until it has ended. */
	private boolean isRunning() {
		return app.bluetooth.ConnectManager.stage == app.bluetooth.ConnectManager.STAGE_SCANNED && !ConnectManager.isActionEnded();
	}

	private boolean withImages() {
		return ((CheckBox) findViewById(R.id.chk_connect_images)).isChecked();
	}

	private String typedAddress() {
		return ((EditText) findViewById(R.id.txt_connect_address)).getText().toString().trim();
	}

	// ---- the link

	public void connect_wait_clicked(View v) {
		String address = typedAddress();
		// An empty field is stored as null, so the manager gets no explicit address rather than an
		// empty one.
		app.bluetooth.ConnectManager.explicitAddress = address.length() == 0 ? null : address;
		app.bluetooth.ConnectManager.changeStage(app.bluetooth.ConnectManager.STAGE_SERVING, true);
	}

	public void connect_ping_clicked(View v) {
		String address = typedAddress();
		app.bluetooth.ConnectManager.scanAddress = address.length() == 0 ? null : address;
		scanRequested = true;
		app.bluetooth.ConnectManager.changeStage(app.bluetooth.ConnectManager.STAGE_SCANNING, true);
	}

	public void connect_address_clicked(View v) {
		String address = typedAddress();
		// Only the direct-connect button needs an address; the error is reported through the
		// shared manager, whose lastError refresh shows.
		if (address.length() == 0) {
			app.bluetooth.ConnectManager.reportError(Language.getTranslation(this, R.string.dlg_connect_address));
			return;
		}
		connectTo(address);
	}

	private void connectTo(String record) {
		// Used both for a typed address and for a picked device, whose short record is parsed the
		// same way.
		app.bluetooth.ConnectManager.target.parse(record);
		app.bluetooth.ConnectManager.changeStage(app.bluetooth.ConnectManager.STAGE_CLIENT_REQUESTED, true);
	}

	public void connect_disconnect_clicked(View v) {
		// Three levels: a running action is cancelled; otherwise any stage above STAGE_READY drops
		// back to it; only at STAGE_READY or below does the screen close.
		if (isRunning()) {
			ConnectManager.cancelAction(true);
		} else if (app.bluetooth.ConnectManager.stage > app.bluetooth.ConnectManager.STAGE_READY) {
			app.bluetooth.ConnectManager.changeStage(app.bluetooth.ConnectManager.STAGE_READY, true);
		} else {
			finish();
		}
	}

	@Override
	protected boolean handleBackPressed() {
		// Back during a running action only cancels it and keeps the screen open.
		if (isRunning()) {
			ConnectManager.cancelAction(true);
			return true;
		}
		return super.handleBackPressed();
	}

	private void showDevices() {
		final ArrayList<ConnectTarget> found = new ArrayList<ConnectTarget>();
		// The device list is copied under its lock, so the dialog's positions stay valid if the
		// scan adds devices later; the click listener reads the copy.
		synchronized (app.bluetooth.ConnectManager.devices) {
			found.addAll(app.bluetooth.ConnectManager.devices);
		}
		String[] names = new String[found.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = found.get(i).toShortRecord();
		}
		int title = app.bluetooth.ConnectManager.method == 2 ? R.string.dlg_connect_results_title_bluetooth : R.string.dlg_connect_results_title_wifi;
		dialog = new AlertDialog.Builder(this).setTitle(Language.getTranslation(this, title))
				.setItems(names, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						connectTo(found.get(which).toShortRecord());
					}
				}).show();
	}

	// ---- the actions

	public void connect_backup_clicked(View v) {
		// Here the first flag is false; the confirmed restore-on-the-other-phone path (id 300)
		// calls queueBackup with true.
		ConnectManager.queueBackup(false, true, withImages());
	}

	public void connect_restore_other_clicked(View v) {
		// The action number travels as the SyncCallback id and comes back under code 10243 in
		// handleCallback.
		confirm(300, R.string.btn_connect_restore_other);
	}

	public void connect_restore_clicked(View v) {
		confirm(200, R.string.btn_connect_restore);
	}

	/**
	 * 51 is 0x20 | 0x10 | 3, that is 32 + 16 + 3.
	 */
	public void connect_copy_sync_clicked(View v) {
		// both ways (3), add new items (0x20) and take the newer change (0x10), as the cloud sync does
		ConnectManager.queueSyncItems(51, withImages());
	}

	private void confirm(int action, int title) {
		dialog = AndroidHelper.showConfirmDialog(this, Language.getTranslation(this, title),
				Language.getTranslation(this, R.string.dlg_connect_confirm_restore), new SyncCallback(action, 10243, "", handler));
	}

	/** Asks which shelves to copy and sends them as "id,name,id,name...". */
	public void connect_copy_shelf_clicked(View v) {
		final ArrayList<String> ids = new ArrayList<String>();
		final ArrayList<String> names = new ArrayList<String>();
		// Shelves are the lookup values of field 1; a null cursor leaves both lists empty and the
		// dialog offers nothing.
		Cursor cursor = getContentResolver().query(ContentUris.withAppendedId(ShelfContentProvider.valuesUri, 1), null, null, null, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					ids.add(cursor.getString(cursor.getColumnIndex("_id")));
					names.add(cursor.getString(cursor.getColumnIndex("_title")));
				}
			} finally {
				cursor.close();
			}
		}
		// checked shares its positions with ids and names; OK joins the checked rows in list
		// order, e.g. "4,Books,7,Films", and sends nothing when none is checked.
		final boolean[] checked = new boolean[ids.size()];
		dialog = new AlertDialog.Builder(this).setTitle(Language.getTranslation(this, R.string.dlg_connect_copy_shelf))
				.setMultiChoiceItems(names.toArray(new String[0]), checked, new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface d, int which, boolean isChecked) {
						checked[which] = isChecked;
					}
				})
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						String text = "";
						for (int i = 0; i < checked.length; i++) {
							if (checked[i]) {
								text += (text.length() == 0 ? "" : ",") + ids.get(i) + "," + names.get(i);
							}
						}
						if (text.length() > 0) {
							ConnectManager.queueCopyShelves(text, false, withImages());
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null).show();
	}

	@Override
	protected boolean handleCallback(SyncCallback h) {
		// Callbacks the base class handled return without a refresh.
		if (super.handleCallback(h)) {
			return true;
		}
		switch (h.code) {
			case 10243:
				if (h.result == 1) {
					// Id 300 sends a backup for the other phone to restore; any other id, here
					// 200, restores on this phone from the other.
					if (h.id == 300) {
						ConnectManager.queueBackup(true, true, withImages());
					} else {
						ConnectManager.queueRestore(true, withImages());
					}
				}
				break;
			case 14016:
				// Acts only for a scan this screen asked for and once the stage is back at
				// STAGE_READY; an empty result just clears the request.
				if (scanRequested && app.bluetooth.ConnectManager.stage == app.bluetooth.ConnectManager.STAGE_READY) {
					scanRequested = false;
					if (!app.bluetooth.ConnectManager.devices.isEmpty()) {
						showDevices();
					}
				}
				break;
		}
		refresh();
		return true;
	}

	// ---- display

	private String describeAction() {
		int name;
		// Codes 1 and 2 return at once without shelf or sub-state; an unknown actionState gives an
		// empty line.
		switch (ConnectManager.actionState) {
			case 100: name = R.string.action_backup; break;
			case 300: name = R.string.action_transfer; break;
			case 200: name = R.string.action_restore; break;
			case 400: name = R.string.action_copy_shelf; break;
			case 500: name = R.string.action_sync; break;
			case 1: // the other phone runs an action
				return app.bluetooth.ConnectManager.statusText;
			case 2:
				return Language.getTranslation(this, R.string.action_completed);
			default:
				return "";
		}
		String text = Language.getTranslation(this, name);
		if (ConnectManager.currentShelf.length() > 0) {
			text += " " + ConnectManager.currentShelf;
		}
		// Sub-states other than 0, 2 and 3 add nothing.
		switch (ConnectManager.subState) {
			case 0: text += ", " + Language.getTranslation(this, R.string.action_init); break;
			case 2: text += ", " + Language.getTranslation(this, R.string.action_completed); break;
			case 3: text += ", " + Language.getTranslation(this, R.string.action_error); break;
		}
		return text;
	}

	private void refresh() {
		boolean connected = isConnected(), running = isRunning();
		// The link controls hide once connected, and the actions show only while connected and
		// idle, so during a running action neither block shows.
		findViewById(R.id.connect_block).setVisibility(connected ? View.GONE : View.VISIBLE);
		findViewById(R.id.actions).setVisibility(connected && !running ? View.VISIBLE : View.GONE);

		((TextView) findViewById(R.id.heading)).setText(connected ? app.bluetooth.ConnectManager.target.displayName() : "");
		((TextView) findViewById(R.id.log)).setText(app.bluetooth.ConnectManager.getLogText());
		Exception error = app.bluetooth.ConnectManager.lastError;
		((TextView) findViewById(R.id.last_error)).setText(error == null ? "" : "" + error.getMessage());
		((TextView) findViewById(R.id.action_detail)).setText(describeAction());

		long total = app.bluetooth.ConnectManager.totalBytes;
		ProgressBar prg = (ProgressBar) findViewById(R.id.prg);
		// Multiplied in long before dividing and casting, e.g. 750000 done of 3000000 gives
		// 75000000 / 3000000 = 25; a total of zero or less shows 0.
		prg.setProgress(total <= 0 ? 0 : (int) (app.bluetooth.ConnectManager.doneBytes * 100 / total));
		((TextView) findViewById(R.id.progress_text)).setText(app.bluetooth.ConnectManager.progressText);
	}
}
