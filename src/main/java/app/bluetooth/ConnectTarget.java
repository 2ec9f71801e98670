/*
 * Holds one peer parsed from a colon-delimited record address:port:name:signal:note, and renders
 * it back as a display string or as a full or shortened record.
 */
package app.bluetooth;

import com.evvinia.lib.utility.StringUtils;

/**
 * Discovered peer entry parsed from a colon-separated record.
 */
public class ConnectTarget {
	public String address = "", port = "", name = "";
	public int signal = -1;
	public String note = "";

	public void parse(String rawAddress) {
		reset();
		rawAddress = rawAddress == null ? "" : rawAddress;
		String[] parts = StringUtils.split(rawAddress, ":");
		this.address = parts[0];
		if (parts.length >= 2) {
			port = parts[1];
		}
		parseIntOr(port, 0);
		if (parts.length >= 3) {
			name = parts[2];
		}
		if (parts.length >= 4) {
			// A non-numeric signal falls back to -1.
			signal = parseIntOr(parts[3], -1);
		}
		if (parts.length >= 5) {
			note = parts[4];
		}
	}

	public String displayName() {
		String value = name;
		// Example: name "Phone" with note "Paired" gives "Phone (Paired)"; with no name the
		// address is shown.
		if (value.length() == 0) {
			value = address;
		}
		if (note != null && note.length() > 0) {
			value = value + " (" + note + ")";
		}
		return value;
	}

	public String toLongRecord() {
		return address + ":" + port + ":" + name + ":" + signal + ":" + note;
	}

	public String toShortRecord() {
		return address + ":" + port + ":" + name;
	}

	public void reset() {
		address = "";
		port = "";
		name = "";
		signal = -1;
		note = "";
	}

	@Override
	public String toString() {
		return displayName();
	}

	private int parseIntOr(String value, int defaultValue) {
		try {
			return Integer.parseInt(value);
		} catch (Exception ex) {
			return defaultValue;
		}
	}

	public String getNameOrAddress() {
		String value = name;
		if (value == null || value.length() == 0) {
			value = address;
		}
		return value.trim();
	}
}
