// Stand-in for the StartApp SDK's AutoInterstitialPreferences (com.startapp:inapp-sdk).
package com.startapp.android.publish.adsCommon;

/**
 * Setters store nothing, unlike StartApp's.
 */
public class AutoInterstitialPreferences {
    public AutoInterstitialPreferences setSecondsBetweenAds(int seconds) {
        return this;
    }

    public AutoInterstitialPreferences setActivitiesBetweenAds(int activities) {
        return this;
    }
}
