// Stand-in for the StartApp SDK's Banner (com.startapp:inapp-sdk), not served here. It shows no ad:
// every load reports a failure ("no fill") asynchronously on the main thread.
package com.startapp.android.publish.ads.banner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class Banner extends View {
    private BannerListener listener;

    public Banner(Activity activity) {
        super(activity);
    }

    public void setBannerListener(BannerListener listener) {
        this.listener = listener;
    }

    public void setFirstLoad(boolean firstLoad) {
    }

    public void loadAd(int width, int height) {
        final BannerListener target = listener;
        if (target != null) {
            new Handler(Looper.getMainLooper()).post(() -> target.onFailedToReceiveAd(this));
        }
    }
}
