/*
 * Keeps one process-wide connection in static state and drives it through numbered stages. Callers
 * request a stage with changeStage, which tears down the previous connection and, depending on the
 * stage and on method, builds a TCP, socket, Bluetooth, server or scanning connection and posts a
 * status message to the UI queue. Connection events come back through the private Handler as
 * SyncCallback objects, and handleEvent turns them into further stage changes, log lines and
 * forwarded UI messages. Once connected, an echo handshake runs: "Connect-Echo" is sent while a
 * polling thread waits, and a "Connect-Respond" reply fills target and moves to STAGE_CONFIRMED.
 */
package app.bluetooth;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.evvinia.lib.utility.FileCache;
import com.evvinia.lib.utility.Language;
import com.evvinia.lib.utility.Logger;
import com.evvinia.lib.utility.StringUtils;
import com.evvinia.lib.utility.SyncCallback;

import java.util.ArrayList;

public class ConnectManager {
	/**
	 * Cap for logLines; logMessage drops the oldest entry once the list grows past it, so with 10
	 * the eleventh message removes the first.
	 */
	public static int maxLogLines = 10;
	
	/**
	 * Stage codes handled by the switch in changeStage and compared against stage in handleEvent.
	 */
	public static final int STAGE_INITIAL=0;
	public static final int STAGE_AWAITING_METHOD = 1;
	public static final int STAGE_READY = 2;
	public static final int STAGE_SCANNING = 3;
	public static final int STAGE_SERVING = 4;
	public static final int STAGE_CLIENT_REQUESTED = 5;
	public static final int STAGE_ECHO_RESPONSE = 6;
	public static final int STAGE_ECHO_COMPLETE = 7;
	public static final int STAGE_CONFIRMED = 10;
	public static final int STAGE_SCANNED = 11;
	
	public static final int CONN_NONE = 0;
	public static final int CONN_AS_SERVER = 1;
	public static final int CONN_AS_CLIENT = 2;
	
	/**
	 * Written only by changeStage; handleEvent reads it to decide whether a connect or echo event
	 * moves the stage forward.
	 */
	public static int stage = 0;
	/**
	 * Set to CONN_AS_SERVER by connectByMethod and to CONN_AS_CLIENT by connectTo;
	 * retryAfterFailure reads it to choose between STAGE_SERVING and STAGE_READY.
	 */
	public static int mode = 0; // server or client
	/**
	 * Value 2 makes the target getters use BluetoothHelper; CONN_NONE makes changeStage fall back
	 * to STAGE_AWAITING_METHOD once past that stage.
	 */
	public static int method = CONN_NONE; // 1 = network, 2 = bluetooth
	public static boolean traceEnabled = true;
	
	/**
	 * Filled from the payload of a "Connect-Respond" message and shown in the client-requested and
	 * confirmed status lines.
	 */
	public static ConnectTarget target = new ConnectTarget();
	/**
	 * When non-empty it takes precedence in getTargetHost and getTargetAddress; reset clears it.
	 */
	public static String explicitAddress = null;
	/**
	 * Address scanned by STAGE_SCANNING; null means the own target address is shown and the scan
	 * is configured as one-time.
	 */
	public static String scanAddress = null;
	
	public static boolean autoRetry = true;
	public static final ArrayList<ConnectTarget> devices = new ArrayList<ConnectTarget>();
	/**
	 * Set when a "Connect-Respond" arrives and cleared by startTimeoutThread; the polling thread
	 * returns as soon as it sees it set.
	 */
	public static boolean stopped = false;
	
	
	/**
	 * Counter shared with the polling thread under _lock; cancelTimeout sets it to -1 and
	 * startTimeoutThread to 0.
	 */
	private static int retries = 0;
	private static final Object _lock = new Object();

	public static String statusText = ""; 
	public static long totalBytes = 0;
	public static long doneBytes = 0;
	public static String progressText = "";
	
	public static Exception lastError = null;
	private static ProtocolConnection connection = null;

	private static final ArrayList<String> logLines = new ArrayList<String>();
	/**
	 * Outbound queue to the UI handler; code 14015 carries error text and 14016 a status refresh.
	 */
	private static MessageQueue messages = new MessageQueue();

