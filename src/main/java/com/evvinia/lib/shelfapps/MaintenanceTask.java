package com.evvinia.lib.shelfapps;

import android.content.Context;

import app.common.base.ads.AppInfo;
import com.evvinia.lib.centraldata.ActionHandler;
import com.evvinia.lib.utility.AppConfig;
import com.evvinia.lib.utility.Logger;
import com.evvinia.lib.utility.StringUtils2;

/**
 * Periodic background work. App info and settings are refreshed first because the sync, sign-in
 * and backup steps read them.
 */
public class MaintenanceTask implements ActionHandler{
	 @Override
	 public boolean runAction(final Context context){
			AppInfo.refresh(context);
			AppSettings.init(context);
			ShelfSync.startSync(context, null);

		 	SignInState.refreshState(context);
		 	Logger.logDebug("ALARM", "check backup");
		 	BackupManager.runScheduledBackup(context);
		 	
			if(AppSettings.needsRefresh(context) || AppSettings.isConnectionAllowedForSearch(context)){
				ShelfSync.startSyncIfDue(AppSettings.getPreferences(context), context);			
			}
			
			//log to file for a limited time
			if(AppConfig.debugLogging){
				// A background thread switches file logging off after 70 seconds. If an earlier
				// run's thread is still sleeping, it switches it off sooner.
				Logger.fileLogging = true;
				new Thread(new Runnable() {					
					@Override
					public void run() {
						StringUtils2.sleep(70000);
						Logger.fileLogging = false;
					}
				}).start();
			}

			if(AppSettings.isConnectionAllowedForSearch(context)){
				ShelfSync.startSyncService(context);
			}

			return true;
		}	
	 
}
