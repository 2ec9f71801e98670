/*
 * Gives every drawable resource this package refers to a named int constant, each field equal to
 * the R.drawable entry of the same name. Code can write DrawableIds.x in place of R.drawable.x,
 * and the final class holds nothing but these values. Removing or renaming a drawable resource
 * stops this class compiling until the matching line is changed too.
 */
package com.evvinia.lib.utility;

public final class DrawableIds {
    public static final int abc_ic_ab_back_holo_light = R.drawable.abc_ic_ab_back_holo_light;
    public static final int abc_ic_ab_next_holo_light = R.drawable.abc_ic_ab_next_holo_light;
    public static final int border_normal = R.drawable.border_normal;
    public static final int border_solid = R.drawable.border_solid;
    /**
     * btn_check and the ten btn_check_on_* and btn_check_off_* entries below it are separate
     * drawables, so each state image needs its own line here to be reachable through this class.
     */
    public static final int btn_check = R.drawable.btn_check;
    public static final int btn_check_off = R.drawable.btn_check_off;
    public static final int btn_check_off_disable = R.drawable.btn_check_off_disable;
    public static final int btn_check_off_disable_focused = R.drawable.btn_check_off_disable_focused;
    public static final int btn_check_off_pressed = R.drawable.btn_check_off_pressed;
    public static final int btn_check_off_selected = R.drawable.btn_check_off_selected;
    public static final int btn_check_on = R.drawable.btn_check_on;
    public static final int btn_check_on_disable = R.drawable.btn_check_on_disable;
    public static final int btn_check_on_disable_focused = R.drawable.btn_check_on_disable_focused;
    public static final int btn_check_on_pressed = R.drawable.btn_check_on_pressed;
    public static final int btn_check_on_selected = R.drawable.btn_check_on_selected;
    /**
     * The btn_circle set follows the same one-line-per-drawable rule as the check set, with
     * btn_circle_list beside its state variants.
     */
    public static final int btn_circle = R.drawable.btn_circle;
    public static final int btn_circle_disable = R.drawable.btn_circle_disable;
    public static final int btn_circle_disable_focused = R.drawable.btn_circle_disable_focused;
    public static final int btn_circle_list = R.drawable.btn_circle_list;
    public static final int btn_circle_normal = R.drawable.btn_circle_normal;
    public static final int btn_circle_pressed = R.drawable.btn_circle_pressed;
    public static final int btn_circle_selected = R.drawable.btn_circle_selected;
    /**
     * ic_btn_round_more_list sits beside its normal and disabled variants; new variants go next to
     * their base name.
     */
    public static final int ic_btn_round_more = R.drawable.ic_btn_round_more;
    public static final int ic_btn_round_more_disabled = R.drawable.ic_btn_round_more_disabled;
    public static final int ic_btn_round_more_list = R.drawable.ic_btn_round_more_list;
    public static final int ic_btn_round_more_normal = R.drawable.ic_btn_round_more_normal;
    public static final int ic_launcher = R.drawable.ic_launcher;
    public static final int ic_notification_transparent = R.drawable.ic_notification_transparent;
    /**
     * The notification_* run from here to notify_panel_notification_icon_bg stays in name order,
     * which makes a missing entry easy to spot; a repeated field name would not compile.
     */
    public static final int notification_action_background = R.drawable.notification_action_background;
    public static final int notification_bg = R.drawable.notification_bg;
    public static final int notification_bg_low = R.drawable.notification_bg_low;
    public static final int notification_bg_low_normal = R.drawable.notification_bg_low_normal;
    public static final int notification_bg_low_pressed = R.drawable.notification_bg_low_pressed;
    public static final int notification_bg_normal = R.drawable.notification_bg_normal;
    public static final int notification_bg_normal_pressed = R.drawable.notification_bg_normal_pressed;
    public static final int notification_icon_background = R.drawable.notification_icon_background;
    public static final int notification_template_icon_bg = R.drawable.notification_template_icon_bg;
    public static final int notification_template_icon_low_bg = R.drawable.notification_template_icon_low_bg;
    public static final int notification_tile_bg = R.drawable.notification_tile_bg;
    public static final int notify_panel_notification_icon_bg = R.drawable.notify_panel_notification_icon_bg;
    /**
     * transparent_background ends the list, and new entries keep to name order.
     */
    public static final int transparent_background = R.drawable.transparent_background;
}
