package com.evvinia.lib.utility;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;

/**
 * Utility class for cursor serialization and deserialization.
 *
 */

public class CursorUtils
{
	/** Closes the cursor a list dialog shows once the dialog is dismissed, by any button or back. */
	public static void closeOnDismiss(Dialog dialog, final Cursor cursor)
	{
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dismissed) {
				if (cursor != null && !cursor.isClosed()) cursor.close();
			}
		});
	}


	/** Search values column for string, will return first match.
	 * 
	 * @param mc
	 * @param values The value to search with column.
	 * @param column
	 * @return Cursor position of the match, -1 if not found.
	 */
	public static int findRowPosition(Cursor mc, String values, String column)
	{
		// get index of column in dataset
		int index = mc.getColumnIndex(column);
		// move to first row
		if (mc.moveToFirst())
		{
			// only if there is a first row...
			do
			{
				// check if column value of current row matches the search expression values
				String s = mc.getString(index);
				// Compares ignoring case; a null cell never matches.
				if (values.equalsIgnoreCase(s))
					return mc.getPosition();
			}
			while (mc.moveToNext());
		}
		// return -1 if no match found
		return -1;
	}

	/** Render cursor as a string of separated records and fields.
	 * 
	 * @param c
	 * @return The serialized cursor.
	 */
	public static String serializeCursor(Cursor c)
	{
		// Layout: row count, column count, then names, each followed by [|-U-|]; each row starts
		// with [|-Y-|] and every value is followed by [|-U-|]. Example: one row (1, a) under
		// id,name gives 1[|-U-|]2[|-U-|]id[|-U-|]name[|-U-|][|-Y-|]1[|-U-|]a[|-U-|].
		StringBuilder sb = new StringBuilder();
		
		int a = c.getColumnCount();
		sb.append(c.getCount());
		sb.append("[|-U-|]");
		sb.append(a);
		sb.append("[|-U-|]");
		for (int s = 0; s < a; s++)
		{
			sb.append(c.getColumnName(s));
			sb.append("[|-U-|]");
		}

		if (c.moveToFirst())
		{
			do {
				sb.append("[|-Y-|]");
				for (int p = 0; p < a; p++)
				{
					// A null cell is appended as the text null and comes back as that string.
					sb.append(c.getString(p));
					sb.append("[|-U-|]");
				}
			}
			while (c.moveToNext());
		}
		
		// Line breaks are escaped so the output holds none; deserializeCursor reverses this.
		StringUtils.replaceAll(sb, "\r", "{\\r}");
		StringUtils.replaceAll(sb, "\n", "{\\n}");

		return sb.toString();
	}
	
	/** Reverse of serializeCursor() - create an MatrixCursor from the string.
	 * 
	 * @param d
	 * @return
	 */
	public static MatrixCursor deserializeCursor(String d)
	{

		d = d.replace("{\\r}", "\r");
		d = d.replace("{\\n}", "\n");

		String[] ra1 = StringUtils.split(d, "[|-Y-|]");
		
		String[] ra = StringUtils.split(ra1[0], "[|-U-|]");

		// read row count value (first)
		int r = Integer.parseInt(ra[0]);
		// read column count value (second)
		int c = Integer.parseInt(ra[1]);
		
		String[] colnames = new String[c];
		for (int s = 0; s < c; s++)
		{
			colnames[s] = ra[s+2];
		}
		
		// r is only the initial capacity; the rows come from the [|-Y-|] pieces.
		MatrixCursor mc = new MatrixCursor(colnames, r);
		
		// create rows
		for (int a = 1; a < ra1.length; a++)
		{
			// read row
			String[] ra2 = StringUtils.split(ra1[a], "[|-U-|]");
			// add each row value
			String[] values = new String[c];
			for (int i = 0; i < c; i++)
			{
				// Each row must hold at least c fields.
				values[i] = ra2[i];
			}
			// add the row
			mc.addRow(values);
		}
		return mc;
	}
	
	
	/**
	 * Source rows are field, key and three values; the first piece is a header, and rows with
	 * fewer than five fields are skipped. Returns the fifth field, falling back to the fourth and
	 * then the third when empty, or empty if no row matches.
	 */
	public static String lookupValue(final String field, final String key, final String source)
	{
		// source with col names on first row
		String[] s0 = StringUtils.split(source, "[|-Y-|]");
		if (s0.length < 2)
			return "";
		
		for (int a = 1; a < s0.length; a++)
		{
			String[] s1 = StringUtils.split(s0[a], "[|-U-|]");
			if (s1.length < 5)
				continue;
			if (s1[0].equals(field) && s1[1].equals(key))
			{
				String s = s1[4];
				if (s.isEmpty())
					s = s1[3];
				if (s.isEmpty())
					s =  s1[2];
				return s;
			}
		}
		return "";
	}

	/**
	 * Helper to check whether the given cache key matches known placeholder
	 * image patterns or a custom regular expression.
	 *
	 * @param image The image file name / cache key
	 * @param placeholders Regular expression to match. Null or empty means not used.
	 * @return Whether this image is a placeholder.
	 */
	public static boolean isPlaceholderImage(String image, String placeholders)
	{
		// Case, hyphens, underscores and dots are removed first, e.g. No-Cover_1.jpg becomes
		// nocover1jpg; the custom pattern sees this form and must match all of it.
		image = image.toLowerCase().replace("-", "").replace("_", "").replace(".", "");

		if (image.length() == 0)
			return true;
		if (image.contains("nocover"))
			return true;
		if (image.contains("noimage"))
			return true;
		if (image.contains("noimg"))
			return true;
		if (image.contains("nophoto"))
			return true;
		if (image.contains("comingsoon"))
			return true;
		if (image.contains("missing"))
			return true;
		if (image.contains("blank"))
			return true;

		if (placeholders != null && placeholders.length() > 0 && image.matches(placeholders))
			return true;

		return false;
	}

}
