/*
 * Supplies AppBrain banners and an exit interstitial. Banners follow the base class flow.
 * loadInterstitial preloads an interstitial only when the adapter is initialised and
 * AdManager.autoShowEnabled is set, and showInterstitial shows it under the same conditions. reset
 * drops any preloaded interstitial; it runs after initSdk and at the start of each interstitial
 * load.
 */
package ad.mediation;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.appbrain.AdId;
import com.appbrain.AppBrain;
import com.appbrain.AppBrainBanner;
import com.appbrain.BannerListener;
import com.appbrain.InterstitialBuilder;

public class AppBrainAdapter extends BaseAdAdapter {

    private InterstitialBuilder interstitial = null;

    /**
     * Only clicks are passed on. Request results are ignored, so a failed banner does not move to
     * the next provider.
     */
    class Listener implements BannerListener {
        @Override
        public void onAdRequestDone(boolean requestSuccessful) {
        }

        @Override
        public void onClick() {
            onAdClicked2();
        }
    }
    private BannerListener listener = new Listener();

    public AppBrainAdapter(AdSession session) {
        super(session);
        tag = "AB";
    }

    @Override
    public boolean showInterstitial(Context activity) {
        if (interstitial == null) {
            return false;
        }
        // When either condition no longer holds, the preloaded interstitial is dropped, and later
        // shows return false until loadInterstitial succeeds again.
        if ((initialised == false) || (AdManager.autoShowEnabled == false)) {
            reset();
            return false;
        }
        return interstitial.show(activity);
    }

    @Override
    protected View createView(Activity activity, ViewGroup container) {

        AppBrainBanner banner = new AppBrainBanner(activity);
        AppBrainBanner.BannerSize s = AppBrainBanner.BannerSize.RESPONSIVE;
        // The responsive size is passed for both arguments.
        banner.setSize(s, s);
        banner.setAllowedToUseMediation(true);
        banner.setColors(10);
        banner.setBannerListener(listener);

        return banner;
    }

    @Override
    protected void initSdk(Activity activity) {
        AppBrain.init(activity);
        reset();
    }

    @Override
    protected void requestAd() {
        // This method is reached from onViewAdded after createAd has stored the banner, so the
        // cast sees the view made by createView.
        AppBrainBanner banner = (AppBrainBanner)adView;
        banner.requestAd();
    }

    @Override
    public boolean loadInterstitial(Activity activity) {
        // Any earlier interstitial is dropped first, so every false return leaves none preloaded.
        reset();
        if (initialised == false) {
            return false;
        }
        if (AdManager.autoShowEnabled == false) {
            return false;
        }
        interstitial = InterstitialBuilder.create()
                .setAdId(AdId.EXIT)
                .setFinishOnExit(activity)
                .preload(activity);
        return true;
    }

    @Override
    public void reset() {
        interstitial = null;
    }
}
