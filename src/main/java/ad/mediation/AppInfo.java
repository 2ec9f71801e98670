package ad.mediation;

import android.content.Context;

/**
 * The store this install came from and this app's id, as read by the ad settings and the billing
 * store choice.
 */
public class AppInfo {
    /** 1 Amazon Appstore, 2 Google Play; 0 until init has run. */
    public static int store = 0;
    /** The billing store type to use. load sets it to store; test mode then picks type 3. */
    public static int storeType = 0;

    /**
     * Works the store out once, from the installer: the Amazon Appstore gives 1, anything else
     * (Google Play, a side load) gives 2.
     */
    public static void init(Context context) {
        if (store != 0) {
            return;
        }
        String installer = null;
        try {
            installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        } catch (Exception ignored) {
        }
        store = (installer != null && installer.startsWith("com.amazon")) ? 1 : 2;
    }

    public static void load(Context context) {
        init(context);
        storeType = store;
    }

    /**
     * This app's id as the ad and catalogue rules name it: its package name. The one caller asks
     * for the full id.
     */
    public static String getIds(Context context, boolean full) {
        return context.getPackageName();
    }
}
