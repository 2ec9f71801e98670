package com.evvinia.lib.centraldata;

import com.evvinia.lib.utility.DateFormats;
import com.evvinia.lib.utility.HexEncoder;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the maker's server, cloud part (registered on LocalServer, its field "cloud"): the
 * cloud item sync (shelfcloudcall), the central settings (shelfsync), the ads configuration (ads),
 * the privacy page, and the shelfremotecall actions newversion, transtatus, tranload and key.
 * It answers from what it holds: items, images and receipts it was sent (per account key "e" and
 * shelf type "a"), and the settings, version, ads and language packs put into its public fields.
 * The advanced-key (licence) check always refuses.
 * Cloud replies are "#OK#1#" then records joined by "$@R$", errors "#ERR#text"; "&" and
 * characters above U+00FF go as HTML entities (the app reads ISO-8859-1 and decodes entities).
 */
public class CloudRequests {
	/** Items allowed per account (regux's limit). */
	public static final int FREE_LIMIT = 500;
	private static final int PART_SIZE = 4096;

	public static class Item {
		public String modified = "", code = "", shelf = "", data = "";
		public int flags;
	}

	public static class Image {
		public byte[] bytes = new byte[0];
		/** Last-modified time in ms; negative: the image was deleted at that time. */
		public long modified;
	}

	public static class Store {
		public final Map<Long, Item> items = new TreeMap<Long, Item>();
		public final Map<Long, Image> images = new TreeMap<Long, Image>();
	}

	/** "accountKey:shelfType" to what that account stored. */
	public final Map<String, Store> stores = new ConcurrentHashMap<String, Store>();
	/** Purchase receipts by "u:userId" and "c:customerId". */
	public final Map<String, String> receipts = new ConcurrentHashMap<String, String>();
	/** Central settings by name ("3_webview", "3_webview_ver", "3_codelookup2"...). */
	public final Map<String, String> centralSettings = new ConcurrentHashMap<String, String>();
	/** Language packs by code: {name, version, pack text (records key[|-Z-|]type[|-Z-|]value joined by [|-Y-|])}. */
	public final Map<String, String[]> languages = new ConcurrentHashMap<String, String[]>();
	/** The ads configuration ("::V:V:version::..."), "" for none. */
	public volatile String adsConfig = "";
	/** The newest version {code, id, text}, null for none. */
	public volatile String[] latestVersion = null;

	CloudRequests(LocalServer server) {
		server.route("shelfcloudcall", this::cloudCall);
		server.route("shelfsync", r -> latin1(stored(centralSettings, r.param("type"))));
		server.route("ads", r -> latin1(adsConfig));
		server.route("privacypolicy", r -> latin1("<html><body><h1>Privacy policy</h1><p>This test server keeps what the app sends it in memory only.</p></body></html>"));
		server.action("newversion", this::newVersion);
		server.action("transtatus", r -> latin1(languageList()));
		server.action("tranload", r -> {
			String[] lang = languages.get(r.param("g").toUpperCase(Locale.US));
			return lang == null ? null : latin1(lang[2]);
		});
		server.action("key", r -> latin1("<key k='" + r.param("k") + "' r='false'></key>"));
	}

	private static String stored(Map<String, String> map, String name) {
		String v = map.get(name);
		return v == null ? "" : v;
	}

	private byte[] newVersion(LocalServer.Request r) throws Exception {
		String[] v = latestVersion;
		if (v == null) return latin1("#ERR#no version");
		return latin1("OK <ver v='" + v[0] + "' id='" + v[1] + "'><version>" + v[2] + "</version></ver>");
	}

	/** Record 0 is a heading, then code[|-Z-|]name[|-Z-|]version per pack; "" when none. */
	private String languageList() {
		if (languages.isEmpty()) return "";
		StringBuilder b = new StringBuilder("languages");
		for (Map.Entry<String, String[]> e : new TreeMap<String, String[]>(languages).entrySet()) {
			b.append("[|-Y-|]").append(e.getKey()).append("[|-Z-|]").append(e.getValue()[0]).append("[|-Z-|]").append(e.getValue()[1]);
		}
		return b.toString();
	}

	private static byte[] latin1(String text) throws Exception {
		return text.getBytes("ISO-8859-1");
	}

	private static byte[] ok(String... records) throws Exception {
		StringBuilder b = new StringBuilder("#OK#1#");
		for (int i = 0; i < records.length; i++) {
			if (i > 0) b.append("$@R$");
			for (char c : records[i].toCharArray()) {
				if (c == '&') b.append("&amp;");
				else if (c > 0xff) b.append("&#").append((int) c).append(';');
				else b.append(c);
			}
		}
		return latin1(b.toString());
	}

	private static byte[] error(String text) throws Exception {
		return latin1("#ERR#" + text);
	}

