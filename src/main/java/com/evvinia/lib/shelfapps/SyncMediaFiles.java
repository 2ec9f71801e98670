package com.evvinia.lib.shelfapps;

import android.app.Activity;
import android.media.MediaScannerConnection;
import android.os.Bundle;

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
		File[] files = folder == null ? null : new File(folder).listFiles();
		if (files != null && files.length > 0) {
			String[] paths = new String[files.length];
			for (int i = 0; i < files.length; i++) paths[i] = files[i].getAbsolutePath();
			MediaScannerConnection.scanFile(this, paths, null, null);
		}
		setResult(RESULT_OK);
		finish();
	}
}
