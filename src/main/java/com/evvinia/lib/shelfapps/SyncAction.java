package com.evvinia.lib.shelfapps;

/**
 * One pair of a local and a remote item to sync (ShelfSyncManager.resolveSyncActions). type
 * compares the data (1 nothing, 2 remote only, 3 local only, 4 same, 5 local newer, 6 remote
 * newer), actionCode the images the same way; primaryCode (data) and secondaryCode (image) say
 * what to do: 10 nothing, 11 update local, 12 update remote, 13 delete local, 14 delete remote.
 */
public class SyncAction {
	public ShelfItem local = null;
	public ShelfItem remote = null;
	public int type = 0;
	public int actionCode = 0;
	public int primaryCode = 10;
	public int secondaryCode = 10;
	public String detail = "";

	/** The item as the user knows it: its title, else its code, else its id. */
	public String describe() {
		ShelfItem item = local != null ? local : remote;
		if (item == null) {
			return "";
		}
		if (item.title != null && item.title.length() > 0) {
			return item.title;
		}
		if (item.code != null && item.code.length() > 0) {
			return item.code;
		}
		return "#" + item.id;
	}

	public String toLogString() {
		return describe() + " type=" + type + " action=" + actionCode + " codes=" + primaryCode + "/" + secondaryCode
				+ " local=" + logItem(local) + " remote=" + logItem(remote);
	}

	private static String logItem(ShelfItem item) {
		if (item == null) {
			return "-";
		}
		return item.id + "," + item.modified + "," + item.timestamp + "," + item.flags;
	}
}
