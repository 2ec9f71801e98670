/*
 * Drives a two-stage cloud sync screen. Stage 10 inflates the list of sync and delete actions and
 * refreshes cloud status. Stage 11 shows the running action's progress and log, or a finished
 * panel once the major or minor state reaches 2 or 3. A confirm dialog returns the chosen code
 * through handleCallback, which starts the CloudSync2 task or the cloud deletion; that work then
 * posts numbered callbacks that redraw labels, progress bar, action text and log. The task and
 * stage survive recreation through saveState and getRetainedState, while the ServerSession
 * listener is dropped on pause, stop and destroy and rebuilt on resume.
 */
package com.evvinia.lib.shelfapps;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.evvinia.lib.centraldata.AppPrefs;
import com.evvinia.lib.centraldata.CloudSync;
import com.evvinia.lib.utility.AndroidHelper;
import com.evvinia.lib.utility.Language;
import com.evvinia.lib.utility.LayoutIds;
import com.evvinia.lib.utility.Logger;
import com.evvinia.lib.utility.ServerSession;
import com.evvinia.lib.utility.SyncCallback;

import ad.mediation.AdManager;
import ad.mediation.BillingManager;
import app.bluetooth.ConnectManager;
import app.theme.InstanceState;

public class ConnectCloud extends BaseShelfActivity {	
	private LinearLayout actionContainer = null;

	private CloudSync2 syncTask;
	/**
	 * Counts stop presses in the current stage; refreshStage resets it to 0, and the second press
	 * asks the task for a forced stop.
	 */
	private int stopRequests = 0;
	// 10 = choose an action, 11 = action running or finished
	private int stage = 10;
	/**
	 * Accessed only under its own lock; kept oldest first and capped at ConnectManager.maxLogLines
	 * by appendLog.
	 */
	private final List<String> logLines = new ArrayList<String>();
	/**
	 * Last appended line, used by appendLog to drop case-insensitive repeats; cleared together
	 * with the log.
	 */
	private String lastLogLine = "";
	private String actionDetail = "";
	
	/**
	 * Null between pause and resume; startCloudRefresh and deleteCloudData pass whatever is
	 * current, which is null while detached.
	 */
	private ServerSession progressListener = null;
	
	/**
	 * Clears both the listener and the task's handler so no callbacks reach this activity while it
	 * is not in front; onResume reattaches them.
	 */
	private void detachListener(){
		progressListener = null;
		syncTask.setHandler(null);
	}
	
	/**
	 * Zeroes the task's states and error so the next refreshStage does not see the previous action
	 * as finished, then empties the log display.
	 */
	private void resetSyncTask(){
		syncTask.errorMessage = "";
		syncTask.majorState = 0;
		syncTask.minorState = 0;
		synchronized(logLines){
			logLines.clear();
			lastLogLine = "";
		}
		refreshLog();
	}

	/**
	 * Picks the layout and title for the current stage, inflates it, then refreshes action text,
	 * progress and labels; entering stage 10 also starts a cloud status refresh whose result
	 * arrives as callback 10219.
	 */
	private void refreshStage(){
		int layout = 0;
		String title = "";
		stopRequests = 0;//reset flag to indicate no stop requested!
		Logger.logDebug("networking", "display stage " + stage);
		switch(stage){
			case 10:
				layout = LayoutIds.connect_actions_cloud;
				title = Language.getTranslation(this, ShelfAppResourceIds.dlg_connect_actions_title);
				//update data
				startCloudRefresh();
				break;
			case 11:
				// Major or minor state 2 or 3 means the action has ended. handleBackPressed uses the same
				// test.
				if (syncTask.minorState == 2 ||
						syncTask.majorState == 2 ||
						syncTask.minorState == 3 ||
						syncTask.majorState == 3){
					layout = LayoutIds.connect_finished;
					title = Language.getTranslation(this, ShelfAppResourceIds.dlg_connect_actions_finished);
				} else {
					layout = LayoutIds.connect_progress;
					title = Language.getTranslation(this, ShelfAppResourceIds.dlg_connect_actions_running_title);
				}
				break;
		}
		//set title
		TextView vTitle = (TextView)findViewById(R.id.heading);
		if (title != null && vTitle != null)
			vTitle.setText(title);
		
		//common
		if (layout != 0)
			inflateLayout(layout);
		updateActionText();
		updateProgress();
		refreshLabels();		
	}
	/**
	 * Joins lines newest first, each ending in a newline; an empty log gives an empty string.
	 */
	private String buildLogText(){
		synchronized(logLines){
			String text = "";
			for (int i = logLines.size() - 1; i >= 0; i--){
				text += logLines.get(i) + "\n";
			}
			return text;
		}
	}
	