	/**
	 * English defaults, used until loadMessages replaces them with translated strings.
	 */
	private static String errScanning = "Scanning Error";
	private static String errBrokenConnection = "Connection Broken";
	private static String errNoNetwork = "No Network Connection"; 
	private static String errNoResponse = "No Response";
	private static String msgFoundDevice = "Found Device";
	private static String msgFoundDevices = "Found Devices";
	private static String msgDisconnected = "Disconnected";
	private static String msgConnected = "Connected";
	private static String msgReleased = "Connection Released";
	private static String msgConnecting = "Connecting...";
	private static String msgTimedOut = "Response timed out";
	private static String msgEchoNotSent = "Sync not sent";
	private static String msgConfirmed = "Connection Confirmed";
	private static String msgChecked = "Connection Checked";
	private static String msgCheckConnection = "Check Connection";
	private static String msgReadyToConnect = "Ready to Connect";
	private static String msgWaitingMethod = "Waiting for Method";
	private static String msgConnectingTo = "Connecting to";
	private static String msgWaitingConnection = "Waiting for Connection";
	private static String msgScanning = "Scanning for Devices on";
	
	/**
	 * Added to NetConstants.basePort by getPort, so each caller of start can use its own port.
	 */
	private static int portOffset = 0;
	
	public static void clearError() {
		setError((Exception)null);
	}
	
	// set external text
	public static void loadMessages(Context context) {
		// Without a context the English defaults stay in place.
		if (context == null) return;

		errScanning = Language.getTranslation(context, R.string.error_con_no_scan); 
		errBrokenConnection = Language.getTranslation(context, R.string.error_con_broken_connection); 
		errNoNetwork = Language.getTranslation(context, R.string.error_con_no_connect); 
		errNoResponse = Language.getTranslation(context, R.string.error_con_no_response);
		msgFoundDevice = Language.getTranslation(context, R.string.txt_found_device);
		msgFoundDevices = Language.getTranslation(context, R.string.txt_found_devices);
		msgDisconnected = Language.getTranslation(context, R.string.txt_disconnected);
		msgConnected = Language.getTranslation(context, R.string.txt_connected);
		msgReleased = Language.getTranslation(context, R.string.txt_connection_released);
		msgConnecting = Language.getTranslation(context, R.string.txt_connecting);
		msgTimedOut = Language.getTranslation(context, R.string.txt_response_timed_out);
		msgEchoNotSent = Language.getTranslation(context, R.string.txt_echo_not_sent);
		msgConfirmed = Language.getTranslation(context, R.string.txt_connection_confirmed);
		msgChecked = Language.getTranslation(context, R.string.txt_connection_checked);
		msgCheckConnection = Language.getTranslation(context, R.string.txt_check_connection);
		msgReadyToConnect = Language.getTranslation(context, R.string.txt_ready_to_connect);
		msgWaitingMethod = Language.getTranslation(context, R.string.txt_waiting_for_method);
		msgConnectingTo = Language.getTranslation(context, R.string.txt_connection_to);
		msgWaitingConnection = Language.getTranslation(context, R.string.txt_waiting_for_connection);
		msgScanning = Language.getTranslation(context, R.string.txt_scanning_for_devices_on);
	}
	
	// start bluetooth
	public static void start(Context context, int offset) {
		// get correct rootFolder
		String rootFolder = FileCache.getDirPath("sync", true);
		// The "sync" cache directory becomes ProtocolConnection.rootPath, the base for transferred
		// files.
		setRootFolder(rootFolder);

		portOffset = offset;
		// Bluetooth setup runs only with a context and a ready adapter; otherwise start only sets
		// the folder and port offset.
		if (context != null && NetworkInfo.isAdapterReady()) {
			BluetoothHelper.getAdapter();
			BluetoothConnection.registerReceiver(context);
		}
	}

	// logging
	public static void clearLog() {
		synchronized (logLines) {
			// Resetting lastLogLine lets the next message through even if it matches the last line
			// before clearing.
			lastLogLine = "";		
			logLines.clear();
		}
	}

	private static String lastLogLine = "";
	
