package com.xk72.proxy;

import static com.renleto.TestProgram.readHead;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.renleto.CharlesContext;
import com.renleto.ProxyManager;
import com.renleto.TestProgram;
import com.sun.net.httpserver.HttpServer;

/**
 * The engine's HTTP server as the headless program's ProxyManager builds it, relaying to a local
 * origin, with a ProxyListener registered on the manager.
 */
class HttpProxyEngineTest {

	@TempDir
	static Path dir;

	static HttpServer origin;
	static ProxyManager manager;
	/** Every callback the listener saw, as "name path-of-url", in order. */
	static final List<String> seen = new ArrayList<>();
	static final List<ProxyEvent> completed = new ArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		origin = TestProgram.origin("hello");
		CharlesContext context = TestProgram.startHeadless(dir, configuration -> configuration.getStartupConfiguration().setCheckUpdates(false));
		manager = context.getProxyManager();
		manager.addProxyListener(new ProxyAdapter() {
			@Override
			public void receivedRequestHeader(ProxyEvent event) throws ProxyDenyException {
				record("receivedRequestHeader", event);
				if (event.getFile() != null && event.getFile().startsWith("/deny")) {
					throw new ProxyDenyException("denied by test");
				}
			}

			@Override
			public void receivedRequest(ProxyEvent event) {
				record("receivedRequest", event);
			}

			@Override
			public void receivedResponseHeader(ProxyEvent event) {
				record("receivedResponseHeader", event);
			}

			@Override
			public void receivedResponse(ProxyEvent event) {
				record("receivedResponse", event);
			}

			@Override
			public void transactionComplete(ProxyEvent event) {
				synchronized (seen) {
					completed.add(event);
				}
				record("transactionComplete", event);
			}
		});
	}

	@AfterAll
	static void stop() {
		origin.stop(0);
	}

	static void record(String name, ProxyEvent event) {
		synchronized (seen) {
			seen.add(name + " " + event.getFile());
			seen.notifyAll();
		}
	}

	@Test
	void requestIsRelayedWithListenerEvents() throws Exception {
		try (Socket socket = proxySocket()) {
			String response = get(socket, url("/relay"));
			assertTrue(response.startsWith("HTTP/1.1 200"), response);
			assertTrue(response.endsWith("hello"), response);
		}
		ProxyEvent event = awaitCompleted(e -> "/relay".equals(e.getFile()));
		assertEquals(url("/relay"), event.toURL().toString());
		synchronized (seen) {
			List<String> mine = seen.stream().filter(s -> s.endsWith(" /relay")).toList();
			assertEquals(List.of("receivedRequestHeader /relay", "receivedRequest /relay", "receivedResponseHeader /relay",
					"receivedResponse /relay", "transactionComplete /relay"), mine);
		}
	}

	@Test
	void secondRequestOnOneClientConnectionReusesTheServerConnection() throws Exception {
		try (Socket socket = proxySocket()) {
			assertTrue(get(socket, url("/first")).endsWith("hello"));
			assertTrue(get(socket, url("/second")).endsWith("hello"));
		}
		assertFalse(awaitCompleted(e -> "/first".equals(e.getFile())).isKeptAlive());
		assertTrue(awaitCompleted(e -> "/second".equals(e.getFile())).isKeptAlive());
	}

	@Test
	void connectOpensATunnelThatPipesBytesBothWays() throws Exception {
		try (ServerSocket echo = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")); Socket socket = proxySocket()) {
			Thread echoer = new Thread(() -> {
				try (Socket peer = echo.accept()) {
					peer.getInputStream().transferTo(peer.getOutputStream());
				} catch (IOException e) {
					// the test fails on its side
				}
			});
			echoer.setDaemon(true);
			echoer.start();
			int port = echo.getLocalPort();
			socket.getOutputStream().write(("CONNECT 127.0.0.1:" + port + " HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\n\r\n")
					.getBytes(StandardCharsets.US_ASCII));
			String established = readHead(socket.getInputStream());
			assertTrue(established.matches("(?s)HTTP/1\\.[01] 200 .*"), established);
			byte[] bytes = { 0, 1, 2, (byte) 0xfe, (byte) 0xff, '\n' };
			socket.getOutputStream().write(bytes);
			assertArrayEquals(bytes, socket.getInputStream().readNBytes(bytes.length));
			socket.shutdownOutput();
			assertEquals(-1, socket.getInputStream().read());
			assertTrue(awaitCompleted(e -> "CONNECT".equals(e.getMethod()) && e.getPort() == port).isTunnel());
		}
	}

	@Test
	void httpInsideATunnelIsParsedAsRequests() throws Exception {
		int port = origin.getAddress().getPort();
		try (Socket socket = proxySocket()) {
			socket.getOutputStream().write(("CONNECT 127.0.0.1:" + port + " HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\n\r\n")
					.getBytes(StandardCharsets.US_ASCII));
			readHead(socket.getInputStream());
			assertTrue(get(socket, "/tunnelled").endsWith("hello"));
		}
		assertEquals(url("/tunnelled"), awaitCompleted(e -> "/tunnelled".equals(e.getFile())).toURL().toString());
	}

	@Test
	void unreachableOriginIsAnsweredWithTheErrorPage() throws Exception {
		int closed = TestProgram.freePort();
		try (Socket socket = proxySocket()) {
			String response = get(socket, "http://127.0.0.1:" + closed + "/nothing");
			assertTrue(response.startsWith("HTTP/1.1 503") || response.startsWith("HTTP/1.0 503"), response);
			assertTrue(response.contains("<title>Connection Failed</title>"), response);
			assertTrue(response.contains("could not connect to the remote host"), response);
		}
	}

	@Test
	void listenerThatDeniesGetsA403() throws Exception {
		try (Socket socket = proxySocket()) {
			String response = get(socket, url("/deny"));
			assertTrue(response.matches("(?s)HTTP/1\\.[01] 403 .*"), response);
			assertTrue(response.contains("<title>Access Denied</title>"), response);
		}
	}

	@Test
	void notModifiedWithAContentLengthEndsAtItsHeaderOnAKeptAliveConnection() throws Exception {
		try (ServerSocket raw = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")); Socket socket = proxySocket()) {
			Thread server = new Thread(() -> {
				try (Socket peer = raw.accept()) {
					readHead(peer.getInputStream());
					peer.getOutputStream().write("HTTP/1.1 304 Not Modified\r\nContent-Length: 5\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
					readHead(peer.getInputStream());
					peer.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nhi".getBytes(StandardCharsets.US_ASCII));
				} catch (IOException e) {
					// the test fails on its side
				}
			});
			server.setDaemon(true);
			server.start();
			String base = "http://127.0.0.1:" + raw.getLocalPort();
			socket.setSoTimeout(10000);
			socket.getOutputStream().write(("GET " + base + "/cached HTTP/1.1\r\nHost: 127.0.0.1:" + raw.getLocalPort() + "\r\n\r\n")
					.getBytes(StandardCharsets.US_ASCII));
			assertTrue(readHead(socket.getInputStream()).startsWith("HTTP/1.1 304"));
			assertTrue(TestProgram.httpGet(socket, base + "/next", "127.0.0.1:" + raw.getLocalPort()).endsWith("hi"));
		}
	}

	private static String url(String path) {
		return "http://127.0.0.1:" + origin.getAddress().getPort() + path;
	}

	private static Socket proxySocket() throws IOException {
		Socket socket = new Socket("127.0.0.1", manager.getHttpPort());
		socket.setSoTimeout(30000);
		return socket;
	}

	private static ProxyEvent awaitCompleted(Predicate<ProxyEvent> which) throws InterruptedException {
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
		synchronized (seen) {
			while (true) {
				for (ProxyEvent event : completed) {
					if (which.test(event)) {
						return event;
					}
				}
				long left = TimeUnit.NANOSECONDS.toMillis(end - System.nanoTime());
				if (left <= 0) {
					throw new AssertionError("no such event completed: " + seen);
				}
				seen.wait(left);
			}
		}
	}

	/** Sends a GET and reads one response, its body by Content-Length. */
	private static String get(Socket socket, String target) throws IOException {
		return TestProgram.httpGet(socket, target, "127.0.0.1:" + origin.getAddress().getPort());
	}
}
