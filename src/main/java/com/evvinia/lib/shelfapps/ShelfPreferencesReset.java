/*
 * Preference screen using PreferenceIds.preferences_reset; everything else is inherited from
 * ShelfPreferences.
 */
package com.evvinia.lib.shelfapps;

public class ShelfPreferencesReset extends ShelfPreferences {
	@Override
	protected int getContentLayoutId()
	{
		return PreferenceIds.preferences_reset;
	}
}
