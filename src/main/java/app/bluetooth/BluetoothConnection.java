package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.evvinia.lib.utility.Logger;
import com.evvinia.lib.utility.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

/**
 * Bluetooth client: enumerates paired devices, optionally discovers new ones, then connects to the selected device.
 */
public class BluetoothConnection extends ScanConnection {
	/**
	 * getMacAddress passes whichever address getDeviceName returns through
	 * BluetoothHelper.toColonSeparated before it reaches the adapter.
	 */
	protected String deviceAddress = "01.02.03.04.05.06", deviceName = "";
	protected android.bluetooth.BluetoothAdapter adapter = null;
	protected BluetoothDevice remoteDevice = null;
	protected BluetoothSocket socket = null;
	/**
	 * Set only while scan() waits for discovery; foundReceiver drops found devices whenever it is
	 * null.
	 */
	private static BluetoothConnection activeInstance;

	private boolean closeOnStop = true;

	public BluetoothConnection(Handler handler, String deviceAddress, String deviceName) {
		super(handler);
		this.deviceAddress = deviceAddress;
		this.deviceName = deviceName;
		logPrefix = "ClientB";
	}

	/**
	 * Replaces ':' with '-' so a name cannot add fields to the colon-delimited record that
	 * addDevice builds; a null, empty or literal "null" name becomes "Unknown".
	 */
	private String deviceLabel(BluetoothDevice device) {
		String name = device == null ? null : device.getName();
		if (name == null || name.length() == 0 || name.equalsIgnoreCase("null")) {
			name = "Unknown";
		}
		return name.replace(':', '-');
	}

	@Override
	protected synchronized void scan() {
		Set<BluetoothDevice> bondedDevices = BluetoothHelper.getBondedDevices();
		if (bondedDevices != null) {
			for (BluetoothDevice device : bondedDevices) {
				addDevice(device, "Paired");
			}
		}
		// Paired devices are listed even when discovery is off or a stop is already pending.
		if (!NetConstants.discoveryEnabled || stopRequested) {
			return;
		}
		activeInstance = this;
		if (!BluetoothHelper.startDiscovery()) {
			return;
		}
		Logger.logDebug("Networking", logPrefix + " Discovery started");
		try {
			// Let discovery run for the configured time, or until a stop is requested
			int remainingMillis = NetConstants.discoveryWaitSeconds * 1000;
			// At the default 15 seconds this is 30 sleeps of 500 ms, so a stop request is noticed
			// within about half a second.
			while (remainingMillis > 0) {
				StringUtils.sleep(500L);
				remainingMillis -= 500;
				if (stopRequested) {
					break;
				}
			}
		} catch (Exception ex) {
		} finally {
			Logger.logDebug("Networking", logPrefix + " Discovery stopped");
			// Runs even if the wait throws, so activeInstance is cleared and found events stop
			// reaching this object.
			stopDiscovery();
		}
	}

	protected String getMacAddress() {
		return BluetoothHelper.toColonSeparated(getDeviceName());
	}

	protected void stopDiscovery() {
		activeInstance = null;
		BluetoothHelper.cancelDiscovery();
	}

	@Override
	protected void closeConnection() {
		if (socket == null) {
			return;
		}
		Logger.logDebug("Networking", logPrefix + " Close IP: " + getDeviceName() + " : " + getRemoteName());
		closeStreams();
		try {
			socket.close();
		} catch (IOException ex) {
		}
		socket = null;
	}

	@Override
	protected void onStopped() {
		if (closeOnStop && socket != null) {
			try {
				socket.close();
			} catch (Exception ex) {
			}
		}
	}

	@Override
	public String getDeviceName() {
		if (currentHost == null) {
			return deviceAddress;
		}
		return currentHost;
	}

	@Override
	public String getRemoteName() {
		if (currentHost == null) {
			return deviceName;
		}
		return currentLabel;
	}

	@Override
	protected InputStream openInputStream() throws Exception {
		return socket.getInputStream();
	}

	@Override
	protected OutputStream openOutputStream() throws Exception {
		return socket.getOutputStream();
	}

	@Override
	protected boolean connect() throws Exception {
		Logger.logDebug("Networking", logPrefix + " Start on IP: " + getDeviceName() + " : " + getRemoteName());
		// onClosed stops any leftover discovery and drops the old adapter before a fresh one is
		// fetched.
		onClosed();
		adapter = (android.bluetooth.BluetoothAdapter) BluetoothHelper.getAdapter();
		return adapter != null;
	}

	@Override
	protected boolean acceptConnection() throws Exception {
		try {
			closeConnection();
			remoteDevice = adapter.getRemoteDevice(getMacAddress());
			Logger.logDebug("Networking", logPrefix + " Try Connect on " + getDeviceName() + " : " + getRemoteName());
			// Uses the same service UUID string that ServerConnection listens on; connect() blocks
			// until it succeeds or throws.
			socket = remoteDevice.createRfcommSocketToServiceRecord(UUID.fromString("CF3479F1-4F65-4742-B476-9A3886FDADA0"));
			if (socket != null) {
				socket.connect();
			}
		} catch (Exception ex) {
			closeConnection();
		}
		if (socket != null) {
			Logger.logDebug("Networking", logPrefix + " Connected on IP: " + getDeviceName() + " : " + getRemoteName());
			return true;
		}
		closeConnection();
		if (currentHost == null) {
			Logger.logDebug("Networking", logPrefix + " Not Connected");
			return false;
		}
		return false;
	}

	@Override
	protected void onClosed() {
		Logger.logDebug("Networking", logPrefix + " Released on IP: " + getDeviceName() + " : " + getRemoteName());
		stopDiscovery();
		adapter = null;
	}

	@Override
	protected boolean isConnected() {
		return socket != null;
	}

	private void onDeviceFound(android.bluetooth.BluetoothDevice device) {
		Logger.logDebug("Networking", logPrefix + " found device: " + BluetoothHelper.toDotSeparated(device.getAddress()) + ":" + device.getName());
		addDevice(device, "New Device");
	}

	private void addDevice(android.bluetooth.BluetoothDevice device, String note) {
		String address = BluetoothHelper.toDotSeparated(device.getAddress());
		String name = deviceLabel(device);
		// Walks the results backwards and returns early if the address is already listed, so a
		// paired device seen again during discovery is added once.
		for (int i = results.size(); i > 0; i--) {
			ConnectTarget existing = i - 1 < results.size() ? results.get(i - 1) : null;
			if (existing != null && existing.address.equalsIgnoreCase(address)) {
				return;
			}
		}
		// Builds address:port:name:signal:note with port 0 and signal -1, e.g. a paired device
		// named Phone gives address + ":0:Phone:-1:Paired", which recordMessage parses into a
		// ConnectTarget.
		recordMessage(address + ":0:" + name + ":" + -1 + ":" + note);
	}

	/**
	 * Registers the shared foundReceiver on the application context; does nothing when Bluetooth
	 * is unavailable.
	 */
	public static void registerReceiver(Context context) {
		if (!BluetoothHelper.isAvailable()) {
			return;
		}
		IntentFilter filter = new IntentFilter(BluetoothHelper.foundAction);
		context.getApplicationContext().registerReceiver(foundReceiver, filter);
	}

	@Override
	protected boolean shouldReconnect() {
		return false;
	}

	/**
	 * One static receiver serves every instance and forwards a found device only to the instance
	 * currently scanning.
	 */
	static final BroadcastReceiver foundReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra(BluetoothHelper.deviceExtraKey);
				if (activeInstance != null) {
					activeInstance.onDeviceFound(device);
				}
			}
		}
	};
}
