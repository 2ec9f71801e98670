/*
 * Preference screen using PreferenceIds.preferences_fields; everything else is inherited from
 * ShelfPreferences.
 */
package com.evvinia.lib.shelfapps;

public class ShelfPreferencesFields extends ShelfPreferences {
	@Override
	protected int getContentLayoutId()
	{
		return PreferenceIds.preferences_fields;
	}
}
