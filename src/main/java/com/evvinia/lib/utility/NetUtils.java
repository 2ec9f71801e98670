package com.evvinia.lib.utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/** HTTP helpers: connections, GET/POST of text, URL encoding. */
public class NetUtils
{
	public static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) Shelf";

	/** An HTTP connection that follows redirects; longTimeout waits 60 s instead of 20 s. */
	public static HttpURLConnection openConnection(String url, boolean longTimeout) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		int timeout = longTimeout ? 60000 : 20000;
		c.setConnectTimeout(timeout);
		c.setReadTimeout(timeout);
		c.setInstanceFollowRedirects(true);
		c.setRequestProperty("User-Agent", USER_AGENT);
		return c;
	}

	/** A whole URL made safe to send: spaces and non-ASCII characters escaped, its structure (query included) kept. */
	public static String encodeUrl(String url)
	{
		if (url == null) return null;
		try {
			int q = url.indexOf('?');
			return new URI(null, null, q < 0 ? url : url.substring(0, q), q < 0 ? null : url.substring(q + 1), null).toASCIIString().replace("#", "%23");
		} catch (Exception e) {
			return url.replace(" ", "%20");
		}
	}

	/** One query value, form-encoded as UTF-8. */
	public static String urlEncode(String value)
	{
		try {
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (Exception e) {
			return value;
		}
	}

	/** GET the page text in the given encoding, or null on failure. */
	public static String fetchUrl(String url, boolean updateCookies, String encoding)
	{
		return fetch(url, updateCookies, encoding, null);
	}

	/**
	 * GET the page text, or null on failure. headers holds "Name: value" lines sent with the
	 * request. Cookies are kept by the process CookieHandler (see ServerSession) whatever
	 * updateCookies says.
	 */
	public static String fetch(String url, boolean updateCookies, String encoding, List<String> headers)
	{
		HttpURLConnection c = null;
		try {
			c = openConnection(url, false);
			setHeaders(c, headers);
			if (c.getResponseCode() >= 400) return null;
			return readAll(c.getInputStream(), encoding);
		} catch (Exception e) {
			Logger.logVerbose("NetUtils", "fetch error " + url + ": " + e.getMessage());
			return null;
		} finally {
			if (c != null) c.disconnect();
		}
	}

	/** POST the file as multipart field fieldName (plus the given form fields); the reply text or null. */
	public static String uploadFile(String url, String encoding, Map<String, String> fields, String fieldName, File file, List<String> headers)
	{
		String boundary = "----shelf" + System.currentTimeMillis();
		HttpURLConnection c = null;
		try {
			c = openConnection(url, true);
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			setHeaders(c, headers);
			OutputStream out = c.getOutputStream();
			if (fields != null) {
				for (Map.Entry<String, String> f : fields.entrySet())
					out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f.getKey() + "\"\r\n\r\n" + f.getValue() + "\r\n").getBytes("UTF-8"));
			}
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + file.getName()
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			InputStream in = new FileInputStream(file);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
			in.close();
			out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			out.close();
			if (c.getResponseCode() >= 400) return null;
			return readAll(c.getInputStream(), encoding);
		} catch (Exception e) {
			Logger.logVerbose("NetUtils", "upload error " + url + ": " + e.getMessage());
			return null;
		} finally {
			if (c != null) c.disconnect();
		}
	}

	/** The raw (still encoded) value of query parameter name in url, "" when absent. */
	public static String getQueryValue(String url, String name)
	{
		if (url == null) return "";
		int q = url.indexOf('?');
		if (q < 0) return "";
		for (String pair : url.substring(q + 1).split("&")) {
			int e = pair.indexOf('=');
			String key = e < 0 ? pair : pair.substring(0, e);
			if (key.equals(name)) return e < 0 ? "" : pair.substring(e + 1);
		}
		return "";
	}

	/** The first http(s) URL inside a text, or null when it holds none. */
	public static String extractUrlPart(String text)
	{
		if (text == null) return null;
		int p = text.toLowerCase().indexOf("http");
		if (p < 0) return null;
		int end = p;
		while (end < text.length() && !Character.isWhitespace(text.charAt(end)) && text.charAt(end) != '"' && text.charAt(end) != '\'') end++;
		String url = text.substring(p, end);
		return url.matches("(?i)https?://.+") ? url : null;
	}

	/** A link field value as a full URL: trimmed, "http://" added to a bare "www." address, spaces escaped. */
	public static String normalizeUrl(String url)
	{
		if (url == null) return null;
		url = url.trim();
		if (url.toLowerCase().startsWith("www.")) url = "http://" + url;
		return url.replace(" ", "%20");
	}

	/** Sends each "Name: value" line of headers (null for none) with the request. */
	private static void setHeaders(HttpURLConnection c, List<String> headers)
	{
		if (headers == null) return;
		for (String h : headers) {
			int p = h.indexOf(':');
			if (p > 0) c.setRequestProperty(h.substring(0, p).trim(), h.substring(p + 1).trim());
		}
	}

	private static String readAll(InputStream in, String encoding) throws Exception
	{
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
		in.close();
		return bo.toString(encoding == null || encoding.length() == 0 ? "UTF-8" : encoding);
	}
}
