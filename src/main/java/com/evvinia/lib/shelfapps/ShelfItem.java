package com.evvinia.lib.shelfapps;

/**
 * One item as the item sync sees it (ShelfSyncManager, CloudSync2, ConnectManager): its id, the
 * modified date and flags of its data (flags 1 = deleted), its code, shelf and title, and the
 * image time in ms (timestamp, negative = image deleted; originalTimestamp = the file time).
 */
public class ShelfItem {
	public long id = 0;
	public String modified = "";
	public String code = "";
	public String shelf = "";
	public String title = "";
	public long timestamp = 0;
	public long originalTimestamp = 0;
	public int flags = 0;
}
