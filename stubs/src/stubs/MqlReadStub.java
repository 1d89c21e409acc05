/*
 * Loads people, quotations, subjects and sources from the data file into one in-memory node list,
 * then answers each request by decoding its query parameter and passing it to read, which runs
 * every node through the recursive match and cuts the matches into one page. Subjects, sources and
 * people with the same type and normalized name become one shared map reached from several
 * quotations. read is synchronized, which also guards the transaction counter it increments.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Freebase's retired MQL read service: answers GET /api/service/mqlread?query=... on
 * 127.0.0.1:80 from the quotations in stubs/quotes.txt. It evaluates the query it gets: type and
 * value constraints (an "x:" prefix gives a property a second key), nested objects and arrays,
 * "~=" word match, "&gt;=" and "&lt;" ranges, the fields asked for, "limit" and the envelope's
 * "page", with a cursor that is false after the last page. A query it cannot read gets an error
 * reply.
 */
public class MqlReadStub {

	private static final String KEY = "stubs.mqlread.server";
	private static final String[] OPERATORS = { "~=", ">=", "<" };

	private final List<Map<String, Object>> nodes = new ArrayList<Map<String, Object>>();
	private final Map<String, Map<String, Object>> byId = new HashMap<String, Map<String, Object>>();
	private int transactions;

	/**
	 * Starts the server once per JVM; the server is kept in the system properties so that every
	 * class loader sees the same one.
	 */
	public static synchronized void start() throws IOException {
		if (System.getProperties().get(KEY) != null) {
			return;
		}
		final MqlReadStub stub = new MqlReadStub(Paths.get("stubs", "quotes.txt"));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/api/service/mqlread", exchange -> stub.handle(exchange));
		server.start();
		System.getProperties().put(KEY, server);
	}

	public static synchronized void stop() {
		HttpServer server = (HttpServer) System.getProperties().remove(KEY);
		if (server != null) {
			server.stop(0);
		}
	}

