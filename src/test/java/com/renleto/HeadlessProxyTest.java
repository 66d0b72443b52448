package com.renleto;

import static com.renleto.TestProgram.httpGet;
import static com.renleto.TestProgram.readHead;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.xk72.charles.config.ExternalProxyConfiguration;
import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.config.ThrottlingConfiguration;
import com.xk72.charles.lib.DefaultLocationMatch;
import com.xk72.charles.lib.IPRange;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.net.Location;
import com.xk72.proxy.ssl.SSLContextFactory;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;

/**
 * The ways in and out besides plain HTTP proxying, each set in the config file of one headless
 * start: SOCKS 4a/5, transparent HTTP, an upstream proxy with a bypass list, the access control
 * list, the external DNS resolver, throttling of selected hosts and interrupting connections.
 */
class HeadlessProxyTest {

	@TempDir
	static Path dir;

	static HttpServer origin;
	static HttpServer upstream;
	static ServerSocket connectUpstream;
	static HttpsServer tlsOrigin;
	static DnsStandIn dns;
	static ProxyManager manager;
	static final List<String> upstreamRequests = Collections.synchronizedList(new ArrayList<>());
	/**
	 * All zeros, 96 KiB, large enough for the throttled download time to show.
	 */
	static final byte[] BIG = new byte[96 * 1024];

