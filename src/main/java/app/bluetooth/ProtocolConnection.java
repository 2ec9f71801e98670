/*
 * Runs a line-based text protocol over input and output streams that subclasses open. Every line
 * begins with a bracketed marker, and byte payloads travel as hex-encoded chunks. start() launches
 * a worker that runs runLoop: it connects, accepts, builds the reader and writer once the
 * transport is ready, then polls lines and routes each one through dispatchLine. Outgoing lines
 * from any thread pass through the synchronized sendLine. Transfer counters, the buffer and the
 * pending path are shared under dataLock and reset between transfers. receiveFile turns on
 * recording so that dispatched lines are queued for waitForMessage, and sendFileNow waits for the
 * peer's size reply in remoteFileSize.
 */
package app.bluetooth;

import android.os.Handler;
import android.os.Looper;

import com.evvinia.lib.utility.FileCache;
import com.evvinia.lib.utility.HexEncoder;
import com.evvinia.lib.utility.Logger;
import com.evvinia.lib.utility.SyncCallback;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;

/**
 * Shared protocol state, handshake, file transfer, and worker lifecycle for networking.
 * Transport-specific connection steps are provided by subclasses.
 */
public abstract class ProtocolConnection {

	/**
	 * getBasePath combines rootPath and subPath into the directory used for every file that is
	 * received, served or deleted.
	 */
	public static String rootPath = "";
	public static String subPath = "";
	public static int instanceId = -1;

	public static boolean verbose = false;

	/**
	 * Checked by the send loop, waitForMessage and waitForFileSize to cut work short; each send or
	 * receive clears it when it starts.
	 */
	public boolean aborted = false;
	protected volatile Handler callbackHandler = null;

	/**
	 * Holds an in-memory payload between its start line and its end line; expectedBytes is the
	 * announced total and remainingBytes drops by each chunk's size.
	 */
	protected byte[] dataBuffer;
	protected long expectedBytes;
	protected long remainingBytes;

	protected BufferedReader reader = null;
	protected BufferedWriter writer = null;

	protected String logPrefix = "Base";
	protected boolean running = false;
	protected boolean stopRequested = false;
	/**
	 * handleFileEnd sets this to the finished file's path, and waitForFileSize treats a non-empty
	 * value as success; receiveFile clears it first.
	 */
	protected String lastReceivedFile = "";
	/**
	 * Full path of the file being appended to; while it is empty, incoming file chunks are
	 * rejected.
	 */
	protected String pendingFilePath = "";
	/**
	 * Set by a ping line or a broken-pipe send failure, it ends the inner read loop for the
	 * current connection.
	 */
	protected boolean disconnected = false;
	/**
	 * Stays -1 until the peer answers a finished send; the reader thread writes it and the sending
	 * thread polls it, hence volatile.
	 */
	protected volatile long remoteFileSize = -1;
	/**
	 * Counts consecutive failures in the read loop; pollLine resets it after each line is
	 * dispatched, and more than 10 failures send a stop line.
	 */
	protected int errorCount = 0;

	protected Thread thread = null;

	/**
	 * dataLock guards the transfer counters, buffer and path; messageLock guards the recording
	 * flag and queue.
	 */
	private final Object dataLock = new Object();
	private boolean collectingMessages = false;
	private final Object messageLock = new Object();
	private java.util.ArrayList<String> messageQueue = new java.util.ArrayList<String>();

	public ProtocolConnection(Handler handler) {
		setCallbackHandler(handler);
	}

	/**
	 * connect runs once before the loop; acceptConnection runs before each connection, and a false
	 * result ends the loop.
	 */
	protected abstract boolean connect() throws Exception;

	protected abstract boolean acceptConnection() throws Exception;

	protected abstract void onConnected();

	protected abstract void onClosed();

	protected abstract void closeConnection();

	protected abstract boolean checkReady();

	protected abstract boolean isConnected();

	protected abstract boolean shouldReconnect();

	/**
	 * Runs before the built-in markers; returning true claims the line, and a claimed line is
	 * never queued for waitForMessage.
	 */
	protected boolean handleExtraLine(String line) {
		return false;
	}

	/**
	 * Lets a subclass suppress chosen callback codes before notifyCallback builds anything.
	 */
	protected boolean shouldSkipCallback(int type) {
		return false;
	}

	protected abstract InputStream openInputStream() throws Exception;

	protected abstract OutputStream openOutputStream() throws Exception;

	public abstract String getDeviceName();

	public abstract String getRemoteName();

	protected abstract void onStopped();

	protected void onAck(String message) {
		// optional transport hook
	}

