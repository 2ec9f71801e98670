/*
 * Supplies InMobi banners. initSdk starts the SDK with the app key, adding a consent object when
 * AdManager.enabled is false. createView builds an auto-refreshing banner for the numeric
 * placement, and requestAd loads it. The listener logs loads and passes clicks, and failures other
 * than one message, to the base class so that another provider can be tried.
 */
package ad.mediation;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.ads.listeners.BannerAdEventListener;
import com.inmobi.sdk.InMobiSdk;

import java.util.Map;

import org.json.JSONObject;

public class InMobiAdapter extends BaseAdAdapter {

    private class InMobiListener extends com.inmobi.ads.listeners.BannerAdEventListener {
        public InMobiListener() {
        }

        @Override
        public void onAdLoadSucceeded(InMobiBanner ad) {
            AdManager.log(tag + " advert loaded");
            super.onAdLoadSucceeded(ad);
        }

        @Override
        public void onAdLoadFailed(InMobiBanner ad, InMobiAdRequestStatus status) {
            String msg = status.getMessage();
            // Failures whose message contains this text are dropped, so the adapter keeps its
            // banner instead of moving to the next provider. msg has to be non-null for contains
            // to work.
            if (msg.contains("The InMobi SDK encountered an internal error")) {
                return;
            }
            super.onAdLoadFailed(ad, status);
            // Passing the banner lets isCurrentAd ignore failures from a banner that is no longer
            // adView.
            onAdFailed(ad, msg);
        }

        @Override
        public void onAdClicked(InMobiBanner inMobiBanner, Map<Object, Object> map) {
            onAdClicked2();
            super.onAdClicked(inMobiBanner, map);
        }
    }
    private BannerAdEventListener listener = new InMobiListener();

    public InMobiAdapter(AdSession session) {
        super(session);
        tag = "IM";
    }

    @Override
    protected View createView(Activity activity, ViewGroup container) {

        AdManager.log(tag + " create ad:" + getPlacementIdAsLong());

        // A placement id that does not parse becomes 0 through getPlacementIdAsLong.
        InMobiBanner ad = new InMobiBanner(activity, getPlacementIdAsLong());
        ad.setEnableAutoRefresh(true);
        ad.setRefreshInterval(60);

        // Uses the base class dp values, 320 by 50 by default.
        ad.setBannerSize(adWidth, adHeight);
        ad.setListener(listener);

        return ad;
    }

    @Override
    public void initSdk(Activity activity) {

        // usingGdpr is true only when AdManager.enabled is false, so the consent object this path
        // builds always records gdpr_consent_available as false.
        boolean usingGdpr = (!AdManager.enabled);
        InMobiSdk.setAge(16);

        if (usingGdpr) {
            try {
                JSONObject consentObject = new JSONObject();
                consentObject.put("gdpr_consent_available", AdManager.enabled ? true : false);
                consentObject.put("gdpr", "1");
                InMobiSdk.init(activity, getAppKey(), consentObject);
                AdManager.log(tag + " initialised (gdpr) with:" + getAppKey() + " " + (AdManager.enabled ? true : false));
            } catch (Exception e) {
                AdManager.log(tag + " gdpr failed: " + e.getMessage());
                usingGdpr = false;
            }
        }

        // Also reached when building the consent object or the consent init throws, so the SDK is
        // still started without consent data.
        if (usingGdpr == false) {
            InMobiSdk.init(activity, getAppKey());
            AdManager.log(tag + " initialised with:" + getAppKey());
        }

        // The age is set both before and after init.
        InMobiSdk.setAge(16);

        if (AdManager.debugLog) {
            InMobiSdk.setLogLevel(InMobiSdk.LogLevel.DEBUG);
        }
    }

    @Override
    public void requestAd() {
        if (adView == null) {
            return;
        }

        InMobiBanner ad = (InMobiBanner)adView;
        ad.load();
    }
}