	private void deleteCloudData(){
		Logger.showToastForText(this, Language.getTranslation(this, ShelfAppResourceIds.deleting_cloud_data));
		
		// The result comes back to handleCallback as 10303; result and message are preset to
		// failure, so unless the deletion sets them the callback reports an error.
		SyncCallback h = new SyncCallback(0, 10303, "", handler);
		h.result = 0;//default to error
		h.errorMessage = "Cloud error";
		AppPrefs.appKey = SignInState.getAccountKey();
		
		CloudSync.deleteCloudDataAsync(h, AppPrefs.shelfType, progressListener);
	}

	/**
	 * Acts only in stage 11; the first press requests a normal stop with false, and later presses
	 * pass true, e.g. two presses give stopRequests 2 and requestStop(true).
	 */
	private void requestStop(){
		if (stage == 11){
			stopRequests++;
			
			Logger.logDebug("networking", "stop requested * " + stopRequests);
			syncTask.requestStop(stopRequests >= 2);
			updateProgress();
		}
	}
	/**
	 * Reapplies the keep-screen-on preference, overriding the unconditional flag set in onCreate,
	 * then refreshes cloud status and labels.
	 */
	private void applyScreenFlags(){
		if (AppPrefs.keepScreenOn)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		startCloudRefresh();
		refreshLabels();
	}
	private void startCloudRefresh(){
		SyncCallback h = new SyncCallback(0, 10219, "", handler);
		com.evvinia.lib.shelfapps.CloudSync.syncInBackground(this,progressListener,h);		
	}
	/**
	 * Either view may be missing from the current layout, so each is null-checked.
	 */
	private void refreshLog(){
		View vLog = (View)findViewById(R.id.log);
		if (vLog != null){
			((TextView)vLog).setText(buildLogText());
		}
		vLog = (View)findViewById(R.id.last_error);
		if (vLog != null){
			((TextView)vLog).setText(syncTask.errorMessage);
		}
	}	
	/**
	 * Updates the log, then the bar, percentage text and action detail inside actionContainer;
	 * with totalCount 0 or less the bar goes indeterminate, which also avoids dividing by zero.
	 */
	private void updateProgress(){
		View vLog;
		
		refreshLog();
		
		vLog = (View)actionContainer.findViewById(R.id.prg);
		if (vLog != null){
			int pc = 0;
			ProgressBar prg = (ProgressBar)vLog;
			if (syncTask.totalCount <= 0){
				prg.setIndeterminate(true);
			} else {
				// Integer percent, e.g. 25 of 200 gives 2500 / 200 = 12; capped at 100 when
				// processedCount exceeds the total.
				pc = (syncTask.processedCount * 100) / syncTask.totalCount;
				if (pc > 100)
					pc = 100;
				prg.setIndeterminate(false);
				prg.setProgress(pc);
			}
		}
		vLog = (View)actionContainer.findViewById(R.id.progress_text);
		if (vLog != null){
			// The text stays blank until a current item is set, even when counts are known.
			if (syncTask.totalCount <= 0 || syncTask.currentItem == null){
				((TextView)vLog).setText("");
			} else {
				// The text divides by totalCount, so 50 of 50 shows 100.0% like the bar.
				float pc = (syncTask.processedCount / (float)syncTask.totalCount) * 100.0f;
				((TextView)vLog).setText(String.format("%1.1f%% %d / %d", pc, syncTask.processedCount, syncTask.totalCount));
			}
		}

		vLog = (View)actionContainer.findViewById(R.id.action_detail);
		if (vLog != null){
			((TextView)vLog).setText(actionDetail);
		}
	}
	private void refreshLabels(){
		View txt = (View)findViewById(R.id.txt_cloud_capacity);
		if (txt != null){
			// e.g. shelfCount 30 and refreshInterval 200 give 15.0%, filling {pc}, {cnt} and {max}
			// in the translated template.
			float percent = (AppPrefs.shelfCount / (float)AppPrefs.refreshInterval) * 100.0f;

			((TextView)txt).setText(Language.getTranslation(this, ShelfAppResourceIds.txt_cloud_capacity)
					.replace("{pc}", String.format("%1.1f%%", percent))
					.replace("{cnt}", "" + AppPrefs.shelfCount)
					.replace("{max}", "" + AppPrefs.refreshInterval));
		}
		//cloud needs sync
		txt = (View)findViewById(R.id.txt_cloud_to_sync);
		if (txt != null){
			// The sync-needed line is hidden unless needsSync is true, in which case the task's
			// statusText is shown.
			if (!syncTask.needsSync())
				txt.setVisibility(View.GONE);
			else {
				((TextView)txt).setText(syncTask.statusText);
				txt.setVisibility(View.VISIBLE);				
			}
		}

		txt = (View)findViewById(R.id.txt_last_cloud_sync);
		if (txt != null){
			((TextView)txt).setText(Language.getTranslation(this, ShelfAppResourceIds.txt_last_cloud_sync) + 
					" @ " + (AppInit.lastCloudSync.isEmpty()?Language.getTranslation(this, ShelfAppResourceIds.txt_never):AppInit.lastCloudSync));
		}

		txt = (View)findViewById(R.id.btn_disconnect);
		if (txt != null){
			((TextView)txt).setText(Language.getTranslation(this, ShelfAppResourceIds.btn_cancel));
		}

		txt = (TextView)findViewById(R.id.btn_disconnect_info);
		if (txt != null){
			((TextView)txt).setText(Language.getTranslation(this, ShelfAppResourceIds.btn_stop_action_info));
		}

		txt = (TextView)findViewById(R.id.txt_cloud_info);
		if (txt != null){
			((TextView)txt).setText(Language.getTranslation(this, ShelfAppResourceIds.txt_cloud_info).replace("{items}", Language.getTranslation(this, ShelfAppResourceIds.nameof_items)));
		}

		Language.applyTranslations(this, R.id.copy_sync_cloud          		, ShelfAppResourceIds.btn_connect_copy_sync_cloud			, 0);
		Language.applyTranslations(this, R.id.btn_connect_copy_sync_cloud_info         		, ShelfAppResourceIds.btn_connect_copy_sync_info_cloud			, 0);

		Language.applyTranslations(this, R.id.copy_sync_from_cloud          		, ShelfAppResourceIds.btn_connect_copy_all_from_cloud			, 0);
		Language.applyTranslations(this, R.id.btn_connect_copy_sync_from_cloud_info         		, ShelfAppResourceIds.btn_connect_copy_all_from_info_cloud			, 0);

		Language.applyTranslations(this, R.id.copy_sync_to_cloud          		, ShelfAppResourceIds.btn_connect_copy_all_cloud		, 0);
		Language.applyTranslations(this, R.id.btn_connect_copy_sync_to_cloud_info         		, ShelfAppResourceIds.btn_connect_copy_all_info_cloud			, 0);

		Language.applyTranslations(this, R.id.delete_sync_cloud          		, ShelfAppResourceIds.btn_connect_delete_sync_cloud			, 0);
		Language.applyTranslations(this, R.id.btn_connect_delete_sync_cloud_info         		, ShelfAppResourceIds.btn_connect_delete_sync_info_cloud			, 0);

		Language.applyTranslations(this, android.R.id.empty          		, ShelfAppResourceIds.no_results			, 0);

		Language.applyTranslations(this, R.id.btn_conn_stop          		, ShelfAppResourceIds.btn_disconnect           			, 0);

		Language.applyTranslations(this, R.id.btn_connect_new_action          		, ShelfAppResourceIds.btn_connect_new_action           			, 0);
		Language.applyTranslations(this, R.id.btn_connect_new_action_info          		, ShelfAppResourceIds.btn_connect_new_action_info           			, 0);
	}
	
