// Stand-in for the AppBrain SDK's BannerListener (com.appbrain:appbrain-sdk).
package com.appbrain;

public interface BannerListener {
    void onAdRequestDone(boolean requestSuccessful);

    void onClick();
}
