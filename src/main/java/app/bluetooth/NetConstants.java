/*
 * Mutable static settings for ports, timeouts and Bluetooth discovery, read directly by the
 * connection classes.
 */
package app.bluetooth;

public class NetConstants {
	public static int basePort = 8961;
	public static long pollDelay = 100L;
	public static int connectTimeout = 200;
	public static long scanWindow = 10L;
	public static int discoveryWaitSeconds = 15;
	public static boolean discoveryEnabled = false;
}
