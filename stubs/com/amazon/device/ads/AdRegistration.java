// Stand-in for Amazon Mobile Ads' AdRegistration (Amazon Mobile Ads SDK). Nothing to register.
package com.amazon.device.ads;

import android.content.Context;

public class AdRegistration {
    public static void enableLogging(boolean enable) {
    }

    public static void enableTesting(boolean enable) {
    }

    public static void setAppKey(String appKey) {
    }

    public static void registerApp(Context context) {
    }
}
