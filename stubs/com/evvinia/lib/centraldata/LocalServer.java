package com.evvinia.lib.centraldata;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the maker's server, which exists nowhere: a JDK HttpServer on 127.0.0.1 at a port
 * chosen when it starts. It keeps in memory what it is sent and answers from that, never canned
 * data. Point the app at it with ServerConfig.setBaseUrl(server.baseUrl()) (the pref_server_url
 * setting); other lookup sources reach it through the pref_code_lookup_uri override, e.g.
 * "--INF--[|-U-|]UPD[|-V-|]4[|-V-|]M[|-V-|]ROOT[|-V-|]" + baseUrl() + "feeds/volumes?q=isbn%3c{code}".
 *
 * Adding requests: a request is routed by the first part of its path without extension and
 * "_TEST" ("/shelfcloudcall_TEST.php?..." goes to "shelfcloudcall"); register one with
 * route(name, handler). Requests to "shelfremotecall" are routed again by their action parameter;
 * register those with action(name, handler). A handler gets the Request (method, path, decoded
 * query and form parameters, body) and returns the reply bytes (reply(text) makes them from text).
 *
 * Answered here: the central catalogue (addentry stores an uploaded item table, searchentry finds
 * it again by code or title), a books Atom feed of the same items (lookup source 4), a result list
 * page of the items whose titles hold the words searched for (list source 69), and images
 * (PUT or POST /images/name stores, GET /images/name returns).
 */
public class LocalServer {

	public static class Request {
		public String method, path;
		public Map<String, String> params = new HashMap<String, String>();
		public byte[] body = new byte[0];

		public String param(String name) {
			String v = params.get(name);
			return v == null ? "" : v;
		}
	}

	public interface Handler {
		byte[] handle(Request request) throws Exception;
	}

	private final HttpServer server;
	private final Map<String, Handler> routes = new ConcurrentHashMap<String, Handler>();
	private final Map<String, Handler> actions = new ConcurrentHashMap<String, Handler>();
	/** Central catalogue: "shelfType:code" to the uploaded item table (escaped tab separated text). */
	public final Map<String, String> catalogue = new ConcurrentHashMap<String, String>();
	public final Map<String, byte[]> images = new ConcurrentHashMap<String, byte[]>();
	/** "METHOD /path?query" of every request received, in order. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** The cloud sync, central settings, ads, version, language and licence requests (CloudRequests). */
	public final CloudRequests cloud = new CloudRequests(this);

