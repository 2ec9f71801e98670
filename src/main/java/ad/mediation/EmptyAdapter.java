/*
 * Stands in for a provider with no SDK. createView returns null, so createAd never gets past the
 * view step and no advert is shown or requested.
 */
package ad.mediation;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class EmptyAdapter extends BaseAdAdapter {

    public EmptyAdapter(AdSession session) {
        super(session);
        tag = "EA";
    }

    @Override
    protected View createView(Activity activity, ViewGroup container) {
        return null;
    }

    @Override
    protected void initSdk(Activity activity) {
    }

    @Override
    protected void requestAd() {
        if (adView == null) {
            return;
        }
    }
}
