/*
 * Starts a headless instance of the program and two local origin servers, then sends one GET and
 * one large POST through its HTTP proxy, once, before all tests run. The static fields are set
 * only in start and shared by every test, so the tests read one common recording session. The
 * failed-request test adds its own request to that session. recorded polls the session until a
 * transaction for a URL has an end time and a final status, so no test inspects a transaction that
 * is still in progress. The last test checks the duration helpers on a hand-built transaction,
 * with no proxy involved.
 */
package com.xk72.charles.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.renleto.CharlesContext;
import com.renleto.TestProgram;
import com.sun.net.httpserver.HttpServer;
import com.xk72.proxy.ProxyEventStatus;

/**
 * Traffic through the headless program's proxy is recorded by its own listener chain
 * (ProxyManager → DelegatingProxyListener → SessionSource → ProxyEventCopier) into a Session of
 * Host → Path → Transaction nodes; that session is saved as .chls by the program's file manager
 * and opened again.
 */
class SessionRecordingTest {

	/**
	 * Temp directory handed to the headless program and also used for the saved .chls file.
	 */
	private static java.nio.file.Path dir;
	private static HttpServer small;
	private static HttpServer large;
	private static CharlesContext context;
	private static Proxy proxy;
	/** Over the 100 KiB a body keeps in memory, so it is recorded into a temp file. */
	private static final String LARGE = "0123456789abcdef".repeat(8 * 1024);

