/*
 * Listens as a Bluetooth RFCOMM server and hands each accepted socket's streams to the
 * ProtocolConnection base. connect() opens a server socket registered under a service name and the
 * UUID string that BluetoothConnection connects to. acceptConnection polls it until a client
 * arrives or a stop is requested. onClosed releases the server socket, and onStopped closes both
 * sockets; address and label are only reported and logged.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import com.evvinia.lib.utility.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class ServerConnection extends ProtocolConnection {
	protected String address = "01.02.03.04.05.06", label = "";
	protected android.bluetooth.BluetoothAdapter adapter = null;
	protected android.bluetooth.BluetoothServerSocket serverSocket = null;
	protected android.bluetooth.BluetoothSocket clientSocket = null;
	private boolean closeOnStop = true;

	public ServerConnection(Handler handler, String address, String label) {
		super(handler);
		this.address = address;
		this.label = label;
		logPrefix = "ServerB";
	}

	@Override
	protected boolean isConnected() {
		return clientSocket != null;
	}

	@Override
	protected void closeConnection() {
		if (clientSocket == null) {
			return;
		}
		Logger.logDebug("Networking", logPrefix + " Close IP: " + address + ": " + label);
		closeStreams();
		try {
			clientSocket.close();
		} catch (IOException ex) {
		}
		clientSocket = null;
	}

	@Override
	protected void onStopped() {
		if (closeOnStop && clientSocket != null) {
			try {
				clientSocket.close();
			} catch (Exception ex) {
			}
		}
		// Closing the server socket makes a pending accept throw, which acceptConnection ignores
		// before rechecking the stop flag.
		if (closeOnStop && serverSocket != null) {
			try {
				serverSocket.close();
			} catch (Exception ex) {
			}
		}
	}

	@Override
	public String getDeviceName() {
		return address;
	}

	@Override
	public String getRemoteName() {
		return label;
	}

	@Override
	protected InputStream openInputStream() throws Exception {
		return clientSocket.getInputStream();
	}

	@Override
	protected OutputStream openOutputStream() throws Exception {
		return clientSocket.getOutputStream();
	}

	@Override
	protected boolean connect() throws Exception {
		// Closes and drops any server socket from an earlier round before a new one is opened.
		onClosed();
		Logger.logDebug("Networking", logPrefix + " Start on IP: " + address + ": " + label);
		adapter = (android.bluetooth.BluetoothAdapter) BluetoothHelper.getAdapter();
		if (adapter == null) {
			return false;
		}
		serverSocket = adapter.listenUsingRfcommWithServiceRecord("com.example.CatalogApps", UUID.fromString("CF3479F1-4F65-4742-B476-9A3886FDADA0"));
		return serverSocket != null;
	}

	@Override
	protected boolean acceptConnection() throws Exception {
		while (!isStopRequested()) {
			// Drops any previous client before waiting for the next.
			closeConnection();
			try {
				// accept(500) times out after 500 ms; the exception is swallowed so, with the 100
				// ms sleep, the stop flag is checked about every 600 ms.
				clientSocket = serverSocket.accept(500);
			} catch (Exception ex) {
			}
			if (clientSocket != null) {
				Logger.logDebug("Networking", logPrefix + " Connected on IP: " + address + ": " + label);
				return true;
			}
			Thread.sleep(100L);
		}
		Logger.logDebug("Networking", logPrefix + " Not Connected");
		return false;
	}

	@Override
	protected void onConnected() {
	}

	@Override
	protected void onClosed() {
		Logger.logDebug("Networking", logPrefix + " Released IP: " + address + ": " + label);
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException ex) {
			}
			serverSocket = null;
		}
		adapter = null;
	}

	@Override
	protected boolean checkReady() {
		return true;
	}

	@Override
	protected boolean shouldReconnect() {
		// Returns true, while both scanning clients return false.
		return true;
	}
}
