package com.evvinia.lib.shelfapps;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.evvinia.lib.utility.ServerSession;

/**
 * The navigation drawer in the framework's own form: the entries of the menu activity_main_drawer
 * join the options menu of a screen that shows it (BaseShelfActivity.showDrawer), where the screen
 * checks or hides its own entry (selectDrawerItem, setMenuItemVisible). Each entry opens its screen
 * as the app opens it elsewhere.
 */
public class ShelfDrawer {

	/**
	 * Adds the drawer's entries to menu, the screen's options menu. Called while the screen is
	 * created (menu null), it has that menu built again, so a screen that turned showDrawer on after
	 * its base onCreate gets them.
	 */
	public static void setup(final Activity activity, ServerSession session, Menu menu) {
		if (menu == null) {
			activity.invalidateOptionsMenu();
			return;
		}
		activity.getMenuInflater().inflate(ResourceIds.activity_main_drawer, menu);
		MenuItem.OnMenuItemClickListener open = new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				int itemId = item.getItemId();
				if (itemId == R.id.menu_drawer_home) {
					return ((BaseShelfActivity) activity).onHomeSelected();
				} else if (itemId == R.id.menu_drawer_shelf) {
					BaseShelfActivity.openScreen(activity, ShelfList.class);
				} else if (itemId == R.id.menu_drawer_search) {
					BaseShelfActivity.openScreen(activity, ShelfItemSearch.class);
				} else {
					activity.startActivityForResult(new Intent(activity, ShelfShare.class), 10104);
				}
				return true;
			}
		};
		menu.findItem(R.id.menu_drawer_home).setOnMenuItemClickListener(open);
		menu.findItem(R.id.menu_drawer_shelf).setOnMenuItemClickListener(open);
		menu.findItem(R.id.menu_drawer_search).setOnMenuItemClickListener(open);
		menu.findItem(R.id.menu_drawer_connect).setOnMenuItemClickListener(open);
	}
}
