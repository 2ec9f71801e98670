/*
 * Holds a count, title and sort index; the constructor does not store its code argument.
 */
package com.evvinia.lib.shelfapps;

public class ItemInfo {
	public int count = 0;
	public String title = "";
	public int sortIndex = -2;
	public ItemInfo(long code) {
	}
}