	@BeforeAll
	static void start() throws Exception {
		origin = TestProgram.origin("hello");
		origin.createContext("/big", exchange -> {
			exchange.sendResponseHeaders(200, BIG.length);
			exchange.getResponseBody().write(BIG);
			exchange.close();
		});
		upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		upstream.createContext("/", exchange -> {
			String uri = exchange.getRequestURI().toString();
			String authorization = exchange.getRequestHeaders().getFirst("Proxy-Authorization");
			String challenge = null;
			// A /basic path needs Basic credentials for the configured user in
			// Proxy-Authorization; without them the reply is a 407 challenge.
			if (uri.endsWith("/basic") && !("Basic " + Base64.getEncoder().encodeToString("dom\\user:secret".getBytes(StandardCharsets.UTF_8))).equals(authorization)) {
				challenge = "Basic realm=\"upstream\"";
			} else if (uri.endsWith("/ntlm") && authorization == null) {
				challenge = "NTLM";
			} else if (uri.endsWith("/ntlm") && authorization.startsWith("NTLM ")) {
				byte[] message = Base64.getDecoder().decode(authorization.substring(5));
				if (message[8] == 1) {
					challenge = "NTLM " + Base64.getEncoder().encodeToString(new Type2Message(new Type1Message(message), new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, "DOM").toByteArray());
				} else {
					Type3Message type3 = new Type3Message(message);
					uri += " " + type3.getDomain() + "\\" + type3.getUser();
				}
			}
			if (challenge != null) {
				exchange.getResponseHeaders().add("Proxy-Authenticate", challenge);
				exchange.sendResponseHeaders(407, -1);
				exchange.close();
				return;
			}
			upstreamRequests.add(uri);
			byte[] body = "upstream".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		upstream.start();
		// Loopback server socket with a backlog of 50. It is served by a daemon thread, so it
		// never keeps the JVM alive.
		connectUpstream = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread tunnels = new Thread(HeadlessProxyTest::tunnelAfterBasicChallenge, "upstream CONNECT");
		tunnels.setDaemon(true);
		tunnels.start();
		dns = new DnsStandIn();
		int originPort = origin.getAddress().getPort();

		// The callback edits the configuration before the proxy starts; --throttling is passed as
		// a command line option.
		CharlesContext context = TestProgram.startHeadless(dir, configuration -> {
			configuration.getStartupConfiguration().setCheckUpdates(false);
			ProxyConfiguration proxy = configuration.getProxyConfiguration();
			proxy.setEnableSOCKSProxy(true);
			proxy.setDynamicSOCKSPort(true);
			proxy.setEnableSOCKSTransparentHTTPProxying(true);
			proxy.setDefaultSOCKSTransparentHTTPProxyPorts(true);
			// SOCKS connections to the origin's port are handled as transparent HTTP, so the
			// SOCKS5 request to it is recorded as an HTTP transaction.
			proxy.setSocksTransparentHTTPProxyPorts(new int[] { originPort });
			proxy.setTransparentProxy(true);

			ExternalProxyConfiguration external = configuration.getExternalProxyConfiguration();
			external.setEnabled(true);
			ExternalProxyConfiguration.ProxyConfig http = new ExternalProxyConfiguration.ProxyConfig();
			http.setActive(true);
			http.setHost("127.0.0.1");
			http.setPort(upstream.getAddress().getPort());
			// Both upstreams take the same domain-qualified user. Basic sends it as written, and
			// NTLM sends the domain and the user apart, as the handlers check.
			http.setRequiresAuthentication(true);
			http.setUsername("dom\\user");
			http.setPassword("secret");
			external.setConfiguration("http", http);
			ExternalProxyConfiguration.ProxyConfig https = new ExternalProxyConfiguration.ProxyConfig();
			https.setActive(true);
			https.setHost("127.0.0.1");
			https.setPort(connectUpstream.getLocalPort());
			https.setRequiresAuthentication(true);
			https.setUsername("dom\\user");
			https.setPassword("secret");
			external.setConfiguration("https", https);
			// Decryption applies only to tls.example. The proxy therefore ends that host's TLS
			// itself and presents a certificate that its root certificate vouches for.
			proxy.setDecryptSSL(true);
			proxy.getSSLLocations().addLocationPattern(new DefaultLocationMatch(new Location(null, "tls.example")));
			// Loopback names and *.test bypass the upstream proxies; far.example does not, so its
			// requests go upstream.
			external.setAlwaysBypassLocalhost(false);
			external.setBypassDomains(new ArrayList<>(Arrays.asList("127.0.0.1", "localhost", "*.test")));

			configuration.getAccessControlConfiguration().setWarn(false);
			try {
				configuration.getAccessControlConfiguration().getIpRanges().add(new IPRange("10.1.0.0/16"));
			} catch (IPRange.IPRangeFormatException e) {
				throw new IllegalStateException(e);
			}

			configuration.getDNSConfiguration().setPreferIPv6addresses(true);
			configuration.getExternalDNSResolverConfiguration().setEnabled(true);
			configuration.getExternalDNSResolverConfiguration().setExternalResolverAddress("127.0.0.1:" + dns.port());
			configuration.getExternalDNSResolverConfiguration().setSelectedLocations(true);
			configuration.getExternalDNSResolverConfiguration().setLocations(new LocationPatternConfiguration(
					List.of(new DefaultLocationMatch(new Location(null, "*.test")))));

			ThrottlingConfiguration throttling = configuration.getThrottlingConfiguration();
			throttling.setBandwidthDown(256);
			throttling.setLatency(0);
			throttling.setSelectedHosts(true);
			throttling.getHosts().getList().add(new ThrottlingConfiguration.ThrottleHost(new Location(null, "localhost"), true));
		}, "--throttling");
		manager = context.getProxyManager();
		// Serves TLS with a certificate made for tls.example; the CONNECT upstream forwards every
		// tunnel here.
		tlsOrigin = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		tlsOrigin.setHttpsConfigurator(new HttpsConfigurator(SSLContextFactory.getContextForHost("tls.example")));
		tlsOrigin.createContext("/", exchange -> {
			byte[] body = ("tls " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		tlsOrigin.start();
	}

	@AfterAll
	static void stop() {
		origin.stop(0);
		upstream.stop(0);
		tlsOrigin.stop(0);
		dns.close();
	}

	@Test
	void socks5AndSocks4aReachTheirTargetsAndHttpIsRecorded() throws Exception {
		// The started proxy publishes its HTTP port in the proxyPort system property.
		assertEquals(String.valueOf(manager.getHttpPort()), System.getProperty("proxyPort"));
		Session session = new Session();
		manager.setRecordingSession(session);
		int port = origin.getAddress().getPort();
		try (Socket socket = new Socket("127.0.0.1", manager.getSocksPort())) {
			OutputStream out = socket.getOutputStream();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			// SOCKS5 greeting: version 5, one auth method, method 0 (no authentication); the reply
			// {5, 0} accepts it.
			out.write(new byte[] { 5, 1, 0 });
			assertArrayEquals(new byte[] { 5, 0 }, readN(in, 2));
			out.write(new byte[] { 5, 1, 0, 1, 127, 0, 0, 1, (byte) (port >> 8), (byte) port });
			byte[] reply = readN(in, 10);
			assertEquals(0, reply[1]);
			assertTrue(httpGet(socket, "/socks5", "127.0.0.1:" + port).endsWith("hello"));
		}
		try (Socket socket = new Socket("127.0.0.1", manager.getSocksPort())) {
			OutputStream out = socket.getOutputStream();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			ByteArrayOutputStream request = new ByteArrayOutputStream();
			int rawPort = upstream.getAddress().getPort();
			request.write(new byte[] { 4, 1, (byte) (rawPort >> 8), (byte) rawPort, 0, 0, 0, 1, 'u', 0 });
			request.write("origin.test".getBytes(StandardCharsets.US_ASCII));
			request.write(0);
			out.write(request.toByteArray());
			// 0x5A in the second byte of the 8-byte reply means the request was granted.
			assertEquals(0x5A, readN(in, 8)[1]);
			assertTrue(httpGet(socket, "/socks4a", "origin.test").endsWith("upstream"));
		}
		// Waits for at least one recorded transaction. Only the SOCKS5 URL is checked, because
		// only its port is a transparent HTTP port.
		List<String> urls = recordedUrls(session, 1);
		assertTrue(urls.contains("http://127.0.0.1:" + port + "/socks5"), urls.toString());
	}

	@Test
	void transparentRequestIsRelayed() throws Exception {
		// A request with a path and a Host header but no absolute URL, sent to the HTTP port; the
		// Host header names the target, as transparent proxying needs.
		try (Socket socket = new Socket("127.0.0.1", manager.getHttpPort())) {
			String response = httpGet(socket, "/transparent", "127.0.0.1:" + origin.getAddress().getPort());
			assertTrue(response.startsWith("HTTP/1.1 200"), response);
			assertTrue(response.endsWith("hello"), response);
		}
	}

	@Test
	void upstreamProxyIsUsedUnlessBypassedWithBasicAndNtlm() throws Exception {
		String viaUpstream = proxyGet("http://far.example/up", "far.example");
		assertTrue(viaUpstream.endsWith("upstream"), viaUpstream);
		assertTrue(upstreamRequests.contains("http://far.example/up"), upstreamRequests.toString());
		String bypassed = proxyGet("http://127.0.0.1:" + origin.getAddress().getPort() + "/down", null);
		assertTrue(bypassed.endsWith("hello"), bypassed);
		assertFalse(upstreamRequests.toString().contains("/down"), upstreamRequests.toString());
		assertTrue(proxyGet("http://far.example/basic", "far.example").endsWith("upstream"));
		assertTrue(upstreamRequests.contains("http://far.example/basic"), upstreamRequests.toString());
		assertTrue(proxyGet("http://far.example/ntlm", "far.example").endsWith("upstream"));
		// The entry carries the domain and user from the proxy's type 3 message.
		assertTrue(upstreamRequests.contains("http://far.example/ntlm dom\\user"), upstreamRequests.toString());
	}

	@Test
	void sslProxiedRequestGoesThroughAnUpstreamTunnelOpenedAfterABasicChallenge() throws Exception {
		// An in-memory trust store holding only the proxy's root certificate, so the handshake
		// succeeds only if the proxy decrypts tls.example and signs its own certificate.
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("root", CharlesContext.getInstance().getSSLManager().getRootCertificate());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, tmf.getTrustManagers(), null);
		// The client sends CONNECT for tls.example to the proxy's HTTP port. The test never needs
		// that name to resolve, because the upstream tunnel ends at tlsOrigin whatever host was
		// asked for.
		HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).sslContext(ssl)
				.proxy(ProxySelector.of(new InetSocketAddress("127.0.0.1", manager.getHttpPort()))).build();

		HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create("https://tls.example/five")).build(), HttpResponse.BodyHandlers.ofString());
		// The body echoes the path, so the request crossed both the proxy and the upstream tunnel.
		assertEquals("tls /five", response.body());
	}

	@Test
	void accessControlAllowsLoopbackAndConfiguredRangesOnly() throws Exception {
		assertTrue(manager.isAllowed(InetAddress.getByName("127.0.0.1")));
		assertTrue(manager.isAllowed(InetAddress.getByName("10.1.200.3")));
		assertFalse(manager.isAllowed(InetAddress.getByName("10.2.0.1")));
	}

	@Test
	void externalDnsResolverAnswersSelectedHosts() throws Exception {
		assertEquals(InetAddress.getByName("127.0.0.1"), manager.getResolver().resolve("origin.test"));
		assertTrue(dns.queries.contains("origin.test"));
		// dual.test has both records; IPv6 comes first because of the preference set in the
		// config.
		assertEquals(List.of(InetAddress.getByName("::1"), InetAddress.getByName("127.0.0.1")),
				Arrays.asList(manager.getResolver().resolveAll("dual.test")));
		String response = proxyGet("http://origin.test:" + origin.getAddress().getPort() + "/dns", null);
		assertTrue(response.endsWith("hello"), response);
		assertEquals(InetAddress.getByName("127.0.0.1"), manager.getResolver().resolve("localhost"));
		assertFalse(dns.queries.contains("localhost"));
	}

	@Test
	void throttledHostDownloadsSlowerThanOthers() throws Exception {
		int port = origin.getAddress().getPort();
		// A first download, not timed, so that first-use costs do not skew the timed pair.
		proxyGet("http://127.0.0.1:" + port + "/big", null);
		long start = System.nanoTime();
		String fast = proxyGet("http://127.0.0.1:" + port + "/big", null);
		long unthrottled = System.nanoTime() - start;
		start = System.nanoTime();
		String slow = proxyGet("http://localhost:" + port + "/big", null);
		long throttled = System.nanoTime() - start;
		assertTrue(fast.length() > BIG.length && slow.length() > BIG.length);
		// Both requests go to the same origin and differ only in host name, and only localhost is
		// throttled.
		assertTrue(throttled > 3 * unthrottled, "throttled " + throttled + " ns, unthrottled " + unthrottled + " ns");
	}

	@Test
	void interruptConnectionsResetsMatchingTunnels() throws Exception {
		int port = origin.getAddress().getPort();
		try (Socket matching = connect(port); Socket other = connect(upstream.getAddress().getPort())) {
			manager.interruptConnections(List.of(new DefaultLocationMatch(new Location(null, "127.0.0.1", port))));
			try {
				// The interrupted tunnel ends with end of stream or with a reset. The 30 s read
				// timeout set in connect makes a tunnel that stays open fail rather than hang.
				assertEquals(-1, matching.getInputStream().read());
			} catch (SocketException e) {
				// a reset ends it too
			}
			String response = httpGet(other, "/other", "127.0.0.1");
			assertTrue(response.endsWith("upstream"), response);
		}
	}

	/**
	 * The upstream proxy for HTTPS: answers a CONNECT without Basic credentials with a 407 on the
	 * same connection, then tunnels the connection to the TLS origin, whatever host was asked for.
	 */
	private static void tunnelAfterBasicChallenge() {
		String credentials = "Basic " + Base64.getEncoder().encodeToString("dom\\user:secret".getBytes(StandardCharsets.UTF_8));
		while (!connectUpstream.isClosed()) {
			try {
				// Connections are handled one at a time on this thread until the tunnel is set up;
				// the copying then runs on two new threads.
				Socket socket = connectUpstream.accept();
				String head = readHead(socket.getInputStream());
				// Answers 407 again on the same connection until a head carries the expected Basic
				// credentials, so the proxy must keep the connection open after a challenge.
				while (!head.contains("Proxy-Authorization: " + credentials)) {
					socket.getOutputStream().write("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"upstream\"\r\nContent-Length: 0\r\n\r\n"
							.getBytes(StandardCharsets.US_ASCII));
					head = readHead(socket.getInputStream());
				}
				Socket target = new Socket("127.0.0.1", tlsOrigin.getAddress().getPort());
				socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				new Thread(() -> copy(target, socket)).start();
				new Thread(() -> copy(socket, target)).start();
			} catch (IOException e) {
				// closed, or the client went away
			}
		}
	}

	private static void copy(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
			// When one direction ends, the other socket's output is half-closed, so the peer sees
			// end of stream while the reverse direction can still finish.
			to.shutdownOutput();
		} catch (IOException e) {
			// closed
		}
	}

