package com.xk72.charles.tools.breakpoints;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.renleto.CharlesContext;
import com.renleto.TestProgram;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.model.Transaction;
import com.xk72.net.Location;
import com.xk72.proxy.ssl.SslProxyingTest;

/**
 * Breakpoints in a headless start (no window to release a hit): a matching request passes
 * unchanged instead of holding the proxy thread, and a rule with a method only matches that
 * method.
 */
class BreakpointsHeadlessTest {

	@TempDir
	static Path dir;

	static HttpServer origin;
	static CharlesContext context;

	@BeforeAll
	static void start() throws Exception {
		origin = TestProgram.origin("unchanged");
		context = TestProgram.startHeadless(dir, configuration -> {
			BreakpointsTool.BreakpointsConfiguration breakpoints = new BreakpointsTool.BreakpointsConfiguration();
			breakpoints.setToolEnabled(true);
			breakpoints.getBreakpoints().add(new BreakpointsTool.BreakpointsConfiguration.Breakpoint(
					new Location("http", "127.0.0.1", origin.getAddress().getPort(), "/posts"), "POST", true, true));
			configuration.getToolConfiguration().createConfig("Breakpoints", breakpoints);
		});
	}

	@AfterAll
	static void stop() {
		origin.stop(0);
	}

	@Test
	void matchingRequestPassesUnchangedAndOnlyItsMethodBreaks() throws Exception {
		HttpClient client = HttpClient.newBuilder().proxy(ProxySelector.of(new InetSocketAddress("127.0.0.1", context.getProxyManager().getHttpPort())))
				.connectTimeout(Duration.ofSeconds(30)).build();
		String url = "http://127.0.0.1:" + origin.getAddress().getPort() + "/posts";
		HttpResponse<String> post = client.send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(60)).header("X-Test", "kept")
				.POST(HttpRequest.BodyPublishers.ofString("body")).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, post.statusCode());
		assertEquals("unchanged", post.body());
		assertEquals("POST", post.headers().firstValue("X-Method").orElse(null));
		assertEquals("kept", post.headers().firstValue("X-Test").orElse(null));
		Transaction posted = SslProxyingTest.awaitTransaction(context, t -> "POST".equals(t.getMethod()) && t.getEndTime() != null);
		assertTrue(posted.getTags() != null && posted.getTags().contains("Breakpoints"), String.valueOf(posted.getTags()));

		HttpResponse<String> get = client.send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(60)).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals("unchanged", get.body());
		Transaction got = SslProxyingTest.awaitTransaction(context, t -> "GET".equals(t.getMethod()) && t.getEndTime() != null);
		assertFalse(got.getTags() != null && got.getTags().contains("Breakpoints"), String.valueOf(got.getTags()));
	}
}
