/*
 * Supplies Amazon banners. initSdk writes consent values to the default preferences and registers
 * the app key. createView builds an AdLayout with auto-show and a 30 second timeout, and requestAd
 * loads it once the base class has stored the view, holder and activity. The listener shows the
 * layout when it loads, treats an expand as a click and reports failures to the base class so that
 * another provider can be tried.
 */
package ad.mediation;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.AdTargetingOptions;

public class AmazonAdapter extends BaseAdAdapter {

    private AdListener listener = new Listener();

    /**
     * Expansion is counted as a click. Collapse and dismiss are ignored.
     */
    class Listener implements AdListener {
        @Override
        public void onAdLoaded(Ad ad, AdProperties adProperties) {
            AdManager.log(tag + " advert loaded");
            try {
                // A load can complete after removeAd has cleared adView, in which case the show is
                // skipped. Exceptions from showAd are swallowed.
                if (adView == null) {
                    return;
                }
                ((AdLayout) adView).showAd();
                AdManager.log(tag + " advert shown");
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onAdExpanded(Ad ad) {
            onAdClicked2();
        }

        @Override
        public void onAdFailedToLoad(Ad ad, AdError adError) {
            onAdFailed(null, adError.getMessage());
        }

        @Override
        public void onAdCollapsed(Ad ad) {
        }

        @Override
        public void onAdDismissed(Ad ad) {
        }
    }

    public AmazonAdapter(AdSession session) {
        super(session);
        tag = "AA";
        // With fixedSize false, createView uses SIZE_AUTO and the base class lays the view out at
        // full width with wrapped height. The 320 by 50 size only takes effect if fixedSize is
        // set.
        adWidth = 320;
        adHeight = 50;
        fixedSize = false;
    }

    @Override
    protected View createView(Activity activity, ViewGroup container) {
        AdSize size = AdSize.SIZE_320x50;
        if (!fixedSize) {
            size = AdSize.SIZE_AUTO;
        }
        AdLayout ad = new AdLayout(activity, size);
        ad.setListener(listener);
        ad.enableAutoShow();
        ad.setTimeout(30000);
        return ad;
    }

    @Override
    public void initSdk(Activity activity) {

        // Under rewardedEnabled the SDK's logging and testing modes are switched on.
        if (AdManager.rewardedEnabled) {
            AdRegistration.enableLogging(true);
            AdRegistration.enableTesting(true);
        }

        AdManager.log(tag + " gdpr: " + AdManager.enabled);

        // The consent keys are written with commit, which blocks until they are stored, before
        // registerApp runs. The last key records AdManager.enabled as "1" or "0".
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("IABConsent_SubjectToGDPR", "1");
        editor.putString("IABConsent_ConsentString", "BOWcMx00WcMx0AsAFAFRBy-AAAAXAAOQRZiKROACONYBWAADAK4AAAQAAAALQGAQAYCAEIAAAAAAAAg");
        String value = AdManager.enabled ? "1" : "0";
        editor.putString("aps_gdpr_pub_pref_li", value);
        editor.commit();

        AdRegistration.setAppKey(getAppKey());
        AdRegistration.registerApp(activity);
    }

    @Override
    public void requestAd() {
        if (adView == null) {
            return;
        }
        // isReady also needs holder and activity, which createAd sets just before onViewAdded
        // calls this method.
        if (isReady() == false) {
            return;
        }

        AdTargetingOptions options = new AdTargetingOptions();
        ((AdLayout)adView).loadAd(options);
    }

}
