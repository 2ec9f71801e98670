/*
 * Shows progress while images are moved and closes when the move ends. The move is either a whole
 * folder tree between two paths (moveSdCard) or images through ShelfStorage.moveImages. startMove
 * hands a SyncCallback to ShelfStorage, and its messages come back through handleCallback: 10156
 * updates the percentage, and 10154 or 10155 run finishMove with success or failure on the UI
 * thread. finishMove deletes the source folder and reloads settings, or stores the new images
 * location, or shows a failure toast, then finishes. Paths, mode and progress survive recreation
 * through saveState, and the move starts only on first creation.
 */
package com.evvinia.lib.shelfapps;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvinia.lib.utility.AndroidHelper;
import com.evvinia.lib.utility.FileCache;
import com.evvinia.lib.utility.Language;
import com.evvinia.lib.utility.Logger;
import com.evvinia.lib.utility.SyncCallback;

import app.theme.InstanceState;

public class MoveImagesProgress extends BaseShelfActivity {

	protected MoveImagesProgress activity = this;
	protected String fromPath = "";
	protected String toPath = "";
	protected boolean moveSdCard = false, includeFolder = false;
	protected int progressValue = 0;
	
	private void startMove(){
		// onComplete dispatches with whatever code data holds. 10155 is treated as failure by
		// handleCallback.
		final SyncCallback data=new SyncCallback(0,10155,"",handler);
		data.onComplete=new Runnable(){
			@Override
			public void run() {
				try{
					Message msg=new Message();
					msg.obj=data;
					// dispatchMessage handles the message at once on the thread that runs
					// onComplete.
					handler.dispatchMessage(msg);
				}
				catch(Exception ex){}
			}
		};
		// Folder-tree mode uses fromPath, toPath and includeFolder; image mode takes no paths.
		if (moveSdCard)
			ShelfStorage.moveFolderTreeAsync(this, data, this.fromPath, toPath, includeFolder);
		else 
			ShelfStorage.moveImages(this, data);
	}
	
	private void cancelMove(){
		// Only ShelfStorage.moveCounter is changed here; no thread is touched directly.
		ShelfStorage.moveCounter++;
	}
	
	private void updateView(){
		AndroidHelper.setProgressVisible(this,true);
		TextView text = (TextView)findViewById(R.id.txt_move_images);
		if (moveSdCard){
			text.setText(Language.getTranslation(this,ShelfAppResourceIds.dlg_pref_move_sdcard_updating));
			View button = findViewById(R.id.btn_move_images_stop);
			// In folder-tree mode the stop button is hidden, so only back or a finish ends the
			// screen early.
			button.setVisibility(View.INVISIBLE);
			this.setTitle(Language.getTranslation(this,ShelfAppResourceIds.dlg_pref_move_sdcard_title));
		}
		else{
			// Locations 0 and 1 finish at once as success; 2 and 3 only set the text and wait for
			// callbacks.
			switch(AppInit.imagesLocation)
			{
				case 0:
					text.setText(Language.getTranslation(this, ShelfAppResourceIds.dlg_pref_move_images_going_on_phone));
					finishMove(true);
					break;
				case 1:
					text.setText(Language.getTranslation(this, ShelfAppResourceIds.dlg_pref_move_images_going_on_sd));
					finishMove(true);
					break;
				case 2:
					text.setText(Language.getTranslation(this, ShelfAppResourceIds.dlg_pref_move_images_going_on_phone));
					break;
				case 3:
					text.setText(Language.getTranslation(this, ShelfAppResourceIds.dlg_pref_move_images_going_on_sd));
					break;
			}
		}
		// Re-applies the kept progress, e.g. after recreation.
		this.setProgressValue(this.progressValue);
	}
	
	private void updateProgressPercent(int num,int total){
		int percent=0;
		// Integer percent, e.g. 3 of 8 gives 300/8 = 37.
		percent = 100 * num / total;
		this.setProgressValue(percent);
	}
	