	/**
	 * Guarantees a trailing separator: rootPath "/data" with subPath "in" gives "/data/in/", and
	 * an empty subPath gives "/data/".
	 */
	public static String getBasePath() {
		String path = rootPath;
		if (!path.endsWith(File.separator)) {
			path += File.separator;
		}
		if (subPath != null && subPath.length() > 0) {
			path += subPath;
		}
		if (!path.endsWith(File.separator)) {
			path += File.separator;
		}
		return path;
	}

	/**
	 * Waits up to scanWindow seconds for a queued start line, then for the matching end line. A
	 * stalled transfer ends the wait, and the announced size is returned only when a file was
	 * actually recorded.
	 */
	private long waitForFileSize() throws Exception {
		String fileName = waitForMessage("[*[fst]*]", true, NetConstants.scanWindow);
		Logger.logDebug("Networking", "wait for file name: " + fileName);
		if (fileName.length() != 0 && !aborted) {
			// the size announced by this file's start: size[!]name[!]extra[!]0 (the end may already have cleared the state)
			long expectedBytes = Long.parseLong(fileName.substring(9, fileName.indexOf("[!]")));
			// Tracks remainingBytes between waits: any change resets the counter, and after 11
			// consecutive unchanged waits the method gives up with -1.
			long lastRemaining = -1L;
			int stalledRetries = 0;
			while (!this.aborted && this.isRunning()) {
				if (waitForMessage("[*[feo]*]", true, NetConstants.scanWindow).length() > 0) {
					if (lastReceivedFile.length() != 0) {
						Logger.logDebug("Networking", "saved file: " + lastReceivedFile + "=" + expectedBytes);
						return expectedBytes;
					}
					break;
				}
				long remaining = this.remainingBytes;
				if (lastRemaining != remaining) {
					lastRemaining = remaining;
					stalledRetries = 0;
					continue;
				}
				stalledRetries++;
				if (stalledRetries <= 10) {
					continue;
				}
				break;
			}

			Logger.logDebug("Networking", "wait for file name failed: " + stalledRetries);
			return -1L;
		}
		return -1;
	}

	/**
	 * The running check only returns early once runLoop has accepted a connection; otherwise a new
	 * worker thread runs runLoop.
	 */
	public void start() {

		if (this.running) {
			return; // don't start double process for active connection
		}

		stopRequested = false;

		thread = new Thread(new Runnable() {
			public void run() {
				runLoop();
			}
		});
		thread.start();
	}

	/**
	 * Worker body: one outer pass per accepted connection, with an inner read loop until stop,
	 * disconnect, not-ready or the error limit.
	 */
	protected void runLoop() {

		if (this.running) {
			return;
		}

		try {
			// Looper.prepare throws if the thread already has a Looper; that case is ignored so
			// the loop still runs.
			Looper.prepare();
		} catch (Exception e) {
		}

		try {
			resetTransfer();

			notifyCallback(14002, null, null);

			this.connect();

			// stopRequested is checked before each accept, so a stop ends the loop without waiting
			// for another peer.
			while (!stopRequested && acceptConnection()) {
				boolean first = true;

				this.running = true;

				try {

					// short pause before reading
					Thread.sleep(100);

					this.disconnected = false;

					while (this.running && !stopRequested && !disconnected) {

						try {

							if (!checkReady()) {
								break;
							}

							// An exception thrown here lands in the per-line handler below, so
							// stream creation is retried on later passes while first stays true,
							// until the error limit.
							if (first) {
								try {
									this.createStreams();
								} catch (Exception e) {
									Logger.logDebug("Networking", "pipes not created");
									Thread.sleep(100);
									throw new Exception("pipes not created");
								}

								onConnected();

								this.notifyCallback(14001, null, null);

								first = false;
							}

							// A null result means nothing was ready; the 200 ms sleep keeps the
							// loop from spinning.
							String message = pollLine();
							if (message == null) {
								Thread.sleep(200);
							}

						} catch (Exception e) {
							Logger.logDebug("Networking", this.logPrefix + " Process Line failed: " + e.toString());
							try {
								e.printStackTrace();
							} catch (Exception ee) {
							}

							errorCount++;

							if (errorCount > 10) {

								// too many failures: send Stop
								this.sendRaw("[*[stp]*]");
								break;
							}
						}
					}

				} catch (Exception e) {
					// error
					Logger.logDebug("Networking", this.logPrefix + " Connection Interrupted: " + e.getMessage());
					this.notifyCallback(14004, null, null);
					break;
				} finally {
					// Streams are closed and their fields nulled before the connection closes, so
					// the next connection gets fresh streams from createStreams.
					closeStreams();

					Logger.logDebug("Networking", this.logPrefix + " Disconnected");
					this.notifyCallback(14003, null, null);

					closeConnection();

					this.running = false;
				}

				// After a clean disconnect, the subclass decides whether to accept again.
				if (stopRequested || !shouldReconnect()) {
					break;
				}
			}

		} catch (Exception e) {
			Logger.logDebug("Networking", this.logPrefix + " Connect Error: " + e.getMessage());
			this.notifyCallback(14008, e.getMessage(), null);
		} finally {
			// Runs on every exit path, including connect failures; the thread field is cleared
			// last.
			this.onClosed();

			Logger.logDebug("Networking", this.logPrefix + " Released");
			this.notifyCallback(14013, null, null);

			this.thread = null;
		}
	}

