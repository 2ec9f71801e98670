/*
 * Search screen without a drawer: drawerEnabled is cleared before super.onCreate reads it.
 */
package com.evvinia.lib.shelfapps;

import android.os.Bundle;

public class ShelfItemSearchPopup extends ShelfItemSearch {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		drawerEnabled=false;
		super.onCreate(savedInstanceState);
	}
}