	private LocalServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::serve);
		route("shelfremotecall", r -> {
			Handler h = actions.get(r.param("action"));
			return h == null ? reply("#ERR#unknown action") : h.handle(r);
		});
		action("addentry", this::addEntry);
		action("searchentry", this::searchEntry);
		route("feeds", this::bookFeed);
		route("lists", this::listPage);
		route("images", this::image);
	}

	public static LocalServer start() throws IOException {
		LocalServer s = new LocalServer();
		s.server.start();
		return s;
	}

	public void stop() {
		server.stop(0);
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void route(String name, Handler handler) {
		routes.put(name, handler);
	}

	public void action(String name, Handler handler) {
		actions.put(name, handler);
	}

	public static byte[] reply(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	private void serve(HttpExchange ex) throws IOException {
		Request r = new Request();
		r.method = ex.getRequestMethod();
		r.path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		requests.add(r.method + " " + r.path + (query == null ? "" : "?" + query));
		r.body = ex.getRequestBody().readAllBytes();
		addParams(r.params, query);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) addParams(r.params, new String(r.body, "UTF-8"));
		String name = r.path.length() > 1 ? r.path.substring(1) : "";
		if (name.indexOf('/') >= 0) name = name.substring(0, name.indexOf('/'));
		if (name.indexOf('.') >= 0) name = name.substring(0, name.indexOf('.'));
		name = name.replace("_TEST", "");
		Handler h = routes.get(name);
		byte[] out;
		int status = 200;
		try {
			out = h == null ? null : h.handle(r);
		} catch (Exception e) {
			out = reply("#ERR#" + e);
		}
		if (out == null) {
			status = 404;
			out = reply("#ERR#not found");
		}
		ex.getResponseHeaders().set("Content-Type", r.path.endsWith(".jpg") ? "image/jpeg" : "text/html; charset=UTF-8");
		ex.sendResponseHeaders(status, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	private static void addParams(Map<String, String> params, String query) throws IOException {
		if (query == null) return;
		for (String pair : query.split("&")) {
			int p = pair.indexOf('=');
			if (p > 0) params.put(URLDecoder.decode(pair.substring(0, p), "UTF-8"), URLDecoder.decode(pair.substring(p + 1), "UTF-8"));
		}
	}

	/** addentry: c code, a shelf type, t the item table; the latest upload of a code wins. */
	private byte[] addEntry(Request r) {
		if (r.param("c").length() == 0 || r.param("t").length() == 0) return reply("#ERR#no data");
		catalogue.put(r.param("a") + ":" + r.param("c").toLowerCase(), r.param("t"));
		return reply("OK");
	}

	/** The item of this shelf type with the code c, else the first whose title (@2) is c. */
	private String findItem(String type, String code) {
		String table = catalogue.get(type + ":" + code.toLowerCase());
		if (table != null) return table;
		for (Map.Entry<String, String> e : catalogue.entrySet()) {
			if (!e.getKey().startsWith(type + ":")) continue;
			String title = fields(e.getValue()).get("@2");
			if (title != null && title.equalsIgnoreCase(code.trim())) return e.getValue();
		}
		return null;
	}

	/** searchentry: the item table in a result tag, the way lookup source 1 reads it. */
	private byte[] searchEntry(Request r) {
		String table = findItem(r.param("a"), r.param("c"));
		if (table == null) return reply("#ERR#no entry");
		return reply("<html><body>\n<result txt=\"" + escape(table) + "\" </result>\n</body></html>\n");
	}

	/** The header cells of an item table mapped to the first row's values (tab and newline still escaped). */
	private static Map<String, String> fields(String table) {
		Map<String, String> map = new HashMap<String, String>();
		String[] lines = table.split("\\Q[[-13--]]\\E|\n");
		if (lines.length < 2) return map;
		String[] head = lines[0].split("\\Q[[-9--]]\\E|\t", -1);
		String[] row = lines[1].split("\\Q[[-9--]]\\E|\t", -1);
		for (int i = 0; i < head.length && i < row.length; i++) {
			if (row[i].length() > 0 && !map.containsKey(head[i])) map.put(head[i], row[i]);
		}
		return map;
	}

	/** feeds?q=isbn<code (books Atom feed): the stored item of any shelf type with that code. */
	private byte[] bookFeed(Request r) {
		String code = r.param("q").replaceFirst("(?i)^isbn[<:]", "").trim();
		String table = null;
		for (Map.Entry<String, String> e : catalogue.entrySet()) {
			if (e.getKey().endsWith(":" + code.toLowerCase())) table = e.getValue();
		}
		StringBuilder b = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>\n<feed xmlns='http://www.w3.org/2005/Atom' xmlns:dc='http://purl.org/dc/terms'>\n<title>Search results for " + escape(code) + "</title>\n");
		if (table != null) {
			b.append("<entry>\n<dc:identifier>ISBN:").append(escape(code)).append("</dc:identifier>\n");
			String[][] tags = {{"@2", "dc:title"}, {"@15", "dc:creator"}, {"@4", "dc:date"}, {"@16", "dc:publisher"}, {"@17", "dc:description"}};
			Map<String, String> f = fields(table);
			for (String[] t : tags) {
				String v = f.get(t[0]);
				if (v != null) b.append('<').append(t[1]).append('>').append(escape(v)).append("</").append(t[1]).append(">\n");
			}
			if (f.get("@5") != null) b.append("<link rel='http://schemas.google.com/books/2008/thumbnail' href=\"").append(escape(f.get("@5"))).append("\"/>\n");
			b.append("</entry>\n");
		}
		return reply(b.append("</feed>\n").toString());
	}

	/** lists?q=words: a row per stored item whose title holds every word, in list source 69's form. */
	private byte[] listPage(Request r) {
		String[] words = r.param("q").trim().toLowerCase().split("\\s+");
		StringBuilder b = new StringBuilder("<html><body>\n<h1>Search results</h1>\n");
		for (Map.Entry<String, String> e : catalogue.entrySet()) {
			Map<String, String> f = fields(e.getValue());
			String title = f.get("@2");
			if (title == null || !Arrays.asList(title.toLowerCase().split("\\s+")).containsAll(Arrays.asList(words))) continue;
			String code = e.getKey().substring(e.getKey().indexOf(':') + 1);
			b.append("<!-- ITEM --><a href=\"").append(baseUrl()).append("items?isbn=").append(escape(code))
					.append("\" data-original-title=\"").append(escape(f.getOrDefault("@15", "")))
					.append("\" data-content=\"").append(escape(title)).append("<br />").append(escape(f.getOrDefault("@4", "")))
					.append("\" data-original=\"").append(escape(f.getOrDefault("@5", ""))).append("\">").append(escape(title)).append("</a>\n");
		}
		return reply(b.append("</body></html>\n").toString());
	}

	/** images/name: PUT or POST stores the body, GET returns it. */
	private byte[] image(Request r) {
		String name = r.path.substring("/images/".length());
		if (r.method.equals("GET")) return images.get(name);
		images.put(name, r.body);
		return reply("OK");
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
