/*
 * Backup preference screen that starts a backup restore right after setup when it is launched with
 * the extra AutoRestoreLatest equal to "1".
 */
package com.evvinia.lib.shelfapps;

import android.content.Intent;
import android.os.Bundle;

public class ShelfPreferencesBackup extends ShelfPreferences {
	@Override
	protected int getContentLayoutId()
	{
		return PreferenceIds.preferences_backup;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The launch intent is read before super.onCreate runs.
		Intent launchIntent=getIntent();
		super.onCreate(savedInstanceState);
		restoreLatestIfRequested(launchIntent);
	}
	private boolean restoreLatestIfRequested(Intent launchIntent)
	{
		if (launchIntent==null)
			return false;
		String data=launchIntent.getStringExtra("AutoRestoreLatest");
		if (data!=null && data.length()>0 && data.equals("1"))
		{
			// The extra is removed before restoreBackup runs, so a later check of this intent
			// object finds nothing.
			launchIntent.removeExtra("AutoRestoreLatest");
			restoreBackup(true,true,0,false,true);
			return true;
		}
		return false;
	}
}