	private void appendLog(String line){
		// Drops null, empty and case-insensitive repeats of the previous line, so repeated
		// updateActionText calls with the same detail log it once.
		if (line != null && line.length() > 0 && !line.equalsIgnoreCase(lastLogLine)){
			synchronized(logLines){
				lastLogLine = line;
				Logger.logDebug("networking", "cloud Log - " + line);
				logLines.add(line);
				// Keeps at most maxLogLines entries by dropping the oldest.
				if (logLines.size() > ConnectManager.maxLogLines)
					logLines.remove(0);
				refreshLog();
			}
		}
	}
	
	/**
	 * Replaces everything in actionContainer with the new layout, then sets visibility from stage:
	 * stop buttons only in stage 11, action buttons and heading only in stage 10, footer in every
	 * stage but 10.
	 */
	private void inflateLayout(int layoutResourceId){
		boolean isActionStage, actionsVisible, footerVisible;
		View vHead;
		View vLog;

		actionContainer.removeAllViews();
		
		View view = getLayoutInflater().inflate(layoutResourceId, null);
		actionContainer.addView(view);
		refreshLabels();
		
		isActionStage = stage == 11;
		actionsVisible = stage == 10;
		footerVisible = !actionsVisible;

		View vButton = (View)findViewById(R.id.btn_conn_stop);
		if (vButton != null){
			vButton.setVisibility(isActionStage?View.VISIBLE:View.GONE);
		}
		vButton = (View)findViewById(R.id.btn_conn_stop_info);
		if (vButton != null){
			vButton.setVisibility(isActionStage?View.VISIBLE:View.GONE);
		}
		vButton = (View)findViewById(R.id.copy_sync_cloud);
		if (vButton != null){
			vButton.setVisibility(actionsVisible?View.VISIBLE:View.GONE);
		}
		vButton = (View)findViewById(R.id.btn_connect_copy_sync_cloud_info);
		if (vButton != null){
			vButton.setVisibility(actionsVisible?View.VISIBLE:View.GONE);
		}
		vButton = (View)findViewById(R.id.copy_sync_from_cloud);
		if (vButton != null){
			vButton.setVisibility(actionsVisible?View.VISIBLE:View.GONE);
		}
		vButton = (View)findViewById(R.id.btn_connect_copy_sync_from_cloud_info);
		if (vButton != null){
			vButton.setVisibility(actionsVisible?View.VISIBLE:View.GONE);
		}

		vButton = (View)findViewById(R.id.copy_sync_to_cloud);
		if (vButton != null){
			vButton.setVisibility(actionsVisible?View.VISIBLE:View.GONE);
		}
		vButton = (View)findViewById(R.id.btn_connect_copy_sync_to_cloud_info);
		if (vButton != null){
			vButton.setVisibility(actionsVisible?View.VISIBLE:View.GONE);
		}
				
		vHead = (View)findViewById(R.id.heading);
		if (vHead != null){
			vHead.setVisibility(actionsVisible?View.VISIBLE:View.GONE);
		}
		vHead = (View)findViewById(R.id.heading_bar);
		if (vHead != null){
			vHead.setVisibility(actionsVisible?View.VISIBLE:View.GONE);
		}

		vLog = (View)findViewById(R.id.footer_block);
		if (vLog != null){
			vLog.setVisibility(footerVisible?View.VISIBLE:View.GONE);
		}

		// The in-app purchase button shows only when billing is ready, matching the check in
		// iap_cloud_clicked.
		boolean iapEnabled = BillingManager.isReady();
		vButton = (View)findViewById(R.id.btn_iap_cloud);
		if (vButton != null){
			vButton.setVisibility(iapEnabled?View.VISIBLE:View.GONE);
		}
		
	}
	
