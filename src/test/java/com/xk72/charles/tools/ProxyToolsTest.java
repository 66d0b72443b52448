/*
 * Starts the headless program once, with a configuration that enables many proxy tools, each
 * limited to its own path prefix on a local echo origin. Tests send requests through the proxy and
 * check each tool's effect, either in the echoed request text or in the returned headers. start
 * builds two HTTP echo origins, a UDP echo socket, local files, and free ports for forwarding,
 * reverse proxying and an HTTPS origin, then starts the program through configure; the static
 * ports are shared by every test. send writes plain HTTP over a raw socket and parses the reply by
 * hand, while HTTPS goes through an HttpClient that trusts the program's root certificate. Effects
 * that come after the response, such as mirrored files and process notes, are polled with waitFor.
 */
package com.xk72.charles.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.renleto.CharlesContext;
import com.renleto.TestProgram;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;
import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.config.ToolConfiguration;
import com.xk72.charles.lib.DefaultLocationMatch;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.tools.lib.SelectedHostsToolConfiguration;
import com.xk72.charles.tools.rewrite.RewriteConfiguration;
import com.xk72.charles.tools.rewrite.RewriteRule;
import com.xk72.charles.tools.rewrite.RewriteSet;
import com.xk72.net.Location;
import com.xk72.proxy.ssl.SSLContextFactory;

/**
 * The proxy tools acting on traffic through the headless program, each enabled in the config file
 * the program starts with and each selecting its own paths on a local origin.
 */
class ProxyToolsTest {

	@TempDir
	static Path dir;

	/**
	 * Echo origin named first; most tool locations point at its port.
	 */
	static HttpServer origin;
	/**
	 * Echo origin named second, the target of the Map Remote mappings.
	 */
	static HttpServer second;
	static HttpsServer httpsOrigin;
	static DatagramSocket udpEcho;
	/**
	 * The program's HTTP proxy port, read after startup; get sends to it.
	 */
	static int proxyPort;
	static int forwardPort;
	static int udpForwardPort;
	static int reversePort;
	/**
	 * Reserved before startup so configure can name it in SSL and mapping locations; the HTTPS
	 * origin binds it afterwards.
	 */
	static int httpsPort;

	static String o() {
		return "127.0.0.1:" + origin.getAddress().getPort();
	}

