/*
 * Accepts one TCP client at a time on a listening socket and hands its streams to the
 * ProtocolConnection base. connect() opens a ServerSocket on port with a 500 ms accept timeout.
 * acceptConnection loops until a client connects or a stop is requested. bindAddress is only
 * logged and returned by getDeviceName; the listening socket is not bound to it.
 */
package app.bluetooth;

import android.os.Handler;

import com.evvinia.lib.utility.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class TcpClientConnection extends ProtocolConnection {
	protected String bindAddress = "127.0.0.1";
	protected int port = 0;
	protected ServerSocket serverSocket = null;
	protected Socket clientSocket = null;
	private boolean closeOnStop = true;

	public TcpClientConnection(Handler handler, String address, int port) {
		super(handler);
		this.bindAddress = address;
		this.port = port;
		logPrefix = "Server";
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
		Logger.logDebug("Networking", logPrefix + " Close IP: " + bindAddress + ": " + port);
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
				clientSocket.shutdownInput();
				clientSocket.shutdownOutput();
				clientSocket.close();
			} catch (Exception ex) {
			}
		}
		// Closing the listening socket makes a pending accept fail, so acceptConnection can see
		// the stop.
		if (closeOnStop && serverSocket != null) {
			try {
				serverSocket.close();
			} catch (Exception ex) {
			}
		}
	}

	@Override
	public String getDeviceName() {
		return bindAddress;
	}

	@Override
	public String getRemoteName() {
		return port + "";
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
		Logger.logDebug("Networking", logPrefix + " Start on IP: " + bindAddress + ": " + port);
		// Binds port on all local addresses; port 0 lets the system pick a free one.
		serverSocket = new ServerSocket(port);
		serverSocket.setSoTimeout(500);
		serverSocket.setReceiveBufferSize(8192);
		return true;
	}

	@Override
	protected boolean acceptConnection() throws Exception {
		while (!isStopRequested()) {
			closeConnection();
			try {
				// The 500 ms timeout makes accept throw, which is ignored, so with the 100 ms
				// sleep the stop flag is checked about every 600 ms.
				clientSocket = serverSocket.accept();
			} catch (Exception ex) {
			}
			if (clientSocket != null && clientSocket.isConnected()) {
				// Reads on the accepted client time out after 200 ms.
				clientSocket.setSoTimeout(200);
				clientSocket.setKeepAlive(true);
				Logger.logDebug("Networking", logPrefix + " Connected on IP: " + bindAddress + ": " + port);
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
		Logger.logDebug("Networking", logPrefix + " Released IP: " + bindAddress + ": " + port);
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException ex) {
			}
			serverSocket = null;
		}
	}

	@Override
	protected boolean checkReady() {
		return true;
	}

	@Override
	protected boolean shouldReconnect() {
		// Returns true, unlike the scanning clients.
		return true;
	}
}
