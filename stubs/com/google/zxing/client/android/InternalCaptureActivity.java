package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the ZXing barcode scanner screen (a camera device, not available here). It shows
 * nothing and ends as cancelled; a scan's result reaches the app through onActivityResult
 * (extra SCAN_RESULT), which a test delivers itself.
 */
public class InternalCaptureActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
	}
}