	@BeforeAll
	static void start() throws Exception {
		origin = echoOrigin("first");
		second = echoOrigin("second");
		udpEcho = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		// Answers each datagram with "echo " plus its text, sent to the sender's address, so
		// "ping" becomes "echo ping"; the loop ends when stop closes the socket and receive
		// throws.
		Thread udp = new Thread(() -> {
			// A datagram longer than 1024 bytes is cut to the buffer size.
			byte[] buf = new byte[1024];
			try {
				while (true) {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					udpEcho.receive(p);
					byte[] reply = ("echo " + new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
					udpEcho.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
				}
			} catch (IOException e) {
				// closed
			}
		});
		// A daemon thread, so this endless loop cannot keep the JVM alive.
		udp.setDaemon(true);
		udp.start();

		int port = origin.getAddress().getPort();
		// Ports for the program's forwarding and reverse-proxy listeners, and for the HTTPS
		// origin.
		forwardPort = TestProgram.freePort();
		udpForwardPort = TestProgram.freePort();
		reversePort = TestProgram.freePort();
		httpsPort = TestProgram.freePort();
		// local/sub/file.txt holds the text the Map Local tests expect; mirror is the Mirror
		// tool's save folder.
		Files.createDirectories(dir.resolve("local/sub"));
		Files.writeString(dir.resolve("local/sub/file.txt"), "served from a local file");
		Files.createDirectories(dir.resolve("mirror"));

		// configure gets the configuration through startHeadless's callback, together with all the
		// ports chosen above.
		CharlesContext context = TestProgram.startHeadless(dir, configuration -> configure(configuration, dir, port, second.getAddress().getPort(),
				forwardPort, udpForwardPort, udpEcho.getLocalPort(), reversePort, httpsPort));
		proxyPort = context.getProxyManager().getHttpPort();
		// SSL proxying connects to the origin before the tunnelled request is mapped
		httpsOrigin = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
		// The origin's TLS context comes from the program's SSLContextFactory for localhost.
		httpsOrigin.setHttpsConfigurator(new HttpsConfigurator(SSLContextFactory.getContextForHost("localhost")));
		httpsOrigin.createContext("/", exchange -> {
			// Reports the server names the client sent in the TLS handshake as X-Server-Name,
			// which is "[]" when there are none; the mapped-host test reads it.
			exchange.getResponseHeaders().add("X-Server-Name", ((ExtendedSSLSession) ((HttpsExchange) exchange).getSSLSession()).getRequestedServerNames().toString());
			// A length of -1 sends no body, so every response from this origin is empty.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		// a thread per exchange, so a connection the proxy holds open blocks no other
		httpsOrigin.setExecutor(Executors.newCachedThreadPool());
		httpsOrigin.start();
	}

	/**
	 * Enables the traffic tools in the configuration, each for its own paths on the origin at the
	 * given port.
	 */
	static void configure(CharlesConfiguration configuration, Path dir, int port, int secondPort, int forwardPort, int udpForwardPort,
			int udpTarget, int reversePort, int httpsPort) {
		// Each tool config is registered under the name read from this bundle.
		ResourceBundle bundle = ResourceBundle.getBundle("com.xk72.charles.strings");
		// Decryption is turned on and limited to two locations: localhost at the HTTPS origin's
		// port, and mapped.example with no port given.
		configuration.getProxyConfiguration().setDecryptSSL(true);
		configuration.getProxyConfiguration().getSSLLocations().addLocationPattern(new DefaultLocationMatch(new Location(null, "localhost", httpsPort)));
		configuration.getProxyConfiguration().getSSLLocations().addLocationPattern(new DefaultLocationMatch(new Location(null, "mapped.example")));
		ToolConfiguration tools = configuration.getToolConfiguration();

		RewriteSet all = new RewriteSet().name("all").active(true);
		all.getHosts().addLocationPattern(new DefaultLocationMatch(new Location("http", "127.0.0.1", port, "/rw/all/*")));
		// Request-header rule that swaps the two word groups of X-Test, so "left-right" becomes
		// "right-left" through $2-$1; REPLACE_FIRST changes only the first match.
		all.addRule(new RewriteRule().ruleType(RewriteRule.TYPE_HEADER_MODIFY).active(true).matchRequest(true).matchHeader("X-Test")
				.matchValue("(\\w+)-(\\w+)").matchValueRegex(true).newValue("$2-$1").replaceType(RewriteRule.REPLACE_FIRST));
		// Adds X-Rewritten: yes to responses; its absence shows that this set did not match a
		// path.
		all.addRule(new RewriteRule().ruleType(RewriteRule.TYPE_HEADER_ADD).active(true).matchResponse(true).newHeader("X-Rewritten")
				.newValue("yes"));
		// Appends the query parameter added=1, so ?a=b becomes ?a=b&added=1.
		all.addRule(new RewriteRule().ruleType(RewriteRule.TYPE_URL_QUERY_ADD).active(true).newHeader("added").newValue("1"));
		// Replaces every "tick" in the response body, turning the origin's "tick tick tick" into
		// "tock tock tock".
		all.addRule(new RewriteRule().ruleType(RewriteRule.TYPE_BODY).active(true).matchResponse(true).matchValue("tick")
				.newValue("tock").replaceType(RewriteRule.REPLACE_ALL));
		RewriteSet first = new RewriteSet().name("first").active(true);
		first.getHosts().addLocationPattern(new DefaultLocationMatch(new Location("http", "127.0.0.1", port, "/rw/first/*")));
		first.addRule(new RewriteRule().ruleType(RewriteRule.TYPE_BODY).active(true).matchResponse(true).matchValue("tick")
				.newValue("tock").replaceType(RewriteRule.REPLACE_FIRST));
		RewriteConfiguration rewrite = new RewriteConfiguration();
		rewrite.setToolEnabled(true);
		rewrite.addSet(all);
		rewrite.addSet(first);
		tools.createConfig(bundle.getString("tools.Rewrite.name"), rewrite);

		MapTool.MapConfiguration map = new MapTool.MapConfiguration();
		map.setToolEnabled(true);
		map.getMappings().add(new MapTool.MapConfiguration.MapMapping(new Location("http", "127.0.0.1", port, "/remote/*"),
				new Location("http", "127.0.0.1", secondPort, "/other/")));
		map.getMappings().add(new MapTool.MapConfiguration.MapMapping(new Location("https", "localhost", httpsPort, "/api/*"),
				new Location("http", "127.0.0.1", secondPort, "/v2/")));
		// mapped.example on httpsPort + 1 and httpsPort + 2 has no server of its own: the first
		// maps the whole host to the HTTPS origin by address, and the second maps it to the second
		// origin over HTTP.
		map.getMappings().add(new MapTool.MapConfiguration.MapMapping(new Location("https", "mapped.example", httpsPort + 1, null),
				new Location("https", "127.0.0.1", httpsPort, null)));
		map.getMappings().add(new MapTool.MapConfiguration.MapMapping(new Location("https", "mapped.example", httpsPort + 2, null),
				new Location("http", "127.0.0.1", secondPort, null)));
		tools.createConfig(bundle.getString("tools.Map.name"), map);

		MapLocalTool$MapLocalConfiguration mapLocal = new MapLocalTool$MapLocalConfiguration();
		mapLocal.setToolEnabled(true);
		mapLocal.getMappings().add(new MapLocalTool$MapLocalConfiguration$MapLocalMapping(
				new Location("http", "127.0.0.1", port, "/local/*"), dir.resolve("local").toString(), true));
		mapLocal.getMappings().add(new MapLocalTool$MapLocalConfiguration$MapLocalMapping(
				new Location("https", "localhost", httpsPort, "/local/*"), dir.resolve("local").toString(), true));
		mapLocal.getMappings().add(new MapLocalTool$MapLocalConfiguration$MapLocalMapping(
				new Location("http", "127.0.0.1", port, "/onefile/*"), dir.resolve("local/sub/file.txt").toString(), true));
		tools.createConfig(bundle.getString("tools.MapLocal.name"), mapLocal);

		BlacklistTool.BlacklistConfiguration block = new BlacklistTool.BlacklistConfiguration();
		block.setToolEnabled(true);
		// With action 1, a matching request gets a 403 response, as
		// blockListRefusesWithAnErrorResponse expects.
		block.setAction(1);
		block.setLocations(locations(new Location("http", "127.0.0.1", port, "/blocked/*")));
		tools.createConfig(bundle.getString("tools.Blacklist.name"), block);

		WhitelistTool.WhitelistConfiguration allow = new WhitelistTool.WhitelistConfiguration();
		allow.setToolEnabled(true);
		// With action 0, a host not listed has its connection dropped, as
		// allowListDropsHostsNotListed expects.
		allow.setAction(0);
		allow.setLocations(locations(new Location(null, "127.0.0.1"), new Location(null, "spoofed.test"), new Location(null, "localhost", httpsPort),
				new Location(null, "mapped.example")));
		tools.createConfig(bundle.getString("tools.Whitelist.name"), allow);

		DNSSpoofingTool.DNSSpoofingConfiguration dns = new DNSSpoofingTool.DNSSpoofingConfiguration();
		dns.setToolEnabled(true);
		dns.getSpoofs().add(new DNSSpoofingTool.DNSSpoofingConfiguration.DNSSpoof("spoofed.test", "127.0.0.1"));
		tools.createConfig(bundle.getString("tools.DNSSpoofing.name"), dns);

		MirrorTool.MirrorConfiguration mirror = new MirrorTool.MirrorConfiguration();
		selected(mirror, port, "/mirror/*");
		mirror.setSavePath(dir.resolve("mirror").toString());
		tools.createConfig(bundle.getString("tools.Mirror.name"), mirror);

		tools.createConfig(bundle.getString("tools.NoCaching.name"), selected(new SelectedHostsToolConfiguration(), port, "/nocache/*"));
		tools.createConfig(bundle.getString("tools.BlockCookies.name"), selected(new SelectedHostsToolConfiguration(), port, "/cookies/*"));
		tools.createConfig(bundle.getString("tools.ClientProcess.name"), selected(new SelectedHostsToolConfiguration(), port, "/process/*"));
		tools.createConfig(bundle.getString("tools.RefererEnhancement.name"), selected(new SelectedHostsToolConfiguration(), port, "/referer/*"));

		PortForwardingTool.PortForwardingConfiguration forwarding = new PortForwardingTool.PortForwardingConfiguration();
		forwarding.setActive(true);
		// TCP from forwardPort to the first origin, and UDP from udpForwardPort to the echo
		// socket.
		forwarding.getPortForwardings().add(forwarding("TCP", forwardPort, port));
		forwarding.getPortForwardings().add(forwarding("UDP", udpForwardPort, udpTarget));
		tools.createConfig(bundle.getString("tools.PortForwarding.name"), forwarding);

		ReverseProxiesTool.ReverseProxiesConfiguration reverse = new ReverseProxiesTool.ReverseProxiesConfiguration();
		reverse.setActive(true);
		ReverseProxiesTool.ReverseProxiesConfiguration.ReverseProxy rp = new ReverseProxiesTool.ReverseProxiesConfiguration.ReverseProxy();
		rp.setSourceAddress("127.0.0.1");
		rp.setSourcePort(reversePort);
		rp.setDestHost("127.0.0.1");
		rp.setDestPort(port);
		reverse.getReverseProxies().add(rp);
		tools.createConfig(bundle.getString("tools.ReverseProxies.name"), reverse);
	}

	@AfterAll
	static void stop() {
		origin.stop(0);
		second.stop(0);
		httpsOrigin.stop(0);
		// Closing the socket makes the echo thread's receive throw, which ends the thread.
		udpEcho.close();
	}

	/**
	 * Wraps each location in a DefaultLocationMatch and collects them in one
	 * LocationPatternConfiguration.
	 */
	static LocationPatternConfiguration locations(Location... locations) {
		List<DefaultLocationMatch> list = new ArrayList<>();
		for (Location location : locations) {
			list.add(new DefaultLocationMatch(location));
		}
		return new LocationPatternConfiguration(list);
	}

	static <C extends SelectedHostsToolConfiguration> C selected(C config, int port, String path) {
		config.setToolEnabled(true);
		config.setUseSelectedLocations(true);
		config.setLocations(locations(new Location("http", "127.0.0.1", port, path)));
		return config;
	}

	static PortForwardingTool.PortForwardingConfiguration.PortForwarding forwarding(String type, int source, int dest) {
		PortForwardingTool.PortForwardingConfiguration.PortForwarding f = new PortForwardingTool.PortForwardingConfiguration.PortForwarding();
		f.setType(type);
		f.setSourceAddress("127.0.0.1");
		f.setSourcePort(source);
		f.setDestHost("127.0.0.1");
		f.setDestPort(dest);
		return f;
	}

	/**
	 * An origin that answers with its name, the request line and the request headers, plus headers
	 * for the caching and cookie tools; *.html paths get an HTML page that embeds a .swf.
	 */
	static HttpServer echoOrigin(String name) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			try (InputStream in = exchange.getRequestBody()) {
				in.readAllBytes();
			}
			StringBuilder body = new StringBuilder();
			String contentType = "text/plain";
			// *.html paths get the page used by the Referer test; every other path is echoed as a
			// line like "first GET /x?a=b", then one "Name: value" line per header, then "tick
			// tick tick".
			if (exchange.getRequestURI().getPath().endsWith(".html")) {
				contentType = "text/html";
				body.append("<html><body><embed src=\"movie.swf\"></body></html>\n");
			} else {
				body.append(name).append(' ').append(exchange.getRequestMethod()).append(' ').append(exchange.getRequestURI()).append('\n');
				// Header names arrive as com.sun.net.httpserver normalizes them, with the first
				// letter upper case and the rest lower case, so tests look for "X-test" and
				// "If-none-match"; repeated values are joined with commas.
				exchange.getRequestHeaders().forEach((k, v) -> body.append(k).append(": ").append(String.join(",", v)).append('\n'));
				body.append("tick tick tick\n");
			}
			exchange.getResponseHeaders().add("Content-Type", contentType);
			// Set-Cookie, ETag and Last-Modified appear on every response, and the Block Cookies
			// and No Caching tools strip them.
			exchange.getResponseHeaders().add("Set-Cookie", "session=1");
			exchange.getResponseHeaders().add("ETag", "\"e1\"");
			exchange.getResponseHeaders().add("Last-Modified", "Mon, 01 Jan 2024 00:00:00 GMT");
			byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
			// A fixed length taken from the UTF-8 bytes, so send reads the body by Content-Length.
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		return server;
	}

	/**
	 * status is -1 when no complete response head arrived; headers can be looked up in any case.
	 */
	record Response(int status, Map<String, String> headers, String body) {
	}

	/** Sends one HTTP/1.1 request to the given port and reads one response; a dropped connection gives status -1. */
	static Response send(int port, String target, String... headers) throws IOException {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			socket.setSoTimeout(30000);
			StringBuilder request = new StringBuilder("GET " + target + " HTTP/1.1\r\n");
			String host = target.startsWith("http://") ? target.substring(7).replaceFirst("/.*", "") : "127.0.0.1:" + port;
			// Connection: close makes the server end the stream after one response.
			request.append("Host: ").append(host).append("\r\nConnection: close\r\n");
			for (String header : headers) {
				request.append(header).append("\r\n");
			}
			request.append("\r\n");
			OutputStream out = socket.getOutputStream();
			out.write(request.toString().getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			try {
				// Reads one byte at a time until the blank line, so no body bytes are taken with
				// the head.
				while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
					int c = in.read();
					if (c == -1) {
						break;
					}
					head.write(c);
				}
			} catch (SocketException e) {
				// a reset after a dropped connection reads as no response
			}
			String text = head.toString(StandardCharsets.ISO_8859_1);
			// An incomplete head, caused by end of stream or a reset, returns -1 with whatever
			// arrived as the body.
			if (!text.endsWith("\r\n\r\n")) {
				return new Response(-1, Map.of(), text);
			}
			String[] lines = text.trim().split("\r\n");
			Map<String, String> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			for (int i = 1; i < lines.length; i++) {
				int colon = lines[i].indexOf(':');
				// Repeated headers are merged into one comma-joined value.
				map.merge(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim(), (a, b) -> a + "," + b);
			}
			// a kept-alive connection ends the body at its length, a closed one at the end of the stream
			String length = map.get("Content-Length");
			// readNBytes stops at Content-Length; without that header the body runs to the end of
			// the stream.
			byte[] body = length != null ? in.readNBytes(Integer.parseInt(length)) : in.readAllBytes();
			// The status is the second space-separated token of the status line, so "HTTP/1.1 200
			// OK" gives 200.
			return new Response(Integer.parseInt(lines[0].split(" ")[1]), map, new String(body, StandardCharsets.UTF_8));
		}
	}

	/**
	 * Sends an absolute-URL request to the proxy port, which is the form a client uses with an
	 * HTTP proxy.
	 */
	static Response get(String url, String... headers) throws IOException {
		return send(proxyPort, url, headers);
	}

	@Test
	void rewriteChangesHeadersQueryAndBodyWithRegexGroups() throws IOException {
		// The set all matches this path, so all four of its rules apply.
		Response r = get("http://" + o() + "/rw/all/x?a=b", "X-Test: left-right");
		assertEquals(200, r.status());
		assertTrue(r.body().contains("first GET /rw/all/x?a=b&added=1"), r.body());
		// The origin's echo shows the header name as X-test, and the value shows the swapped
		// groups.
		assertTrue(r.body().contains("X-test: right-left"), r.body());
		assertEquals("yes", r.headers().get("X-Rewritten"));
		assertTrue(r.body().contains("tock tock tock"), r.body());
	}

	@Test
	void rewriteReplaceFirstLeavesLaterMatches() throws IOException {
		// Only the set first matches here, so X-Test and the response headers are left alone.
		Response r = get("http://" + o() + "/rw/first/x", "X-Test: left-right");
		assertTrue(r.body().contains("tock tick tick"), r.body());
		assertTrue(r.body().contains("X-test: left-right"), r.body());
		assertNull(r.headers().get("X-Rewritten"));
	}

	@Test
	void mapRemoteSendsToSecondOriginKeepingPathRemainder() throws IOException {
		Response r = get("http://" + o() + "/remote/deep/file.txt?k=v");
		assertEquals(200, r.status());
		assertTrue(r.body().startsWith("second GET /other/deep/file.txt?k=v\n"), r.body());
		// Host now names the second origin, not the first.
		assertTrue(r.body().contains("Host: 127.0.0.1:" + second.getAddress().getPort()), r.body());
	}

	@Test
	void mapLocalServesAFileBelowTheMappedFolder() throws IOException {
		// Resolves to dir/local/sub/file.txt.
		Response r = get("http://" + o() + "/local/sub/file.txt");
		assertEquals(200, r.status());
		assertEquals("served from a local file", r.body());
		// a file missing below the folder is fetched from the origin
		assertTrue(get("http://" + o() + "/local/sub/missing.txt").body().startsWith("first GET /local/sub/missing.txt"));
		// a file mapping serves that file for every path below the location
		assertEquals("served from a local file", get("http://" + o() + "/onefile/any/thing").body());
	}

	@Test
	void mapLocalServesHttpsThroughSslProxying() throws Exception {
		// localhost at httpsPort is an SSL location, so the proxy decrypts the request and serves
		// it from the local folder.
		HttpResponse<String> r = httpsGet("https://localhost:" + httpsPort + "/local/sub/file.txt");
		assertEquals(200, r.statusCode());
		assertEquals("served from a local file", r.body());
	}

	@Test
	void mapRemoteUnderSslProxyingMapsTheMappedPathsAndHosts() throws Exception {
		// /api/x becomes /v2/x on the second origin over plain HTTP.
		HttpResponse<String> toHttp = httpsGet("https://localhost:" + httpsPort + "/api/x");
		assertEquals(200, toHttp.statusCode());
		assertTrue(toHttp.body().startsWith("second GET /v2/x\n"), toHttp.body());
		// a path outside the mapping reaches its own origin
		HttpResponse<String> other = httpsGet("https://localhost:" + httpsPort + "/other");
		assertEquals(200, other.statusCode());
		// The body is empty because the HTTPS origin sends none, which shows this request was not
		// mapped.
		assertEquals("", other.body());
		// a whole host mapped to an address: the origin is not asked for the client's server name
		HttpResponse<String> toAddress = httpsGet("https://mapped.example:" + (httpsPort + 1) + "/y");
		assertEquals(200, toAddress.statusCode());
		assertEquals("[]", toAddress.headers().firstValue("X-Server-Name").orElse(null));
		// a whole host mapped to http
		assertTrue(httpsGet("https://mapped.example:" + (httpsPort + 2) + "/z").body().startsWith("second GET /z\n"));
	}

	/** A GET through the proxy by a client that trusts the program's root certificate. */
	static HttpResponse<String> httpsGet(String url) throws Exception {
		// A trust store holding only the program's root certificate, so the client accepts
		// certificates issued under it.
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("root", CharlesContext.getInstance().getSSLManager().getRootCertificate());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, tmf.getTrustManagers(), null);
		// With the proxy set through ProxySelector.of, the client tunnels HTTPS through the
		// program with CONNECT.
		HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).sslContext(ssl).connectTimeout(Duration.ofSeconds(30))
				.proxy(ProxySelector.of(new InetSocketAddress("127.0.0.1", proxyPort))).build();
		return client.send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30)).build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void blockListRefusesWithAnErrorResponse() throws IOException {
		// /open/x is outside the block list, so the same origin answers it normally.
		assertEquals(403, get("http://" + o() + "/blocked/x").status());
		assertEquals(200, get("http://" + o() + "/open/x").status());
	}

	@Test
	void allowListDropsHostsNotListed() throws IOException {
		// localhost at the first origin's port is not in the allow list.
		Response r = get("http://localhost:" + origin.getAddress().getPort() + "/x");
		assertEquals(-1, r.status(), r.body());
		// Status -1 with an empty body means the connection closed before any response head
		// arrived.
		assertEquals("", r.body());
	}

	@Test
	void dnsSpoofingSendsAMadeUpHostToTheLocalOrigin() throws IOException {
		Response r = get("http://spoofed.test:" + origin.getAddress().getPort() + "/dns");
		assertEquals(200, r.status());
		assertTrue(r.body().startsWith("first GET /dns\n"), r.body());
		// The Host header keeps the made-up name.
		assertTrue(r.body().contains("Host: spoofed.test:" + origin.getAddress().getPort()), r.body());
	}

	@Test
	void mirrorSavesResponseBodies() throws Exception {
		Response r = get("http://" + o() + "/mirror/saved.txt");
		// Mirror files are saved under a folder named host_port, followed by the request path.
		Path saved = dir.resolve("mirror/127.0.0.1_" + origin.getAddress().getPort() + "/mirror/saved.txt");
		// Polls until the file exists and its content equals the body the client received.
		waitFor(() -> Files.isRegularFile(saved) && Files.readString(saved).equals(r.body()));
	}

	@Test
	void noCachingStripsValidatorsBothWays() throws IOException {
		Response r = get("http://" + o() + "/nocache/x", "If-None-Match: \"e1\"");
		assertFalse(r.body().contains("If-none-match"), r.body());
		assertTrue(r.body().contains("Pragma: no-cache"), r.body());
		assertNull(r.headers().get("ETag"));
		assertNull(r.headers().get("Last-Modified"));
		// The response validators are removed and Expires is set to 0, while /open/x below still
		// carries the origin's ETag.
		assertEquals("0", r.headers().get("Expires"));
		assertEquals("\"e1\"", get("http://" + o() + "/open/x").headers().get("ETag"));
	}

	@Test
	void blockCookiesRemovesCookiesBothWays() throws IOException {
		Response r = get("http://" + o() + "/cookies/x", "Cookie: a=1");
		// The Cookie request header does not reach the origin, and Set-Cookie does not reach the
		// client.
		assertFalse(r.body().contains("Cookie"), r.body());
		assertNull(r.headers().get("Set-Cookie"));
		Response open = get("http://" + o() + "/open/x", "Cookie: a=1");
		assertTrue(open.body().contains("Cookie: a=1"), open.body());
		assertEquals("session=1", open.headers().get("Set-Cookie"));
	}

	@Test
	void clientProcessNotesTheLocalProcess() throws Exception {
		get("http://" + o() + "/process/x");
		// Polls the recording for the transaction with this path until its notes name the client
		// process, which is this java process.
		waitFor(() -> {
			Transaction t = recorded("/process/x");
			return t != null && t.getNotes() != null && t.getNotes().contains("Client Process: java");
		});
	}

	@Test
	void refererEnhancementAddsThePageAsReferer() throws IOException {
		get("http://" + o() + "/referer/page.html");
		// send adds no Referer, so the one the origin echoes back was added by the proxy after
		// page.html embedded movie.swf.
		Response r = get("http://" + o() + "/referer/movie.swf");
		assertTrue(r.body().contains("Referer: http://" + o() + "/referer/page.html"), r.body());
		// a page and a movie outside the selected locations are left alone
		get("http://" + o() + "/open/page.html");
		Response open = get("http://" + o() + "/open/movie.swf");
		assertFalse(open.body().contains("Referer"), open.body());
	}

	@Test
	void portForwardingRelaysTcpAndUdp() throws Exception {
		Response r = send(forwardPort, "/forwarded");
		assertTrue(r.body().startsWith("first GET /forwarded\n"), r.body());

		try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			socket.setSoTimeout(30000);
			byte[] ping = "ping".getBytes(StandardCharsets.UTF_8);
			socket.send(new DatagramPacket(ping, ping.length, InetAddress.getByName("127.0.0.1"), udpForwardPort));
			DatagramPacket reply = new DatagramPacket(new byte[64], 64);
			// The reply comes from the echo thread, back through the forwarder.
			socket.receive(reply);
			assertEquals("echo ping", new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8));
		}
	}

	@Test
	void reverseProxyRelaysToTheTarget() throws IOException {
		// Also sent straight to the reverse proxy's listening port.
		Response r = send(reversePort, "/reversed");
		assertEquals(200, r.status());
		assertTrue(r.body().startsWith("first GET /reversed\n"), r.body());
	}

	/**
	 * Breadth-first search of the recording session for the first Transaction whose path equals
	 * the argument; returns null if there is none yet.
	 */
	static Transaction recorded(String path) {
		List<ModelNode> nodes = new ArrayList<>(List.of(CharlesContext.getInstance().getProxyManager().getRecordingSession()));
		while (!nodes.isEmpty()) {
			ModelNode node = nodes.remove(0);
			if (node instanceof Transaction && path.equals(((Transaction) node).getPath())) {
				return (Transaction) node;
			}
			// Children are queued after their node is checked, so shallower nodes are found first.
			nodes.addAll(node.getChildren());
		}
		return null;
	}

	interface Condition {
		boolean test() throws Exception;
	}

	/**
	 * Re-tests every 100 ms and fails after 30 s; an exception from the condition fails the test
	 * at once.
	 */
	static void waitFor(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.test()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(100);
		}
	}
}
