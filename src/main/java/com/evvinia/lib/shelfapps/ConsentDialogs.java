/*
 * Shows the consent dialog and stores the answer in two places: the consent SDK and the app
 * preferences. showConsentDialog may skip the dialog entirely. Otherwise the yes and no buttons
 * each save a status, dismiss the dialog and finish a shared SyncCallback, which notifies the
 * given handler. hasConsentAnswer reads the SDK status to decide whether an answer exists.
 */
package com.evvinia.lib.shelfapps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.util.Calendar;

import ad.mediation.AdManager;
import com.evvinia.lib.centraldata.CloudSync;
import com.evvinia.lib.utility.DateFormats;
import com.evvinia.lib.utility.Language;
import com.evvinia.lib.utility.Logger;
import com.evvinia.lib.utility.StringUtils;
import com.evvinia.lib.utility.SyncCallback;

public class ConsentDialogs {
	
	/**
	 * The SDK status is set first. Preferences then get a personalized flag and a formatted
	 * timestamp. UNKNOWN stores an empty time string instead of the current time.
	 */
	private static void saveConsent(Context context, ConsentStatus state){
		getConsentInfo(context).setConsentStatus(state);
	
		AdManager.log("Consent: " + state.toString());
		
		Calendar time = Calendar.getInstance();
		String savedTime = DateFormats.formatDateTime(time);
		if(state == ConsentStatus.UNKNOWN){
			savedTime = "";
		}
		ShelfPreferences.saveGdprConsent(context, state == ConsentStatus.PERSONALIZED, savedTime);
	}
	
	public static AlertDialog showConsentDialog(final Activity activity, final Handler handler, boolean force, boolean exit_on_reject){
		// Preferences are synced before hasConsentAnswer reads the status below.
		AppInit.syncGdprConsent(AppInit.getPreferences(activity));
		
		boolean answered = hasConsentAnswer(activity);
		// The dialog is skipped only when AdManager.lastIds is non-empty, an answer exists and
		// force is false. In that case the method returns null, so callers must handle null.
		if(!StringUtils.isEmpty(AdManager.lastIds) && answered && !force){
			Logger.logDebug("Ads", "not asking for consent: " + getConsentInfo(activity).getConsentStatus().toString() + " " + AdManager.lastIds + " " + AdManager.enabled);
			return null;
		}
		
		// One callback instance is shared by both buttons, and finish() passes its result to the
		// handler.
		final SyncCallback callback = new SyncCallback(1, 10293, "1", handler);				
		
		
		View view = activity.getLayoutInflater().inflate(R.layout.gdpr_consent, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(Language.getTranslation(activity, ShelfAppResourceIds.dlg_gdpr_consent_title));
		
		
		builder.setView(view);
		// The dialog is not cancelable, so only the yes and no buttons close it.
		builder.setCancelable(false);
		
		final AlertDialog dialog = builder.create();		
		
		((Button)view.findViewById(R.id.btn_gdpr_yes)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Both buttons set result 1. Receivers tell the answers apart by the saved
				// consent status, not by the code.
				callback.result = 1;
				// The status is saved before finish(), so anything the callback triggers reads the
				// new answer.
				saveConsent(activity, ConsentStatus.PERSONALIZED);
				dialog.dismiss();
				
				callback.finish();
			}
		});
		
		((Button)view.findViewById(R.id.btn_gdpr_no)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				callback.result = 1;		
				saveConsent(activity, ConsentStatus.NON_PERSONALIZED);
				dialog.dismiss();

				callback.finish();
			}
		});
		
		TextView btnPolicy = (TextView) view.findViewById(R.id.btn_gdpr_policy);
		btnPolicy.setClickable(true);
		btnPolicy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The policy link opens without dismissing the dialog, so the user still has to
				// answer.
				CloudSync.openPrivacyPolicy(activity);
			}
		});
		String translation = Language.getTranslation(activity, ShelfAppResourceIds.dlg_gdpr_consent_main);
		TextView main = (TextView) view.findViewById(R.id.dlg_gdpr_main);
		// The translated text goes through StringUtils.decode before it is shown.
		main.setText(StringUtils.decode(translation));
		
		dialog.show();
		
		return dialog;
	}
	
	/**
	 * Any status except UNKNOWN counts as answered, including NON_PERSONALIZED.
	 */
	public static boolean hasConsentAnswer(Context context){
		ConsentStatus status = getConsentInfo(context).getConsentStatus();
		if(status == ConsentStatus.UNKNOWN){
			return false;
		}
		return true;
	}
	
	private static ConsentInformation getConsentInfo(Context context){
		return ConsentInformation.getInstance(context);
	}
}