	/**
	 * Stage is switched and the progress layout shown before the task starts, so its first
	 * callbacks find the progress views in place.
	 */
	private void startAction(int action){
		resetSyncTask();
		stage = 11;
		refreshStage();
	
		syncTask.startAsync(action, true);
	}

	/**
	 * A retained holder replaces the task created in onCreate and restores the stage; billing
	 * loads in the background, and callback 10309 is finished when it is done.
	 */
	protected void startInstance() {
		//check if data was preserved in instance state
		InstanceState holder = getRetainedState();
		if (holder != null){
			restoreInstanceData(holder);//sets syncTask
			freshStart = false;
		}
		final SyncCallback h = new SyncCallback(0, 10309, "", handler);
		BillingManager.loadAsync(this, new Runnable(){
			public void run() {
				h.finish();
			}}, false);
	}
	/**
	 * Builds the action label from the task's states and logs it; majorState 0 clears it, 503 to
	 * 505 add a minor-state suffix, e.g. 504 with minor 2 gives the sync text, a comma and the
	 * completed text; any other major leaves actionDetail and the log untouched.
	 */
	public void updateActionText(){
		String action = null;
		String result = "";

		switch(syncTask.majorState){
			case 0:
				//idle: clears the action detail
				action = "";
				break;
			case 503:
			case 504:
			case 505:
				action = Language.getTranslation(this, ShelfAppResourceIds.action_sync);
				switch(syncTask.minorState){
					case 3:
						result = Language.getTranslation(this, ShelfAppResourceIds.action_error);
						break;
					case 2:
						result = Language.getTranslation(this, ShelfAppResourceIds.action_completed);
						break;
					case 0:
						result = Language.getTranslation(this, ShelfAppResourceIds.action_init);
						break;
					case 501:
						result = Language.getTranslation(this, ShelfAppResourceIds.action_sync_sync);
						break;
					case 502:
						result = Language.getTranslation(this, ShelfAppResourceIds.action_sync_update);
						break;
				}
				break;
		}
		
		if (action != null){
			actionDetail = action;
			if (result != null && result.length() > 0)
				actionDetail += ", " + result;
			actionDetail = actionDetail.replace("{items}", Language.getTranslation(this, ShelfAppResourceIds.nameof_items)).trim();
			appendLog(actionDetail);
		}
	}
	/**
	 * Expects holder.data to be a CloudSync2 and values to hold an Integer under stage, as
	 * saveState writes; reattaches the task to the current handler.
	 */
	protected void restoreInstanceData(InstanceState holder){
		syncTask = (CloudSync2)holder.data;
		syncTask.setHandler(handler);
		stage = (Integer)holder.values.get("stage");
		Logger.logDebug("InstanceData","restored data");
	}
	/**
	 * Each button opens a confirm dialog whose code picks the work in callback 10243: 503 sync,
	 * 504 from cloud, 505 to cloud, 506 delete.
	 */
	public void connect_copy_sync_cloud_clicked(View v){
		showActionDialog(503,
				Language.getTranslation(this, ShelfAppResourceIds.action_sync), Language.getTranslation(this, ShelfAppResourceIds.btn_connect_copy_sync_info_cloud));
	}
	public void connect_copy_sync_from_cloud_clicked(View v){
		showActionDialog(504,
				Language.getTranslation(this, ShelfAppResourceIds.action_sync), Language.getTranslation(this, ShelfAppResourceIds.btn_connect_copy_all_from_info_cloud));
	}
	public void connect_copy_sync_to_cloud_clicked(View v){
		showActionDialog(505,
				Language.getTranslation(this, ShelfAppResourceIds.action_sync), Language.getTranslation(this, ShelfAppResourceIds.btn_connect_copy_all_info_cloud));
	}
	public void connect_copy_delete_cloud_clicked(View v){
		showActionDialog(506,
				Language.getTranslation(this, ShelfAppResourceIds.action_sync), Language.getTranslation(this, ShelfAppResourceIds.btn_connect_delete_sync_info_cloud));
	}
	/**
	 * The log entry is added before the stop request, so it appears even when the stage is not 11.
	 */
	public void connect_disconnect_clicked(View v){
		appendLog("Stopping...");
		requestStop();
	}

