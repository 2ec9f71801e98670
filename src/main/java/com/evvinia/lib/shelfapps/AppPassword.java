/*
 * Gates entry behind the password held in AppInit.password: the screen finishes with RESULT_OK
 * once the typed text equals it, or at once when that password is empty. Both onResume and the
 * check button call skipIfNoPassword first, which also sets RESULT_CANCELED so that any other exit
 * reports a cancel. A wrong entry shows a translated toast and leaves the screen open for another
 * try.
 */
package com.evvinia.lib.shelfapps;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.evvinia.lib.centraldata.AppPrefs;
import com.evvinia.lib.centraldata.CloudSync;
import com.evvinia.lib.centraldata.ServerConfig;
import com.evvinia.lib.utility.AndroidHelper;
import com.evvinia.lib.utility.Language;
import com.evvinia.lib.utility.Logger;

public class AppPassword extends Activity {
	/**
	 * Returns true when the screen finished with OK and false on a mismatch; the comparison with
	 * the stored password is exact and case-sensitive.
	 */
	private boolean verifyPassword(){
		if (skipIfNoPassword())
			return true;
		String pwd = ((TextView)findViewById(R.id.enter_password)).getText().toString();
		if (pwd.equals(AppInit.password)){
			setResult(Activity.RESULT_OK);			
			finish();
		} else {
			Logger.showToastForText(this, Language.getTranslation(this, ShelfAppResourceIds.error_password));
			return false;
		}
		return true;
	}
	/**
	 * Sets CANCELED first so that leaving the screen any other way reports a cancel. With no
	 * password set, it finishes with OK and returns true so callers stop. AppInit.password
	 * must be non-null.
	 */
	private boolean skipIfNoPassword(){
		//empty password return OK
		setResult(Activity.RESULT_CANCELED);
		if (AppInit.password.length() == 0){
			setResult(Activity.RESULT_OK);			
			finish();
			return true;
		}
		return false;
	}


	public void checkpassword_clicked(View v){
		verifyPassword();
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		// Window features must be requested before setContentView below, or Android throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		AppInit.init(this);

		if (AppPrefs.keepScreenOn)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.app_password);
		
		TextView helpMenu = (TextView)findViewById(R.id.password_help); 
		helpMenu.setText(helpMenu.getText().toString() + ": "  + CloudSync.buildRequestUrl(0, ServerConfig.helpMenuUrl));
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		AppInit.init(this);
		
		// With no password the screen closes here, so the keyboard is never shown.
		if (skipIfNoPassword())
			return;
		
		AndroidHelper.showSoftInput(this, findViewById(R.id.enter_password), true);
	}
}
