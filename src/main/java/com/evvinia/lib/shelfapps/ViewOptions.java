/*
 * Mutable holder for filter, sort order and display switches; enabled by default.
 */
package com.evvinia.lib.shelfapps;

public class ViewOptions {
	public String filter = "";
	public String sortOrder = "";
	public boolean showHidden = false;
	public boolean compact = false;
	public boolean enabled = true;
	public ViewOptions() { }
}
