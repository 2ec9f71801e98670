/*
 * Preference screen using PreferenceIds.preferences_scanning; everything else is inherited from
 * ShelfPreferences.
 */
package com.evvinia.lib.shelfapps;

public class ShelfPreferencesScanning extends ShelfPreferences {
	@Override
	protected int getContentLayoutId()
	{
		return PreferenceIds.preferences_scanning;
	}
}
