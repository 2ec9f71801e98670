// Stand-in for AdMob's AdSize (com.google.android.gms:play-services-ads); j is the obfuscated
// smart-banner size (full width, automatic height).
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize j = new AdSize(-1, -2);

    public AdSize(int width, int height) {
    }
}