	@BeforeAll
	static void start() throws Exception {
		dir = Files.createTempDirectory("recording");
		small = TestProgram.origin("hello");
		// LARGE is 16 characters repeated 8 × 1024 times, which is 131072 bytes, so the POST's
		// response exceeds the in-memory limit.
		large = TestProgram.origin(LARGE);
		context = TestProgram.startHeadless(dir, null);
		// Client-side proxy aimed at the program's HTTP listening port; every request in this
		// class goes through it.
		proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", context.getProxyManager().getHttpPort()));

		HttpURLConnection get = open(small, "/a/b/page?x=1");
		get.setRequestProperty("X-Test", "one");
		// getResponseCode sends the request and waits for the status, so the GET has finished on
		// the client side before the POST begins.
		assertEquals(200, get.getResponseCode());

		HttpURLConnection post = open(large, "/post");
		post.setRequestMethod("POST");
		post.setDoOutput(true);
		post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = post.getOutputStream()) {
			out.write("k=v".getBytes(StandardCharsets.US_ASCII));
		}
		assertEquals(200, post.getResponseCode());
		// Reads the whole body, and the length check shows that all 131072 bytes were relayed.
		assertEquals(LARGE.length(), post.getInputStream().readAllBytes().length);
	}

	@AfterAll
	static void stop() {
		small.stop(0);
		large.stop(0);
	}

	private static HttpURLConnection open(HttpServer origin, String file) throws IOException {
		URL url = new URL("http://127.0.0.1:" + origin.getAddress().getPort() + file);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection(proxy);
		connection.setConnectTimeout(30000);
		connection.setReadTimeout(30000);
		return connection;
	}

	/**
	 * Gathers every Transaction below the node; used on the live recording session and on the
	 * session loaded from file.
	 */
	private static List<Transaction> transactions(ModelNode node) {
		TransactionCollector collector = new TransactionCollector();
		collector.collect(node);
		return collector.getTransactions();
	}

	/** Waits until the recorded transaction for the URL is no longer in progress. */
	private static Transaction recorded(String url) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < deadline) {
			// The list is collected again on each pass, so transactions recorded since the last
			// pass show up.
			for (Transaction t : new ArrayList<>(transactions(context.getProxyManager().getRecordingSession()))) {
				// A match needs the full URL string, including port and query, plus an end time
				// and a final status; EXCEPTION counts as final, so failed requests can also be
				// waited for.
				if (url.equals(t.toURL().toString()) && t.getEndTime() != null
						&& (t.getStatus() == ProxyEventStatus.COMPLETE || t.getStatus() == ProxyEventStatus.EXCEPTION)) {
					return t;
				}
			}
			Thread.sleep(50);
		}
		// After 30 s of 50 ms polls with no match, the test fails.
		throw new AssertionError("not recorded: " + url);
	}

	private static String url(HttpServer origin, String file) {
		return "http://127.0.0.1:" + origin.getAddress().getPort() + file;
	}

	@Test
	void twoRequestsToTwoHostsBuildTheSessionTree() throws Exception {
		Transaction get = recorded(url(small, "/a/b/page?x=1"));
		Transaction post = recorded(url(large, "/post"));
		// The hosts are picked by port below, so other hosts in the shared session are ignored,
		// such as the one the failed-request test adds.
		Session session = context.getProxyManager().getRecordingSession();

		// Host → Path a → Path b → the GET; the other host holds the POST directly
		Host smallHost = null;
		Host largeHost = null;
		for (ModelNode child : session.getChildren()) {
			Host host = (Host) child;
			if (host.getPort() == small.getAddress().getPort()) {
				smallHost = host;
			} else if (host.getPort() == large.getAddress().getPort()) {
				largeHost = host;
			}
		}
		assertNotNull(smallHost);
		assertNotNull(largeHost);
		assertEquals("127.0.0.1", smallHost.getHostName());
		// get(0) relies on a single request to the small origin, so its host has the one child a.
		Path a = (Path) smallHost.getChildren().get(0);
		Path b = (Path) a.getChildren().get(0);
		assertEquals("a", a.getPathName());
		assertEquals("b", b.getPathName());
		// The GET sits under its last directory segment b; the page name and the query stay on the
		// transaction itself.
		assertEquals(List.of(get), b.getChildren());
		assertTrue(largeHost.getChildren().contains(post));

		assertEquals("GET", get.getMethod());
		assertEquals("x=1", get.getQuery());
		assertEquals(200, get.getResponseStatus());
		assertEquals("one", get.getRequestHeader().getField("X-Test"));
		assertEquals("one", get.getResponseHeader().getField("X-Test"));
		assertEquals("hello", new String(get.getDecodedResponseBody(), StandardCharsets.UTF_8));
		// 5 is the byte length of "hello".
		assertEquals(5, get.getResponseSize());

		assertEquals("POST", post.getMethod());
		assertEquals("POST", post.getResponseHeader().getField("X-Method"));
		assertEquals("k=v", new String(post.getDecodedRequestBody(), StandardCharsets.US_ASCII));
		assertEquals(LARGE, new String(post.getDecodedResponseBody(), StandardCharsets.US_ASCII));

		for (Transaction t : List.of(get, post)) {
			assertNull(t.getException());
			// the client's side of the connection, not the proxy's listening port
			assertEquals(context.getProxyManager().getHttpPort(), t.getClientLocalPort());
			// The client port is the ephemeral port that the HttpURLConnection socket bound, so it
			// cannot equal the proxy's listening port.
			assertNotEquals(context.getProxyManager().getHttpPort(), t.getClientPort());
			assertFalse(t.getRequestBeginTime().before(t.getStartTime()));
			assertFalse(t.getResponseBeginTime().before(t.getRequestCompleteTime()));
			assertFalse(t.getEndTime().before(t.getResponseBeginTime()));
			// Total is end minus start in milliseconds, checked against the transaction's own
			// duration and against ModelUtils.
			long total = t.getEndTime().getTime() - t.getStartTime().getTime();
			assertEquals(total, t.getDuration());
			assertEquals(total, ModelUtils.computeTotalDuration(t, null));
			// Wait plus response duration must equal the span from request complete to end, so the
			// two intervals meet at response begin with no gap.
			assertEquals(ModelUtils.computeWaitDuration(t, null) + ModelUtils.computeResponseDuration(t, null),
					t.getEndTime().getTime() - t.getRequestCompleteTime().getTime());
		}
	}

	@Test
	void failedRequestIsRecordedWithItsError() throws Exception {
		// Nothing in this class listens on this port, so the proxy's connection to it fails.
		int closed = TestProgram.freePort();
		String target = "http://127.0.0.1:" + closed + "/down";
		HttpURLConnection c = (HttpURLConnection) new URL(target).openConnection(proxy);
		c.setReadTimeout(30000);
		// The proxy answers the client itself with a 5xx status.
		assertTrue(c.getResponseCode() >= 500);

		Transaction t = recorded(target);
		assertEquals(ProxyEventStatus.EXCEPTION, t.getStatus());
		assertNotNull(t.getException());
		assertNotNull(t.getEndTime());
	}

	@Test
	void recordedSessionSavedAsChlsOpensAgain() throws Exception {
		recorded(url(small, "/a/b/page?x=1"));
		recorded(url(large, "/post"));
		File file = dir.resolve("recorded.chls").toFile();
		// saveSession returns true on success; the file goes into the shared temp directory.
		assertTrue(context.getFileManager().saveSession(context.getProxyManager().getRecordingSession(), file));

		Session read = context.getFileManager().loadSession(file);
		Transaction get = null;
		Transaction post = null;
		for (Transaction t : transactions(read)) {
			if (t.toURL().toString().equals(url(small, "/a/b/page?x=1"))) {
				get = t;
			} else if (t.toURL().toString().equals(url(large, "/post"))) {
				post = t;
			}
		}
		assertNotNull(get);
		assertNotNull(post);
		// The chain Transaction → Path b → Path a → Host survives saving and loading.
		assertInstanceOf(Host.class, get.getParent().getParent().getParent());
		assertEquals("one", get.getRequestHeader().getField("X-Test"));
		assertEquals(200, get.getResponseStatus());
		assertEquals("hello", new String(get.getDecodedResponseBody(), StandardCharsets.UTF_8));
		assertArrayEquals("k=v".getBytes(StandardCharsets.US_ASCII), post.getDecodedRequestBody());
		assertEquals(LARGE, new String(post.getDecodedResponseBody(), StandardCharsets.US_ASCII));
		// Compared with the live recording, which shows that save and load keep the start time.
		assertEquals(post.getStartTime(), recorded(url(large, "/post")).getStartTime());
	}

	@Test
	void durationsFallBackToTheDefaultWhenATimeIsMissing() {
		// Only the start and request times are set at first, so every later interval is missing.
		Transaction t = new Transaction();
		t.setStartTime(new Date(1000));
		t.setRequestBeginTime(new Date(1000));
		t.setRequestCompleteTime(new Date(1010));
		// Request duration is 1010 − 1000 = 10 ms.
		assertEquals(10L, ModelUtils.computeRequestDuration(t, -1L));
		// With no end time, total duration returns the default, here −1.
		assertEquals(-1L, ModelUtils.computeTotalDuration(t, -1L));
		assertEquals(-1L, ModelUtils.computeWaitDuration(t, -1L));
		// With null as the default, a missing interval comes back as null.
		assertNull(ModelUtils.computeResponseDuration(t, null));
		assertNull(ModelUtils.computeTotalRate(t, null));
		t.setResponseBeginTime(new Date(1030));
		t.setEndTime(new Date(1030));
		// Wait is response begin minus request complete: 1030 − 1010 = 20 ms.
		assertEquals(20L, ModelUtils.computeWaitDuration(t, -1L));
		// a zero-length interval has no rate
		assertEquals(-2.0, ModelUtils.computeResponseRate(t, -2.0));
	}
}
