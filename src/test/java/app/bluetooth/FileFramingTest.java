package app.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A file sent by ProtocolConnection's sender is read back by its receiver under its own name and size. */
@RunWith(RobolectricTestRunner.class)
public class FileFramingTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Hands every line it would write straight to the peer's line handler. */
	static class Wired extends ProtocolConnection {
		Wired peer;

		Wired() {
			super(null);
			running = true;
		}

		@Override
		protected synchronized void sendLine(String line) throws Exception {
			peer.dispatchLine(line);
		}

		protected boolean connect() { return true; }
		protected boolean acceptConnection() { return true; }
		protected void onConnected() {}
		protected void onClosed() {}
		protected void closeConnection() {}
		protected boolean checkReady() { return true; }
		protected boolean isConnected() { return true; }
		protected boolean shouldReconnect() { return false; }
		protected InputStream openInputStream() { return null; }
		protected OutputStream openOutputStream() { return null; }
		public String getDeviceName() { return "a"; }
		public String getRemoteName() { return "b"; }
		protected void onStopped() {}
	}

	@Test
	public void fileRoundTripThroughSenderAndReceiver() throws Exception {
		ProtocolConnection.rootPath = tmp.newFolder("sync").getPath();
		ProtocolConnection.subPath = "";
		Wired sender = new Wired(), receiver = new Wired();
		sender.peer = receiver;
		receiver.peer = sender;

		byte[] data = new byte[5000]; // three chunks of at most 2048 bytes
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		File source = tmp.newFile("backup.db");
		Files.write(source.toPath(), data);
		source.setLastModified(1500000000000L);

		assertTrue(sender.sendFile(7, "backup.db", source.getPath(), false));
		File received = new File(ProtocolConnection.getBasePath(), "backup.db");
		assertArrayEquals(data, Files.readAllBytes(received.toPath()));
		assertEquals(1500000000000L, received.lastModified());

		sender.sendDeleteFile(7, "backup.db");
		assertFalse(received.exists());
	}
}
