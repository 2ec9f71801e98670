// Stand-in for the InMobi SDK's InMobiBanner (com.inmobi.monetization:inmobi-ads), not served here.
// It shows no ad: every load reports "no fill" asynchronously on the main thread.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.inmobi.ads.listeners.BannerAdEventListener;

public class InMobiBanner extends View {
    private BannerAdEventListener listener;

    public InMobiBanner(Context context, long placementId) {
        super(context);
    }

    public void setEnableAutoRefresh(boolean enable) {
    }

    public void setRefreshInterval(int seconds) {
    }

    public void setBannerSize(int width, int height) {
    }

    public void setListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    public void load() {
        final BannerAdEventListener target = listener;
        if (target != null) {
            new Handler(Looper.getMainLooper()).post(() -> target.onAdLoadFailed(this, new InMobiAdRequestStatus("no fill")));
        }
    }
}
