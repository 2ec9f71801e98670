package com.evvinia.lib.shelfapps;

import com.evvinia.lib.centraldata.AppPrefs;

/** Which code check the scanning settings offer: ISBN on book shelves (type 1), UPC on the others. */
public final class ForcedCodes {
	private ForcedCodes() { }

	public static boolean isIsbnForced() {
		return AppPrefs.shelfType == 1;
	}

	public static boolean isUpcForced() {
		return AppPrefs.shelfType != 1;
	}
}
