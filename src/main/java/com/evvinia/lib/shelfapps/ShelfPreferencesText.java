/*
 * Hands the text preferences XML resource id to the inherited ShelfPreferences behaviour.
 */
package com.evvinia.lib.shelfapps;

public class ShelfPreferencesText extends ShelfPreferences {
    @Override
    protected int getContentLayoutId() {
        return R.xml.preferences_text;
    }

}