	/**
	 * Opens only the missing side, so sendMessage can call it on every send; both use
	 * 8192-character buffers and the platform default charset.
	 */
	protected void createStreams() throws Exception {

		if (this.reader == null) {

			Reader reader = new InputStreamReader(openInputStream());

			this.reader = new BufferedReader(reader, 8192);
		}
		if (this.writer == null) {
			Writer writer = new OutputStreamWriter(openOutputStream());

			this.writer = new BufferedWriter(writer, 8192);
		}
	}

	/**
	 * Nulling the fields is what lets createStreams open new streams later; close failures are
	 * ignored.
	 */
	protected void closeStreams() {

		if (this.writer != null) {
			try {
				this.writer.close();
			} catch (IOException e) {
			}
			this.writer = null;
		}
		if (this.reader != null) {
			try {
				this.reader.close();
			} catch (IOException e) {
			}
			this.reader = null;
		}
	}

	/**
	 * Exceptions are logged and turned into false, so callers in the read loop and in stop never
	 * throw from here.
	 */
	protected boolean sendRaw(String raw) {

		try {

			Logger.logDebug("Networking", this.logPrefix + " Send raw  Msg: " + raw);
			this.sendLine(raw);

		} catch (Exception e) {
			Logger.logDebug("Networking", this.logPrefix + " Send Raw Error: " + e.getMessage());
			return false;
		}

		return true;
	}

	/**
	 * Creates streams if needed, then refuses unless the loop is running and connected. Text is
	 * sent first with the txt marker, then any bytes through sendData; a broken-pipe failure marks
	 * the connection disconnected.
	 */
	public boolean sendMessage(String message, byte[] data) {

		try {
			this.createStreams();

			if (stopRequested || !isRunning() || this.writer == null || !this.isConnected()) {
				return false;
			}

			if (message != null) {

				Logger.logDebug("Networking", this.logPrefix + " Send Msg: " + (message.length() > 300 ? message.substring(0, 300) + "..." : message));

				this.sendLine("[*[txt]*]" + message);
			}

			if (data != null) {
				this.sendData(data);
			}

		} catch (Exception e) {
			Logger.logDebug("Networking", this.logPrefix + " Send Message Error: " + e.getMessage());

			if (e.getMessage() != null && e.getMessage().toLowerCase().contains("broken pipe")) {
				this.disconnected = true;
			}
			return false;
		}

		return true;
	}

	public void setCallbackHandler(Handler h) {
		this.callbackHandler = h;
	}

	/**
	 * Does nothing without a handler or when the subclass skips the code; otherwise the code, text
	 * and data go into a SyncCallback and finish() hands them off.
	 */
	protected void notifyCallback(int type, String message, Object data) {

		if (this.callbackHandler == null) {
			return;
		}

		if (shouldSkipCallback(type)) {
			return;
		}

		SyncCallback sync = new SyncCallback(0, type, "", this.callbackHandler);
		try {
			sync.code = type;
			sync.text = message;
			sync.data = data;
			sync.finish();
		} catch (Exception e) {
			Logger.logDebug("Networking", this.logPrefix + " Make Callback Error: " + e.getMessage());
		}
	}

	public void disconnect() {
		this.closeConnection();
	}

	/**
	 * Marks the stop, tells the peer, and pauses 50 ms before closing streams; onStopped runs only
	 * when wait is true.
	 */
	public void stop(boolean wait) {

		stopRequested = true;

		this.sendStop();

		try {
			Thread.sleep(50);

			closeStreams();

			if (wait) {
				onStopped();
			}
		} catch (Exception e) {
		}
	}

	public boolean sendStop() {
		return sendRaw("[*[stp]*]");
	}

	/**
	 * Four colon-separated parts, sent back in reply to a ping line.
	 */
	public String getHandshakeId() {
		return getDeviceName() + ":" + getRemoteName() + ":" + NetworkInfo.getNetworkLabel() + ":" + instanceId;
	}

