/*
 * Hands the search preferences XML resource id to the inherited ShelfPreferences behaviour.
 */
package com.evvinia.lib.shelfapps;

public class ShelfPreferencesSearch extends ShelfPreferences {
    @Override
    protected int getContentLayoutId() {
        return R.xml.preferences_search;
    }
}
