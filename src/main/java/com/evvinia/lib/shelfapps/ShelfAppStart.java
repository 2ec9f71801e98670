/*
 * Runs the app's startup sequence as an ordered chain of steps, then opens the home screen.
 * onResume first sets up settings and the database and starts purchase, advert and cloud loading
 * on a background thread. It then calls nextStartupStep, which runs the step at actionIndex and
 * moves the index on. Each step either advances at once, or shows a dialog, a permission request
 * or an activity whose button, dismiss listener, handler message or activity result calls
 * nextStartupStep again. onPause rewinds a step whose dialog it closes so that onResume shows it
 * again, and the static finalSyncDone flag makes any later call finish the activity.
 */
package com.evvinia.lib.shelfapps;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;
import com.evvinia.lib.utility.LocaleUtil;
import app.theme.InstanceState;
import app.base.core.theme.ThemeConfig;
import app.theme.ThemeManager;
import app.theme.ThemeState;
import ad.mediation.AdManager;
import com.evvinia.lib.utility.AndroidHelper;
import com.evvinia.lib.utility.AppConfig;
import com.evvinia.lib.utility.Language;
import com.evvinia.lib.utility.Logger;
import com.evvinia.lib.utility.ServerSession;
import com.evvinia.lib.utility.StringUtils;
import com.evvinia.lib.utility.SyncCallback;

public class ShelfAppStart extends Activity {

	/**
	 * The current step's dialog, or null; dismiss listeners compare the dialog against this field
	 * to tell whether a button already advanced the sequence.
	 */
	protected AlertDialog dialog = null;
	protected ThemeState themeState = new ThemeState();
	/**
	 * Static, so it outlives this instance: once the last step has run, nextStartupStep only
	 * finishes; onDestroy clears it when the activity really finishes.
	 */
	static protected boolean finalSyncDone;
	
	/**
	 * Lets the anonymous listeners and mHandler reach the activity.
	 */
	private Activity context = this;
	
	/**
	 * Index of the next step to run; nextStartupStep increments it before the step starts, so
	 * while step 3's dialog is open it holds 4.
	 */
	private int actionIndex = 0;
	
	/** Set when onPause closed a step's dialog, so onResume runs that step again. */
	private boolean stepInterrupted = false;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	LocaleUtil.applyLocale(this);
    	AppConfig.init(this);
    	
    	ThemeManager.markThemeApplied(this, themeState);
    	super.onCreate(savedInstanceState);
		
        Logger.logVerbose("INIT APP", "start create");
        
        // requestWindowFeature has to be called before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        this.setProgressBarIndeterminate(true);
        setContentView(R.layout.shelf_startup);
        
        showStartupLoading();
                
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        setTitle(Language.getTranslation(this, ShelfAppResourceIds.app_name));
        
