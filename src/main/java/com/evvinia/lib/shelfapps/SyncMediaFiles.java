package com.evvinia.lib.shelfapps;

import android.app.Activity;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Bundle;

import com.evvinia.lib.utility.FileCache;

import java.io.File;

/**
 * Media sync (ShelfDialogs.startMediaSync): hands the files of the folder in extra "search_text" to
 * the media scanner, so the gallery shows or drops the item images, then returns RESULT_OK.
 */
public class SyncMediaFiles extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String folder = getIntent().getStringExtra("search_text");
		if (folder != null) scanFolder(this, folder);
		setResult(RESULT_OK);
		finish();
	}

	/** Hands the files of the folder (not its sub-folders) to the media scanner. */
	public static void scanFolder(Context context, String folder) {
		String[] names = FileCache.listFiles(folder);
		if (names.length == 0) return;
		String[] paths = new String[names.length];
		for (int i = 0; i < names.length; i++) paths[i] = new File(folder, names[i]).getPath();
		MediaScannerConnection.scanFile(context, paths, null, null);
	}
}
