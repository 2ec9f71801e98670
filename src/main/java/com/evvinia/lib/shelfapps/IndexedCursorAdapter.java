/*
 * Binds one text column of a cursor to android.R.id.text1 and builds fast-scroll sections from the
 * first letter of each row's value. buildSections walks the whole cursor, recording every value
 * and the first row where each section letter appears. It runs on construction, on content changes
 * and on every cursor swap, so the sections follow the current cursor.
 */
package com.evvinia.lib.shelfapps;

import android.content.Context;
import android.database.Cursor;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

public class IndexedCursorAdapter extends SimpleCursorAdapter implements SectionIndexer  
{

	protected String columnName = "";
	protected int textColumnIndex = -1;

	/**
	 * Section letter to the position of its first row, in first-seen order, which is also the
	 * order of sectionNames.
	 */
	LinkedHashMap<String, Integer> sectionStarts = new LinkedHashMap<String, Integer>();
	/**
	 * Every row's value in cursor order, nulls included, so list indexes match row positions.
	 */
	List<String> values = new ArrayList<String>();
	String sectionNames[] = null;
	
	public IndexedCursorAdapter (Context context, Cursor cursor, int layout, String column)
	{
		super(context, layout, cursor, new String[] { column }, new int[] {android.R.id.text1});
		columnName = column;
		buildSections();
	}

	public List<String> getValues () {
		return values;
	}
	
	public void buildSections () 
	{
		LinkedList<String> names = new LinkedList<String>();
		sectionStarts.clear();
		values.clear();
		int c = 0;
		Cursor cursor = getCursor();
		if (cursor == null) {
			sectionNames = new String[0];
			return;
		}
		textColumnIndex = cursor.getColumnIndex(columnName);
		boolean ok = cursor.moveToFirst();
		while (ok)
		{
			String val = cursor.getString(textColumnIndex);
			values.add(val);
			// Null or empty values get no section but still advance the position counter c.
			if (val != null && val.length() > 0) {
				// The first character is upper-cased, then bucketed: anything sorting before "A"
				// becomes "#", e.g. "1984" gives "#", and anything after "z", such as "É", becomes
				// "Z".
				val = val.substring(0, 1);
				val = val.toUpperCase();
				if (val.compareTo("A") < 0) val = "#";
				if (val.compareTo("Z") > 0 && val.compareTo("a") < 0) val = "a";
				if (val.compareTo("z") > 0) val = "Z";
				if (sectionStarts.containsKey(val) == false) {
					names.add(val);
					sectionStarts.put(val, c);
				}   
			}
			c++;
			ok = cursor.moveToNext();
		}
		sectionNames = new String[names.size()];
		names.toArray(sectionNames);
	}

	@Override
	public int getPositionForSection (int sn) {
		// Looks up by name, so section sn maps to the row where that letter first appeared.
		return sectionStarts.get(sectionNames[sn]);
	}
   @Override
   public int getSectionForPosition (int pos) {
     return 0;
   }
	@Override
	public Object[] getSections() {
		return sectionNames;
	}
	@Override
	protected void onContentChanged() {
		super.onContentChanged();
		buildSections();
	}

	@Override
	public Cursor swapCursor(Cursor newCursor) {
		Cursor old = super.swapCursor(newCursor);
		buildSections();
		return old;
	}
	
	@Override
	public String getItem(int pos) {
	  Cursor cursor = getCursor();
	  // Relies on textColumnIndex from the last buildSections and moves the shared cursor to pos.
	  cursor.moveToPosition(pos);
     return cursor.getString(textColumnIndex);
	}
}
