/*
 * Adds a scan mode to ProtocolConnection: startDeviceScan runs the subclass's scan() on a new
 * thread, and each answer is parsed into a ConnectTarget in results. A non-null currentHost marks
 * scan mode, which changes onConnected, checkReady and shouldSkipCallback. runScanTask sets it to
 * "" at the start and back to null at the end.
 */
package app.bluetooth;

import android.os.Handler;

import com.evvinia.lib.utility.Logger;

import java.util.ArrayList;

/**
 * Discovery-side connection: scans for peers and collects the targets that answer.
 */
public abstract class ScanConnection extends ProtocolConnection {
	public boolean quickScan = true;
	public boolean includeSubnet = true;

	public ScanConnection(Handler handler) {
		super(handler);
	}

	protected abstract void scan();

	private void runScanTask() {
		try {
			pollLine();
			synchronized (results) {
				results.clear();
			}
			// Notifies 14009 before scanning, 14010 with a results copy on success and 14011 with
			// the message on failure; the finally block clears host state even on that failure
			// return.
			notifyCallback(14009, "", null);
			scan();
		} catch (Exception ex) {
			Logger.logDebug("Networking", "Ping Error:" + ex.getMessage());
			notifyCallback(14011, ex.getMessage(), null);
			return;
		} finally {
			clearHostState();
		}
		notifyCallback(14010, "", snapshotResults());
	}

	private ArrayList snapshotResults() {
		synchronized (results) {
			// Callbacks get a copy taken under the lock, so later additions do not change a list
			// already handed out.
			return new ArrayList(results);
		}
	}

	protected java.util.ArrayList<ConnectTarget> results = new java.util.ArrayList<ConnectTarget>();

	protected String currentHost = null, currentLabel = null;
	protected int currentPort = 0;
	protected int failCount = 0;

	protected void pollLine() {
		currentHost = "";
		currentPort = 0;
		currentLabel = "";
	}

	public synchronized boolean startDeviceScan() {
		if (isRunning()) {
			return false;
		}
		stopRequested = false;
		thread = new Thread(
				new Runnable() {
					public void run() {
						runScanTask();
					}
				});
		thread.start();
		return true;
	}

	protected void clearHostState() {
		currentHost = null;
		currentPort = 0;
		currentLabel = null;
	}

	@Override
	protected void onAck(final String message) {
		// Records each answer on its own thread, so the caller is not held while results is locked
		// and the callback runs.
		new Thread(
				new Runnable() {
					public void run() {
						recordMessage(message);
					}
				})
				.start();
	}

	protected void recordMessage(String content) {
		ConnectTarget entry = new ConnectTarget();
		entry.parse(content);
		synchronized (results) {
			results.add(entry);
		}
		Logger.logDebug("Networking", "ping response:" + entry.displayName());
		notifyCallback(14020, "", snapshotResults());
	}

	@Override
	protected void onConnected() {
		if (currentHost != null) {
			sendRaw("[*[png]*]" + super.getHandshakeId());
			notifyCallback(14012, "", null);
		}
	}

	@Override
	protected boolean checkReady() {
		if (currentHost == null) {
			return true;
		}
		// In scan mode this allows four attempts per candidate: failCount goes 1 to 4 returning
		// true, then 5 returns false; SocketConnection resets it per candidate.
		failCount++;
		return failCount < 5;
	}

	@Override
	protected boolean shouldSkipCallback(int actionId) {
		// In scan mode only the five scan codes pass; outside it nothing is skipped.
		return currentHost != null && actionId != 14009 && actionId != 14010 && actionId != 14020 && actionId != 14011 && actionId != 14012;
	}
}