        // onRetainNonConfigurationInstance always returns an object, so both values are non-null
        // only after a configuration change; on a fresh start or after process death the sequence
        // starts again from step 0.
        if (getLastNonConfigurationInstance()!=null && savedInstanceState!=null)
        {
        	// Recreated for a configuration change: continue the sequence where it was.
        	actionIndex = savedInstanceState.getInt("actionIndex", 0);
        	stepInterrupted = savedInstanceState.getBoolean("stepInterrupted", false);
        }
        
    }
    
    @Override
    public void onRequestPermissionsResult(final int requestCode,
            final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code is used as the index of the next permission to check, so the chain goes
        // on after the permission just answered, whatever the user chose.
        checkPermission(requestCode);
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	// Index 0 means the sequence has not begun. A non-zero index with no interrupted step
    	// means an activity or permission request is under way, and its result handler advances,
    	// so nothing runs here.
    	if(actionIndex==0)
    	{
    		Logger.logDebug("start","resume - begin");
    		initMain();
    	}
    	else if (stepInterrupted)
    	{
    		// The step whose dialog was closed in onPause is shown again.
    		stepInterrupted = false;
    		nextStartupStep();
    	}
    }    
    
    @Override
    protected void onPause()
    {
    	if(dialog!=null)
		{
    		try{
    			// The listener is removed first so that dismissing here does not advance the
    			// sequence.
    			dialog.setOnDismissListener(null);
				dialog.dismiss();
				dialog = null;
				// Stepping back makes onResume rerun the same step: with step 3's dialog open the
				// index is 4, this sets it to 3, and nextStartupStep runs case 3 and leaves it at
				// 4 again.
				actionIndex--;
				stepInterrupted = true;
    		} catch (Exception ex) {}    		
		}
    	super.onPause();
    	
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
    	super.onSaveInstanceState(outState);
    	outState.putInt("actionIndex", actionIndex);
    	outState.putBoolean("stepInterrupted", stepInterrupted);
    }
    
    @Override
    protected void onDestroy()
    {
    	{
	    	if (isFinishing())
	    	{
	    		// Reset only when the activity really finishes, so the next launch runs the whole
	    		// sequence; a configuration change keeps it.
	    		finalSyncDone = false;
	    	}
    	}
    	super.onDestroy();
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	super.onActivityResult(requestCode, resultCode, data);

    	switch(requestCode)
    	{
    	// Result of the password screen opened in step 0: cancelling ends startup, anything else
    	// moves on.
    	case 10179:
    		if (resultCode==RESULT_CANCELED)
    		{
    			finish();
    		}
    		else
    		{
	    		Logger.logVerbose("INIT APP", "password accepted");
    			nextStartupStep();
    		}
    		break;
    	case 10219:
    		finish();
    		break;
    	// Back from the backup screen opened by the restore prompt; the sequence moves on whatever
    	// the result.
    	case 10230:
    		{
				dialog = null;
				nextStartupStep();
    		}
        }
    	
    }
    
    /**
     * Offers a restore only when the item store is empty and a last backup date exists; otherwise
     * it advances at once.
     */
    private void showBackupPrompt()
    {
    	ItemDatabase2 store = new ItemDatabase2(this);
    	long count = -1;
    	try
    	{
    		count = store.countItems();
    	}
    	catch (Exception ex)
    	{
    		//do nothing
    	}
    	finally
    	{
    		store.close();
    	}
    	// A failed count leaves -1, which is not 0, so a store that cannot be read also skips the
    	// prompt.
    	if (count!=0)
    	{
    		nextStartupStep();
    		return;
    	}
    	
    	String defaultBefore = BackupManager.getLastBackupDate(this);
    	if (StringUtils.isEmpty(defaultBefore))
    	{
    		nextStartupStep();
    		return;
    	}
    	
    	DialogInterface.OnClickListener dialogClickListenerNo	= new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Clearing the field first makes dispatchCallback advance at once and tells the
				// dismiss listener below that a button already handled the dialog.
				ShelfAppStart.this.dialog = null;
				dispatchCallback();
			}
		};
		
		DialogInterface.OnClickListener dialogClickListenerChoose	= new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				ShelfAppStart.this.dialog = null;
				Intent intent = new Intent(context, ShelfPreferencesBackup.class);
	   			startActivityForResult(intent, 10230);
			}
		};
    		   
		DialogInterface.OnClickListener dialogClickListenerAuto = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				ShelfAppStart.this.dialog = null;
				Intent intent = new Intent(context, ShelfPreferencesBackup.class);
				// Asks the backup screen to restore the latest backup; the other button opens the
				// same screen without this extra. Both return under 10230.
				intent.putExtra("AutoRestoreLatest", "1");
	   			startActivityForResult(intent, 10230);
			}
		};
		
		// {def} in the translated message is replaced by the last backup date.
		String dlgMessage = Language.getTranslation(this, ShelfAppResourceIds.dlg_pro_backup_msg).replace("{def}", defaultBefore);
		// The three labels pair in order with the three listeners: yes with automatic restore, the
		// backup button with choosing one, no with skipping.
		dialog = AndroidHelper.showDialogWithNegative(this, Language.getTranslation(this, ShelfAppResourceIds.dlg_pro_backup_title),
				dlgMessage
				, 0, 
				Language.getTranslation(this, ShelfAppResourceIds.yes), Language.getTranslation(this, ShelfAppResourceIds.dlg_pro_backup_btn), Language.getTranslation(this, ShelfAppResourceIds.no),
				dialogClickListenerAuto, dialogClickListenerChoose, dialogClickListenerNo);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(final DialogInterface dialog) {
				// The field still holds this dialog only when it closed without a button press, such
				// as by back or cancel (after a press it may already hold the next step's dialog).
				// In that case this is the single place that advances.
				if (ShelfAppStart.this.dialog==dialog)
				{
					ShelfAppStart.this.dialog = null;
					dispatchCallback();
				}
			}
		});

    }
    
    /**
     * Builds the version message dialog only when AppInit says it should show; dispatchCallback
     * then advances at once when there is none, or once the dialog is dismissed.
     */
    private void showNewVersionDialog()
    {
    	dialog = null;
    	if (AppInit.shouldShowVersionMessage(this, false)==true)
    	{
    		dialog = ShelfDialogs.buildNewVersionDialog(this, mHandler);
    	}

    	dispatchCallback();
    }
    
    private void showActionBarUpgrade()
    {
		dialog = null;
    	// Without the upgrade flag the step is skipped.
    	if (AppInit.actionBarUpgrade==false)
    	{
    		nextStartupStep();
    		return;
    	}
    	
		DialogInterface.OnClickListener dialogClickListenerNo	= new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ShelfAppStart.this.dialog = null;
    			// The answer is stored before the sequence moves on.
    			AppInit.setActionBarEnabled(context, false);
				dispatchCallback();
			}
		};
    		   
		DialogInterface.OnClickListener dialogClickListenerYes = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ShelfAppStart.this.dialog = null;
    			AppInit.setActionBarEnabled(context, true);
				dispatchCallback();
			}
		};
		
    	String msg = Language.getTranslation(this, ShelfAppResourceIds.dlg_upgrade_action_info);
		dialog = AndroidHelper.showDialogWithNeutral(this, 
    			Language.getTranslation(this, ShelfAppResourceIds.dlg_upgrade_action_title), 
    				msg, 0, 
    				Language.getTranslation(this, ShelfAppResourceIds.dlg_no),  
    				Language.getTranslation(this, ShelfAppResourceIds.dlg_yes),
    				dialogClickListenerNo, dialogClickListenerYes
    				);
		// Same guard as in showBackupPrompt: advances only when the dialog closed without a button
		// press.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(final DialogInterface dialog) {
				if (ShelfAppStart.this.dialog==dialog)
				{
					ShelfAppStart.this.dialog = null;
					dispatchCallback();
				}
			}
		});
    }
    
    private void showCompactViewUpgrade()
    {
		dialog = null;
    	// Same pattern as the action bar step, for the compact view choice.
    	if (AppInit.compactViewsUpgrade==false)
    	{
    		nextStartupStep();
    		return;
    	}
    	
		DialogInterface.OnClickListener dialogClickListenerNo	= new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ShelfAppStart.this.dialog = null;
    			AppInit.setCompactViews(context, false);
				dispatchCallback();
			}
		};
    		   
		DialogInterface.OnClickListener dialogClickListenerYes = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ShelfAppStart.this.dialog = null;
    			AppInit.setCompactViews(context, true);
				dispatchCallback();
			}
		};
		
    	String msg = Language.getTranslation(this, ShelfAppResourceIds.dlg_upgrade_compact_info);
		dialog = AndroidHelper.showDialogWithNeutral(this, 
    			Language.getTranslation(this, ShelfAppResourceIds.dlg_upgrade_compact_title), 
    			msg,
    			0, 
    				Language.getTranslation(this, ShelfAppResourceIds.dlg_no),  
    				Language.getTranslation(this, ShelfAppResourceIds.dlg_yes),
    				dialogClickListenerNo, dialogClickListenerYes
    				);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(final DialogInterface dialog) {
				if (ShelfAppStart.this.dialog==dialog)
				{
					ShelfAppStart.this.dialog = null;
					dispatchCallback();
				}
			}
		});
    }
    
    //sends the next-step callback now, or once the open dialog is dismissed
    private void dispatchCallback()
    {
    	// The callback carries the current index, code 10098 and mHandler; handleCallback maps
    	// 10098 to nextStartupStep.
    	final SyncCallback callback = new SyncCallback(actionIndex, 10098, "", mHandler);
    	if (dialog==null)
    	{
    		callback.finish();
    	}
    	else
    	{
    		// This replaces any dismiss listener the dialog already had, so closing it finishes
    		// the callback once.
    		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(final DialogInterface dialog) {
                    callback.finish();
                }
            });
    	}
    }
    
    @SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
           @Override
           public void handleMessage(Message msg) {
        	   context.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					// Each message must carry a SyncCallback in obj; handleCallback picks the
					// action from its code.
					SyncCallback callback = (SyncCallback) msg.obj;
					handleCallback(callback);
				}
        	   });
           }
    };
    
	private void handleCallback(SyncCallback callback){
    	try
    	{
    		// Codes 10098, 10179 and 10293 advance the sequence; 10200 reloads media on a new
    		// thread so the UI thread is not held; any other code is ignored.
    		switch (callback.code)
    		{
    		case 10098:
    			nextStartupStep();
    			break;
    		case 10179:
    			nextStartupStep();
    			break;
    		case 10200:
    			Logger.logVerbose("INIT APP", "async media update");
    			new Thread(new Runnable(){
    				@Override
    				public void run (){
    					refreshMedia();
    				}
    			}).start();
    			break;	
    		case 10293:
    			nextStartupStep();
    			break;
    		}
    	}
    	catch (Exception ex)
    	{
    		// An exception from a step ends here as a toast, and nothing calls the next step, so
    		// the sequence stops where it was.
    		Logger.showToastForResource(this, ShelfAppResourceIds.error_dialog_setvalue);
    	}
    }  
    
    private void nextStartupStep() {
    	// Once the final step has run, a late callback only closes this activity instead of
    	// running steps again.
    	if (finalSyncDone)
    	{
    		finish();
    		return;
    	}
    	
    	Logger.logDebug("start", "check action " + actionIndex);
    	// Because of the post-increment, each case runs with the index already pointing at the
    	// following step, so a step that advances at once recurses straight into the next case.
    	switch (actionIndex++)
    	{
    	case 0:
    		// With no password set the step is skipped; otherwise the password screen's result
    		// arrives in onActivityResult under 10179.
    		if (!StringUtils.isEmpty(AppInit.password))
    		{
    			ShelfDialogs.openAppPassword(this);
    		}
    		else
    		{
    			nextStartupStep();
    		}
    		break;
    	case 1:
    		// Starts the permission chain at its first entry; checkPermission advances once it is
    		// past all six.
    		checkPermission(0);
    		break;
    	case 2:	
    		checkConsent();
    		break;
    	//actionbar upgrade
    	case 3:
    		showActionBarUpgrade();
    		break;
		//compact view upgrade
    	case 4:
    		showCompactViewUpgrade();
    		break;
    	//restore options
		case 5:
    		showBackupPrompt();
    		break;
    	//new version dialog
    	case 6:
    		showNewVersionDialog();
    		break;
    	//last step
    	default:
			// Any index past 6 ends the sequence. The flag is set first so that callbacks arriving
			// later finish rather than rerun steps; then preferences are synced and home is
			// opened.
			finalSyncDone = true;
			Logger.logDebug("start", "final sync");
			AppInit.syncWithPrefs(AppInit.getPreferences(this));
    		launchHome();
    		finish();
    		break;
    	}
    }
    
    private void checkConsent()
    {
		// A null dialog means there is nothing to ask, so the sequence advances at once; otherwise
		// this method does not advance, and mHandler is handed to the consent dialog.
		dialog = ConsentDialogs.showConsentDialog(this, mHandler, false, false);
		if (dialog==null)
    	{
    		nextStartupStep();
    	}
    }
    
    private void checkPermission(int i) {
    	String[] permissions = {
                Manifest.permission.CAMERA,
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
        		Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
    			Manifest.permission.RECEIVE_BOOT_COMPLETED
        };

    	//all permissions checked
    	if (i>=permissions.length)
    	{
    		nextStartupStep();
    		return;
    	}
    	
    	Logger.logDebug("start", "check permission " + permissions[i]);
        // A true result moves straight on to the next permission; otherwise the chain waits. i+1
        // goes to requestPermission, and onRequestPermissionsResult treats the request code it
        // receives as the next index.
        if(ShelfDialogs.requestPermission(this, i+1, permissions[i])) {
        	checkPermission(i+1);
        }
    }
    
    private void initMain()
    {
    	Logger.logVerbose("start", "main init - db");
    	AppInit.init(this);
    	AppConfig.init(this);
    	ShelfDatabaseHelper.ensureDatabase(this);
    	
    	// A failed database upgrade is only reported; startup continues.
    	if (DatabaseMigrator.upgradeState.error!=null)
    	{
    		Logger.logVerbose("start", "upgrade error:" +
    				DatabaseMigrator.upgradeState.error.getMessage() + " from version " + DatabaseMigrator.upgradeState.fromVersion);
			Logger.showToastForResource(this, ShelfAppResourceIds.msg_upgrade_failed);

    	}
    	
    	// Purchases, adverts and cloud sync load on a separate thread, so the steps below start
    	// without waiting for them.
    	Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
            	initCommon();
            }
    	});
    	thread.start();
        
        // Resetting to 0 makes the sequence begin with the password step.
        actionIndex = 0; 
        nextStartupStep();
    }
    
    private void initCommon(){
    	Logger.logDebug("start", "initialise common - iap");

    	CloudSync.startIapLoad(this, null);
    	
    	Logger.logDebug("start", "initialise common - ads");
    	com.evvinia.lib.centraldata.CloudSync.refreshAdverts(this);
    	AdManager.initAds(this);
    	
    	Logger.logDebug("start", "initialise common - cloud");
    	{
    		CloudAccount.init(this);
    		ServerSession session = new ServerSession(this); 
    		CloudSync.runFullSync(this, session, null);
    	}
    	
    	Logger.logDebug("start", "initialise common finished");
    	

    }
    
    /**
     * Runs on the worker thread that handleCallback starts for code 10200.
     */
    private void refreshMedia(){
		AppInit.initMedia();
		AppInit.importMedia(this);
    }
    
    private void showStartupLoading()
    {
    	Language.applyTranslations(this, R.id.app_loading, ShelfAppResourceIds.loading, 0);
    }
    
    private void launchHome()
    {
        //launch home
    	Logger.logDebug("start", "launch");
    	ThemeConfig.homeActivity = ShelfAppHome.class;
        final Intent i = new Intent(context, ShelfAppHome.class );
        i.putExtra("firstCall", "1");
        // Started for a result under 10219, and onActivityResult finishes this activity on that
        // result.
        startActivityForResult(i,10219);
    }
    
    /**
     * The returned object only needs to be non-null: onCreate checks it to tell a configuration
     * change from a fresh start.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        InstanceState state = new InstanceState();
        return state;
    }  
}
