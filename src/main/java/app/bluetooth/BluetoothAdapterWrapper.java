/*
 * Wraps the platform Bluetooth adapter so that each query first checks whether an adapter was
 * obtained. Until initAdapter succeeds, every method returns null or false, or does nothing,
 * instead of calling into the adapter, even the ones that only return platform constants.
 */
package app.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Set;

@SuppressLint("InlinedApi")
public class BluetoothAdapterWrapper {

	/**
	 * Null until initAdapter runs, and it stays null when the platform reports no default adapter,
	 * as on hardware without Bluetooth.
	 */
	public BluetoothAdapter adapter = null;
	
	public void cancelDiscovery() {
		if (!isAvailable()) {
			return;
		}
		adapter.cancelDiscovery();
	}
	
	public String getDeviceFoundAction() {
		String ret = null;
		if (!isAvailable()) {
			return ret;
		}
		ret = BluetoothDevice.ACTION_FOUND;
		return ret;
	}

	public String getEnableRequestAction() {
		String ret = null;
		if (!isAvailable()) {
			return ret;
		}
		
		ret = BluetoothAdapter.ACTION_REQUEST_ENABLE;
		return ret;
	}
	
	public Set getBondedDevices() {
		Set ret = null;
		if (!isAvailable()) {
			return ret;
		}
		
		ret = adapter.getBondedDevices();
		return ret;
	}
	
	@SuppressLint("HardwareIds")
	public String getAddress() {
		String ret = null;
		if (!isAvailable()) {
			return ret;
		}
		
		ret = adapter.getAddress();
		return ret;
	}
	
	public String getName() {
		String ret = null;
		if (!isAvailable()) {
			return ret;
		}
		
		ret = adapter.getName();
		return ret;
	}
	
	public String getDeviceExtraKey() {
		String ret = null;
		if (!isAvailable()) {
			return ret;
		}
		
		ret = BluetoothDevice.EXTRA_DEVICE;
		return ret;
	}
	
	/**
	 * Must run before the other methods do anything; the result says whether an adapter was found,
	 * and a later call tries again.
	 */
	public boolean initAdapter() {			
		adapter = BluetoothAdapter.getDefaultAdapter();
		return isAvailable();
	}
	
	public boolean isEnabled() {
		boolean ret = false;
		if (!isAvailable()) {
			return ret;
		}
		
		ret = adapter.isEnabled();
		return ret;
	}
	
	public boolean startDiscovery() {
		boolean ret = false;
		if (!isAvailable()) {
			return ret;
		}
		
		ret = adapter.startDiscovery();
		return ret;
	}
	
	public boolean isAvailable() {
		return adapter != null;
	}

}
