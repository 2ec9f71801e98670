// Stand-in for the AppBrain SDK's AppBrain (com.appbrain:appbrain-sdk), not served here. Nothing to set up.
package com.appbrain;

import android.content.Context;

public class AppBrain {
    public static void init(Context context) {
    }
}
