package com.evvinia.lib.shelfapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;

/**
 * Two instances of the program link over TCP on 127.0.0.1: this one starts a second process (the
 * same test with peer.out set) that waits, connects to it by typed address, syncs items both
 * ways with images, backs up to the other and restores from it, through ConnectDevices and
 * ConnectManager's own requests and answers.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceLinkTest {
	private ConnectDevices screen;

	@Test
	public void itemsSyncBothWaysBetweenTwoInstances() throws Exception {
		String out = System.getProperty("peer.out");
		if (out != null) {
			serve(new File(out));
			return;
		}
		File peerOut = File.createTempFile("peer", ".txt");
		peerOut.delete();
		Process peer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dpeer.out=" + peerOut,
				"-Drobolectric.usePreinstrumentedJars=false", "-cp", System.getProperty("java.class.path"),
				"org.junit.runner.JUnitCore", DeviceLinkTest.class.getName()).inheritIO().start();
		try {
			open("Dune", "111");
			((EditText) screen.findViewById(R.id.txt_connect_address)).setText("127.0.0.1:" + app.bluetooth.ConnectManager.getPort());
			for (int i = 0; i < 30 && app.bluetooth.ConnectManager.stage != 10; i++) {
				screen.connect_address_clicked(null); // until the other process waits
				waitFor(() -> app.bluetooth.ConnectManager.stage == 10, 3);
			}
			waitFor(() -> false, 1);
			act(() -> screen.connect_copy_sync_clicked(null));
			assertTrue(items(), items().contains("Emma[11]"));
			assertTrue(waitFor(() -> peerOut.exists(), 30));
			String theirs = new String(Files.readAllBytes(peerOut.toPath()), "UTF-8");
			assertTrue(theirs, theirs.contains("Dune[11]") && theirs.contains("Emma[11]"));

			// backup to the other phone, delete Emma here, then restore from the other phone
			act(() -> screen.connect_backup_clicked(null));
			RuntimeEnvironment.getApplication().getContentResolver().delete(ShelfContentProvider.itemUri, "_title=?", new String[] { "Emma" });
			act(() -> {
				screen.connect_restore_clicked(null);
				screen.dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			});
			assertTrue(items(), items().contains("Emma[11]"));
		} finally {
			peer.destroy();
			peerOut.delete();
		}
	}

	/** The other instance: waits, and once the sync has finished writes down what it holds. */
	private void serve(File out) throws Exception {
		open("Emma", "222");
		((EditText) screen.findViewById(R.id.txt_connect_address)).setText("127.0.0.1");
		screen.connect_wait_clicked(null);
		waitFor(() -> ConnectManager.actionState == 2, 120);
		Files.write(out.toPath(), items().getBytes("UTF-8"));
		waitFor(() -> false, 120); // keeps serving the backup and the restore until the test ends
	}

	/**
	 * Runs one action from the screen and waits until it has finished without an error, then pauses as a user
	 * does before the next click (the action's thread still closes its session after reporting the finish).
	 */
	private void act(Runnable click) throws Exception {
		ConnectManager.reset();
		click.run();
		assertTrue(waitFor(() -> ConnectManager.subState == 2 || ConnectManager.subState == 3, 60));
		assertEquals(String.valueOf(app.bluetooth.ConnectManager.lastError), 2, ConnectManager.subState);
		waitFor(() -> false, 1);
	}

	private void open(String title, String code) throws Exception {
		Robolectric.setupContentProvider(ShelfContentProvider.class, "com.evvinia.lib.shelfapps.provider");
		// the settings file a backup copies, saved as a user's settings are (earlier tests in this JVM already ran the start-up)
		AppInit.getPreferences(RuntimeEnvironment.getApplication()).edit().putInt("pref_backup_interval", 7).commit();
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues v = new ContentValues();
		v.put("_title", title);
		v.put(ColumnNames.columnName(11, 1), code);
		long id = ContentUris.parseId(cr.insert(ShelfContentProvider.itemUri, v));
		File image = new File(ShelfStorage.getDefaultFolder(), id + ".jpg");
		image.getParentFile().mkdirs();
		Files.write(image.toPath(), ("jpg of " + title).getBytes("UTF-8"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConnectDevices.class).putExtra("method", 1);
		screen = Robolectric.buildActivity(ConnectDevices.class, intent).setup().get();
	}

	/** Titles, each with its image size in brackets. */
	private static String items() {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ShelfContentProvider.itemUri, null, null, null, null);
		String s = "";
		while (c.moveToNext()) {
			File image = new File(ShelfStorage.getDefaultFolder(), c.getLong(c.getColumnIndex("_id")) + ".jpg");
			s += c.getString(c.getColumnIndex("_title")) + (image.exists() ? "[" + image.length() + "]" : "") + ";";
		}
		c.close();
		return s;
	}

	/** Runs the main looper's messages as they come (as a phone's main thread does) until the condition holds. */
	private static boolean waitFor(Callable<Boolean> condition, int seconds) throws Exception {
		ShadowPausedLooper main = Shadow.extract(Looper.getMainLooper());
		for (long end = System.currentTimeMillis() + seconds * 1000L; !condition.call() && System.currentTimeMillis() < end;) {
			main.idle();
			main.poll(25);
		}
		return condition.call();
	}
}
