/*
 * Connect screen with a five-row action list: export, import, http, wifi and bluetooth, each row's
 * position passed to onMenuItemClicked. A row checks its permissions first. If one is missing, it
 * starts the chain in requestPermissionAt at that permission's index, and
 * onRequestPermissionsResult resumes the chain with the request code (the next index) until the
 * end rebuilds the menu. Results from the login, bluetooth-enable and connect screens arrive in
 * onActivityResult, and callbacks 10179 and 10300 arrive in handleCallback.
 */
package com.evvinia.lib.shelfapps;

import android.Manifest.permission;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.evvinia.lib.utility.AndroidHelper;
import com.evvinia.lib.utility.Language;
import com.evvinia.lib.utility.Logger;
import com.evvinia.lib.utility.NetworkChecker;
import com.evvinia.lib.utility.ServerSession;
import com.evvinia.lib.utility.SyncCallback;

public class ShelfShare extends BaseShelfActivity {
	
	/**
	 * Created in setupList; refreshMenu uses it, so it must exist before the permission chain can
	 * end.
	 */
	protected ActionAdapter actionAdapter=null;
	
	private void startBluetoothLogin()
	{
		// The 10179 callback given to prepareLogin is answered in handleCallback, where its result
		// picks a runLoginOption branch. The login screen starts at once only when prepareLogin
		// returns true.
		if (SignInState.prepareLogin(this, new SyncCallback(0L,10179,"",handler),-1))
			startBluetoothLoginIntent();
	}
	private boolean hasBluetoothSupport()
	{
		// True only with the BLUETOOTH permission and ConnectManager.isScanning(); when false, the
		// bluetooth row restarts the chain at index 0.
		return ShelfDialogs.hasPermission(this, permission.BLUETOOTH) && app.bluetooth.ConnectManager.isScanning();
	}
	private void startBluetoothLoginIntent()
	{
		startActivityForResult(SignInState.getLoginIntent(), 10179);
	}
	private void startCloudLogin()
	{
        // The account key is published to AppPrefs before ConnectCloud starts; its result returns
        // under 10264.
        com.evvinia.lib.centraldata.AppPrefs.appKey = SignInState.getAccountKey();
        Intent i = new Intent(this, ConnectCloud.class);
        startActivityForResult(i, 10264);
	}
	private void refreshMenu()
	{
		//build menu
		String[] labels={Language.getTranslation(this, ShelfAppResourceIds.btn_export),
				Language.getTranslation(this, ShelfAppResourceIds.btn_import),
				Language.getTranslation(this, ShelfAppResourceIds.btn_connect_http),
				Language.getTranslation(this, ShelfAppResourceIds.btn_connect_wifi),
				Language.getTranslation(this, ShelfAppResourceIds.btn_connect_bluetooth)
		};
		String[] details={Language.getTranslation(this, ShelfAppResourceIds.btn_export_info),
				Language.getTranslation(this, ShelfAppResourceIds.btn_import_info),
				Language.getTranslation(this, ShelfAppResourceIds.btn_connect_http_info),
				Language.getTranslation(this, ShelfAppResourceIds.btn_connect_wifi_info),
				Language.getTranslation(this, ShelfAppResourceIds.btn_connect_bluetooth_info)
		}	;
		// The arrays are parallel by position, and their order must match onMenuItemClicked: 0
		// export, 1 import, 2 http, 3 wifi, 4 bluetooth. No row has an image.
		String[] images={null,null,null,null,null};

		actionAdapter.setItems(labels,details,images);
		actionAdapter.notifyDataSetChanged();
	}
    private void runLoginOption(int which)
    {
    	// Maps a 10179 result to 1 the login screen, 2 the privacy policy, 3 user preferences
    	// (answered under 10219) or 4 cloud connect; any other value does nothing.
    	switch (which)
    	{
    	case 1:
    		startBluetoothLoginIntent();
    		break;
    	case 2:
            com.evvinia.lib.centraldata.CloudSync.openPrivacyPolicy(this);
    		break;
    	case 3:
    		startActivityForResult(new Intent(this,ShelfPreferencesUser.class),10219);
    		break;
    	case 4:
    		startCloudLogin();
    		break;
    	default:
    		break;
    	}
    }
	private void requestPermissionAt(int index)
	{
		// onMenuItemClicked enters this array at 0 (bluetooth admin), 2 (internet) or 4 (write
		// storage).
		String[] perms={permission.BLUETOOTH_ADMIN,permission.BLUETOOTH,permission.INTERNET,permission.ACCESS_NETWORK_STATE,permission.WRITE_EXTERNAL_STORAGE,permission.READ_EXTERNAL_STORAGE};
		// E.g. starting at 4 asks for write storage under code 5, then read storage under code 6;
		// code 6 lands here, and the chain ends by rebuilding the menu.
		if (index>=perms.length)
		{
			refreshMenu();
			return;
		}
		//continue with the next one when already granted
		if (ShelfDialogs.requestPermission(this, index+1,perms[index]))
			requestPermissionAt(index+1);
	}
	protected boolean hasInternetPermission()
	{
		return ShelfDialogs.hasPermission(this, permission.INTERNET);
	}
	protected boolean hasStoragePermission()
	{
		return ShelfDialogs.hasPermission(this, permission.WRITE_EXTERNAL_STORAGE);
	}
	private void onMenuItemClicked(int which)
	{
		switch (which)
		{
			case 0:
			// A missing permission starts the chain and returns; the clicked action is not retried
			// after the chain ends.
			if (!hasStoragePermission())
			{
				requestPermissionAt(4);
				return;
			}
			ExportDialogs.launchExportAssign(this,"",-1L,"");
			break;
			case 1:
			if (!hasStoragePermission())
			{
				requestPermissionAt(4);
				return;
			}
			ExportDialogs.launchImportAssign(this,"");
			break;
			case 2:
			//http
			if (!hasInternetPermission()) {
				requestPermissionAt(2);
				return;
			}
			// Without a live connection, a toast is shown and no login starts.
			if (NetworkChecker.isConnected(this)) {
				startBluetoothLogin();
			} else {
				Logger.showToastForResource(this, ShelfAppResourceIds.msg_no_connection);
			}
			break;
			case 3:
			//wifi
			if (!hasInternetPermission()) {
				requestPermissionAt(2);
				return;
			}
			if (!hasStoragePermission()) {
				requestPermissionAt(4);
				return;
			}
			startConnectDevices(1);
			break;
			case 4:
			//bluetooth
			if (!hasBluetoothSupport()) {
                requestPermissionAt(0);
                return;
            }
			if (!hasStoragePermission()) {
				requestPermissionAt(4);
				return;
			}
			//can use bt
			if (!app.bluetooth.BluetoothHelper.isEnabled()) {
                app.bluetooth.BluetoothHelper.showConnectDialog(this, 10260);
				return;
			}
			startConnectDevices(2);
			break;
		}
	}
	/**
	 * method is 1 for wifi and 2 for bluetooth; the account key is published first, and the result
	 * arrives under 10264.
	 */
	private void startConnectDevices(int method)
	{
		com.evvinia.lib.centraldata.AppPrefs.appKey = SignInState.getAccountKey();
		Intent i=new Intent(this,ConnectDevices.class);
		i.putExtra("method",method);
		startActivityForResult(i,10264);
	}
	//********** UI
	protected void setupList()
	{
		actionAdapter=new ActionAdapter(this,R.layout.simple_action_item);
		setListAdapter(actionAdapter);

		// Row position goes straight to onMenuItemClicked, so it depends on refreshMenu's order.
		getItemListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onMenuItemClicked(position);
			}
		});

		refreshMenu();
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, java.lang.String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		//request code is the index of the next permission
		requestPermissionAt(requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
			case 10179:
				// On success, login state becomes 2 only if AppInit.loginState is 0, then cloud
				// connect opens. On failure, the error text is shown, or a generic failure message
				// when it is empty.
				if (resultCode == RESULT_OK)
				{
					if (AppInit.loginState==0)
						ShelfPreferences.setLoginState(this, 2);
					startCloudLogin();
				}
				else
				{
					String error = SignInState.getLoginError(resultCode,data);
					if (error.length()==0)
						Logger.showToastForText(this, Language.getTranslation(this, ShelfAppResourceIds.login_failed));
					else
						Logger.showToastForText(this, Language.getTranslation(this, ShelfAppResourceIds.login_error) + ": " + error);
				}
				break;

			case 10260:
			// Any result except a cancel is taken as bluetooth enabled.
			if (resultCode!=RESULT_CANCELED) {
				//return from bt enable
				Logger.showToastForResource(this, ShelfAppResourceIds.msg_bluetooth_enabled);
				refreshMenu();
			}
			break;

			case 10264:
            // Registers a 10300 callback, which handleCallback answers by refreshing the menu.
            SignInState.setCallback(new SyncCallback(0,10300,"", handler));
			break;

			case 10104:
			// Settings are reloaded with the flag true before the menu is rebuilt.
			AppInit.loadSettingsIfNeeded(this, true);
			refreshMenu();
			break;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// screenName is set before super.onCreate; showDrawer is set after it.
		screenName="screen-connect";
		super.onCreate(savedInstanceState);
		showDrawer=true;
		setTitle(Language.getTranslation(this, ShelfAppResourceIds.menu_drawer_share));
		setContentView(R.layout.share_main);

		AndroidHelper.setSoftInputAdjust(this);
        // Clears any sign-in callback left from earlier before the drawer is set up.
        SignInState.setCallback(null);
		ShelfDrawer.setup(this,new ServerSession(this),null);

		setupList();

		selectDrawerItem(R.id.menu_drawer_connect, false);

		//request permissions one by one
		requestPermissionAt(0);
    }
      
    @Override
  	protected void onNewIntent(Intent intent)
  	{
     	  // setIntent makes getIntent return the new intent; handleIntent here only returns false.
     	  setIntent(intent);
     	  this.handleIntent(intent);
  	}
	////////////////////////////
	//handle menu invoked
	@Override
	protected boolean handleCallback(SyncCallback argSync)
	{
		switch (argSync.code)
		{
		// The callback result picks the login branch, cast to int.
		case 10179:
			if (argSync.code!=0)
				runLoginOption((int)argSync.result);
			break;
		// Registered when a connect or cloud screen returns (10264); rebuilds the list.
		case 10300:
			refreshMenu();
			break;
		default:
			return super.handleCallback(argSync);
		}
		return true;
	}		

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        // The menu is rebuilt from the current translations on each resume.
        super.onResume();

        //refresh
        refreshMenu();
    }

	private Boolean handleIntent(Intent intent)
	{
		return false;
	}

	@Override
	protected void onDestroy() {
		// AdManager.init() runs before the superclass teardown.
		ad.mediation.AdManager.init();
		super.onDestroy();
	}
}
