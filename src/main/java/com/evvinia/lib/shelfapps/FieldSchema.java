package com.evvinia.lib.shelfapps;

/**
 * One field of an import file. A file field (SearchState.items) names its app field (fieldId,
 * type) and how many values it carries (count); each cursor column (SearchState.extraItems) is a
 * FieldSchema whose parent is the file field, count the value index, hasNumber the number part.
 */
public class FieldSchema {
	public String name = "";
	public int count = 1;
	public FieldSchema parent = null;
	public boolean hasNumber = false;
	public String columnKey = "";
	/** The app field the values go to; 0 when none is assigned yet. */
	public int fieldId = 0;
	public int type = 0;
	/** False leaves the field out of the import. */
	public boolean enabled = true;
}