	public boolean isRunning() {
		return this.running;
	}

	public boolean isStopRequested() {
		return this.stopRequested;
	}

	/**
	 * Takes the whole line, so substring(9) skips the nine-character marker: "[*[dst]*]4096"
	 * allocates a 4096-byte buffer. A bad size returns false and leaves the state reset.
	 */
	private boolean handleDataStart(String message) {

		synchronized (this.dataLock) {

			if (this.remainingBytes > 0) {
				Logger.logDebug("Networking", this.logPrefix + " Data Start, but still expected data: " + this.remainingBytes);
			}
		}

		this.resetTransfer();

		int size;
		try {
			size = Integer.parseInt(message.substring(9));
		} catch (Exception e) {
			Logger.logDebug("Networking", this.logPrefix + " data start Error: " + e.getMessage());
			return false;
		}

		synchronized (this.dataLock) {
			this.dataBuffer = new byte[size];
			this.expectedBytes = size;
			this.remainingBytes = size;
		}

		return true;
	}

	/**
	 * Parses offset[!]size[!]hex: "0[!]3[!]414243" decodes to 3 bytes copied at offset 0. A
	 * decoded length that differs from size throws, and the read loop counts that as an error.
	 */
	private boolean handleDataBlock(String message) {

		int startPos = 0;
		int pos = message.indexOf("[!]");
		int offset = Integer.parseInt(message.substring(startPos, pos));
		startPos = pos + 3;

		pos = message.indexOf("[!]", startPos);
		int size = Integer.parseInt(message.substring(startPos, pos));
		startPos = pos + 3;

		// got transfer object
		String contents = message.substring(startPos);

		byte[] bytes = HexEncoder.decode(contents);

		if (bytes.length != size) {
			Logger.logDebug("Networking", this.logPrefix + " process Bytes length mismatch: " + bytes.length + " vs " + size);

			throw new ArrayIndexOutOfBoundsException("bytes length mismatch: " + bytes.length + " vs " + size);
		}

		NetworkInfo.copyBytes(bytes, this.dataBuffer, offset, size);

		this.remainingBytes -= size;

		return true;
	}

	/**
	 * Sends the assembled buffer to the handler even if bytes are missing; clearState(false) then
	 * resets the counters and path but keeps dataBuffer assigned.
	 */
	protected boolean deliverBytes() {

		try {
			synchronized (this.dataLock) {

				if (this.remainingBytes > 0) {
					Logger.logDebug("Networking", this.logPrefix + " Get Bytes still expected data: " + this.remainingBytes);
				}
			}

			this.notifyCallback(14007, null, this.dataBuffer);

		} catch (Exception e) {
			Logger.logDebug("Networking", this.logPrefix + " Get Bytes Error: " + e.getMessage());
			return false;
		} finally {
			clearState(false);
		}

		return true;
	}

	/**
	 * In the background the method returns true at once; the real outcome arrives later through
	 * the completion callback from sendFileNow.
	 */
	public boolean sendFile(final long extra, final String fileName, final String filePath, boolean background) {

		if (background) {
			new Thread(new Runnable() {
				public void run() {
					sendFileNow(extra, fileName, filePath);
				}
			}).start();
		} else {
			return sendFileNow(extra, fileName, filePath);
		}

		return true;
	}

	/**
	 * As with sendFile, the background case returns true before the transfer runs.
	 */
	public boolean fetchFile(final String fileName, boolean background) {

		boolean success = true;

		if (background) {
			new Thread(new Runnable() {
				public void run() {
					receiveFile(fileName);
				}
			}).start();
		} else {
			success = receiveFile(fileName);
		}

		return success;
	}

	private boolean sendFileFromBase(long extra, String fileName) {
		return this.sendFileFromDir(extra, getBasePath(), fileName);
	}

	/**
	 * Checks the name against the directory before any thread starts, so names such as "../x" are
	 * never read.
	 */
	private boolean sendFileFromDir(long extra, String dirPath, String fileName) {
		if (!isInsideDir(dirPath, fileName)) {
			Logger.logDebug("Networking", this.logPrefix + " Send File, name outside folder: " + fileName);
			return false;
		}
		return this.sendFile(extra, fileName, dirPath + fileName, true);
	}

