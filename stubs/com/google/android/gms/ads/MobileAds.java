// Stand-in for AdMob's MobileAds (com.google.android.gms:play-services-ads); a is the obfuscated
// initialize(Context, appId). Nothing to set up.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void a(Context context, String appId) {
    }
}
