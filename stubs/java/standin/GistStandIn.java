/*
 * Serves an in-memory gist API over HTTP on the loopback address. The api handler stores posted
 * gists under sequential hex ids and answers with them, and page renders a stored gist's files as
 * HTML.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the GitHub Enterprise gist API, on 127.0.0.1. POST /api/v3/gists (with an
 * "Authorization: token ..." header) stores the gist and answers 201 with it as JSON, including its
 * id and html_url; GET /api/v3/gists/{id} answers the stored gist; GET /gist/{id} shows its files
 * as a page (the html_url, for the browser). Point the program at it with the Publish Gist
 * settings: Use GitHub Enterprise, location http://127.0.0.1:{port}.
 * Run: {@code java -cp "target/test-classes:target/proxy-1.0-SNAPSHOT.jar:target/lib/*" standin.GistStandIn <port>}
 */
public class GistStandIn {

	private final HttpServer server;
	private final Map<String, JsonObject> gists = new ConcurrentHashMap<>();
	private final AtomicInteger ids = new AtomicInteger();

	public GistStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/api/v3/gists", this::api);
		server.createContext("/gist/", this::page);
		server.start();
	}

	public String getAddress() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The stored gists by id, as the JSON the stand-in answered with. */
	public Map<String, JsonObject> getGists() {
		return gists;
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		GistStandIn standIn = new GistStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Gist stand-in on " + standIn.getAddress() + ": Publish Gist Settings > Use GitHub Enterprise, location "
				+ standIn.getAddress());
	}

	private void api(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		// Every API request here needs a non-empty token header, reads included. GitHub serves
		// public gists without one.
		if (auth == null || !auth.startsWith("token ") || auth.length() == 6) {
			reply(exchange, 401, "application/json", "{\"message\":\"Requires authentication\"}");
		} else if (exchange.getRequestMethod().equals("POST") && path.equals("/api/v3/gists")) {
			JsonObject gist;
			try {
				gist = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
			} catch (RuntimeException e) {
				reply(exchange, 400, "application/json", "{\"message\":\"Problems parsing JSON\"}");
				return;
			}
			JsonObject files = gist.has("files") ? gist.getAsJsonObject("files") : null;
			if (files == null || files.size() == 0) {
				reply(exchange, 422, "application/json", "{\"message\":\"Validation Failed\",\"errors\":[{\"resource\":\"Gist\",\"code\":\"missing_field\",\"field\":\"files\"}]}");
				return;
			}
			String id = Integer.toHexString(0x1000 + ids.incrementAndGet());
			gist.addProperty("id", id);
			gist.addProperty("url", getAddress() + "/api/v3/gists/" + id);
			gist.addProperty("html_url", getAddress() + "/gist/" + id);
			if (!gist.has("public")) {
				gist.addProperty("public", false);
			}
			// Each file gets only filename and size, where size is the UTF-8 byte length of its
			// content. GitHub also returns fields such as raw_url and language.
			for (String name : files.keySet()) {
				JsonObject file = files.getAsJsonObject(name);
				file.addProperty("filename", name);
				file.addProperty("size", file.has("content") ? file.get("content").getAsString().getBytes(StandardCharsets.UTF_8).length : 0);
			}
			gists.put(id, gist);
			reply(exchange, 201, "application/json; charset=utf-8", new Gson().toJson(gist));
		} else if (exchange.getRequestMethod().equals("GET") && gists.containsKey(path.substring(path.lastIndexOf('/') + 1))) {
			reply(exchange, 200, "application/json; charset=utf-8", new Gson().toJson(gists.get(path.substring(path.lastIndexOf('/') + 1))));
		} else {
			reply(exchange, 404, "application/json", "{\"message\":\"Not Found\"}");
		}
	}

	private void page(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		JsonObject gist = gists.get(path.substring(path.lastIndexOf('/') + 1));
		if (gist == null) {
			reply(exchange, 404, "text/plain", "Not Found");
			return;
		}
		StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html lang=\"en\"><head><title>Gist ")
				.append(gist.get("id").getAsString()).append("</title></head><body>\n<h1>").append(escape(gist.has("description") ? gist.get("description").getAsString() : ""))
				.append("</h1>\n");
		JsonObject files = gist.getAsJsonObject("files");
		for (String name : files.keySet()) {
			JsonObject file = files.getAsJsonObject(name);
			html.append("<h2>").append(escape(name)).append("</h2>\n<pre>")
					.append(escape(file.has("content") ? file.get("content").getAsString() : "")).append("</pre>\n");
		}
		reply(exchange, 200, "text/html; charset=utf-8", html.append("</body></html>\n").toString());
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void reply(HttpExchange exchange, int status, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
