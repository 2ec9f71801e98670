// Stand-in for the StartApp SDK's SDKAdPreferences (com.startapp:inapp-sdk).
package com.startapp.android.publish.adsCommon;

public class SDKAdPreferences {
    public SDKAdPreferences setAge(int age) {
        return this;
    }
}
