package app.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evvinia.lib.utility.SyncCallback;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Two ends of the Wi-Fi link on 127.0.0.1: ConnectManager waits (STAGE_SERVING), a SocketConnection
 * as ConnectManager makes it for a typed address connects, runs the echo check, files move both ways in
 * chunks with their dates, and a file is deleted on the other end.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiLinkTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final ArrayList<String> heard = new ArrayList<String>();
	private SocketConnection client;

	@After
	public void tearDown() throws Exception {
		if (client != null) {
			client.stop(true);
		}
		ConnectManager.changeStage(ConnectManager.STAGE_INITIAL, true);
	}

	/** A main-thread handler that hands the link's callbacks with this code to take. */
	private static Handler on(int code, Consumer<SyncCallback> take) {
		return new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				SyncCallback cb = (SyncCallback) msg.obj;
				if (cb.code == code) {
					take.accept(cb);
				}
			}
		};
	}

	/** ConnectManager waits for a peer on 127.0.0.1 at the port for this offset. */
	private void serve(int offset) throws Exception {
		ConnectManager.start(null, offset);
		ConnectManager.setRootFolder(tmp.newFolder("sync").getPath());
		ConnectManager.method = 1;
		ConnectManager.explicitAddress = "127.0.0.1";
		ConnectManager.changeStage(ConnectManager.STAGE_SERVING, true);
	}

	/** Waiting again (Wait tapped twice, or the retry after a broken link) leaves the link waiting. */
	@Test
	public void waitingAgainKeepsWaiting() throws Exception {
		serve(39);
		Thread.sleep(500);
		ConnectManager.changeStage(ConnectManager.STAGE_SERVING, true);
		for (int i = 0; i < 10; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(ConnectManager.STAGE_SERVING, ConnectManager.stage);
	}

	@Test
	public void aFullScanOfATypedAddressFindsTheWaitingEnd() throws Exception {
		serve(38);
		ArrayList<Object> found = new ArrayList<Object>();
		// the found list as each answer comes in (the scan's end report may go out before the last answer is in)
		Handler handler = on(14020, cb -> found.add(cb.data));
		Thread.sleep(1000);
		// as ConnectManager scans a typed address: the full scan, which also tries the set port
		client = new SocketConnection(handler, "127.0.0.1", ConnectManager.getPort());
		client.quickScan = false;
		assertTrue(client.startDeviceScan());
		waitFor(() -> found.size() > 0);
		assertEquals(1, ((ArrayList<?>) found.get(0)).size());
	}

	@Test
	public void lineMessageAndFileCrossTheLink() throws Exception {
		serve(37);

		Handler handler = on(14006, cb -> heard.add(cb.text));
		// a client tries once: as a user does, try again while the waiting end is not yet listening
		for (int i = 0; i < 20 && (client == null || client.thread == null && !client.isRunning()); i++) {
			client = new SocketConnection(handler, "127.0.0.1", ConnectManager.getPort());
			client.start();
			Thread.sleep(300);
		}
		waitFor(() -> client.isRunning() && ConnectManager.isConnected());

		// the echo check: the waiting side answers with its address and checks back
		assertTrue(client.sendMessage("Connect-Echo", null));
		waitFor(() -> heard.size() >= 2);
		assertTrue(heard.get(0), heard.get(0).startsWith("Connect-Respond127.0.0.1:" + ConnectManager.getPort() + ":"));
		assertEquals("Connect-Echo", heard.get(1));
		client.sendMessage("Connect-Respond" + client.getHandshakeId(), null);
		waitFor(() -> ConnectManager.stage == ConnectManager.STAGE_CONFIRMED);

		byte[] data = new byte[5000]; // three chunks of at most 2048 bytes
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		File source = tmp.newFile("out.db");
		Files.write(source.toPath(), data);
		source.setLastModified(1500000000000L);
		assertTrue(client.sendFile(0, "in.db", source.getPath(), false));
		File received = new File(ConnectManager.getFolderName(), "in.db");
		assertArrayEquals(data, Files.readAllBytes(received.toPath()));
		assertEquals(1500000000000L, received.lastModified());
		assertTrue(ConnectManager.requestFile("back.db", source.getPath(), false));
		assertTrue(new File(ConnectManager.getFolderName(), "back.db").length() == source.length());

		client.sendDeleteFile(0, "in.db");
		waitFor(() -> !received.exists());
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 800 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertTrue(condition.call());
	}
}
