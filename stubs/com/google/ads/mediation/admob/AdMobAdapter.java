// Stand-in for AdMob's AdMobAdapter (com.google.android.gms:play-services-ads), named only as the
// key for network extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
