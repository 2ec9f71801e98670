package com.evvinia.lib.utility;

import android.os.Handler;
import android.util.Base64;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

/** Helpers for item codes (barcodes, ISBNs) and the lookup URL templates they go into, and text, list and
 * path helpers used across the app. */
public class StringUtils
{
	/** True when the text holds at least one letter or digit. */
	public static boolean hasText(String text)
	{
		return text != null && text.matches("(?s).*[\\p{L}\\p{N}].*");
	}

	/** A code without spaces and hyphens, upper case ("978-0 441" becomes "9780441"). */
	public static String normalizeCode(String code)
	{
		return code == null ? "" : code.replaceAll("[\\s\\-]", "").toUpperCase();
	}

	/** Looks like a barcode: 8 to 14 digits, an ISBN-10 may end in X. */
	public static boolean isCode(String code)
	{
		return code != null && normalizeCode(code).matches("\\d{7,13}[\\dX]");
	}

	/** True for a 10 or 13 character ISBN-like value whose check digit is wrong. */
	public static boolean isInvalidIsbn(String value)
	{
		String c = normalizeCode(value);
		if (c.matches("\\d{9}[\\dX]")) {
			int sum = 0;
			for (int i = 0; i < 10; i++) sum += (10 - i) * (c.charAt(i) == 'X' ? 10 : c.charAt(i) - '0');
			return sum % 11 != 0;
		}
		if (c.matches("\\d{13}")) {
			int sum = 0;
			for (int i = 0; i < 13; i++) sum += (i % 2 == 0 ? 1 : 3) * (c.charAt(i) - '0');
			return sum % 10 != 0;
		}
		return false;
	}

	/** Between a looked-up code and the one the item has: the existing one unless it is empty or an invalid ISBN. */
	public static String selectCode(String value, String existing)
	{
		if (existing == null || existing.length() == 0) return value;
		if (value == null || value.length() == 0) return existing;
		if (isInvalidIsbn(existing) && !isInvalidIsbn(value)) return value;
		return existing;
	}

	/** Puts the code into a template: {code} URL-encoded when encode, {coderaw} as given. */
	public static String insertCode(String template, String code, boolean encode)
	{
		if (template == null) return null;
		if (code == null) code = "";
		return template.replace("{code}", encode ? NetUtils.urlEncode(code) : code).replace("{coderaw}", code);
	}

	/** A lookup link with the code put in: {code} encoded (a barcode normalized, words as typed), {code64} its Base64, {coderaw} as given. */
	public static String resolveUrl(String link, String code)
	{
		if (link == null) return null;
		String raw = code == null ? "" : code;
		String value = isCode(raw) ? normalizeCode(raw) : raw;
		String base64 = Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
		return insertCode(link.replace("{coderaw}", raw).replace("{code64}", NetUtils.urlEncode(base64)), value, true);
	}

	/** Removes prefix from the start, repeatedly. */
	public static String trimStart(String text, String prefix)
	{
		while (text != null && prefix.length() > 0 && text.startsWith(prefix)) text = text.substring(prefix.length());
		return text;
	}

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
