package com.evvinia.lib.utility;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** The app's date formats: stored dates are yyyy-MM-dd, time stamps yyyy-MM-dd HH:mm:ss (both sort as text). */
public class DateFormats
{
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);

	/** Display patterns, in the order of the date format setting (array_date_formats). */
	public static final String[] patterns = { "yyyy-MM-dd", "dd/MM/yyyy", "MM/dd/yyyy", "dd.MM.yyyy", "d MMM yyyy", "MMM d, yyyy" };

	private static final String[] MONTHS = { "jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec" };
	/** Patterns tried, in order, on a date text of unknown form. */
	private static final String[] INPUT_PATTERNS = { "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd", "dd.MM.yyyy",
			"MM/dd/yyyy", "d MMM yyyy", "MMM d, yyyy", "MMMM d, yyyy", "d MMMM yyyy", "MMM yyyy", "MMMM yyyy", "yyyy-MM", "yyyy" };
	/** INPUT_PATTERNS as strict formats, made once: an import parses every date value; used under the class lock only. */
	private static final SimpleDateFormat[] INPUT_FORMATS = new SimpleDateFormat[INPUT_PATTERNS.length];
	static {
		for (int i = 0; i < INPUT_PATTERNS.length; i++) {
			INPUT_FORMATS[i] = new SimpleDateFormat(INPUT_PATTERNS[i], Locale.US);
			INPUT_FORMATS[i].setLenient(false);
		}
	}

	public static synchronized String formatDate(Calendar cal)
	{
		return dateFormat.format(cal.getTime());
	}

	public static synchronized String formatTime(Calendar cal)
	{
		return timeFormat.format(cal.getTime());
	}

	public static synchronized String formatDateTime(Calendar cal)
	{
		return dateTimeFormat.format(cal.getTime());
	}

	/** A time in ms as yyyy-MM-dd HH:mm:ss; "" for 0 or less. */
	public static synchronized String formatTimestamp(long ms)
	{
		return ms <= 0 ? "" : dateTimeFormat.format(new Date(ms));
	}

	/** A server time stamp in any known form as yyyy-MM-dd HH:mm:ss, so it compares with local ones; unparsable text is returned as given. */
	public static synchronized String convertDate(String text)
	{
		Date d = parse(text);
		return d == null ? text : dateTimeFormat.format(d);
	}

	/** An imported or looked-up date text in any known form as yyyy-MM-dd; unparsable text is returned as given. */
	public static synchronized String normalizeDate(String text)
	{
		Date d = parse(text);
		return d == null ? text : dateFormat.format(d);
	}

	/** A month as "01".."12" from a number or an English month name (full or abbreviated); other text is returned trimmed. */
	public static String normalizeMonth(String month)
	{
		if (month == null) return "";
		String m = month.trim().toLowerCase(Locale.US);
		if (m.matches("\\d{1,2}")) return m.length() == 1 ? "0" + m : m;
		for (int i = 0; i < MONTHS.length; i++)
			if (m.startsWith(MONTHS[i])) return (i < 9 ? "0" : "") + (i + 1);
		return month.trim();
	}

	private static Date parse(String text)
	{
		if (text == null) return null;
		String t = text.trim();
		for (SimpleDateFormat f : INPUT_FORMATS) {
			java.text.ParsePosition pos = new java.text.ParsePosition(0);
			Date d = f.parse(t, pos);
			if (d != null && pos.getIndex() == t.length()) return d;
		}
		return null;
	}
}
