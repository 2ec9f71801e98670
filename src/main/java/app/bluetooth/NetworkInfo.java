/*
 * Lists the device's non-loopback IPv4 addresses with a priority derived from the interface name,
 * and picks the highest-ranked one as the local address. SocketConnection uses that pick to skip
 * its own address while scanning. It also builds a label from the app name plus the Bluetooth
 * adapter name.
 */
package app.bluetooth;

import com.evvinia.lib.utility.AppConfig;
import com.evvinia.lib.utility.Logger;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

public class NetworkInfo {
	/**
	 * Returns [index][ipAddress, interfaceName, priority] for every non-loopback IPv4 address.
	 */
	public static ArrayList<String[]> listAddresses() {
		return listAddresses(false);
	}

	/**
	 * Returns the address that sorts highest by priority (WiFi ranked highest).
	 */
	public static String pickBestInterface(Boolean showDetail) {
		// Priorities are compared as strings, which matches numeric order because every value from
		// priorityOf has two digits; the first entry wins a tie. Example: eth0 at "80" and wlan0
		// at "99" give the wlan0 address, and an empty list gives "".
		ArrayList<String[]> entries = listAddresses(showDetail);
		String bestAddr = "";
		String bestPriority = "";
		for (int i = 0; i < entries.size(); i++) {
			String[] entry = entries.get(i);
			if (entry[2].compareTo(bestPriority) > 0) {
				bestPriority = entry[2];
				bestAddr = entry[0];
			}
		}
		return bestAddr;
	}

	public static String getPrimaryInterface() {
		return pickBestInterface(false);
	}

	public static boolean isAdapterReady() {
		return BluetoothHelper.isAvailable();
	}

	public static ArrayList<String[]> listAddresses(Boolean showDetail) {
		ArrayList<String[]> result = new ArrayList<String[]>();
		try {
			for (Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements();) {
				NetworkInterface iface = interfaces.nextElement();
				String name = iface.getName();
				int priority = priorityOf(name);
				Enumeration<InetAddress> addresses = iface.getInetAddresses();
				// Counts non-loopback addresses per interface, IPv6 included, so a second address
				// on wlan0 is shown as "wlan0 (2)".
				int index = 0;
				while (addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();
					if (address.isLoopbackAddress()) {
						continue;
					}
					index++;
					String displayName = (index > 1) ? name + " (" + index + ")" : name;
					if (showDetail) {
						logAddress(displayName + " [" + priority + "]", address);
					}
					String ip = address.getHostAddress();
					// Only dotted IPv4 strings are kept; IPv6 host addresses fail the pattern.
					if (ip.matches("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}") && !ip.equalsIgnoreCase("127.0.0.1")) {
						result.add(new String[] { ip, displayName, priority + "" });
					}
				}
			}
		} catch (SocketException ex) {
			Logger.logDebug("Networking", "Get IP Address Failed: " + ex.toString());
		}
		return result;
	}

	public static String getNetworkLabel() {
		String label = AppConfig.appName;
		String btName = BluetoothHelper.getName();
		if (btName != null && btName.length() > 0 && !btName.equalsIgnoreCase("null")) {
			label += " - " + btName;
		}
		return label;
	}

	/** Higher value is preferred, so Wi-Fi (wlan) outranks LAN and USB. */
	private static int priorityOf(String ifaceName) {
		// Order matters: "wlan" also contains "lan", and "usb" is checked first so a name such as
		// "usbnet0" gets 30 rather than 80.
		String lower = ifaceName.toLowerCase();
		if (lower.contains("usb")) {
			return 30;
		}
		if (lower.contains("wlan")) {
			return 99;
		}
		if (lower.contains("lan")) {
			return 80;
		}
		if (lower.contains("net")) {
			return 80;
		}
		return 50;
	}

	public static void logAddress(String id, InetAddress address) {
		if (address == null) {
			return;
		}
		Logger.logDebug(id, "host=" + address.getHostAddress());
		Logger.logDebug(id, "name=" + address.getHostName());
	}

	/**
	 * Copies the first length bytes of source into destination starting at offset; both arrays
	 * must be large enough.
	 */
	public static void copyBytes(byte[] source, byte[] destination, int offset, int length) {
		for (int i = 0; i < length; i++) {
			destination[i + offset] = source[i];
		}
	}
}
