/*
 * Supplies AdMob banners to the shared mediation flow. createView builds an AdView with its size,
 * unit id and listener, and the base class adds that view to the holder. requestAd then loads the
 * view with a request that carries network extras and a birthday. The listener sends failures and
 * opens back to the base class, which may then move on to the next provider. initSdk runs before
 * any view is built, because the base class calls initialise inside createAd.
 */
package ad.mediation;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.Calendar;

public class AdMobBannerAdapter extends BaseAdAdapter {

    /**
     * Bridges SDK callbacks to the base class. A failed load reports the error code as text with a
     * null view, which isCurrentAd treats as the current advert. An open counts as a click.
     */
    private class AdMobListener extends AdListener {
        @Override
        public void onAdFailedToLoad(int i) {
            onAdFailed(null, i + "");
            super.onAdFailedToLoad(i);
        }
        @Override
        public void onAdOpened() {
            onAdClicked2();
            super.onAdOpened();
        }
    }
    private AdListener listener = new AdMobListener();

    public AdMobBannerAdapter(AdSession session) {
        super(session);
        tag = "AM";
        fixedSize = false;
    }

    @Override
    protected View createView(Activity activity, ViewGroup container) {
        AdView ad = new AdView(activity);

        try {
            // Any exception while picking or setting this size falls back to the size built in the
            // catch.
            AdSize size = AdSize.j;
            ad.setAdSize(size);
        } catch (Exception e) {
            // full width, automatic height
            ad.setAdSize(new AdSize(-1, -2));
        }

        // When rewardedEnabled is set, the fixed unit id below replaces the configured placement
        // and no creation log is written.
        if (AdManager.rewardedEnabled) {
            ad.setAdUnitId("ca-app-pub-3940256099942544/6300978111");
        } else {
            ad.setAdUnitId(getPlacementId());
            AdManager.log(tag + " created with: " + getPlacementId());
        }
        ad.setAdListener(listener);

        return ad;
    }

    @Override
    public void initSdk(Activity activity) {
        String key = getAppKey();
        MobileAds.a(activity, key);
        AdManager.log(tag + " initialised with: " + key);
    }

    @Override
    public void requestAd() {
        // Nothing is loaded until createAd has stored the view.
        if (adView == null) {
            return;
        }

        // The extras bundle is attached under the AdMobAdapter class, so it reaches that network's
        // request.
        Bundle extras = new Bundle();
        extras.putString("npa", "1");

        Calendar now = Calendar.getInstance();
        // The birthday is the current date minus 17 years and then minus 5 months, so a request
        // made in August of year Y carries a date in March of year Y-17.
        now.add(Calendar.YEAR, -17);
        now.add(Calendar.MONTH, -5);

        AdRequest.Builder b = new AdRequest.Builder();
        b.b("B3EEABB8EE11C2BE770B684D95219ECB");
        b.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        b.setBirthday(now.getTime());
        AdRequest request = b.build();

        // The cast relies on createView having returned an AdView.
        AdView ad = (AdView)adView;
        ad.loadAd(request);
        AdManager.log("AM advert requested");
    }
}
