// Stand-in for Amazon Mobile Ads' banner AdLayout (Amazon Mobile Ads SDK). It shows no ad: every load
// reports "no fill" asynchronously on the main thread.
package com.amazon.device.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdLayout extends View implements Ad {
    private AdListener listener;

    public AdLayout(Activity activity, AdSize size) {
        super(activity);
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public void enableAutoShow() {
    }

    public void setTimeout(int milliseconds) {
    }

    public void showAd() {
    }

    public void loadAd(AdTargetingOptions options) {
        final AdListener target = listener;
        if (target != null) {
            new Handler(Looper.getMainLooper()).post(() -> target.onAdFailedToLoad(this, new AdError("no fill")));
        }
    }
}
