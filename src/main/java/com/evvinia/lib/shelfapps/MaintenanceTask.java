/*
 * An ActionHandler that runs periodic upkeep in a fixed order. It loads app info and AppInit,
 * starts the in-app purchase load, refreshes sign-in, runs the scheduled backup, syncs central
 * settings, briefly enables file logging in debug builds, and auto-syncs when the network allows
 * it. It always returns true.
 */
package com.evvinia.lib.shelfapps;

import android.content.Context;

import ad.mediation.AppInfo;
import com.evvinia.lib.centraldata.ActionHandler;
import com.evvinia.lib.utility.AppConfig;
import com.evvinia.lib.utility.Logger;
import com.evvinia.lib.utility.StringUtils;

public class MaintenanceTask implements ActionHandler{
	 @Override
	 public boolean runAction(final Context context){
			// Initialization comes first because the later steps call into AppInit.
			AppInfo.load(context);
			AppInit.init(context);
			CloudSync.startIapLoad(context, null);

		 	SignInState.refreshState(context);
		 	Logger.logDebug("ALARM", "check backup");
		 	BackupManager.runScheduledBackup(context);
		 	
			// Because of the OR, settings sync also runs when a refresh is needed even if network
			// sync is not allowed.
			if(AppInit.needsRefresh(context) || AppInit.isNetworkAllowedCloudSync(context)){
				CloudSync.syncCentralSettingsAsync(AppInit.getPreferences(context), context);			
			}
			
			//log to file for a limited time
			if(AppConfig.debugBuild){
				Logger.fileLogging = true;
				new Thread(new Runnable() {					
					@Override
					public void run() {
						StringUtils.sleep(70000);
						Logger.fileLogging = false;
					}
				}).start();
			}

			if(AppInit.isNetworkAllowedCloudSync(context)){
				CloudSync.autoSync(context);
			}

			return true;
		}	
	 
}
