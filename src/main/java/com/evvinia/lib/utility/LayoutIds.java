/*
 * Maps each layout resource to a public int constant of the same name, copying the R.layout value
 * so callers can reach it through this class. The values are resource ids, usable wherever Android
 * expects a layout id, such as when inflating a view. A field stops compiling if its layout is
 * removed or renamed.
 */
package com.evvinia.lib.utility;

public final class LayoutIds {
    /**
     * The notification_* layouts, from here through notification_template_part_time, are kept in
     * name order.
     */
    public static final int notification_action = R.layout.notification_action;
    public static final int notification_action_tombstone = R.layout.notification_action_tombstone;
    public static final int notification_media_action = R.layout.notification_media_action;
    public static final int notification_media_cancel_action = R.layout.notification_media_cancel_action;
    public static final int notification_template_big_media = R.layout.notification_template_big_media;
    public static final int notification_template_big_media_custom = R.layout.notification_template_big_media_custom;
    public static final int notification_template_big_media_narrow = R.layout.notification_template_big_media_narrow;
    public static final int notification_template_big_media_narrow_custom = R.layout.notification_template_big_media_narrow_custom;
    public static final int notification_template_custom_big = R.layout.notification_template_custom_big;
    public static final int notification_template_icon_group = R.layout.notification_template_icon_group;
    public static final int notification_template_lines_media = R.layout.notification_template_lines_media;
    public static final int notification_template_media = R.layout.notification_template_media;
    public static final int notification_template_media_custom = R.layout.notification_template_media_custom;
    public static final int notification_template_part_chronometer = R.layout.notification_template_part_chronometer;
    public static final int notification_template_part_time = R.layout.notification_template_part_time;
    public static final int pref_category = R.layout.pref_category;
    public static final int pref_category_large = R.layout.pref_category_large;
    public static final int select_dialog_singlechoice = R.layout.select_dialog_singlechoice;
    /**
     * textcolorpicker shares its name prefix with the textcolorpicker_* view ids in ViewIds and
     * strings in StringIds.
     */
    public static final int textcolorpicker = R.layout.textcolorpicker;
    /**
     * The connect_* layouts are listed after the others, not merged into name order with them.
     */
    public static final int connect_actions_cloud = R.layout.connect_actions_cloud;
    public static final int connect_cloud = R.layout.connect_cloud;
    public static final int connect_finished = R.layout.connect_finished;
    public static final int connect_progress = R.layout.connect_progress;
}