	public static void setRootFolder(String folder) {
		ProtocolConnection.rootPath = folder;
		Logger.logDebug("Networking", "root folder=" + folder + " >> " + getFolderName());
	}
	
	public static void setSubFolder(String folder) {
		ProtocolConnection.subPath = folder;
		Logger.logDebug("Networking", "sub folder=" + folder + " >> " + getFolderName());
	}

	public static void logMessage(String message) {
		// Empty messages and an exact repeat of the previous line, ignoring case, are dropped;
		// "Connected" after "connected" adds nothing.
		if (message == null || message.length() == 0 || message.equalsIgnoreCase(lastLogLine)) return;
		synchronized (logLines) {
			lastLogLine = message;
			Logger.logDebug("Connect Manager Log", message);
			logLines.add(message);
			if (logLines.size() > maxLogLines) 
				logLines.remove(0);
		}
	}
	
	public static void reportError(String message) {
		setError(new Exception(message));
	}
	
	public static void stopConnection() {
		// Calls start on the current connection, which must be non-null; STAGE_CLIENT_REQUESTED
		// uses it right after connectTo.
		connection.start();
	}

	private static void connectByMethod() throws Exception {
		// Both branches set mode to CONN_AS_SERVER first; method 1 opens a TcpClientConnection to
		// the own address, method 2 a ServerConnection, and any other value throws, which
		// changeStage reports through setError.
		mode = CONN_AS_SERVER;
		switch (method) {
		case 1: // network
			connectClient();
			break;
		case 2: // bluetooth
			startServer();
			break;
		default: throw new Exception("Unknown Method (server)");
		}
	}
	
	// local server (socket) - app listens for clients
	private static void connectClient() throws Exception {
		final String addr = getTargetAddress(); // my address
		if (addr == null || addr.length() == 0) throw new Exception(errNoNetwork);
		connection = new TcpClientConnection(handler, addr, getPort());
		connection.start();
	}

	public static void cancelTransfer() {
		if (connection != null) connection.stopRecording();
	}
	
	private static void resetConnection() {
		// Needs a non-null connection.
		connection.disconnect();
	}
	
	public static boolean enableTrace() {
		if (connection != null) {
			connection.startRecording();
			return true;
		} else {
			Logger.logDebug("Networking", "enable trace: No connection set");
			return false;
		}
	}

	public static String getTargetHost() {
		if (explicitAddress != null && explicitAddress.length() > 0) return explicitAddress;
		if (method == 2) return BluetoothHelper.getName(); 
		return NetworkInfo.getPrimaryInterface(); 		
	}
	
	public static String getTargetAddress() {
		if (explicitAddress != null && explicitAddress.length() > 0) return explicitAddress;
		if (method == 2) return BluetoothHelper.getAddress(); 
		return NetworkInfo.getPrimaryInterface(); 		
	}
	
	public static String getTargetName() {
		if (method == 2) return BluetoothHelper.getName(); 
		// Outside Bluetooth the name is the port as text, so basePort plus portOffset.
		return "" + getPort(); 		
	}
	
	public static int getPort() {
		return NetConstants.basePort + portOffset;
	}
	
	public static String getFolderName() {
		return ProtocolConnection.getBasePath();
	}
	
	public static boolean isConnected() {
		Logger.logDebug("networking", " check connection " + 
				((connection == null) ? "no conn" : (connection.isRunning() + " " + connection.getDeviceName())));
		return (connection != null && connection.isRunning());
	}

	public static String getLogText() {
		synchronized(logLines) {
			String text = "";
			// Walks the list from the end so the newest line comes first: lines [a, b] give
			// "b\na\n".
			for (int i = logLines.size() - 1; i >= 0; i--) {
				text += logLines.get(i) + "\n";
			}
			return text;
		}
	}
	
	/**
	 * wait for response when transferring and retry
	 */
	
	// how long to wait for comms before retrying
	private static final int TIMEOUT_POLL_INTERVAL = 100;
	/**
	 * With a 100 ms interval this allows about 50 sleeps before a timeout is reported.
	 */
	private static final int TIMEOUT_POLL_TIMEOUT = 5000;
	
