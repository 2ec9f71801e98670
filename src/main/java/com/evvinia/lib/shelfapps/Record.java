/*
 * Mutable holder for one record's code, flags, timestamp, count, label and dirty state.
 */
package com.evvinia.lib.shelfapps;

public class Record {
	public int		code = -1;
	public int		flags = 0;
	public long		timestamp = 0;
	public int		count = 0;
	public boolean	dirty = false;
	public String	label = "";
	public Record() { }
}
