/*
 * Exposes the preference-screen, file-provider path and searchable XML resource ids from R.xml
 * under constant names, so other code can refer to these screens through this class. It holds only
 * static final ints and has no behaviour.
 */
package com.evvinia.lib.shelfapps;

public final class PreferenceIds {
	public static final int preferences = R.xml.preferences;
	public static final int preferences_advfields = R.xml.preferences_advfields;
	public static final int preferences_backup = R.xml.preferences_backup;
	public static final int preferences_fields = R.xml.preferences_fields;
	public static final int preferences_iap = R.xml.preferences_iap;
	public static final int preferences_lang = R.xml.preferences_lang;
	public static final int preferences_misc = R.xml.preferences_misc;
	public static final int preferences_reset = R.xml.preferences_reset;
	public static final int preferences_scanning = R.xml.preferences_scanning;
	public static final int preferences_ui = R.xml.preferences_ui;
	public static final int preferences_user = R.xml.preferences_user;
	
	public static final int provider_paths = R.xml.provider_paths;
   public static final int searchable = R.xml.searchable;
}