	private void finishMove(boolean success){
		Logger.logInfo("MOVE IMAGES","finished: " + (success ? "true" : "false"));
		if (moveSdCard) {
			// In folder-tree mode the source folder is deleted and settings reloaded whatever the
			// success flag is.
			FileCache.deleteDirRecursive(this.fromPath,"");
			AppInit.refreshSettings(this,true);
		}
		else if (success)
			ShelfPreferences.setImagesLocation(this);
		else //alert error
			Logger.showToastForResource(activity,ShelfAppResourceIds.dlg_pref_move_images_failed);
        this.finish();
	}
	
	/** Stops the move */
	public void stop_clicked(View view) {
		// A stop counts as failure, so image mode shows the failure toast and keeps the old
		// location.
		cancelMove();
		finishMove(false);
	}
	
	private void setProgressValue(int value){
		// Clamped to 0..100, e.g. 130 becomes 100; the value is kept so saveState can store it.
		if (value<0) value=0;
		if (value>100) value=100;
		this.progressValue = value;
		ProgressBar moveProgress = ((ProgressBar)findViewById(R.id.prg_move_images));
		moveProgress.setProgress(value);
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.move_images);
		AndroidHelper.setSoftInputAdjust(this);
		InstanceState state = getRetainedState();
	    // Keys match saveState.
	    if (state!=null){ //restore data
	    	this.progressValue = (Integer)state.values.get("prgValue");
	    	this.moveSdCard = (Boolean)state.values.get("moveSDCard");
	    	this.fromPath = (String)state.values.get("fromPath");
	    	this.toPath = (String)state.values.get("toPath");
	    	this.includeFolder = (Boolean)state.values.get("pathInclFolder");
	    }
	    else{
	    	Intent intent = getIntent();
	    	// Missing extras default to false; missing paths stay null.
	    	this.moveSdCard = intent.getBooleanExtra("moveSDCard",false);
	    	this.fromPath = intent.getStringExtra("fromPath");
	    	this.toPath = intent.getStringExtra("toPath");
	    	this.includeFolder = intent.getBooleanExtra("pathInclFolder", false);
	    }
		updateView();
		// A recreated screen (state kept) does not start the move a second time.
		if (state==null) startMove();
	}
	
	
	
	@Override
	protected void onDestroy()
	{
		// Only a real finish cancels; a configuration change leaves the move running.
		if (isFinishing()){
			cancelMove();
		}
		super.onDestroy();
	}
	
    @Override
    public Object saveState(){
		try{
            InstanceState data = new InstanceState();
            data.values.put("prgValue", this.progressValue);
            data.values.put("moveSDCard", this.moveSdCard);
            data.values.put("fromPath", this.fromPath);
            data.values.put("toPath", this.toPath);
            data.values.put("pathInclFolder", this.includeFolder);
            return data;
		}
		catch(Exception e){
			Logger.logVerbose("InstanceData",e.getMessage());
			return null;
		}
    }
    
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}  

	@Override
	public void onBackPressed(){
		// Plain finish: onDestroy then cancels the move, and finishMove is not called, so no toast
		// or preference change happens.
		finish();
	}	

	@Override
	protected boolean handleCallback(final SyncCallback data){
		try{
			// Each result is posted to the UI thread because finishMove and the progress update
			// touch views.
			switch(data.code) {
				case 10154:
					activity.runOnUiThread(new Runnable(){
						@Override
						public void run()
						{
							finishMove(true);
						}
					});
					return true;
				case 10155:
					activity.runOnUiThread(new Runnable(){
						@Override
						public void run()
						{
							finishMove(false);
						}
					});
					return true;
				case 10156:
					activity.runOnUiThread(new Runnable(){
						@Override
						public void run()
						{
							updateProgressPercent((int) data.progress,(int) data.total);
						}
					});
					return true;
			}
		}
		catch(Exception e){
			Logger.logVerbose("MOVE IMAGES","callback error:" + e.getMessage());
		}
		// Unhandled codes, or a code whose handling threw, go to the superclass.
		return super.handleCallback(data);
	}

}
