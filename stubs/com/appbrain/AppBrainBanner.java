// Stand-in for the AppBrain SDK's AppBrainBanner (com.appbrain:appbrain-sdk). It shows no ad: a request
// is answered unsuccessful ("no fill") asynchronously on the main thread.
package com.appbrain;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AppBrainBanner extends View {
    public enum BannerSize { RESPONSIVE }

    private BannerListener listener;

    public AppBrainBanner(Context context) {
        super(context);
    }

    public void setSize(BannerSize portrait, BannerSize landscape) {
    }

    public void setAllowedToUseMediation(boolean allowed) {
    }

    public void setColors(int colors) {
    }

    public void setBannerListener(BannerListener listener) {
        this.listener = listener;
    }

    public void requestAd() {
        final BannerListener target = listener;
        if (target != null) {
            new Handler(Looper.getMainLooper()).post(() -> target.onAdRequestDone(false));
        }
    }
}
