package com.evvinia.lib.utility;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/** Helpers for item codes (barcodes, ISBNs) and the lookup URL templates they go into. */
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
}