	/**
	 * Poller loop run on its own thread. Each pass returns if stopped is set or retries is
	 * negative, otherwise bumps retries and sleeps. Elapsed grows by 100 per pass, so the check
	 * sees 5000 on the 51st pass, about five seconds in. A timeout only reports msgTimedOut; it
	 * does not change the stage.
	 */
	protected static void waitForTimeout() {
		int elapsed = 0;
		while (true) {
			int oldTries = 0;
	        synchronized (_lock) {
	            oldTries = retries;
	            if (stopped)
	            	return;
	        }    
	        if (oldTries < 0) return;
	        synchronized (_lock) {
	            // A value changed between the two locked blocks, -1 from cancelTimeout or 0 from a
	            // newer startTimeoutThread, ends this poller instead of letting it count on.
	            if (oldTries != retries)
	            	return;
	            retries++;
	        }
			if (elapsed >= TIMEOUT_POLL_TIMEOUT) {
				reportError(msgTimedOut);
				return;
			}				
			elapsed = elapsed + TIMEOUT_POLL_INTERVAL;
	        try {
	           Thread.sleep(TIMEOUT_POLL_INTERVAL);
	        } catch (InterruptedException e) {} // ignore errors
		}
	}

	private static void retryAfterFailure() {
		// The poller is cancelled first so it cannot report a timeout for a failure already
		// handled here.
		cancelTimeout();
		resetConnection();
		reportError(errNoResponse);
		// A server goes back to STAGE_SERVING, which rebuilds its connection through
		// connectByMethod; a client drops to STAGE_READY.
		if (mode == CONN_AS_SERVER) { 
			changeStage(STAGE_SERVING, false);
		} else {
			moveToStage(STAGE_READY); // try again
		}
	}
	
	private static void sendEchoCheck() {
		if (connection != null) {
			// The poller starts before sending so a failed send ends it through cancelTimeout in
			// retryAfterFailure.
			startTimeoutThread();
			if (!connection.sendMessage("Connect-Echo", null)) {
				reportError(msgEchoNotSent);
				retryAfterFailure();
			}
		}
	}
	
