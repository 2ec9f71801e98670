package com.evvinia.lib.shelfapps;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.evvinia.lib.utility.ContextHolder;
import com.evvinia.lib.utility.Language;
import com.evvinia.lib.utility.Logger;
import com.evvinia.lib.utility.PathUtils;
import com.evvinia.lib.utility.StringUtils;
import com.evvinia.lib.utility.SyncCallback;

/**
 * Barcode scans and the items they add. A scan is started for a request code; its result comes
 * back to the screen's handler as 10172 with that request code as id and the code as text.
 */
public class ItemActions {

	/** Opens the scanner chosen in the settings (AppInit.selectScannerApp). */
	public static void startScan(Activity activity, int requestCode) {
		Intent intent = new Intent(PathUtils.scannerFlags == 1 ? "com.visionsmarts.pic2shop.SCAN" : "com.google.zxing.client.android.SCAN");
		if (activity.getPackageName().equals(PathUtils.scannerPackage) && PathUtils.scannerActivity != null) {
			intent.setClass(activity, PathUtils.scannerActivity);
		} else if (!StringUtils.isEmpty(PathUtils.scannerPackage)) {
			intent.setPackage(PathUtils.scannerPackage);
		}
		if (PathUtils.scannerMode == 1) intent.putExtra("SCAN_MODE", "PRODUCT_MODE");
		if (PathUtils.scannerMode == 2) intent.putExtra("SCAN_FORMATS", "EAN_13");
		try {
			activity.startActivityForResult(intent, requestCode);
		} catch (Exception e) {
			Logger.showToastForText(activity, Language.getTranslation(activity, ShelfAppResourceIds.error_no_launch) + ": " + e.getMessage());
		}
	}

	/**
	 * A scan result kept over a re-creation of the screen: it answers to the new screen's handler
	 * and is sent again there.
	 */
	public static SyncCallback restoreScan(Activity activity, Handler handler, SyncCallback pending) {
		if (pending != null) {
			pending.handler = handler;
			pending.finish();
		}
		return pending;
	}

	/** Sends the scanned code (10172); a cancelled scan sends nothing and gives null. */
	public static SyncCallback handleScanResult(Activity activity, Handler handler, int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK || data == null) {
			return null;
		}
		String code = data.getStringExtra(PathUtils.scannerFlags == 1 ? "BARCODE" : "SCAN_RESULT");
		SyncCallback callback = new SyncCallback(requestCode, 10172, code == null ? "" : code.trim(), handler);
		callback.finish();
		return callback;
	}

	/**
	 * 1 when the scanned code cannot be used and the scan should run again (no code, or not an
	 * ISBN while only ISBNs are accepted), else 0.
	 */
	public static int getScanState(Activity activity, SyncCallback callback, boolean showMessage) {
		String code = callback.text;
		int message = 0;
		if (code == null || code.length() == 0) {
			message = ShelfAppResourceIds.msg_invalid_code_scanned;
		} else if (AppInit.forceIsbn && (StringUtils.isInvalidIsbn(code) || !StringUtils.isCode(code))) {
			message = ShelfAppResourceIds.msg_isbn_not_scanned;
		}
		if (message == 0) {
			return 0;
		}
		if (showMessage) {
			Logger.showToastForResource(activity, message);
		}
		return 1;
	}

	/**
	 * Adds one item for a scanned code in the background. Mode 0 skips a code the collection already
	 * holds.
	 */
	public static void addScannedItem(final ContextHolder holder, final Activity activity, final ImageLoader imageLoader, final int mode, final String code, final String shelf) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (mode == 0 && ShelfDialogs.lookupItemId(activity.getContentResolver(), code, false, AppInit.scanDuplicates, "") > 0) {
						Logger.showToastForText(activity, Language.getTranslation(activity, ShelfAppResourceIds.dlg_multi_scan_exists) + " " + code);
						return;
					}
					long itemId = insertItem(activity, code, shelf);
					lookupItem(holder, activity, imageLoader, itemId, code);
					Logger.showToastForText(activity, Language.getTranslation(activity, ShelfAppResourceIds.dlg_multi_scan_add) + " " + code);
				} catch (Exception e) {
					Logger.showToastForText(activity, Language.getTranslation(activity, ShelfAppResourceIds.dlg_multi_scan_add_failed) + " " + code);
				}
			}
		}, "Add scanned item").start();
	}

	/** Adds an item with the typed code and gives its id; its details are looked up in the background. */
	public static long addItemByCode(final ContextHolder holder, final Activity activity, final ImageLoader imageLoader, final String code, String shelf) {
		final long itemId = insertItem(activity, code, shelf);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					lookupItem(holder, activity, imageLoader, itemId, code);
				} catch (Exception e) {
					Logger.logDebug("ADD ITEM", "lookup failed: " + e.getMessage());
				}
			}
		}, "Look up new item").start();
		return itemId;
	}

	private static long insertItem(Activity activity, String code, String shelf) {
		ContentValues values = new ContentValues();
		values.put("_title", code);
		values.put(ColumnNames.columnName(11, 1), code);
		values.put(ColumnNames.columnName(1, 1), shelf == null ? "" : shelf);
		Uri uri = activity.getContentResolver().insert(ShelfContentProvider.itemUri, values);
		return ContentUris.parseId(uri);
	}

	private static void lookupItem(ContextHolder holder, Activity activity, ImageLoader imageLoader, long itemId, String code) throws Exception {
		Uri item = ContentUris.withAppendedId(ShelfContentProvider.itemUri, itemId);
		ShelfDialogs.saveItemFields(activity, imageLoader, code, null, item, true, new SyncCallback(0, 0, code, null), false, itemId, false, holder.session);
	}
}