	/**
	 * Canonical paths resolve ".." and links. Appending a separator to the directory stops
	 * "/data/inx" from matching "/data/in"; "/data/in/" with "../x" resolves to "/data/x" and
	 * fails.
	 */
	private static boolean isInsideDir(String dirPath, String fileName) {
		try {
			String dir = new File(dirPath).getCanonicalPath();
			String target = new File(dirPath + fileName).getCanonicalPath();
			String prefix = dir.endsWith(File.separator) ? dir : dir + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Requests a file from the peer and checks the stored copy against the announced size. Any
	 * failure deletes the local file, and recording is always stopped afterwards.
	 */
	private boolean receiveFile(String fileName) {
		this.aborted = false;
		lastReceivedFile = "";
		resetTransfer();

		Logger.logDebug("Networking", "get file: " + fileName);
		try {

			// Recording starts before the request goes out, so start and end lines dispatched
			// meanwhile by the reader thread are queued rather than missed.
			startRecording();

			this.sendLine("[*[fgt]*]" + fileName);

			long size = waitForFileSize();
			Logger.logDebug("Networking", "wait file: " + size);

			if (aborted) {
				return false;
			}
			if (size == -1L) {
				throw new Exception("Incoming file not detected");
			}

			// Existence and exact length on disk are checked, because waitForFileSize only proves
			// that an end line arrived.
			File file = new File(getBasePath(), fileName);
			if (!file.exists()) {
				throw new Exception("Incoming file not found");
			}
			if (file.length() != size) {
				throw new Exception("Incoming file size incorrect");
			}

			Logger.logDebug("Networking", "get file ok: " + fileName);

		} catch (Exception e) {
			Logger.logDebug("Networking", "get file error: " + e.toString());
			notifyCallback(14008, e.getMessage(), null);
			deleteFileInBase(fileName);
			return false;
		} finally {
			stopRecording();
			resetTransfer();
		}

		return true;
	}

	/**
	 * Sends a start line with size, name, extra and "0", then hex chunks of up to 2048 bytes, then
	 * an end line with lastModified, extra and the chunk count. A 5000-byte file goes as 2048,
	 * 2048 and 904 bytes, chunkId ends at 3, and success needs a size reply of 5000.
	 */
	private boolean sendFileNow(long extra, String fileName, String path) {

		// totalSize counts down the bytes still to send, currentSize counts the bytes sent
		long totalSize = 0;
		long currentSize = 0;

		String data = "";
		int chunkId = 0;
		aborted = false;
		boolean success = false;
		FileInputStream fis = null;

		try {

			// Open the file
			File f1 = new File(path);
			if (!f1.exists()) {
				throw new Exception("File not found");
			}

			long lastModified = f1.lastModified();
			totalSize = f1.length();

			this.notifyCallback(14017, fileName, totalSize);

			Logger.logDebug("Networking", this.logPrefix + " Send File: " + totalSize + ": " + fileName);

			this.sendLine("[*[fst]*]" + totalSize + "[!]" + fileName + "[!]" + extra + "[!]" + "0");

			fis = new FileInputStream(f1);

			byte[] buf = new byte[2048];
			int n = 0;

			// The loop also stops when the connection leaves the running state; totalSize then
			// stays above zero and the final size check fails.
			while (totalSize > 0 && this.isRunning()) {

				if (aborted) {
					this.sendLine("[*[fdl]*]" + "[!]" + extra);
					break;
				}

				n = fis.read(buf); // can throw an IOException
				if (n != 0) {

					data = new String(HexEncoder.encode(buf, 0, n));

					chunkId++;

					this.sendLine("[*[fby]*]" + currentSize + "[!]" +

							n + "[!]" +
							data + "[!]" +
							extra + "[!]" +
							chunkId);

					currentSize += n;
					totalSize -= n;

					// Progress reports bytes sent and the original length, since totalSize plus
					// currentSize stays constant.
					this.notifyCallback(14018, null, new long[]{currentSize, totalSize + currentSize});

					Thread.sleep(NetConstants.pollDelay);
				} else {
					break;
				}
			}

			Logger.logDebug("Networking", this.logPrefix + " Send File End: -" + totalSize);

			if (fis != null) {
				try {
					fis.close();
					fis = null;
				} catch (IOException e) {
				}
			}

			// Reset before the end line goes out, so only a reply to this transfer ends the wait.
			this.remoteFileSize = -1;

			this.sendLine("[*[feo]*]" + lastModified + "[!]" + extra + "[!]" + chunkId);

			// Polls every 100 ms for at most 20 rounds, about two seconds.
			int wait = 0;
			while (wait < 20) {
				Thread.sleep(100);
				if (this.remoteFileSize >= 0) {
					break;
				}
				wait++;
			}

			if (this.remoteFileSize != totalSize + currentSize) {
				throw new IOException("Remote file not created correctly (" + this.remoteFileSize + ")");
			}

			success = true;

		} catch (Exception e) {
			Logger.logDebug("Networking", this.logPrefix + " Send File Error: " + e.getMessage());
			// On any failure the peer is asked to delete its partial copy before the error
			// callback.
			this.sendDeleteFile(extra, fileName);
			notifyCallback(14008, e.getMessage(), null);
			success = false;
		} finally {

			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}

			notifyCallback(14019, fileName, success);
			aborted = false;
		}

		return success;
	}

	public void sendDeleteFile(long extra, String fileName) {

		try {

			this.sendLine("[*[fdl]*]" + fileName + "[!]" + extra);

		} catch (Exception e) {

		}

	}

	/**
	 * Parses offset[!]size[!]hex[!]extra[!]chunk but ignores the offset: bytes are appended in
	 * arrival order, so chunks must arrive in sequence. A length mismatch or no pending file
	 * throws.
	 */
	public boolean handleFileData(String message) throws Exception {

		int startPos = 0;

		int pos = message.indexOf("[!]");
		startPos = pos + 3;

		pos = message.indexOf("[!]", startPos);
		int size = Integer.parseInt(message.substring(startPos, pos));
		startPos = pos + 3;

		// got transfer object; the sender follows it with [!]extra[!]chunk
		String contents = message.substring(startPos, message.indexOf("[!]", startPos));

		byte[] bytes = HexEncoder.decode(contents);

		if (bytes.length != size) {
			Logger.logDebug("Networking", this.logPrefix + " process File Bytes length mismatch: " + bytes.length + " vs " + size);

			throw new ArrayIndexOutOfBoundsException("file bytes length mismatch: " + bytes.length + " vs " + size);
		}

		if (this.pendingFilePath.length() == 0) {
			Logger.logDebug("Networking", this.logPrefix + " process File Bytes no filename");

			throw new ArrayIndexOutOfBoundsException("remote file name not set");
		}

		if (!FileCache.appendBytesToPath(pendingFilePath, bytes, size)) {
			Logger.logDebug("Networking", this.logPrefix + " cannot write bytes to file");

			throw new IOException("cannot write bytes to file");
		}

		this.remainingBytes -= size;

		// Progress is reported as bytes received so far against the announced total.
		this.notifyCallback(14018, null, new long[]{this.expectedBytes - this.remainingBytes, this.expectedBytes});

		return true;
	}

	/**
	 * Receives size[!]name[!]extra[!]0 without the marker; an unparsable size stays 0. Names
	 * outside the base directory are rejected, and an existing file of that name is deleted so
	 * appends start from empty.
	 */
	private boolean handleFileStart(String message) throws Exception {

		synchronized (this.dataLock) {
			if (this.remainingBytes > 0) {
				Logger.logDebug("Networking", this.logPrefix + " File Start, but still expected data: " + this.remainingBytes);
			}
		}

		this.lastReceivedFile = "";

		String base = getBasePath();

		this.resetTransfer();

		int pos = message.indexOf("[!]");

		long size = 0;
		try {
			size = Long.parseLong(message.substring(0, pos));
		} catch (Exception e) {
		}
		pos += 3;

		// size[!]name[!]extra[!]0: the name ends at the next separator
		String filename = message.substring(pos, message.indexOf("[!]", pos));
		if (filename.length() == 0) {
			Logger.logDebug("Networking", this.logPrefix + " File Start, no filename");
			throw new Exception("Missing filename");
		}
		if (!isInsideDir(base, filename)) {
			Logger.logDebug("Networking", this.logPrefix + " File Start, name outside folder");
			throw new Exception("Invalid filename");
		}

		if (FileCache.fileExists(base, filename)) {

			FileCache.deleteFileAt(base + filename);
		}

		synchronized (this.dataLock) {

			this.pendingFilePath = base + filename;
			this.dataBuffer = new byte[2048];
			this.expectedBytes = size;
			this.remainingBytes = size;

		}

		return true;
	}

	/**
	 * Reads the real length of the written file, applies the first field as its modification time
	 * when non-zero, and replies with a size line for the sender to compare. The finally block
	 * records the path even after an error.
	 */
	protected boolean handleFileEnd(String lastModified) {

		try {
			long ls = 0;
			synchronized (this.dataLock) {
				if (this.remainingBytes > 0) {
					Logger.logDebug("Networking", this.logPrefix + " Get File Bytes still expected data: " + this.remainingBytes);
				}
			}

			if (pendingFilePath.length() > 0) {
				File f1 = new File(pendingFilePath.replace("file://", ""));
				if (f1.exists()) {
					ls = f1.length();

					if (lastModified.length() > 0) {
						try {
							// lastModified[!]extra[!]chunk
							long lm = Long.parseLong(lastModified.substring(0, lastModified.indexOf("[!]")));
							if (lm != 0) {
								f1.setLastModified(lm);
							}
						} catch (Exception e) {

						}
					}
				}
			}

			Logger.logDebug("Networking", "remote file size: " + ls);

			this.sendLine("[*[fsz]*]" + ls);

			this.notifyCallback(14014, this.pendingFilePath, null);

		} catch (Exception e) {
			Logger.logDebug("Networking", this.logPrefix + " File End Error: " + e.getMessage());
			return false;
		} finally {
			this.lastReceivedFile = this.pendingFilePath;
			this.resetTransfer();
		}

		return true;
	}

	/**
	 * Clears aborted as well, so waitForMessage is not cut short by an earlier abort.
	 */
	public void startRecording() {
		aborted = false;
		synchronized (messageLock) {
			this.collectingMessages = true;
		}
	}

	/**
	 * Clearing the queue means messages recorded for one wait never leak into the next.
	 */
	public void stopRecording() {
		synchronized (messageLock) {
			this.collectingMessages = false;
			messageQueue.clear();
		}
	}

	private void recordMessage(String message) {

		synchronized (messageLock) {

			if (this.collectingMessages) {
				messageQueue.add(message);
			}
		}
	}

	/**
	 * Polls every pollDelay ms. A positive secsWait counts down but restarts whenever a
	 * non-matching message is removed; zero never times out and negative returns at once.
	 * Non-matching messages are dropped, and "" means timeout, abort or stop.
	 */
	public String waitForMessage(String startString, boolean wholeMessage, long secsWait) {
		long msecsWait = secsWait * 1000;
		try {

			Logger.logDebug("Networking", "wait for trace: " + isRunning() + " * " + msecsWait + " , " + aborted);

			while (!aborted && isRunning()) {

				if (msecsWait < 0) {
					break;
				}

				Thread.sleep(NetConstants.pollDelay);

				if (secsWait > 0) {
					msecsWait -= NetConstants.pollDelay;
				}

				while (!this.aborted) {

					String fileName = "";
					synchronized (messageLock) {
						if (messageQueue.size() > 0) {
							fileName = messageQueue.remove(0);
						}
					}

					if (fileName.length() == 0) {
						break;
					}

					// With wholeMessage false the marker up to the first "]*]" is stripped before
					// matching.
					if (!wholeMessage) {
						int pos = fileName.indexOf("]*]");
						if (pos > 0) {
							fileName = fileName.substring(pos + 3);
						}
					}

					if (fileName.startsWith(startString)) {
						return fileName;
					}

					msecsWait = secsWait * 1000;

				}
			}
		} catch (Exception e) {
			Logger.logDebug("Networking", "wait for message error: " + e.getMessage());
			this.notifyCallback(14008, e.getMessage(), e);
		}

		return "";
	}

	/**
	 * Reads only when the reader reports ready, so the loop never blocks here; errorCount resets
	 * only after dispatch succeeds.
	 */
	private String pollLine() throws Exception {
		String line = null;
		if (this.reader == null) {
			throw new Exception("No Connection");
		}

		if (this.reader.ready()) {

			line = readMessage(this.reader);

			dispatchLine(line);

			this.errorCount = 0;
		}

		return line;
	}

	/**
	 * This method and sendLine both lock the instance, so a send from another thread waits until
	 * the current line is handled.
	 */
	protected synchronized boolean dispatchLine(String line) throws Exception {

		if (line == null || line.length() == 0) {
			return false;
		}

		Logger.logDebug("Networking",
				"incoming line: " + (line.length() > 30 ? line.substring(0, 30) : line));

		// lines handled after this is set are queued for waitForMessage
		boolean recorded = false;

		try {

			// Lines handled before recorded is set are never queued.
			if (handleExtraLine(line)) {
				return true;
			}

			if (line.startsWith("[*[png]*]")) {

				this.sendRaw("[*[ack]*]" + getHandshakeId());

				// After answering a ping, the current connection's read loop ends.
				this.disconnected = true;
				return true;

			} else if (line.startsWith("[*[ack]*]")) {

				onAck(line.substring(9));

				return true;

			} else if (line.startsWith("[*[stp]*]")) {

				stopRequested = true;
				return true;

			} else if (line.startsWith("[*[dby]*]")) {

				return handleDataBlock(line.substring(9));

			} else if (line.startsWith("[*[fby]*]")) {

				return handleFileData(line.substring(9));

			} else if (line.startsWith("[*[fsz]*]")) {

				return handleFileSize(line.substring(9));

			} else if (line.startsWith("[*[fgt]*]")) {

				return sendFileFromBase(0, line.substring(9));
			}

			// Lines from here on are queued in the finally block, even when their handler throws,
			// so waitForMessage can see them.
			recorded = true;

			if (line.startsWith("[*[dst]*]")) {

				return handleDataStart(line);

			} else if (line.startsWith("[*[deo]*]")) {

				return deliverBytes();

			} else if (line.startsWith("[*[fst]*]")) {

				return handleFileStart(line.substring(9));

			} else if (line.startsWith("[*[feo]*]")) {

				return handleFileEnd(line.substring(9));

			} else if (line.startsWith("[*[fdl]*]")) {

				// name[!]extra
				return deleteFileInBase(line.substring(9, line.indexOf("[!]", 9)));

			} else if (line.startsWith("[*[txt]*]")) {

				Logger.logDebug("Networking", this.logPrefix + " Recvd Msg: " + (line.length() > 300 ? line.substring(0, 300) + "..." : line));

				this.notifyCallback(14006, line.substring(9), null);
				return true;

			} else {
				Logger.logDebug("Networking", this.logPrefix + " Recvd Unexpected Line: " + (line.length() > 30 ? line.substring(0, 30) : line));
			}

		} finally {
			if (recorded) {
				recordMessage(line);
			}
		}

		return false;
	}

	/**
	 * Reads three characters that must be "[*[", then the rest via readLine. End of stream, a lone
	 * NUL, or a read error other than broken pipe yields null.
	 */
	private String readMessage(BufferedReader br) throws Exception {

		char[] startIndicator = new char[3];
		int count;
		try {
			count = br.read(startIndicator);
		} catch (Exception e) {
			if (e.getMessage() != null && e.getMessage().toLowerCase().contains("broken pipe")) {
				throw e;
			}
			count = -1;
		}

		if (count <= 0) {
			return null;

		}

		if (count == 1 && startIndicator[0] == '\0') {

			return null;
		}

		String message = new String(startIndicator);

		if (!message.equals("[*[")) {
			throw new Exception("Missing Indicator (start) **" + message + "**");
		}

		message += br.readLine();

		return message;
	}

	/**
	 * Sends a start line with the length, blocks of up to 1024 bytes each carrying offset and
	 * length, then an end line. 2500 bytes go as 1024 at 0, 1024 at 1024 and 452 at 2048.
	 */
	private void sendData(byte[] data) throws Exception {

		int offset = 0;
		int length = data.length;

		Logger.logDebug("Networking", this.logPrefix + " Send Data: " + length);

		this.sendLine("[*[dst]*]" + length);

		while (length > 0) {
			int blockLength = 1024;
			if (blockLength > length) {
				blockLength = length;
			}

			String blockContents = "";
			blockContents = new String(HexEncoder.encode(data, offset, blockLength));

			this.sendLine("[*[dby]*]" + offset + "[!]" +
					blockLength + "[!]" +
					blockContents);

			offset += blockLength;
			length -= blockLength;
		}

		this.sendLine("[*[deo]*]");

	}

	protected void resetTransfer() {
		clearState(true);
	}

	/**
	 * Passing false keeps dataBuffer so a delivered buffer is not released; the path and counters
	 * are always cleared.
	 */
	protected void clearState(boolean includeBuffer) {

		synchronized (this.dataLock) {

			this.pendingFilePath = "";

			if (includeBuffer) {
				this.dataBuffer = null;
			}

			this.remainingBytes = 0;
			this.expectedBytes = 0;
		}
	}

	private static boolean deleteFileInBase(String fileName) {

		return deleteFile(getBasePath(), fileName);
	}

	/**
	 * Returns false only for a name outside the directory; an empty name or an absent file still
	 * returns true.
	 */
	private static boolean deleteFile(String path, String fileName) {

		if (fileName != null && fileName.length() > 0) {

			Logger.logDebug("Networking", "remove file: " + fileName);

			if (!isInsideDir(path, fileName)) {
				return false;
			}

			if (FileCache.fileExists(path, fileName)) {

				FileCache.deleteFileAt(path + fileName);
			}
		}

		return true;
	}

	/**
	 * Flushes after every line so the peer sees it at once; a null writer throws, and callers
	 * catch that as a send failure.
	 */
	protected synchronized void sendLine(String line) throws Exception {
		writer.append(line);
		writer.newLine();
		writer.flush();
	}

	/**
	 * An unparsable reply becomes 0, which still ends the sender's wait but fails its size check
	 * unless the file was empty.
	 */
	private boolean handleFileSize(String fileSize) {
		long size = 0;
		try {
			size = Long.parseLong(fileSize);
		} catch (Exception e) {

		}
		this.remoteFileSize = size;
		Logger.logDebug("Networking", "remote file size returned as: " + this.remoteFileSize);
		return true;
	}

}