	private static void startTimeoutThread() {
		synchronized (_lock) {
			// Both are reset under the lock so the new poller starts from a fresh count and is not
			// stopped at once by an earlier reply.
			stopped = false;
			retries = 0;
		}
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				waitForTimeout();
			}
		});
		thread.start();
	}

	private static void cancelTimeout() {
		synchronized (_lock) {
			// Any running poller sees the negative count on its next pass and returns.
			retries = -1;
		}
	}

	public static void setCancelled() {
		// flag the active connection as aborted
		if (connection != null) connection.aborted = true;
	}
	
	public static boolean isScanning() {
		// Returns adapter readiness, not whether a scan is running.
		return NetworkInfo.isAdapterReady();
	}
	
	/**
	 * Created with the no-argument constructor, so it runs on the Looper of the thread that
	 * initialises this class. msg.obj must be a SyncCallback; any exception, including a failed
	 * cast, is logged and the message is dropped.
	 */
	private static Handler handler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	    	try {
	    		SyncCallback cb = (SyncCallback)msg.obj;
	    		handleEvent(cb);
	    	} catch (Exception ex) {
	    		Logger.logDebug("CONNECT MANAGER", "message handler error: " + ex.getMessage());
	    	}
	    }
	};
	
	public static void resetHandlers() {
		messages.clear();
	}
	
	public static void reset() {
		explicitAddress = null;
		devices.clear();
	}

	public static void setHandler(Handler handler) {
		messages.setHandler(handler);
	}
	
	public static void setError(Exception ex) {
		// Null clears lastError without logging or posting anything.
		if (ex == null) {
			lastError = null;
		} else {
			lastError = ex;
			String message = ex.getMessage();
			// Falls back to toString when the exception carries no message text.
			if (message == null || message.length() == 0) {
				message = ex.toString();
			}
			logMessage("Error: " + message);
			messages.post(14015, message); // error
		}
	}

	// update ui on various stage events
	private static void moveToStage(int newstage) {
		changeStage(newstage, false);
	}
	
	public static void changeStage(int newStage, boolean clearErrors) {
		if (clearErrors) clearError();			
		Logger.logDebug("networking", "move from stage " + stage + " to stage " + newStage);
		
		// remove existing progress message
		updateProgress(0, 0);
		progressText = "";
		
		// automatically move back to 1 when no method is set
		if (method == CONN_NONE && stage > STAGE_AWAITING_METHOD) {
			newStage = STAGE_AWAITING_METHOD;
		}

		String msg = "";
		try {
			// messages to ui + set state
			switch (newStage) {
			case STAGE_INITIAL: 
				// Full reset: method, mode, log, error, devices and explicitAddress are cleared
				// and msg stays empty, so nothing is logged.
				disconnect();
				stage = newStage;
				method = CONN_NONE;
				mode = CONN_NONE;
				clearLog();
				clearError();
				reset();
				// Pending messages to the handler are dropped; the handler stays registered.
				messages.clear();
				break;			
			
			case STAGE_AWAITING_METHOD: 
				msg = msgWaitingMethod;
				// Most stages call disconnect before assigning stage, so callbacks of the old
				// connection are detached before a new one is built.
				disconnect();
				stage = newStage;
				mode = CONN_NONE;
				reset();
				messages.clear();
				break;	
				
			case STAGE_READY: 
				msg = msgReadyToConnect;
				disconnect();
				stage = newStage;
				break;
				
			case STAGE_SCANNING: 
				// scan for available devices
				disconnect();
				stage = newStage;
				msg = msgScanning + " " + ((scanAddress == null) ? getTargetAddress() : scanAddress);
				// scanAddress, possibly null, is parsed into a ConnectTarget and connected through
				// connectTo; configureSession then starts the device scan on that connection.
				connectToAddress(scanAddress);
				configureSession(scanAddress == null);
				break;

			case STAGE_SERVING: 
				disconnect();
				stage = newStage;
				msg = msgWaitingConnection;
				connectByMethod();
				break;

			case STAGE_CLIENT_REQUESTED: 
				disconnect();
				stage = newStage;
				// connectTo only builds the connection; stopConnection then calls start on it.
				msg = msgConnectingTo + " " + target.toShortRecord();
				connectTo(target);
				stopConnection();
				break;

			case STAGE_CONFIRMED: 
				// Confirmation ends the echo poller.
				cancelTimeout();
				stage = newStage;
				msg = msgConfirmed + " " + target.toShortRecord();
				break;
				
			case STAGE_ECHO_RESPONSE: 
				// check response 
				cancelTimeout();
				stage = newStage;
				msg = msgCheckConnection;
				// The echo is sent, and sendEchoCheck starts the poller.
				sendEchoCheck();
				break;

			case STAGE_ECHO_COMPLETE: 
				// done with check
				stage = newStage;
				msg = msgChecked;
				break;

			case STAGE_SCANNED: 
				cancelTimeout();
				stage = newStage;
				break;
			}
			
		} catch (Exception ex) {
			setError(ex);
		} finally {
			// The status message is posted in every case, even after an error, and msg is logged
			// when non-empty.
			messages.post(14016, ""); // status
			if (msg.length() > 0) {
				logMessage(msg);
			}
		}
	}
	
	//
	public static void connectTo(ConnectTarget target) throws Exception {
		// Method 1 builds a SocketConnection and method 2 a BluetoothConnection; neither is
		// started here.
		mode = CONN_AS_CLIENT;
		switch (method) {
		case 1: // network
			connectClientTo(target);
			break;
		case 2: // bluetooth
			connectToTarget(target);
			break;
		default: throw new Exception("Unknown Method (client)");
		}
	}

	// client (sockets) - app connects to the remote host
	private static void connectClientTo(ConnectTarget target) throws Exception {
		final String addr = NetworkInfo.getPrimaryInterface();
		String temp = target.toShortRecord();
		
		// use address or default if no entry 
		if (temp == null || target.address.trim().length() == 0) temp = addr;
		String host = null;
		int port = getPort();

		// The record is read as host and port; a port of 0 or a failed parse falls back to
		// getPort(), so "hostA:0" connects to basePort plus portOffset.
		String[] data = StringUtils.split(temp, ":");
		host = data[0];
		try {
			port = Integer.parseInt(data[1]);
			if (port == 0) port = getPort();
		} catch (Exception ex) {
			port = getPort();
		}
		
		// Also fails when the device has no primary interface, even if the target names a host.
		if (host == null || host.length() == 0 || port == 0 || addr == null || addr.length() == 0) {
			throw new Exception(errNoNetwork);
		}
		connection = new SocketConnection(handler, host, port);
	}

	public static boolean sendCommand(String command) {
		if (connection != null)
			return connection.sendMessage(command, null);
		else
			return false;
	}

	private static void handleEvent(SyncCallback cb) {
		int event = cb.code;
		// Cases that return are not forwarded to the UI queue; cases that break reach
		// messages.post at the end.
		switch (event) {
		case 14010: // scan finished
			synchronized (devices) {
				devices.clear();
				// cb.data holds the whole result list, which replaces devices before the move to
				// STAGE_READY.
				devices.addAll((ArrayList) cb.data);
			}
			clearError();
			logMessage(msgFoundDevices + " * " + devices.size());
			moveToStage(STAGE_READY);
			return;

		case 14011: // scan failed
			reportError(errScanning);
			moveToStage(STAGE_READY);
			return;

		case 14013: // connection released
			logMessage(msgReleased);
			moveToStage(STAGE_READY);
			return;

		case 14001: // connected
			logMessage(msgConnected);
			// Only a pending client request advances to the echo check; otherwise the event is
			// just forwarded.
			if (stage == STAGE_CLIENT_REQUESTED) {
				moveToStage(STAGE_ECHO_RESPONSE);
				return;
			}
			break;

		case 14002: // connecting
			logMessage(msgConnecting);
			break;

		case 14003: // disconnected
			logMessage(msgDisconnected);
			// Disconnection stops the poller and is not forwarded.
			cancelTimeout();
			return;

		case 14004:
		case 14005: // connection broken
			// retryAfterFailure reports errNoResponse and changes stage first, then
			// errBrokenConnection is reported, so both errors are logged in that order.
			retryAfterFailure();
			reportError(errBrokenConnection);
			return;

		case 14006: { // message received
			String message = cb.text;
			if (message != null && message.startsWith("Connect-Echo")) {
				// answer the echo check with this device's address
				connection.sendMessage("Connect-Respond" + connection.getHandshakeId(), null);
				if (stage == STAGE_CLIENT_REQUESTED || stage == STAGE_SERVING) {
					moveToStage(STAGE_ECHO_RESPONSE);
				}
				return;
			}
			message = cb.text;
			if (message != null && message.startsWith("Connect-Respond")) {
				// Setting stopped makes the poller return; substring(15) removes the 15-character
				// "Connect-Respond" prefix and parses the rest into target.
				stopped = true;
				target.parse(cb.text.substring(15));
				moveToStage(STAGE_CONFIRMED);
				return;
			}
			break;
		}

		case 14018: // progress
			if (traceEnabled) {
				// cb.data is a long array of bytes done and bytes total.
				long[] values = (long[]) cb.data;
				updateProgress(values[0], values[1]);
			}
			break;

		case 14019: // progress complete
			if (traceEnabled) {
				// Completion marks the current total as fully done.
				long total = totalBytes;
				updateProgress(total, total);
			}
			break;

		case 14020: // device found
			synchronized (devices) {
				devices.clear();
				// Each report carries the full list; the newest device is taken to be the last
				// entry.
				devices.addAll((ArrayList) cb.data);
				if (devices.size() > 0) {
					logMessage(msgFoundDevice + " " + devices.get(devices.size() - 1).toString());
				}
			}
			break;

		default:
			break;
		}
		messages.post(cb);
	}
	
	// client (bluetooth) - app connects to the remote device
	private static void connectToTarget(ConnectTarget target) throws Exception {

		// Own Bluetooth "address:name" used when the target has no address.
		final String addr = BluetoothHelper.getAddress() + ":" + BluetoothHelper.getName(); // my bluetooth address and name
		String temp = target.toShortRecord();
		
		// use address or default if no entry 
		if (temp == null || target.address.trim().length() == 0) temp = addr;
		String host = null;
		String service = null;

		// The first part is the host and the second the service passed to BluetoothConnection.
		String[] data = StringUtils.split(temp, ":");
		host = data[0];
		service = data[1];
		
		if (host == null || host.length() == 0 || addr == null || addr.length() == 0) {
			throw new Exception(errNoNetwork);
		}
		connection = new BluetoothConnection(handler, host, service);
	}
	
	private static void connectToAddress(String addr) throws Exception {
		ConnectTarget ct = new ConnectTarget();
		// addr may be null here when called from STAGE_SCANNING with no scanAddress.
		ct.parse(addr);
		connectTo(ct);
	}
	
	private static void configureSession(boolean oneTime) throws Exception {
		// clear prior results and start scanning
		devices.clear();
		if (connection != null) {
			// The connection built by connectToAddress must be a ScanConnection, otherwise the
			// cast fails and changeStage reports the exception.
			ScanConnection sconn = (ScanConnection)connection;
			sconn.quickScan = oneTime;
			// A one-time scan is quick; the subnet is included when autoRetry is on or the scan is
			// not one-time.
			sconn.includeSubnet = autoRetry || !oneTime;
			boolean ok = sconn.startDeviceScan();
			if (!ok) {
				throw new Exception(errScanning);				
			}
		}
	}

	//	
	public static boolean requestFile(String clientfile, String serverfile, boolean handleResponse) {
		return requestFileAt(0, clientfile, serverfile, handleResponse); 
	}
	
	public static boolean requestFileAt(long position, String clientfile, String serverfile, boolean handleResponse) {
		// An empty client file name returns false without contacting the connection.
		if (clientfile == null || clientfile.length() == 0) return false;
		if (connection != null)
			return connection.sendFile(position, clientfile, serverfile, handleResponse);
		else
			return false;
	}
	
	// send message
	public static boolean sendMessage(String data, boolean handleResponse) {
		// Delegates to the connection's fetchFile; false when there is no connection.
		if (connection != null)
			return connection.fetchFile(data, handleResponse);
		else
			return false;
	}
	
	// delete remote file and handle response
	public static void removeRemoteFile(long id, String filename) {
		if (connection != null) {
			Logger.logDebug("Networking", "remove remote file: " + filename);
			connection.sendDeleteFile(id, filename);		
		}
	}

	public static void updateProgress(long bytes, long total) { 
		// A zero total clears progress. Otherwise bytes above total raise the total: (150, 100)
		// gives "100.0% 150 / 150" and (50, 200) gives "25.0% 50 / 200", formatted with the
		// default locale.
		if (total == 0) {
			doneBytes = 0;
			totalBytes = 0;
			progressText = "";
		} else {
			if (bytes > total) total = bytes;
			doneBytes = bytes;
			totalBytes = total;
			
			double perc = (bytes * 100.0 / total);
			progressText = String.format("%1.1f%% %d / %d", Double.valueOf(perc), Long.valueOf(doneBytes), Long.valueOf(totalBytes));
		}
	}
	
	// bluetooth server - app listens for clients
	private static void startServer() throws Exception {
		final String addr = getTargetAddress(); // my address
		if (addr == null || addr.length() == 0) throw new Exception(errNoNetwork);

		// The server listens under the own address with the Bluetooth name or, for other methods,
		// the port text.
		connection = new ServerConnection(handler, addr, getTargetName());
		connection.start();
	}

	public static String waitForResponse(String message, boolean logoutput, long timeout) {
		// Returns an empty string instead of waiting when no connection exists.
		if (connection == null) {
			Logger.logDebug("Networking", "Wait for trace: No connection set");
			return "";
		} else
			return connection.waitForMessage(message, logoutput, timeout);
	}
	
	// disconnect active conn
	public static void disconnect() {
		// The poller is cancelled first; afterwards connection is null, so calls that need it
		// return false or do nothing until a stage builds a new one.
		cancelTimeout();
		if (connection != null) {
			// The stopped connection's last reports (released) would otherwise reach the stage that
			// replaces it.
			connection.setCallbackHandler(null);
			connection.stop(true);
			connection = null;
		}
	}
	
}
