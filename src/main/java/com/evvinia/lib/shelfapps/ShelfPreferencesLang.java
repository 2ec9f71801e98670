/*
 * Preference screen using PreferenceIds.preferences_lang; everything else is inherited from
 * ShelfPreferences.
 */
package com.evvinia.lib.shelfapps;

public class ShelfPreferencesLang extends ShelfPreferences {
	@Override
	protected int getContentLayoutId()
	{
		return PreferenceIds.preferences_lang;
	}
}
