/*
 * Collects the export choices (field set, target, file type, shelf, filename) into exportData and
 * then runs the export. proceedExport drives it: it refreshes the labels and opens the dialog for
 * the first choice still unset. Each result comes back through handleCallback or onActivityResult,
 * which stores it and calls proceedExport again, so the missing choices are asked one at a time. A
 * negative or empty dialog result clears working and stops the chain. Once everything is set,
 * runExport starts the work with a SyncCallback whose completion reaches finishTask, which reports
 * the result, hides progress and may close the activity. exportData and the exporting flag survive
 * recreation through saveState and initData.
 */
package com.evvinia.lib.shelfapps;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import ad.mediation.AdManager;
import app.theme.InstanceState;
import app.theme.ThemeManager;

import com.evvinia.lib.utility.AndroidHelper;
import com.evvinia.lib.utility.Language;
import com.evvinia.lib.utility.Logger;
import com.evvinia.lib.utility.StringUtils;
import com.evvinia.lib.utility.SyncCallback;

/**
 * Export activity. Lets the user choose fields, target, file type, shelf and filename, then runs the export.
 */
@SuppressLint("CutPasteId")
public class ExportAssign extends BaseShelfActivity {

	/**
	 * Set by onCreate on a fresh start, so the last proceedExport in the chain runs the export
	 * itself; runExport and any cancelled dialog clear it.
	 */
	protected boolean working = false; // next action selected or ready to proceed
	/**
	 * True only for an export started by the automatic chain. After such an export the activity
	 * closes; an export started from the save menu leaves it open.
	 */
	private boolean closeWhenDone = false; // working as it was when the export started
	/**
	 * Stored as "inExport" by saveState so a recreated activity shows its progress again.
	 */
	protected boolean exporting = false; // inside export processing
	protected AlertDialog progressDialog = null;
		
	protected ExportData exportData = null;

	/**
	 * Close activity
	 */
    private void finishActivity(){
    	// Posting to the UI thread lets this be called from any thread.
    	runOnUiThread(new Runnable(){
    		public void run(){
    			activity.finish();
    		}
    	});
    }	
	
	/**
	 * Export to fields chooser
	 */
	private void chooseFields(){
		// The dialog reference is kept in dialog; handleCallback drops it when any result arrives.
		dialog = ExportDialogs.showExportMenuDialog(this, handler);		
	}
	
	/**
	 * Prompt for export filename
	 */
	private void chooseFilename(){
		dialog = ExportDialogs.promptExportFilename(this, exportData, handler);		
	}
	
	/**
	 * Shelf selector
	 */
	private void chooseShelf(){
		dialog = ExportDialogs.showShelfSelectDialog(this, handler);		
	}
	
	/**
	 * Export to target chooser
	 */
	private void chooseTarget(){
		dialog = ExportDialogs.showExportTargetDialog(this, handler);
	}	

	/**
	 * Export to filetype chooser
	 */
	private void chooseFileType(){
		dialog = ExportDialogs.showExportTypeDialog(this, handler);
	}	

	/**
	 * Hide progress dialog
	 */
	private void hideProgress(){
		// Clearing the flag here matters because saveState records it; otherwise a recreated
		// activity would reopen the progress dialog.
		this.exporting = false;
		AndroidHelper.setProgressVisible(this, false); // make sure progress is not shown
		
		if(this.progressDialog != null){
			try{
				this.progressDialog.dismiss();
				this.progressDialog = null;
			}catch(IllegalArgumentException ex){}
		}		
	}	
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// The import menu resource is reused: save runs or continues the export, cancel leaves,
    	// and onPrepareOptionsMenu hides the load item.
    	getMenuInflater().inflate(ResourceIds.menu_import_assign, menu);
    	
    	ShelfDialogs.localizeMenu(this, menu);
    	
