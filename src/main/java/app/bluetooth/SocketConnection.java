/*
 * TCP client that connects to host and port and, in scan mode, tries a list of candidate addresses
 * and ports. scan() widens the search in stages and stops at the first stage that yields results.
 * Each stage expands a host into candidates; tryCandidates then sets currentHost and currentPort
 * and runs the base loop once per candidate. getDeviceName and getPort read those fields, so
 * acceptConnection dials the current candidate during a scan and the configured target otherwise.
 */
package app.bluetooth;

import android.os.Handler;

import com.evvinia.lib.utility.Logger;
import com.evvinia.lib.utility.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

public class SocketConnection extends ScanConnection {
	protected String host = "127.0.0.1";
	protected int port = 0;
	protected Socket socket = null;
	private boolean closeOnStop = true;
	/**
	 * With wholeSubnet, each host is tried on basePort through basePort+9 instead of only the own
	 * port.
	 */
	protected boolean scanAllPorts = true;

	public SocketConnection(Handler handler, String host, int port) {
		super(handler);
		this.host = host;
		this.port = port;
		logPrefix = "Client";
	}

	@Override
	protected void scan() {
		// Scope 0 is the configured host only, scope 1 is hosts .1 to .253 in its third octet, and
		// scope 2 also varies the third octet from 1 to 253.
		tryCandidates(host, 0, true);
		if (!quickScan) {
			if (!stopRequested && results.size() == 0) {
				tryCandidates(host, 0, false);
			}
			return;
		}
		tryCandidates(host, 1, false);
		if (stopRequested || results.size() > 0) {
			return;
		}
		if (includeSubnet) {
			tryCandidates(host, 1, true);
		} else {
			tryCandidates(host, 1, false);
		}
		if (stopRequested || results.size() > 0) {
			return;
		}
		// Scope 2 covers 253 × 253 = 64009 hosts, so it runs only when verbose is set.
		if (!ProtocolConnection.verbose) {
			return;
		}
		tryCandidates(host, 2, false);
		if (stopRequested || results.size() > 0) {
			return;
		}
		if (includeSubnet) {
			tryCandidates(host, 2, true);
		}
	}

	public int getPort() {
		if (currentHost != null && currentPort != 0) {
			return currentPort;
		}
		return port;
	}

	@Override
	protected boolean isConnected() {
		return socket != null;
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
				// Each step has its own try so a failed shutdown does not skip the close.
				socket.shutdownInput();
			} catch (Exception ex) {
			}
			try {
				socket.shutdownOutput();
			} catch (Exception ex) {
			}
			try {
				socket.close();
			} catch (Exception ex) {
			}
		}
	}

	@Override
	public String getDeviceName() {
		if (currentHost == null) {
			return host;
		}
		return currentHost;
	}

	@Override
	public String getRemoteName() {
		return getPort() + "";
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
		Logger.logDebug("Networking", logPrefix + " Start on IP: " + getDeviceName() + " : " + getPort());
		return true;
	}

	@Override
	protected boolean acceptConnection() throws Exception {
		// Candidates get connectTimeout (200 ms by default) and a normal connect 100 ms; reads
		// time out after 100 ms either way.
		int timeout = currentHost != null ? NetConstants.connectTimeout : 100;
		InetSocketAddress address = new InetSocketAddress(getDeviceName(), getPort());
		try {
			closeConnection();
			socket = new Socket();
			socket.setSoTimeout(100);
			socket.setKeepAlive(true);
			Logger.logDebug("Networking", logPrefix + " Try Connect on " + getDeviceName() + " : " + getRemoteName());
			socket.connect(address, timeout);
		} catch (Exception ex) {
		}
		// Exceptions are swallowed and success is judged by isConnected; a socket that failed to
		// connect is closed and nulled below.
		if (socket != null && socket.isConnected()) {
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
	}

	private synchronized void tryCandidates(String host, int scope, boolean wholeSubnet) {
		String primary = NetworkInfo.getPrimaryInterface();
		ArrayList<String> hosts = new ArrayList<String>();
		ArrayList<Integer> ports = new ArrayList<Integer>();
		expandRange(host, scope, hosts, ports, wholeSubnet);
		for (int i = 0; i < hosts.size(); i++) {
			if (stopRequested) {
				return;
			}
			currentHost = hosts.get(i);
			currentPort = ports.get(i);
			// Skip our own address on our own port
			if (currentHost.equalsIgnoreCase(primary) && (currentPort == 0 || currentPort == port)) {
				continue;
			}
			// Each candidate starts with a fresh failure count, so checkReady allows it four
			// attempts.
			failCount = 0;
			super.runLoop();
		}
	}

	private void expandRange(String host, int scope, ArrayList<String> hosts, ArrayList<Integer> ports, boolean wholeSubnet) {
		String[] octets = StringUtils.split(host, ".");
		// A host without four dot-separated parts yields no candidates.
		if (octets.length != 4) {
			return;
		}
		if (scope == 0) {
			addCandidates(host, hosts, ports, wholeSubnet);
			return;
		}
		try {
			int start = Integer.parseInt(octets[2]);
			int end = start;
			if (scope == 2) {
				start = 1;
				end = 253;
			}
			for (int third = start; third <= end; third++) {
				for (int fourth = 1; fourth <= 253; fourth++) {
					addCandidates(String.format("%s.%s.%s.%s", octets[0], octets[1], third + "", fourth + ""), hosts, ports, wholeSubnet);
				}
			}
		} catch (Exception ex) {
			Logger.logDebug("Networking", "Ping values error:" + ex.getMessage());
		}
	}

	private void addCandidates(String host, ArrayList<String> hosts, ArrayList<Integer> ports, boolean wholeSubnet) {
		if (scanAllPorts && wholeSubnet) {
			// Example: basePort 8961 gives 8961 to 8970, minus the own port if it falls in that
			// range, so 9 or 10 entries per host.
			for (int port = NetConstants.basePort, limit = port + 10; port < limit; port++) {
				if (port == this.port) {
					continue;
				}
				hosts.add(host);
				ports.add(port);
			}
		} else {
			hosts.add(host);
			ports.add(this.port);
		}
	}

	@Override
	protected boolean shouldReconnect() {
		return false;
	}
}
