/*
 * Hands the connectivity preferences XML resource id to the inherited ShelfPreferences behaviour.
 */
package com.evvinia.lib.shelfapps;

public class ShelfPreferencesConnectivity extends ShelfPreferences {


    @Override
    protected int getContentLayoutId() {
        return R.xml.preferences_connectivity;
    }

}