	private static long number(String text) {
		try {
			return Long.parseLong(text.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	private synchronized byte[] cloudCall(LocalServer.Request r) throws Exception {
		String action = r.param("action");
		if (action.equals("regrs") || action.equals("regrg")) return receipt(r, action.equals("regrs"));
		if (r.param("e").length() == 0) return error("not signed in");
		String key = r.param("e") + ":" + r.param("a");
		Store s = stores.get(key);
		if (s == null) {
			s = new Store();
			stores.put(key, s);
		}
		long id = number(r.param("id"));
		Item item = s.items.get(id);
		Image image = s.images.get(id);
		if (action.equals("regux")) {
			int count = 0;
			for (Item i : s.items.values()) if (i.flags == 0) count++;
			return ok(count + "[!]" + FREE_LIMIT);
		} else if (action.equals("regut")) {
			String newest = "";
			for (Item i : s.items.values()) if (i.modified.compareTo(newest) > 0) newest = i.modified;
			return ok(newest);
		} else if (action.equals("reguu")) {
			long newest = 0;
			for (Image i : s.images.values()) newest = Math.max(newest, Math.abs(i.modified));
			return ok(DateFormats.formatTimestamp(newest));
		} else if (action.equals("regld")) {
			String[] lines = new String[s.items.size()];
			int n = 0;
			for (Map.Entry<Long, Item> e : s.items.entrySet()) {
				Image im = s.images.get(e.getKey());
				Item i = e.getValue();
				lines[n++] = e.getKey() + "[!]" + i.modified + "[!]" + i.code + "[!]" + i.shelf + "[!]" + (im == null ? "" : "" + im.modified) + "[!]" + i.flags;
			}
			return ok(lines);
		} else if (action.equals("regli")) {
			StringBuilder b = new StringBuilder();
			for (Map.Entry<Long, Image> e : s.images.entrySet()) {
				if (e.getValue().modified > 0 && e.getValue().bytes.length == 0) {
					if (b.length() > 0) b.append("$@R$");
					b.append(e.getKey()).append("[!]").append(e.getKey()).append(".jpg[!]0[!]0");
				}
			}
			return ok(b.toString());
		} else if (action.equals("reggd")) {
			if (item == null) return error("no item " + id);
			return ok(id + "[!]" + item.modified + "[!]" + item.code + "[!]" + item.data);
		} else if (action.equals("regud")) {
			if (item == null) item = new Item();
			item.modified = r.param("dm");
			item.code = r.param("cd");
			item.shelf = r.param("sh");
			item.flags = (int) number(r.param("fg"));
			item.data = r.param("va");
			s.items.put(id, item);
			return ok("" + id);
		} else if (action.equals("regdd")) {
			if (item == null) return error("no item " + id);
			if (r.param("dm").length() > 0) item.modified = r.param("dm");
			item.flags = 1;
			item.data = "";
			return ok("" + id);
		} else if (action.equals("regdi")) {
			long marker = number(r.param("dm"));
			if (marker < 0) {
				Image deleted = new Image();
				deleted.modified = marker;
				s.images.put(id, deleted);
			} else {
				s.images.remove(id);
			}
			return ok("" + id);
		} else if (action.equals("regii")) {
			Image im = new Image();
			im.bytes = filePart(r.body, "image");
			im.modified = number(r.param("dm"));
			if (im.bytes == null || im.bytes.length != number(r.param("sz"))) return error("image size");
			s.images.put(id, im);
			return ok("" + id);
		} else if (action.equals("reggi")) {
			if (image == null || image.modified <= 0) return error("no image " + id);
			int parts = (image.bytes.length + PART_SIZE - 1) / PART_SIZE;
			return ok(parts + "[!]" + image.bytes.length + "[!]" + image.modified + "[!]0");
		} else if (action.equals("regpi")) {
			int part = (int) number(r.param("pt"));
			if (image == null || part < 1 || (part - 1) * PART_SIZE >= image.bytes.length) return error("no image part " + part);
			int from = (part - 1) * PART_SIZE;
			int count = Math.min(PART_SIZE, image.bytes.length - from);
			return ok(part + "[!]" + count + "[!]" + new String(HexEncoder.encode(image.bytes, from, count)));
		} else if (action.equals("regdx")) {
			stores.remove(key);
			return ok("");
		}
		return error("unknown action " + action);
	}

	/** regrs stores the receipts va under the user id sh and the customer id; regrg returns them. */
	private byte[] receipt(LocalServer.Request r, boolean save) throws Exception {
		String user = r.param("sh"), customer = r.param("id");
		if (save) {
			if (user.length() > 0) receipts.put("u:" + user, r.param("va"));
			if (customer.length() > 0) receipts.put("c:" + customer, r.param("va"));
			return ok("saved");
		}
		String data = user.length() > 0 ? receipts.get("u:" + user) : null;
		if (data == null && customer.length() > 0) data = receipts.get("c:" + customer);
		return data == null || data.length() == 0 ? latin1("#OK#0#") : ok(data.split("\\Q$@R$\\E"));
	}

	/** The bytes of the multipart/form-data field name in body, null when absent. */
	static byte[] filePart(byte[] body, String name) throws Exception {
		String text = new String(body, "ISO-8859-1");
		int lineEnd = text.indexOf("\r\n");
		if (lineEnd < 0) return null;
		String boundary = text.substring(0, lineEnd);
		int head = text.indexOf("name=\"" + name + "\"");
		if (head < 0) return null;
		int start = text.indexOf("\r\n\r\n", head);
		int end = text.indexOf("\r\n" + boundary, start);
		if (start < 0 || end < 0) return null;
		return text.substring(start + 4, end).getBytes("ISO-8859-1");
	}
}