	MqlReadStub(Path dataFile) throws IOException {
		Map<String, Object> author = null;
		for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] parts = line.split("\\|", -1);
			if (line.startsWith("@")) {
				author = node("/people/person", parts[0].substring(1));
				if (parts.length > 1) {
					Map<String, Object> article = new LinkedHashMap<String, Object>();
					article.put("source_uri", "http://wp/en/" + parts[1]);
					author.put("/common/topic/article", article);
				}
				continue;
			}
			Map<String, Object> quote = new LinkedHashMap<String, Object>();
			quote.put("type", "/media_common/quotation");
			quote.put("id", "/m/q" + nodes.size());
			quote.put("name", parts[2]);
			quote.put("author", List.of(author));
			List<Object> subjects = new ArrayList<Object>();
			for (String subject : parts[0].split(";")) {
				subjects.add(node("/media_common/quotation_subject", subject));
			}
			quote.put("subjects", subjects);
			if (!parts[1].isEmpty()) {
				quote.put("source", node("/media_common/quotation_source", parts[1]));
			}
			nodes.add(quote);
		}
	}

	/**
	 * The node of this type and name, made on first use with an id from its name.
	 */
	private Map<String, Object> node(String type, String name) {
		String id = "/en/" + name.toLowerCase().replaceAll("[^a-z0-9]+", "_");
		Map<String, Object> node = byId.get(type + id);
		if (node == null) {
			node = new LinkedHashMap<String, Object>();
			node.put("type", type);
			node.put("id", id);
			node.put("name", name);
			byId.put(type + id, node);
			nodes.add(node);
		}
		return node;
	}

	private void handle(HttpExchange exchange) throws IOException {
		JSONObject reply;
		try {
			String raw = exchange.getRequestURI().getRawQuery();
			String envelope = null;
			for (String param : raw == null ? new String[0] : raw.split("&")) {
				if (param.startsWith("query=")) {
					envelope = URLDecoder.decode(param.substring(6), StandardCharsets.UTF_8);
				}
			}
			reply = read(new JSONObject(envelope));
		} catch (JSONException | RuntimeException e) {
			reply = new JSONObject();
			try {
				JSONObject message = new JSONObject();
				message.put("code", "/api/status/error/mql/parse");
				message.put("message", String.valueOf(e.getMessage()));
				reply.put("code", "/api/status/error");
				reply.put("message", new JSONArray().put(message));
				reply.put("status", "400 Bad Request");
			} catch (JSONException never) {
				throw new IllegalStateException(never);
			}
		}
		byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * Answers an envelope {"query":[{...}],"page":n}: the n-th page of "limit" results.
	 */
	synchronized JSONObject read(JSONObject envelope) throws JSONException {
		JSONObject query = envelope.getJSONArray("query").getJSONObject(0);
		int limit = query.optInt("limit", 100);
		int page = envelope.optInt("page", 0);
		List<JSONObject> results = new ArrayList<JSONObject>();
		for (Map<String, Object> node : nodes) {
			JSONObject result = match(query, node);
			if (result != null) {
				results.add(result);
			}
		}
		int from = Math.min(page * limit, results.size());
		int to = Math.min(from + limit, results.size());
		JSONObject reply = new JSONObject();
		reply.put("code", "/api/status/ok");
		reply.put("result", new JSONArray(results.subList(from, to)));
		reply.put("page", page);
		reply.put("cursor", to < results.size() ? (Object) ("page:" + (page + 1)) : Boolean.FALSE);
		reply.put("status", "200 OK");
		reply.put("transaction_id", "stub;" + (++transactions));
		return reply;
	}

	/**
	 * The fields that the query asks of this node, or null when the node fails a constraint.
	 */
	private JSONObject match(JSONObject query, Object value) throws JSONException {
		if (!(value instanceof Map)) {
			return null;
		}
		Map<?, ?> node = (Map<?, ?>) value;
		JSONObject out = new JSONObject();
		for (java.util.Iterator<String> keys = query.keys(); keys.hasNext();) {
			String key = keys.next();
			if (key.equals("limit") || key.equals("optional")) {
				continue;
			}
			Object want = query.get(key);
			String property = key.substring(key.indexOf(':') + 1);
			String operator = null;
			for (String op : OPERATORS) {
				if (property.endsWith(op)) {
					operator = op;
					property = property.substring(0, property.length() - op.length());
				}
			}
			Object have = node.get(property);
			if (operator != null) {
				if (!compare(operator, text(have), String.valueOf(want))) {
					return null;
				}
			} else if (want == JSONObject.NULL) {
				out.put(key, have == null ? JSONObject.NULL : text(have));
			} else if (want instanceof JSONArray) {
				JSONArray list = (JSONArray) want;
				JSONArray found = new JSONArray();
				JSONObject sub = list.length() > 0 ? list.getJSONObject(0) : null;
				for (Object item : items(have)) {
					Object result = sub == null ? text(item) : match(sub, item);
					if (result != null && (sub == null || found.length() < sub.optInt("limit", 100))) {
						found.put(result);
					}
				}
				if (sub != null && found.length() == 0 && !sub.optBoolean("optional")) {
					return null;
				}
				out.put(key, found);
			} else if (want instanceof JSONObject) {
				JSONObject sub = (JSONObject) want;
				Object result = null;
				for (Object item : items(have)) {
					result = match(sub, item);
					if (result != null) {
						break;
					}
				}
				if (result == null && !sub.optBoolean("optional")) {
					return null;
				}
				out.put(key, result == null ? JSONObject.NULL : result);
			} else {
				boolean equal = false;
				for (Object item : items(have)) {
					equal |= want.equals(text(item)) || item instanceof Map && want.equals(((Map<?, ?>) item).get("id"));
				}
				if (!equal) {
					return null;
				}
				out.put(key, want);
			}
		}
		return out;
	}

	private static List<?> items(Object value) {
		return value == null ? List.of() : value instanceof List ? (List<?>) value : List.of(value);
	}

	/**
	 * A string, or a node's name.
	 */
	private static String text(Object value) {
		return value instanceof Map ? (String) ((Map<?, ?>) value).get("name") : (String) value;
	}

	/**
	 * "~=" wants every word of the pattern in the text; the ranges compare without case.
	 */
	private static boolean compare(String operator, String text, String pattern) {
		if (text == null) {
			return false;
		}
		String have = text.toLowerCase();
		String want = pattern.toLowerCase();
		if (operator.equals("~=")) {
			for (String word : want.replace("*", "").split("[^\\p{L}\\p{N}']+")) {
				if (!have.contains(word)) {
					return false;
				}
			}
			return true;
		}
		// Ranges compare lower-cased text by character order rather than by number, so "10" < "9"
		// holds; a missing value fails every operator.
		return operator.equals(">=") ? have.compareTo(want) >= 0 : have.compareTo(want) < 0;
	}
}