        return true;
    }	
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        
        if (itemId == R.id.menu_shelf_edit_cancel) {
        	cancelAndFinish(true);
        	return true;
        }
        else
        { 
	        if (itemId == R.id.menu_shelf_edit_save) {
	        	// proceedExport returns true when it opened a dialog or started the export itself.
	        	// False means every choice is set but working is off, so the export is started
	        	// here instead.
	        	if(proceedExport()) // cycle to next option if any are missing
	            	return true; 
	        	else  {
	        		runExport();
	        		return true;
	        	}
	        }
	        else if(itemId == R.id.menu_help){
	        	ShelfDialogs.buildHelpMenuDialog(this, handler);
	        	return true;
	        }
	        else if(itemId == R.id.menu_import_assign_options){
	        	ShelfDialogs.openPreferences(this);
	        	return true;
	        }
		}
        
        return super.onOptionsItemSelected(item);
    }	
    
	/**
	 * Update labels according to current choices
	 */
	private void updateLabels(){
		// exportData is null only if initData failed, in which case the activity is already
		// finishing.
		if(exportData == null) return;
		
		// filename
		if(exportData.fileName == null || exportData.fileName.length() == 0)
			ExportDialogs.resolveExportName(this, exportData, false);
		
		// fields
		TextView assign = (TextView)this.findViewById(R.id.export_assign_fields); 
		// fieldSet codes are 0 code, 1 title, 2 main, 3 all, 5 code+title and 6 custom, with -1
		// shown blank. The 10207 handler maps dialog positions to them, for example position 2 to
		// 5 and position 3 to 2. Any other value leaves the text as it was.
		switch(exportData.fieldSet){
		case -1:
			assign.setText("");			
			break;	
		case 0:
			assign.setText(Language.getTranslation(this, ShelfAppResourceIds.menu_export_code));
			break;
		case 1:
			assign.setText(Language.getTranslation(this, ShelfAppResourceIds.menu_export_title));
			break;
		case 2:
			assign.setText(Language.getTranslation(this, ShelfAppResourceIds.menu_export_main));
			break;
		case 3:
			assign.setText(Language.getTranslation(this, ShelfAppResourceIds.menu_export_all));
			break;
		case 5:
			assign.setText(Language.getTranslation(this, ShelfAppResourceIds.menu_export_codetitle));
			break;
		case 6:
			assign.setText(Language.getTranslation(this, ShelfAppResourceIds.menu_export_custom));
			break;
		}
		
		// preselected items or single shelf
		boolean preselect = !StringUtils.isEmpty(this.exportData.preselected);
			
		// shelf
		TextView assignShelf = (TextView)this.findViewById(R.id.export_assign_shelf);
		
		// With preselected items the shelf row is replaced by the selected-items row, and the two
		// areas below swap visibility to match.
		if(preselect)
			assignShelf.setText(Language.getTranslation(this, ShelfAppResourceIds.txt_selected_items).replace("{items}", Language.getTranslation(this, ShelfAppResourceIds.nameof_items)));
		else {
			long shelfId = exportData.shelfId;
			// Both -999 and -1 mean no shelf has been chosen and show blank. -998 is set by the
			// 10177 handler and shows the multi-shelf text rather than the stored name.
			if(shelfId != -999 /*not chosen*/ && shelfId != -1){
				if(shelfId == -998) // multiple shelves
					assignShelf.setText(Language.getTranslation(this, ShelfAppResourceIds.txt_multi_shelf));
				else // exact shelf selected
					assignShelf.setText(exportData.shelfName);
			}
			else
				assignShelf.setText("");
		}
		findViewById(R.id.export_shelf_area).setVisibility(preselect? View.GONE : View.VISIBLE);
		findViewById(R.id.export_selected_area).setVisibility(preselect? View.VISIBLE : View.GONE);
		
		// target
		TextView assignTarget = (TextView)this.findViewById(R.id.export_assign_target);		
		// target codes are 0 file, 1 email and 2 clipboard; the 10192 handler stores the dialog
		// position directly as one of these.
		switch(exportData.target){				
		case -1:
			assignTarget.setText("");
			break;
		case 0:
			assignTarget.setText(Language.getTranslation(this, ShelfAppResourceIds.dlg_export_target_file));
			break;
		case 1:
			assignTarget.setText(Language.getTranslation(this, ShelfAppResourceIds.dlg_export_target_email));
			break;
		case 2:
			assignTarget.setText(Language.getTranslation(this, ShelfAppResourceIds.dlg_export_target_clip));
			break;
		}
		
		// type
		TextView assignType = (TextView)this.findViewById(R.id.export_assign_filetype);
		// Codes 2 and 5 both show the tab label. The type dialog only ever sets 1, 2 or 3.
		switch(exportData.fileType){
		case -1:
			assignType.setText("");
			break;
		case 1:
			assignType.setText(Language.getTranslation(this, ShelfAppResourceIds.dlg_export_type_csv));
			break;
		case 2:
			assignType.setText(Language.getTranslation(this, ShelfAppResourceIds.dlg_export_type_tab));
			break;
		case 5:
			assignType.setText(Language.getTranslation(this, ShelfAppResourceIds.dlg_export_type_tab));
			break;
		case 3:
			assignType.setText(Language.getTranslation(this, ShelfAppResourceIds.dlg_export_type_xml));
			break;			
		}
		
		// filename
		TextView assignFilename = (TextView)this.findViewById(R.id.export_assign_filename);
		assignFilename.setText(this.exportData.fileName);
		
		// show only if target is file
		findViewById(R.id.export_filename_area).setVisibility((this.exportData.target==0)?View.VISIBLE:View.GONE);
	}	
	
	/**
	 * Show progress dialog 
	 */
	private void showProgress(){
		// Set before the dialog appears, so a saveState taken while it shows records the export as
		// running.
		this.exporting = true;
		AndroidHelper.setProgressVisible(this, true);
		// onPause and hideProgress null the dialog, so a new one is built after either; otherwise
		// the existing one is reconfigured.
		if(this.progressDialog == null)
			this.progressDialog = new ProgressDialog(this);
		// Backing out of the progress dialog cancels the export and shows the cancelled toast.
		this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dialog) {
				try{
					cancelExport(true);
				}catch(Exception ex){}
			}
		});				
		this.progressDialog.setTitle(Language.getTranslation(this, ShelfAppResourceIds.dlg_prg_export_title));
		this.progressDialog.setMessage(Language.getTranslation(this, ShelfAppResourceIds.dlg_prg_export_text));
		// The email text overrides the generic message set just above.
		if(this.exportData.target == 1 /*email*/)
			this.progressDialog.setMessage(Language.getTranslation(this, ShelfAppResourceIds.dlg_prg_export_email_text));		
		this.progressDialog.show();
	}	

	/**
	 * Ask for the next missing choice, or run the export when all are made and working is set
	 */
	private boolean proceedExport(){
		// The order of the checks below fixes the order of the questions: fields, target, type,
		// shelf, then filename.
		this.updateLabels();
		
		// fields - cycle until all selected
		if(exportData.fieldSet == -1){
			this.chooseFields();
			return true;
		}
		
		// target - cycle until all selected
		if(exportData.target == -1){
			this.chooseTarget();
			return true;
		}
		
		// type - cycle until all selected
		if(exportData.fileType == -1){
			this.chooseFileType();
			return true;
		}
		
		// shelf - cycle until all selected
		if(this.exportData.shelfId == -999 /*not selected*/ || this.exportData.shelfId == -1){
			this.chooseShelf();
			return true;
		}		
		
		// filename - cycle until all selected
		if(StringUtils.isEmpty(this.exportData.fileName)){
			this.chooseFilename();
			return true;
		}
		
		// Reached only when every choice is set; without working the caller decides whether to
		// export.
		if(working){
			runExport();
			return true;
		}
		
		return false;
	}
	
	private void runExport(){
		
		// Cleared before starting, so a later proceedExport cannot start the export again. The
		// value is restored on completion so finishTask can still close the activity.
		closeWhenDone = working;
		working = false;

		Runnable task = new Runnable(){
			public void run() {
				showProgress();
			};
		};	
		// Request code 10138 routes completion to handleCallback, which finishes the task on the
		// UI thread.
		SyncCallback callback = new SyncCallback(1L, 10138, this.exportData.fileName, this.handler);
		
		// On completion the message is handed to handler.dispatchMessage, which runs synchronously
		// on whichever thread finished the work. That is why the 10138 branch posts finishTask to
		// the UI thread.
		final Message msg = new Message();
		msg.obj = callback;
		callback.onComplete = new Runnable(){
			public void run() {
				handler.dispatchMessage(msg);
			}
		};
		
		ExportDialogs.runExport(this, exportData, handler, task, callback);
	}
	
	private void setHelpTexts(){
		// help
    	Language.applyTranslations(this, R.id.export_help_msg, ShelfAppResourceIds.dlg_export_help_msg, 0);		
		
		// titles
    	Language.applyTranslations(this, R.id.export_assign_fields, 0, ShelfAppResourceIds.menu_export_fields_text);
    	Language.applyTranslations(this, R.id.export_assign_target, 0, ShelfAppResourceIds.dlg_export_target_select_text);
    	Language.applyTranslations(this, R.id.export_assign_filetype, 0, ShelfAppResourceIds.dlg_export_type_select_text);
    	Language.applyTranslations(this, R.id.export_assign_shelf, 0, ShelfAppResourceIds.dlg_export_select_shelf_text);
    	Language.applyTranslations(this, R.id.export_assign_filename, 0, ShelfAppResourceIds.dlg_export_filename_text);
    	Language.applyTranslations(this, R.id.export_fields_txt, ShelfAppResourceIds.menu_export_fields_title, 0);
    	Language.applyTranslations(this, R.id.export_target_txt, ShelfAppResourceIds.dlg_export_target_select_title, 0);
    	Language.applyTranslations(this, R.id.export_filetype_txt, ShelfAppResourceIds.dlg_export_type_select_title, 0);
    	Language.applyTranslations(this, R.id.export_shelf_txt, ShelfAppResourceIds.dlg_export_select_shelf_title, 0);
    	Language.applyTranslations(this, R.id.export_filename_txt, ShelfAppResourceIds.dlg_export_filename_title, 0);
    	((TextView)findViewById(R.id.export_selected_msg)).setText(Language.getTranslation(this, ShelfAppResourceIds.dlg_export_help_selected).replace("{items}", Language.getTranslation(this, ShelfAppResourceIds.nameof_items)));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent intent){
		super.onActivityResult(requestCode, resultCode, intent);
		
		// Child results: 10104 and 10264 only trigger onReturnFromChild, 10269 follows the custom
		// column screen, and 10281 brings a chosen file location.
		switch(requestCode){
		case 10104:
		case 10264:
			onReturnFromChild();
			break;
		case 10269:
			{
				// custom export columns
				if(ExportDialogs.isConfigured()){
					// 6 is the custom field set, used only after the column screen reports a
					// configuration.
					exportData.fieldSet = 6;
					proceedExport();
				}
				else
					working = false;
			}
			break;
		case 10281:
			if(resultCode == RESULT_OK){
				// The location is stored as the returned URI string, without the toFilename
				// cleanup the 10139 branch applies.
				exportData.fileName = (intent.getData().toString());
				runOnUiThread(new Runnable(){
					public void run(){
						proceedExport();
					}
				});
			}
			else
				working = false;
			break;
		default: break;				
		}
	}
	
	/**
	 * Handle results of the export dialogs and tasks
	 */
	@Override
	protected boolean handleCallback(SyncCallback callback) {
		// Any callback means the last dialog has closed, so its reference is dropped before the
		// base class is asked.
		dialog=null;
		
		// The base class gets first claim; a callback it handles never reaches the cases below.
		if(super.handleCallback(callback))
			return true;
				
		try{
			switch(callback.code){
			case 10139:
				{			
					// Only a positive result accepts the typed name, which toFilename turns into a
					// filename before the chain continues.
					if(callback.result>0){
						this.exportData.fileName = StringUtils.toFilename(callback.value);
						proceedExport();
					}
					else
						working = false;
				}
				return true;
			case 10177:
				{
					// The name is stored even when empty, although only a non-empty one advances
					// the chain.
					this.exportData.shelfName = callback.text;
					
					if(!StringUtils.isEmpty(callback.text)){
						// -998 marks the choice as made and makes updateLabels show the
						// multi-shelf text rather than this name.
						this.exportData.shelfId = -998;
						this.exportData.shelfName = callback.text;
						ExportDialogs.resolveExportName(this, this.exportData, true);
						proceedExport();						
					}
					else
						working = false;
				}
				return true;				
			case 10207:
				{
					// For example, dialog position 2 stores 5 (code+title). Position 5 opens the
					// custom column screen instead of continuing. A position of 6 or more leaves
					// fieldSet unchanged, and proceedExport asks again if it is still -1.
					if(callback.result == 0)
						exportData.fieldSet = 0; //code
					if(callback.result == 1)
						exportData.fieldSet = 1; //title
					if(callback.result == 2)
						exportData.fieldSet = 5; //code+title
					if(callback.result == 3)
						exportData.fieldSet = 2; //main
					if(callback.result == 4)
						exportData.fieldSet = 3; //all
					if(callback.result == 5) // 5 is custom
						dialog = ExportDialogs.launchExportColumnsSelect(this);
					else
					if(callback.result>=0)
						this.proceedExport();
					else
						working = false;
					
				}
				return true;
			case 10192:
				{				
					if(callback.result>=0){
						this.exportData.target = callback.result;
						proceedExport();
					}
					else
						working = false;
				}
				return true;	
			case 10140:
				{
					if(callback.result>=0){
						// Dialog positions 0 to 2 map to types 1 to 3, so comparing with result+1
						// spots a real change. For example, going from csv (1) to position 1 gives
						// tab (2), and the default name is derived again for the new type.
						boolean changed = (this.exportData.fileType != (callback.result+1));
						
						if(callback.result==0)
							exportData.fileType = 1; //csv
						if(callback.result==1)
							exportData.fileType = 2; //tab
						if(callback.result==2)
							exportData.fileType = 3; //xml
						
						if(changed)
							ExportDialogs.resolveExportName(this, this.exportData, false);
						proceedExport();
					}
					else
						working = false;
				}
				return true;		
			case 10265:
				// Reopens the field-set chooser.
				dialog = ExportDialogs.showExportMenuDialog(this, handler);
				return true;
			case 10138:
			{
				runOnUiThread(new Runnable(){
					public void run() {
						// Restores the working value from when the export started, so finishTask
						// closes the activity only after an automatic run.
						working = closeWhenDone;
						finishTask(callback);
					}
				});					
			}
				return true;
			case 10178:
			{
				runOnUiThread(new Runnable(){
					public void run() {
						// The current result is handled first, then a new export starts with the
						// same exportData. runExport reads working, which was cleared when the
						// first export began.
						finishTask(callback);
						runExport();
					}
				});					
			}
				return true;
			default:
				break;	
			}
		}catch(Exception ex){
			// Any failure while applying a choice shows an error toast, and the callback is
			// reported as not handled.
			Logger.showToastForResource(this.activity, ShelfAppResourceIds.error_dialog_setvalue);
		}
		return false;
	}	
	
	/**
	 * Finish the export task
	 */
	private void finishTask(SyncCallback callback){
		
		ExportDialogs.handleExportResult(this, exportData, callback);		
		
		// hide progress
		this.hideProgress();		
		
		// For 10138, working holds the closeWhenDone value, so only exports started by the
		// automatic chain close the activity here.
		if(working)
			finishActivity();
	}
	
	/**
	 * Cancel or Finish the export assign activity
	 */
    private void cancelAndFinish(boolean confirmYesNo) {
    	// make sure any running tasks are canceled
    	this.cancelExport(confirmYesNo);

    	// The activity always ends as cancelled here, even if an export already finished.
    	setResult(RESULT_CANCELED);
		
		// done work
        finishActivity();            	
    }	
	
	/**
	 * Cancel export
	 */
	private void cancelExport(boolean toast){
		hideProgress();

		ExportDialogs.exportCallbackId++;	
		
		if(toast)
			Logger.showToastForResource(this, ShelfAppResourceIds.msg_export_cancelled);
	}		
	
	private Boolean readIntentExtras(Intent intent){
		boolean result = false;
				
		// get last shelf selected for export
		if(intent.hasExtra("shelf")){
			exportData.shelfName = (intent.getStringExtra("shelf"));
			result = true;
		}
		if(intent.hasExtra("shelfid")){
			// The 0L default is never used, because the extra's presence is checked first.
			exportData.shelfId = (intent.getLongExtra("shelfid", 0L));
			result = true;
		}		
		// get pre-selected items if available
		if(intent.hasExtra("preselected")){
			exportData.preselected = (intent.getStringExtra("preselected"));
			result = true;
		}		
		
		// With preselected items the export name is derived in its selected-items form.
		ExportDialogs.resolveExportName(this, exportData, !StringUtils.isEmpty(exportData.preselected));
		
		return result;
	}
	
	@Override
	public Object saveState() {
		try{
			Logger.logInfo("EXPORT ASSIGN", "SAVE DATA");
			
			InstanceState config = new InstanceState();
						
			config.data = exportData; // copy class
			// initData unboxes this value on recreation, so both keys must be written together.
			config.values.put("inExport", this.exporting);
			
			return config;		
		}catch(Exception ex){
			Logger.logVerbose("InstanceData", ex.getMessage());
		}		
		return null;
	}	
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}	
	
	@Override
    protected void onDestroy() {
    	// isFinishing is false during a configuration change, so rotating the screen keeps a
    	// running export going and only a real close cancels it.
    	boolean finishing = this.isFinishing();
    	
    	if(finishing)
    		cancelExport(false);
    	
        AdManager.init();
        
        super.onDestroy();
    }
	
    @Override
    protected void onNewIntent(Intent intent){
    	// setIntent makes getIntent return the new intent. Its extras overwrite the shelf and
    	// preselection, but no dialog is reopened.
    	setIntent(intent);

    	// apply parameters
    	readIntentExtras(intent);
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
		this.screenName = "screen-export";
    	
        // Call the super's method first
        super.onCreate(savedInstanceState);    	
    	
		ThemeManager.resolveBundleExtra(this.getIntent(), savedInstanceState);
		setContentView(R.layout.export_assign);			

		setTitle(Language.getTranslation(this, ShelfAppResourceIds.app_name_export_assign));
		
		setHelpTexts();
	
        // keyboard handling
    	AndroidHelper.setSoftInputAdjust(this);

        // Restore saved instance data
    	initData();
		
		// progress may have been running before the activity was recreated
		if(exporting){
			// exporting comes back from retained state in initData. Progress is shown again, and
			// freshStart is cleared so the chain does not start a second export.
			showProgress();
			this.freshStart = false; // do not run if already exporting
		}
		
		if(this.freshStart){			
			// With working on, proceedExport runs the export itself once the last choice is made.
			working = true;
			proceedExport();
		}
	}
    
    /**
     * Copy intent/instance data to export data
     */
    protected void initData(){
	    try{   
	    	Intent intent = getIntent();
	    	
	    	// Stays true unless retained export data is found, and only then are the intent extras
	    	// read.
	    	boolean firstTime = true;
			// restore saved data, if any
    		
	    	if(this.exportData == null)
	    		this.exportData = new ExportData();
	    	
	    	Logger.logDebug("INIT EXPORT ASSIGN", "misc");
	    	
			InstanceState config = getRetainedState();
			if(config!=null)
				if(config.data!=null){
					this.freshStart = false; // preserved export data
					firstTime = false;		
					
			    	exportData = ((ExportData)config.data);				
					// If "inExport" is missing, unboxing the null throws. The catch then nulls
					// exportData and the activity finishes.
					exporting = (Boolean)config.values.get("inExport");
				}
				
	    	// process if not restored
			if(firstTime){
				this.readIntentExtras(intent);
			}
			
			updateLabels();
			
	    }catch(Exception ex){
	    	Logger.logVerbose("INIT EXPORT ASSIGN", ex.getMessage());
	    	this.exportData = null;
	    }
	    
	    // Any failure above leaves exportData null, and the activity shows a notice and ends as
	    // cancelled.
	    if (this.exportData == null) {
			Logger.showNoticeText(this, Language.getTranslation(this, ShelfAppResourceIds.error_import)+" internal export data transfer error (1)");
			setResult(RESULT_CANCELED, null);
			finish();
			return;
		}
	    
	    Logger.logInfo("INIT EXPORT ASSIGN", "ready");
    }

    @Override
	protected void onPause() {
		super.onPause();
		
		// Only the dialog window is dropped; exporting is kept, so saveState still reports the
		// export as running.
		if(this.progressDialog != null){
			try{
				this.progressDialog.dismiss();
				this.progressDialog = null;
			}catch(Exception ex){}
		}
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
			
		// Refreshes the labels so choices made while another screen was on top are shown.
		updateLabels();		
	}
	
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// nothing to load
		MenuItem item = menu.findItem(R.id.menu_shelf_edit_load);
		// The shared menu's load item has no use in export, so it is hidden.
		if(item != null)
			item.setVisible(false);

		return super.onPrepareOptionsMenu(menu);
    }			
	
	/**
	 * Handle field select
	 */
	public void export_assign_fields_clicked(View v){
		// These handlers take a View so they can serve as click handlers. Each opens its chooser
		// directly, whatever its turn in the chain, and the result still goes through
		// handleCallback and proceedExport.
		chooseFields();
	}

	/**
	 * Handle export target select
	 */
	public void export_assign_target_clicked(View v){
		chooseTarget();
	}
	
	/**
	 * Handle filetype select
	 */
	public void export_assign_filetype_clicked(View v){	
		chooseFileType();
	}	
	
	/**
	 * Handle filename selection
	 */
	public void export_assign_filename_clicked(View v){
		chooseFilename();
	}
	
	/**
	 * Handle shelf selection
	 */
	public void export_assign_shelf_clicked(View v){
		chooseShelf();
	}
}
