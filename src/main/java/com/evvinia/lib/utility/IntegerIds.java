/*
 * Constants equal to the R.integer ids of the same names; the numbers themselves come from
 * Resources.getInteger.
 */
package com.evvinia.lib.utility;

public final class IntegerIds {
    public static final int cancel_button_image_alpha = R.integer.cancel_button_image_alpha;
    public static final int google_play_services_version = R.integer.google_play_services_version;
    /**
     * Only an id; Logger.logLevel is a separate field that starts at 0.
     */
    public static final int log_level = R.integer.log_level;
    public static final int shelf_type = R.integer.shelf_type;
    public static final int status_bar_notification_info_maxnum = R.integer.status_bar_notification_info_maxnum;
    public static final int test_version = R.integer.test_version;
}