	/** Opens a CONNECT tunnel through the HTTP port. */
	private static Socket connect(int port) throws IOException {
		Socket socket = new Socket("127.0.0.1", manager.getHttpPort());
		socket.setSoTimeout(30000);
		socket.getOutputStream().write(("CONNECT 127.0.0.1:" + port + " HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\n\r\n")
				.getBytes(StandardCharsets.US_ASCII));
		String reply = readHead(socket.getInputStream());
		assertTrue(reply.startsWith("HTTP/1.1 200") || reply.startsWith("HTTP/1.0 200"), reply);
		return socket;
	}

	private static String proxyGet(String url, String host) throws IOException {
		URI uri = URI.create(url);
		try (Socket socket = new Socket("127.0.0.1", manager.getHttpPort())) {
			// Passes the absolute URL where other calls pass a path. The Host header defaults to
			// the URL's host plus its port when it has one, for example origin.test:8080.
			return httpGet(socket, url, host != null ? host : uri.getHost() + (uri.getPort() > 0 ? ":" + uri.getPort() : ""));
		}
	}

	private static byte[] readN(DataInputStream in, int n) throws IOException {
		byte[] bytes = new byte[n];
		in.readFully(bytes);
		return bytes;
	}

	/** Waits until the session holds count transactions and returns their URLs. */
	private static List<String> recordedUrls(Session session, int count) throws InterruptedException {
		List<String> urls = new ArrayList<>();
		// Polls every 50 ms for up to 30 s and rebuilds the list on each pass. When time runs out,
		// the last list is returned, even if shorter, for the caller's assert to report.
		for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30); System.nanoTime() < end; Thread.sleep(50)) {
			urls.clear();
			collect(session, urls);
			if (urls.size() >= count) {
				break;
			}
		}
		return urls;
	}

	private static void collect(ModelNode node, List<String> urls) {
		for (ModelNode child : node.getChildren()) {
			if (child instanceof Transaction) {
				urls.add(((Transaction) child).toURL().toString());
			}
			collect(child, urls);
		}
	}

	/**
	 * A DNS server on 127.0.0.1 for the tests: names ending in ".test" have the A record 127.0.0.1,
	 * "dual.test" also the AAAA record ::1; other names do not exist. The names asked are kept.
	 */
	static final class DnsStandIn implements Runnable {
		final DatagramSocket socket;
		final List<String> queries = Collections.synchronizedList(new ArrayList<>());

		DnsStandIn() throws IOException {
			socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
			Thread thread = new Thread(this, "dns stand-in");
			thread.setDaemon(true);
			thread.start();
		}

		int port() {
			return socket.getLocalPort();
		}

		void close() {
			socket.close();
		}

		@Override
		public void run() {
			// 512 bytes is the classic size limit of a DNS message over UDP; longer datagrams are
			// truncated.
			byte[] buffer = new byte[512];
			while (!socket.isClosed()) {
				try {
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					socket.receive(packet);
					byte[] answer = answer(Arrays.copyOf(packet.getData(), packet.getLength()));
					socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
				} catch (IOException e) {
					// closed
				}
			}
		}

		private byte[] answer(byte[] query) {
			StringBuilder name = new StringBuilder();
			// The question starts after the 12-byte header as length-prefixed labels ending in a
			// zero byte; for example 6 origin 4 test 0 gives origin.test.
			int i = 12;
			while (query[i] != 0) {
				if (name.length() > 0) {
					name.append('.');
				}
				name.append(new String(query, i + 1, query[i], StandardCharsets.US_ASCII));
				i += query[i] + 1;
			}
			// After the zero byte come 2 bytes of type and 2 of class, so the question ends 5
			// bytes after i.
			int questionEnd = i + 5;
			int type = ((query[i + 1] & 0xff) << 8) | (query[i + 2] & 0xff);
			queries.add(name.toString());
			boolean known = name.toString().endsWith(".test");
			byte[] address = null;
			// Type 1 is an A query and type 28 is AAAA. A .test name asked for another type gets
			// no answer record; ::1 is 15 zero bytes followed by 1.
			if (known && type == 1) {
				address = new byte[] { 127, 0, 0, 1 };
			} else if (known && type == 28 && name.toString().equals("dual.test")) {
				address = new byte[16];
				address[15] = 1;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Header: the query's ID, then flags 0x81 0x80 for a response (0x83 sets name error
			// for an unknown name), one question, an answer count of 0 or 1, and no authority or
			// additional records.
			out.write(query, 0, 2);
			out.write(0x81);
			out.write(known ? 0x80 : 0x83);
			out.write(new byte[] { 0, 1, 0, address != null ? (byte) 1 : 0, 0, 0, 0, 0 }, 0, 8);
			out.write(query, 12, questionEnd - 12);
			if (address != null) {
				// Answer: a pointer (0xc0 12) back to the name at offset 12, the query's type in
				// one low byte (1 and 28 both fit), class 1, TTL 60 s, then the address length and
				// the address.
				out.write(new byte[] { (byte) 0xc0, 12, 0, (byte) type, 0, 1, 0, 0, 0, 60, 0, (byte) address.length }, 0, 12);
				out.write(address, 0, address.length);
			}
			return out.toByteArray();
		}
	}
}
