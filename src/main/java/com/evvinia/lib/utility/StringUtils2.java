package com.evvinia.lib.utility;

import android.os.Handler;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

/** Text, list and path helpers used across the app. */
public class StringUtils2
{
	/** Splits on sep taken literally; empty fields, also trailing ones, are kept. */
	public static String[] split(String text, String sep)
	{
		return text.split(Pattern.quote(sep), -1);
	}

	/**
	 * Splits into at most limit fields on sep taken literally (the last field keeps the rest);
	 * trim trims each field, keepEmpty keeps empty fields.
	 */
	public static String[] splitLimited(String text, String sep, int limit, boolean trim, boolean keepEmpty)
	{
		String[] parts = text.split(Pattern.quote(sep), keepEmpty ? limit : Math.max(limit, 0));
		ArrayList<String> out = new ArrayList<String>();
		for (String p : parts) {
			if (trim) p = p.trim();
			if (keepEmpty || p.length() > 0) out.add(p);
		}
		return out.toArray(new String[0]);
	}

	/** The comma-separated entries of a list setting; "" gives an empty list. */
	public static ArrayList<String> splitList(String csv)
	{
		ArrayList<String> list = new ArrayList<String>();
		if (csv == null || csv.length() == 0) return list;
		list.addAll(Arrays.asList(csv.split(",", -1)));
		return list;
	}

	public static String[] splitToArray(String csv)
	{
		return splitList(csv).toArray(new String[0]);
	}

	public static String[] toStringArray(Collection<?> items)
	{
		String[] out = new String[items.size()];
		int i = 0;
		for (Object o : items) out[i++] = String.valueOf(o);
		return out;
	}

	public static String join(Collection<?> items, String sep)
	{
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (Object o : items) {
			if (!first) sb.append(sep);
			sb.append(o);
			first = false;
		}
		return sb.toString();
	}

	public static String join(String[] items, String sep)
	{
		return join(Arrays.asList(items), sep);
	}

	public static String[] resizeArray(String[] items, int size)
	{
		return Arrays.copyOf(items, size);
	}

	/** Null or "". */
	public static boolean isEmpty(String text)
	{
		return text == null || text.length() == 0;
	}

	/** Null, "" or only white space. */
	public static boolean isBlank(String text)
	{
		return text == null || text.trim().length() == 0;
	}

	public static String emptyIfNull(String text)
	{
		return text == null ? "" : text;
	}

	/** Trimmed text, "" for null. */
	public static String normalize(String text)
	{
		return text == null ? "" : text.trim();
	}

	/** A URL from a settings record: trimmed, white space inside removed. */
	public static String cleanUrl(String url)
	{
		return url == null ? "" : url.trim().replaceAll("\\s", "");
	}

	/** URL-decoded (UTF-8) text; text that does not decode is returned as given. */
	public static String decode(String text)
	{
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (Exception e) {
			return text;
		}
	}

	/** Text typed by the user with control characters removed and trimmed; trimOnly false also drops quotes. */
	public static String cleanText(String text, boolean trimOnly)
	{
		if (text == null) return null;
		String t = text.replaceAll("\\p{Cntrl}", "").trim();
		return trimOnly ? t : t.replace("\"", "").replace("'", "");
	}

	/** Removes sep from the end, repeatedly. */
	public static String trimEnd(String text, String sep)
	{
		while (text != null && sep.length() > 0 && text.endsWith(sep)) text = text.substring(0, text.length() - sep.length());
		return text;
	}

	/** Removes chars from both ends, repeatedly. */
	public static String trimChar(String text, String chars)
	{
		return trimEnd(StringUtils.trimStart(text, chars), chars);
	}

	/** Removes every occurrence of chars. */
	public static String stripChar(String text, String chars)
	{
		return text == null ? null : text.replace(chars, "");
	}

	public static String substringBefore(String text, String sep)
	{
		int p = text.indexOf(sep);
		return p < 0 ? text : text.substring(0, p);
	}

	public static String padLeft(String text, String pad, int length)
	{
		StringBuilder sb = new StringBuilder(text);
		while (sb.length() < length) sb.insert(0, pad);
		return sb.toString();
	}

	/** Replaces every from with to inside the builder. */
	public static void replaceAll(StringBuilder sb, String from, String to)
	{
		int p = sb.indexOf(from);
		while (p >= 0) {
			sb.replace(p, p + from.length(), to);
			p = sb.indexOf(from, p + to.length());
		}
	}

	/** The text as a regular expression matching it literally. */
	public static String quoteRegex(String text)
	{
		return Pattern.quote(text);
	}

	/**
	 * A file name from free text: characters not allowed in file names become "_". "*" is kept:
	 * an export name uses it as the place of each shelf's name (ExportDialogs.runExport).
	 */
	public static String toFilename(String text)
	{
		return text == null ? "" : text.trim().replaceAll("[\\\\/:?\"<>|\\p{Cntrl}]", "_");
	}

	/** A folder name: trimmed, no separators at the ends, no characters not allowed in file names. */
	public static String normalizeFolder(String name)
	{
		if (name == null) return "";
		String n = trimChar(name.trim().replace('\\', '/'), "/");
		return n.replaceAll("[:*?\"<>|\\p{Cntrl}]", "");
	}

	/** A path with "/" separators, no doubled separators, and a trailing one only when trailingSeparator. */
	public static String normalizePath(String path, boolean trailingSeparator)
	{
		if (path == null) return "";
		String p = path.trim().replace('\\', '/').replaceAll("/{2,}", "/");
		p = trimEnd(p, "/");
		return trailingSeparator ? p + "/" : p;
	}

	/** A path for showing: normalized, without the trailing separator unless trailingSeparator. */
	public static String toDisplayPath(String path, boolean trailingSeparator)
	{
		return normalizePath(path, trailingSeparator);
	}

	/** A path relative to external storage made absolute (an absolute one stays); normalized. */
	public static String resolvePath(String path, boolean fromExternal)
	{
		String p = normalizePath(path, false);
		if (fromExternal && !p.startsWith("/")) p = FileCache.getExternalDir() + p;
		return p.replace('/', File.separatorChar);
	}

	/** A Runnable that sends the handler a SyncCallback with code what (the screens' handlers read msg.obj). */
	public static Runnable messageRunnable(final Handler handler, final int what)
	{
		return new Runnable() {
			public void run()
			{
				if (handler != null) new SyncCallback(0, what, "", handler).finish();
			}
		};
	}

	public static void sleep(long ms)
	{
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
