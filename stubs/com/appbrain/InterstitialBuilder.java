// Stand-in for the AppBrain SDK's InterstitialBuilder (com.appbrain:appbrain-sdk). No interstitial is
// ever shown.
package com.appbrain;

import android.app.Activity;
import android.content.Context;

public class InterstitialBuilder {
    public static InterstitialBuilder create() {
        return new InterstitialBuilder();
    }

    public InterstitialBuilder setAdId(AdId adId) {
        return this;
    }

    public InterstitialBuilder setFinishOnExit(Activity activity) {
        return this;
    }

    public InterstitialBuilder preload(Context context) {
        return this;
    }

    /**
     * Always false here; AppBrain's show reports whether an interstitial appeared.
     */
    public boolean show(Context context) {
        return false;
    }
}
