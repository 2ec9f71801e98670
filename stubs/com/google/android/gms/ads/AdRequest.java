// Stand-in for AdMob's AdRequest (com.google.android.gms:play-services-ads); Builder.b is the
// obfuscated addTestDevice.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.Date;

/**
 * Builder keeps no setting, unlike AdMob's; build returns an empty request.
 */
public class AdRequest {
    public static final class Builder {
        public void b(String testDeviceId) {
        }

        public void addNetworkExtrasBundle(Class<?> adapter, Bundle extras) {
        }

        public void setBirthday(Date birthday) {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
