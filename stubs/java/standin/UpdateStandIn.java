package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the update server, on 127.0.0.1. POST /latest.do (a check from the Help menu) and
 * /latest-auto.do (the check at start) take the form v={version}&amp;jv=...; the answer is the
 * latest release's version when it is newer than v, else an empty body. GET /download/ and
 * /download/beta/ answer a small download page. Point the program at it with
 * -Dcharles.update.server=http://127.0.0.1:{port}/
 * Run: {@code java -cp "target/test-classes:target/proxy-1.0-SNAPSHOT.jar:target/lib/*" standin.UpdateStandIn <port> <latest version>}
 */
public class UpdateStandIn {

	private final HttpServer server;
	private volatile String latestVersion;
	/** Each check received: its path, then its form body. */
	private final List<String> checks = new CopyOnWriteArrayList<>();

	public UpdateStandIn(int port, String latestVersion) throws IOException {
		this.latestVersion = latestVersion;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/latest.do", this::latest);
		server.createContext("/latest-auto.do", this::latest);
		server.createContext("/download/", this::download);
		server.start();
	}

	public String getAddress() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void setLatestVersion(String latestVersion) {
		this.latestVersion = latestVersion;
	}

	public List<String> getChecks() {
		return checks;
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		UpdateStandIn standIn = new UpdateStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? args[1] : "99.0");
		System.out.println("Update stand-in on " + standIn.getAddress() + " (latest " + standIn.latestVersion
				+ "): -Dcharles.update.server=" + standIn.getAddress());
	}

	private void latest(HttpExchange exchange) throws IOException {
		String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		checks.add(exchange.getRequestURI().getPath() + " " + form);
		String version = null;
		for (String pair : form.split("&")) {
			if (pair.startsWith("v=")) {
				version = URLDecoder.decode(pair.substring(2), StandardCharsets.UTF_8);
			}
		}
		String latest = latestVersion;
		boolean newer = latest != null && version != null && compare(latest, version) > 0;
		reply(exchange, "text/plain", newer ? latest + "\n" : "");
	}

	/** Compares dotted versions by their numbers; "2.0b1" counts as 2.0. */
	static int compare(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int c = Integer.compare(number(x, i), number(y, i));
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	private static int number(String[] parts, int i) {
		String digits = i < parts.length ? parts[i].replaceAll("^(\\d*).*$", "$1") : "";
		return digits.isEmpty() ? 0 : Integer.parseInt(digits);
	}

	private void download(HttpExchange exchange) throws IOException {
		boolean beta = exchange.getRequestURI().getPath().startsWith("/download/beta");
		reply(exchange, "text/html; charset=utf-8", "<!DOCTYPE html>\n<html lang=\"en\"><head><title>Download</title></head><body><p>"
				+ (beta ? "Beta " : "Version ") + latestVersion + " is available.</p></body></html>\n");
	}

	private static void reply(HttpExchange exchange, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", type);
		exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			exchange.getResponseBody().write(bytes);
		}
		exchange.close();
	}
}
