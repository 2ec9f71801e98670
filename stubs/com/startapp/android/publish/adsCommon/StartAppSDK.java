// Stand-in for the StartApp SDK's StartAppSDK (com.startapp:inapp-sdk). Nothing to set up.
package com.startapp.android.publish.adsCommon;

import android.app.Activity;
import android.content.Context;

/**
 * Calls are ignored here, including consent, which StartApp's setUserConsent records.
 */
public class StartAppSDK {
    public static void init(Activity activity, String appId, SDKAdPreferences preferences, boolean returnAds) {
    }

    public static void init(Activity activity, String devId, String appId, SDKAdPreferences preferences, boolean returnAds) {
    }

    public static void setUserConsent(Context context, String consentType, long timestamp, boolean enabled) {
    }

    public static void enableReturnAds(boolean enable) {
    }
}
