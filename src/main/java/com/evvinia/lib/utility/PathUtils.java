package com.evvinia.lib.utility;

/** The barcode scanner chosen at start-up, and the text clean-up codes and search values get. */
public class PathUtils
{
	/** Package of the scanner app ("" = none chosen). */
	public static String scannerPackage = "";
	/** The in-app scanner screen, used when the scanner package is this app. */
	public static Class<?> scannerActivity;
	/** 0 scan any format, 1 product codes, 2 ISBN only. */
	public static int scannerMode = 0;
	/** 1 when the scanner takes the pic2shop intent form. */
	public static int scannerFlags = 0;

	/** A scanned or typed code: letters and digits only, upper case when upperCase. */
	public static String cleanCode(String code, boolean upperCase)
	{
		if (code == null) return "";
		String c = code.trim().replaceAll("[^0-9A-Za-z]", "");
		return upperCase ? c.toUpperCase() : c;
	}

	/** An ISBN-10 as its ISBN-13 (978 prefix, new check digit); other codes as given. */
	public static String convertCode(String code)
	{
		if (code == null || !code.matches("\\d{9}[\\dXx]")) return code;
		String c = "978" + code.substring(0, 9);
		int sum = 0;
		for (int i = 0; i < 12; i++) sum += (i % 2 == 0 ? 1 : 3) * (c.charAt(i) - '0');
		return c + ((10 - sum % 10) % 10);
	}

	/** A value to search with: trimmed, white space collapsed. */
	public static String normalizeValue(String value)
	{
		return value == null ? null : value.trim().replaceAll("\\s+", " ");
	}

	/** A value without quotes and control characters; strict also drops the wildcards % * ?. */
	public static String sanitizeValue(String value, boolean strict)
	{
		if (value == null) return null;
		String v = value.replaceAll("[\"'\\p{Cntrl}]", "");
		if (strict) v = v.replaceAll("[%*?]", "");
		return v.trim();
	}

	/** Search text for a lookup site: punctuation becomes spaces; keepSpaces false removes the spaces too. */
	public static String sanitize(String text, boolean keepSpaces)
	{
		if (text == null) return "";
		String t = text.replaceAll("[^\\p{L}\\p{N}\\s-]", " ").replaceAll("\\s+", " ").trim();
		return keepSpaces ? t : t.replace(" ", "");
	}
}
