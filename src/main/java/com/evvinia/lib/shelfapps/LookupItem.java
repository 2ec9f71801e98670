package com.evvinia.lib.shelfapps;

import android.view.View;

/** One row of a find-and-add result list (ShelfLookupAdapter). */
public class LookupItem {
	public int index = 0;
	public String title = "", subtitle = "", code = "", imageUrl = "", contributor = "";
	public boolean hasImage = false, exists = false, checked = false, titleMatched = false, selected = false;
	public int ownedCount = 0;
	/** The list row that shows this item, while one does. */
	public View rowView = null;

	/** True when the item is already in the collection. */
	public boolean isAvailable() {
		return exists;
	}
}
