// Stand-in for the InMobi SDK's InMobiSdk (com.inmobi.monetization:inmobi-ads). Nothing to set up.
package com.inmobi.sdk;

import android.content.Context;

import org.json.JSONObject;

public class InMobiSdk {
    public enum LogLevel { DEBUG }

    public static void setAge(int age) {
    }

    public static void init(Context context, String accountId) {
    }

    public static void init(Context context, String accountId, JSONObject consent) {
    }

    public static void setLogLevel(LogLevel level) {
    }
}
