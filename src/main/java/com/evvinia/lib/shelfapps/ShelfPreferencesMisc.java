/*
 * Preference screen using PreferenceIds.preferences_misc; everything else is inherited from
 * ShelfPreferences.
 */
package com.evvinia.lib.shelfapps;

public class ShelfPreferencesMisc extends ShelfPreferences {
	@Override
	protected int getContentLayoutId()
	{
		return PreferenceIds.preferences_misc;
	}
}
