/*
 * Holds the string resource ids of this package as constants, each equal to the R.string entry of
 * the same name. The ids feed Language.getTranslation or getString, which lowercase the resource
 * entry name, such as app_name, and return the loaded translation under that key, or else the
 * resource text.
 */
package com.evvinia.lib.utility;

public final class StringIds {
    public static final int app_description = R.string.app_description;
    public static final int app_name = R.string.app_name;
    /**
     * Ids become text only at lookup time, so a translation loaded later replaces the text on the
     * next lookup.
     */
    public static final int cancel = R.string.cancel;
    public static final int common_google_play_services_unknown_issue = R.string.common_google_play_services_unknown_issue;
    /**
     * The dlg_*, error_* and msg_* prefixes group dialog, error and message texts by name only;
     * nothing in the code treats a prefix specially.
     */
    public static final int dlg_email_dev_subject = R.string.dlg_email_dev_subject;
    public static final int dlg_email_dev_text = R.string.dlg_email_dev_text;
    public static final int dlg_email_select_app = R.string.dlg_email_select_app;
    public static final int dlg_prompt_noads = R.string.dlg_prompt_noads;
    public static final int dlg_prompt_noads_msg = R.string.dlg_prompt_noads_msg;
    public static final int dlg_prompt_not_ask = R.string.dlg_prompt_not_ask;
    public static final int dlg_theme_changed = R.string.dlg_theme_changed;
    public static final int dlg_theme_title = R.string.dlg_theme_title;
    public static final int error_async = R.string.error_async;
    public static final int error_clip = R.string.error_clip;
    public static final int error_data = R.string.error_data;
    public static final int error_invalid_key = R.string.error_invalid_key;
    public static final int error_no_connection = R.string.error_no_connection;
    public static final int error_no_key = R.string.error_no_key;
    public static final int error_no_launch = R.string.error_no_launch;
    public static final int msg_advanced_key_ok = R.string.msg_advanced_key_ok;
    public static final int msg_advert_prompt = R.string.msg_advert_prompt;
    public static final int no = R.string.no;
    public static final int ok = R.string.ok;
    public static final int save = R.string.save;
    public static final int status_bar_notification_info_overflow = R.string.status_bar_notification_info_overflow;
    public static final int textcolorpicker_back = R.string.textcolorpicker_back;
    public static final int textcolorpicker_fore = R.string.textcolorpicker_fore;
    public static final int textcolorpicker_reset = R.string.textcolorpicker_reset;
    public static final int textcolorpicker_text = R.string.textcolorpicker_text;
    public static final int txt_none = R.string.txt_none;
    public static final int yes = R.string.yes;
}