	/**
	 * Returns to the action list with a cleared log and zeroed states.
	 */
	public void connect_new_action_clicked(View v){
		resetSyncTask();
		stage = 10;
		refreshStage();
	}

	public void iap_cloud_clicked(View v){
		if (!BillingManager.isReady())
			return;
		startActivityForResult(new Intent(this, ShelfPreferencesIAP.class), 10104);
	}	
	@Override
	@SuppressWarnings("unchecked")
	public Object saveState(){
		try {
			Logger.logInfo("Cloud", "SAVE DATA");
			final InstanceState holder = new InstanceState();
			
			holder.data = syncTask;
			holder.values.put("stage", stage);
		
			Logger.logDebug("InstanceData","saved data");
			return holder;
		} catch (Exception e){
			Logger.logVerbose("InstanceData",e.getMessage());
			return null;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
			// 10104 is the purchase screen started in iap_cloud_clicked; returning from it also
			// reapplies screen flags and refreshes cloud status.
			case 10104:
				applyScreenFlags();
				onReturnFromChild();
				break;
			case 10264:
				onReturnFromChild();
				break;
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.screenName = "screen-connect";
		super.onCreate(savedInstanceState);
		
		// Fresh listener and task; startInstance below may replace the task with a retained one.
		progressListener = new ServerSession(this);
		syncTask = new CloudSync2(this,progressListener);
		
		// Kept on unconditionally here; onResume's applyScreenFlags then follows the preference.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setTitle(Language.getTranslation(this, ShelfAppResourceIds.btn_connect_http));
		setContentView(LayoutIds.connect_cloud);		
		
		actionContainer = (LinearLayout)findViewById(R.id.scroll_holder);
		
		startInstance();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(ResourceIds.menu_connect, menu);
		ShelfDialogs.localizeMenu(this, menu);
		return true;
	}
	@Override
	protected void onDestroy() {
	    detachListener();

	    // The task is released only when truly finishing. On recreation it is kept for saveState.
	    if (this.isFinishing()){
	    		syncTask.release();
	    }

		AdManager.init();
		
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		detachListener();	    
	    super.onPause();
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		ShelfDialogs.localizeMenu(this, menu);
		// The IP connect entry is always hidden on this screen.
		menu.findItem(R.id.menu_connect_ip).setVisible(false);
		
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// detachListener nulled the listener, so each resume builds a new one before any refresh
		// uses it.
		progressListener = new ServerSession(this);
		
		applyScreenFlags();
		
		refreshStage();
		
		// The handler is reattached after refreshStage, so the task's callbacks resume only once
		// the layout matches its state.
		syncTask.setHandler(handler);
		
		AndroidHelper.setSoftInputAdjust(this);

		refreshLayout();
	}
	
	@Override
	protected void onStop() {
		detachListener();
		super.onStop();
	}

	@Override
	public boolean handleBackPressed(){
		// In stage 11, back goes to the action list once the action has ended and otherwise
		// requests a stop; either way the press is consumed.
		if (stage == 11){
			if (syncTask.majorState == 2 || syncTask.majorState == 3 ||
					syncTask.minorState == 2 || syncTask.minorState == 3){
				connect_new_action_clicked(null);
			} else {
				requestStop();
			}
			return true;
		}
		return super.handleBackPressed();
	}
	//#region handler
	@Override
	protected boolean handleCallback(final SyncCallback h){
		boolean handled = true;
				
		switch(h.code){			
			// Cloud status refresh from startCloudRefresh finished; labels and progress redraw.
			case 10219:
				refreshLabels();
				updateProgress();
				break;
			case 10243:
				// result 1 means the confirm dialog was accepted. h.id carries the code passed to
				// showActionDialog: 503 runs 51, 505 runs 177, 504 runs 178, and 506 deletes cloud
				// data.
				if (h.result == 1){ //either start activity or run actions
					switch((int)h.id){
						case 503:
							startAction(51);
							break;
						case 505:
							startAction(177);
							break;
						case 504:
							startAction(178);
							break;
						case 506:
							deleteCloudData();
							break;
					}
				}
				break;
			// Deletion result: status is refreshed either way, with a toast on result 1 and a
			// notice with the error message otherwise.
			case 10303:
				startCloudRefresh();
				refreshLabels();
				if (h.result == 1){
					Logger.showToastForText(this, Language.getTranslation(this, ShelfAppResourceIds.deleting_cloud_data_done));
				} else {
					Logger.showNoticeText(this, Language.getTranslation(this, ShelfAppResourceIds.deleting_cloud_data_failed) + ": " + h.errorMessage);
				}
				break;
			// A log line from the task arrives in h.text.
			case 14006:
				appendLog(h.text);
				refreshLog();
				break;
			case 10241:
			case 14008:
				updateActionText();
				updateProgress();
				break;
			case 14018:
				updateProgress();
				break;
			case 14016:
				refreshStage();
				break;
			case 10242:
				refreshStage();
				break;
			// Unknown codes go to the base class, whose return value is passed back.
			default:
				handled = super.handleCallback(h);
		}
		return handled;
	}
	//#endregion
	
	private void showActionDialog(int action, String title, String msg){
		// The action code travels as the callback's first argument and comes back as h.id with
		// message 10243.
		final SyncCallback h = new SyncCallback(action, 10243, "", handler);
		dialog = AndroidHelper.showConfirmDialog(this, title, msg, h);
	}
}
