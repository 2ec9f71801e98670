package com.evvinia.lib.shelfapps;

import android.database.MatrixCursor;

import java.util.List;

/**
 * Base of the page parsers: parse() reads pageText and stores what it finds into the lookup
 * cursor through LookupHelper.setField (ids collects the field ids found so far).
 */
public abstract class BaseParser {
	public SearchOptions options;
	public String pageText = "";
	public List<Integer> ids;
	public List<String> wantedFields;
	public MatrixCursor cursor;
	public int pageSize;

	/** Returns the error, or null. */
	protected abstract Exception parse();

	public Exception parseHtml(String html) {
		pageText = html;
		return parse();
	}

	public void storeValue(int id, int idx, String value, boolean force, boolean repeat) {
		LookupHelper.setField(cursor, ids, wantedFields, id, idx, value, force, repeat);
	}
}
