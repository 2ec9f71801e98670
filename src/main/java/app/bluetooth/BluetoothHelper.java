/*
 * Holds one shared wrapper that is created on first use and is retried on later calls while no
 * adapter exists. Once an adapter is found, initWrapper copies the intent action and the extra key
 * strings into the static fields. Each public query logs and swallows exceptions, returning null
 * or false in place of a result.
 */
package app.bluetooth;

import android.app.Activity;
import android.content.Intent;

import com.evvinia.lib.utility.Logger;

import java.util.Set;

/** Static access to the default Bluetooth adapter; every call lazily initialises the wrapper. */
public class BluetoothHelper {

	/**
	 * These three keep their initial value until a call that initialises the wrapper has
	 * succeeded.
	 */
	public static String foundAction = "x";
	protected static String deviceExtraKey = "x";
	protected static String enableAction = "x";

	public static void cancelDiscovery() {
		initWrapper();
		try {
			if (wrapper != null) {
				wrapper.cancelDiscovery();
			}
		}
		catch (Exception e) {
			Logger.logDebug("Bluetooth", "cannot cancel discovery: " + e.getMessage());
		}
	}
	
	private static BluetoothAdapterWrapper wrapper;
	
	/**
	 * Does nothing once a wrapper exists; a failed initAdapter leaves wrapper null, so the next
	 * public call tries again.
	 */
	private static void initWrapper() {
		try {
			if (wrapper == null) {
				wrapper = new BluetoothAdapterWrapper();
				if (!wrapper.initAdapter()) {
					wrapper = null;
				}
				else {
					foundAction = wrapper.getDeviceFoundAction();
					deviceExtraKey = wrapper.getDeviceExtraKey();
					enableAction = wrapper.getEnableRequestAction();
				}
			}
		}
		catch (Exception e) {
			Logger.logDebug("Networking", "unable to init bluetooth: " + e.getMessage());
		}
	}
	
	public static Object getAdapter() {
		initWrapper();
		try {
			if (wrapper != null) {
				return wrapper.adapter;
			}
		}
		catch (Exception e) {
			Logger.logDebug("Bluetooth", "cannot get adapter: " + e.getMessage());
		}
		return null;		
	}

	public static Set getBondedDevices() {
		initWrapper();
		try {
			if (wrapper != null) {
				return wrapper.getBondedDevices();
			}
		}
		catch (Exception e) {
			Logger.logDebug("Bluetooth", "cannot get bonded devices: " + e.getMessage());
		}
		return null;		
	}
	
	public static String getAddress() {
		initWrapper();
		try {
			if (wrapper != null) {
				// The address comes back with dots in place of colons; if the adapter yields a
				// null address, replace throws, which is caught below and becomes a null result.
				return toDotSeparated(wrapper.getAddress());
			}
		}
		catch (Exception e) {
			Logger.logDebug("Bluetooth", "cannot get mac: " + e.getMessage());
		}
		return null;		
	}
	
	public static String getName() {
		initWrapper();
		try {
			if (wrapper != null) {
				return wrapper.getName();
			}
		}
		catch (Exception e) {
			Logger.logDebug("Bluetooth", "cannot get name: " + e.getMessage());
		}
		return null;		
	}
	
	public static boolean isEnabled() {
		initWrapper();
		try {
			if (wrapper != null) {
				return wrapper.isEnabled();
			}
		}
		catch (Exception e) {
			Logger.logDebug("Bluetooth", "cannot get enabled: " + e.getMessage());
		}
		return false;		
	}	

	public static boolean startDiscovery() {
		initWrapper();
		try {
			if (wrapper != null) {
				return wrapper.startDiscovery();
			}
		}
		catch (Exception e) {
			Logger.logDebug("Bluetooth", "cannot start discovery: " + e.getMessage());
		}
		return false;		
	}

	public static boolean isAvailable() {
		initWrapper();
		return  wrapper != null;
	}	

	/**
	 * Does not initialise the wrapper itself, so the intent uses whatever enableAction holds from
	 * an earlier call; any exception from starting the activity is logged and reported as false.
	 */
	public static boolean showConnectDialog(Activity context, int connectionRequestCode) {
		try {
			Intent enableBtIntent = new Intent(enableAction);
			context.startActivityForResult(enableBtIntent, connectionRequestCode);
			return true;
		}
		catch (Exception e) {
			Logger.logDebug("Bluetooth", "cannot show connect dialog: " + e.getMessage());
		}
		return false;				
	}
	
	public static String toColonSeparated(String dotSeparated) {
		return dotSeparated.replace('.', ':');
	}
	
	public static String toDotSeparated(String colonSeparated) {
		return colonSeparated.replace(':', '.');
	}
}
