/*
 * Supplies StartApp banners and controls the SDK's automatic interstitials. initSdk splits the app
 * key, starts the SDK with age and consent settings and turns splash and auto interstitials off.
 * When autoInterstitialEnabled is set, it also starts a thread that waits
 * AdManager.interstitialIdleDelay seconds, then sets the ready flag and calls enableAutoAds on the
 * UI thread. enableAutoAds, also run from onResume, applies AdManager's interstitial settings only
 * once both initialised and that flag are true.
 */
package ad.mediation;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.startapp.android.publish.ads.banner.Banner;
import com.startapp.android.publish.ads.banner.BannerListener;
import com.startapp.android.publish.adsCommon.AutoInterstitialPreferences;
import com.startapp.android.publish.adsCommon.SDKAdPreferences;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

public class StartAppAdapter extends BaseAdAdapter {

    /**
     * Failures are reported with a null view, so they count against whichever banner is current.
     */
    private class StartAppListener implements BannerListener {
        @Override
        public void onReceiveAd(View view) {
            AdManager.log(tag + " loaded ad");
        }
        @Override
        public void onFailedToReceiveAd(View view) {
            onAdFailed(null, "failed to receive ad");
        }
        @Override
        public void onClick(View view) {
            onAdClicked2();
        }
    }
    private BannerListener listener = new StartAppListener();

    /**
     * Static switches read during initSdk; changing them affects the next initialisation.
     */
    public static boolean autoInterstitialEnabled = true;
    public static boolean applyAgeLimit = true;
    /**
     * Static, so it is shared by all instances. The first requestAd after any initSdk passes
     * true; later calls pass false.
     */
    private static boolean firstLoad = false;
    /**
     * Set only by the delayed UI-thread runnable and cleared by initSdk; enableAutoAds does
     * nothing while it is false.
     */
    private boolean autoInterstitialReady = false;
    /**
     * Activity used by requestAd for dpToPx; createView, initSdk and onResume each replace it.
     */
    private Context context = null;

    public StartAppAdapter(AdSession session) {
        super(session);
        tag = "SA";
    }

    @Override
    protected View createView(Activity activity, ViewGroup container) {
        context = activity;

        Banner banner = new Banner(activity);
        banner.setBannerListener(listener);

        return banner;
    }

    @Override
    public void initSdk(final Activity activity) {

        context = activity;

        // key is either "appId" or "devId-appId"
        String key = getAppKey();
        if (key == null) {
            key = "";
        }

        String devId = "";
        // Splits at the first "-": "12-34" gives devId "12" and key "34", "a-b-c" gives devId "a"
        // and key "b-c", and "34" keeps devId empty and uses the shorter init.
        int p = key.indexOf("-");
        if (p >= 0) {
            devId = key.substring(0, p);
            key = key.substring(p + 1);
        }

        boolean usingGdpr = AdManager.enabled;
        SDKAdPreferences pref = new SDKAdPreferences();
        // The age of 16 is set unless applyAgeLimit is false and AdManager.enabled is true.
        if (applyAgeLimit || (usingGdpr == false)) {
            pref = pref.setAge(16);
        }

        if (devId.length() == 0) {
            StartAppSDK.init(activity, key, pref, false);
            AdManager.log(tag + " initialised with: " + key + " gdpr=" + usingGdpr);
        } else {
            StartAppSDK.init(activity, devId, key, pref, false);
            AdManager.log(tag + " initialised with: " + key + " (" + devId + ") + gdpr=" + usingGdpr);
        }

        String bundleId = "pas";
        // The consent flag is AdManager.enabled, stamped with the current time in milliseconds.
        StartAppSDK.setUserConsent(activity.getApplicationContext(), bundleId, System.currentTimeMillis(), usingGdpr);

        StartAppAd.disableSplash();

        // Auto interstitials start off on every init and stay off until the delayed runnable calls
        // enableAutoAds.
        StartAppAd.disableAutoInterstitial();
        autoInterstitialReady = false;

        if (autoInterstitialEnabled) {

            // enable auto interstitials only after a delay
            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        // The delay is given in seconds, so a delay of 30 sleeps 30000 ms. An
                        // interruption ends the wait early and still goes on to enable.
                        Thread.sleep(AdManager.interstitialIdleDelay * 1000);
                    } catch (InterruptedException e) {
                    }
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                // The flag is set before enableAutoAds so that its check passes.
                                // Exceptions are logged rather than thrown on the UI thread.
                                autoInterstitialReady = true;
                                enableAutoAds();
                            } catch (Exception e) {
                                AdManager.log(tag + " enable auto int failed: " + e.getMessage());
                            }
                        }
                    });
                }
            });
            t.start();

            AdManager.log(tag + " queued enable auto int *" + AdManager.interstitialIdleDelay);
        }

        // The next requestAd from any instance passes true.
        firstLoad = true;
    }

    @Override
    public void requestAd() {
        if (adView == null) {
            return;
        }

        Banner banner = (Banner)adView;
        banner.setFirstLoad(firstLoad);
        firstLoad = false;
        // Converts the base size, 320 by 50 dp by default, to pixels using the stored context.
        banner.loadAd(AdManager.dpToPx(context, adWidth), AdManager.dpToPx(context, adHeight));
        AdManager.log(tag + " advert requested");
    }

    @Override
    public void enableAutoAds() {

        if (initialised == false) {
            return;
        }
        if (autoInterstitialReady == false) {
            return;
        }

        StartAppSDK.enableReturnAds(false);

        // The spacing between auto interstitials comes from interstitialSeconds and
        // interstitialActivityCount. With interstitialEnabled false they are turned off.
        if (AdManager.interstitialEnabled) {
            StartAppAd.setAutoInterstitialPreferences(new AutoInterstitialPreferences().setSecondsBetweenAds(AdManager.interstitialSeconds)
                    .setActivitiesBetweenAds(AdManager.interstitialActivityCount));
            StartAppAd.enableAutoInterstitial();
        } else {
            StartAppAd.disableAutoInterstitial();
        }

        AdManager.log(tag + " enabled auto int " + AdManager.interstitialEnabled + " @ " + AdManager.interstitialSeconds + " / " + AdManager.interstitialActivityCount);
    }

    @Override
    public void onResume(Activity activity) {

        context = activity;
        super.onResume(activity);

        // Reapplies the auto interstitial settings on every resume, doing nothing until both init
        // and the delay have finished.
        enableAutoAds();
    }
}
