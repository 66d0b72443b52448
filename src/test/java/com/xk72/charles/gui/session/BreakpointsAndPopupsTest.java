/*
 * Drives the running program's window end to end against two local origins: a plain HTTP server
 * that queues one line per request it receives, and a TLS server speaking h2 that answers with a
 * running count and the protocol used. Every test shares one frame and its first session, and the
 * tests run in a fixed order because later ones reuse transactions recorded by earlier ones, such
 * as /repeat in the compose test and /h2 and /recorded in the popup tests. A request goes through
 * the proxy port via send; the test then polls received for what the origin saw and waits for the
 * session to record the transaction. Swing work runs through onEdt, and popup drives a right-click
 * on a tree row so that click can pick items from the resulting menu.
 */
package com.xk72.charles.gui.session;

import static com.xk72.charles.gui.GuiDriver.clickMenuItem;
import static com.xk72.charles.gui.GuiDriver.find;
import static com.xk72.charles.gui.GuiDriver.onEdt;
import static com.xk72.charles.gui.GuiDriver.visibleWindow;
import static com.xk72.charles.gui.GuiDriver.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.concurrent.CompletableFuture;

import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;
import javax.swing.JTabbedPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;

import org.eclipse.jetty.alpn.server.ALPNServerConnectionFactory;
import org.eclipse.jetty.http2.server.HTTP2ServerConnectionFactory;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.renleto.CharlesContext;
import com.renleto.TestProgram;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.gui.CharlesContext2;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.GuiDriver;
import com.xk72.charles.gui.session.actions.ComposeDialog;
import com.xk72.charles.gui.session.trees.ModelNodeTreeView;
import com.xk72.charles.gui.settings.SettingsDialog;
import com.xk72.charles.gui.transaction.frames.ComposeFrame;
import com.xk72.charles.lib.DefaultLocationMatch;
import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.Host;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollector;
import com.xk72.charles.tools.breakpoints.BreakpointHit;
import com.xk72.charles.tools.breakpoints.BreakpointsFrame;
import com.xk72.charles.tools.breakpoints.IBreakpointsTool;
import com.xk72.charles.ssl.SSLProxyingLocationTool;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;
import com.xk72.proxy.ssl.SslProxyingTest;

/**
 * Run from the window (gui.Main under a display) through its own menus, toolbar, popups and
 * buttons against local origins: Repeat; a breakpoint set from the popup holds a request for
 * editing (Execute), lets its response go on (Cancel) and drops another (Abort); Advanced Repeat
 * into a new session, also past more failed connects than the pool has connections; Compose New
 * and Compose executed; an h2 transaction repeated over h2; and the session popups' sort, ignore,
 * SSL proxying, focus and clear others.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BreakpointsAndPopupsTest {

	/** Its answer outgrows a.txt's by more than the origin's headers vary (it adds Connection: keep-alive to some answers). */
	static final String LONGER = "/sort/" + "longer-name-".repeat(12) + ".txt";

	/**
	 * Working directory handed to GuiDriver.start for the program it launches.
	 */
	static Path dir;
	static HttpServer origin;
	static Server h2Origin;
	/**
	 * Each line reads "METHOD URI X-Test body"; a missing header prints as "null" and an empty
	 * body leaves a trailing space, as in "GET /break edited ".
	 */
	static final BlockingQueue<String> received = new LinkedBlockingQueue<>();
	static CharlesFrame frame;
	/**
	 * The session frame that is in front after start; the advanced repeat tests bring it back to
	 * the front after their result sessions open.
	 */
	static SessionFrame session;

	@BeforeAll
	static void start() throws Exception {
		// When this aborts the class, stop still has to cope with servers that were never created,
		// hence its null checks.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		dir = Files.createTempDirectory("breakpoints");
		// Port 0 lets the system choose a free port, which url() reads back.
		origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		origin.createContext("/", exchange -> {
			String body;
			try (InputStream in = exchange.getRequestBody()) {
				body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			// The queue line is added before the response is sent, so a test that polls after send
			// returns finds it already there.
			received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("X-Test") + " " + body);
			byte[] bytes = ("answer " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/plain");
			// The fixed length equals the body's byte count, so the answer is sent with a
			// Content-Length and not chunked.
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		origin.start();
		h2Origin = h2Origin();
		// Decryption and h2 support are switched on for hosts named localhost; the h2 test
		// addresses localhost, while the plain origin is reached at 127.0.0.1.
		frame = GuiDriver.start(dir, c -> {
			c.getProxyConfiguration().setDecryptSSL(true);
			c.getProxyConfiguration().setSupportsH2(true);
			c.getProxyConfiguration().getSSLLocations().addLocationPattern(new DefaultLocationMatch(new Location(null, "localhost")));
		});
		// Read on the event thread through onEdt, like every other Swing access in these tests.
		session = (SessionFrame) onEdt(() -> frame.getSelectedFrame());
	}

	@AfterAll
	static void stop() throws Exception {
		if (origin != null) {
			origin.stop(0);
		}
		if (h2Origin != null) {
			h2Origin.stop();
		}
	}

	@Test
	@Order(1)
	void repeatResendsTheSelectedTransaction() throws Exception {
		String url = url("/repeat");
		send(url, null);
		// The origin's queue confirms arrival, but the session may record the transaction a moment
		// later, hence the separate wait.
		assertTrue(received.poll(30, TimeUnit.SECONDS).startsWith("GET /repeat"));
		Transaction recorded = waitForTransaction(session.getSession(), "/repeat", 1);
		onEdt(() -> session.select(recorded));
		// Repeat acts on the session's selection, so the select above must come first.
		clickMenuItem(frame, "Tools", frame.getActionSwitchboard().repeatAction);
		assertTrue(received.poll(30, TimeUnit.SECONDS).startsWith("GET /repeat"));
		// A count of 2 shows the repeat was recorded beside the original transaction in the same
		// session.
		waitForTransaction(session.getSession(), "/repeat", 2);
	}

	@Test
	@Order(2)
	void breakpointHoldsARequestForEditingAndAbort() throws Exception {
		String url = url("/break");
		// Sent before any breakpoint exists, so it passes straight through and gives the popup a
		// transaction to act on.
		send(url, "first");
		assertTrue(received.poll(30, TimeUnit.SECONDS).startsWith("GET /break first"));
		Transaction recorded = waitForTransaction(session.getSession(), "/break", 1);
		JPopupMenu menu = popup(recorded);
		// Choosing Breakpoints in this transaction's popup turns the breakpoints tool on, which
		// the assert checks; the later requests to /break are then held.
		click(menu, "Breakpoints");
		IBreakpointsTool tool = CharlesContext.getInstance().getTool(IBreakpointsTool.class);
		assertTrue(tool.isActive());

		// Sent on another thread because the breakpoint holds the request and send blocks until it
		// gets a response.
		CompletableFuture<HttpResponse<String>> held = CompletableFuture.supplyAsync(() -> sendQuietly(url, "second"));
		BreakpointsFrame breakpoints = waitForHit(BreakpointHit.REQUEST_TYPE);
		onEdt(() -> {
			selectTab(breakpoints, "Edit Request");
			selectTab(breakpoints, "Headers");
			// Only a showing text area that still holds the original header is chosen, so hidden
			// editors on other tabs are skipped.
			JTextArea headers = find(breakpoints, JTextArea.class, a -> a.isShowing() && a.getText().contains("X-Test: second"));
			headers.setText(headers.getText().replace("X-Test: second", "X-Test: edited"));
			button(breakpoints, "Execute").doClick();
			return null;
		});
		// The origin sees the edited header and not the one that was sent, which proves Execute
		// forwarded the edited request.
		assertEquals("GET /break edited ", received.poll(30, TimeUnit.SECONDS));
		// the response stops too; Cancel lets it go on unchanged
		BreakpointsFrame response = waitForHit(BreakpointHit.RESPONSE_TYPE);
		onEdt(() -> {
			button(response, "Cancel").doClick();
			return null;
		});
		// held completes only once the response breakpoint is released, carrying the origin's
		// answer unchanged.
		assertEquals("answer /break", held.get(60, TimeUnit.SECONDS).body());

		CompletableFuture<HttpResponse<String>> aborted = CompletableFuture.supplyAsync(() -> sendQuietly(url, "third"));
		BreakpointsFrame third = waitForHit(BreakpointHit.REQUEST_TYPE);
		onEdt(() -> {
			button(third, "Abort").doClick();
			return null;
		});
		// An aborted request is answered by the proxy itself with a 503 and a message in the body.
		assertEquals(503, aborted.get(60, TimeUnit.SECONDS).statusCode());
		assertTrue(aborted.get().body().contains("Request aborted by breakpoint"));
		// Proxy > Disable Breakpoints; the next request goes through, and the aborted one never reached the origin
		clickMenuItem(frame, "Proxy", "Disable Breakpoints");
		waitFor("breakpoints off", () -> !tool.isActive());
		send(url, "fourth");
		// "fourth" is the next line in the queue, which shows that the aborted "third" never
		// reached the origin.
		assertEquals("GET /break fourth ", received.poll(30, TimeUnit.SECONDS));
	}

	@Test
	@Order(3)
	void advancedRepeatRunsIterationsOnThreadsIntoANewSession() throws Exception {
		send(url("/advanced"), null);
		// The origin's line is taken off the queue so that later polls see only the repeats.
		received.poll(30, TimeUnit.SECONDS);
		Transaction recorded = waitForTransaction(session.getSession(), "/advanced", 1);
		onEdt(() -> session.select(recorded));
		// Three iterations spread over two threads.
		repeatAdvanced("3", "2");
		SessionFrame results = (SessionFrame) onEdt(() -> frame.getSelectedFrame());
		waitForTransaction(results.getSession(), "/advanced", 3);
		for (int i = 0; i < 3; i++) {
			assertTrue(received.poll(30, TimeUnit.SECONDS).startsWith("GET /advanced"));
		}
		// The first session still holds just the one recorded transaction, so the repeats went
		// only to the new session.
		assertEquals(1, transactions(session.getSession(), "/advanced").size());
		onEdt(() -> {
			// Brings the first session back to the front so the following tests select and act in
			// it.
			frame.bringToFront(session);
			return null;
		});
	}

	@Test
	@Order(4)
	void advancedRepeatGoesOnPastFailedConnects() throws Exception {
		// Nothing in this test listens on this port, so the connect fails; the failed attempt is
		// still recorded, with an end time, under /down.
		int closed = TestProgram.freePort();
		send("http://127.0.0.1:" + closed + "/down", null);
		Transaction failed = waitForTransaction(session.getSession(), "/down", 1);
		onEdt(() -> session.select(failed));
		// more failed connects on one thread than the pool has connections per host
		repeatAdvanced("5", "1");
		SessionFrame results = (SessionFrame) onEdt(() -> frame.getSelectedFrame());
		// All five must be recorded, which shows the repeat kept going after each failure.
		waitForTransaction(results.getSession(), "/down", 5);
		onEdt(() -> {
			frame.bringToFront(session);
			return null;
		});
	}

	@Test
	@Order(5)
	void composedPostReachesTheOriginWithItsBody() throws Exception {
		clickMenuItem(frame, "Tools", frame.getActionSwitchboard().composeNewAction);
		waitFor("the Compose dialog", () -> visibleWindow(ComposeDialog.class) != null);
		onEdt(() -> {
			ComposeDialog dialog = visibleWindow(ComposeDialog.class);
			// The first text field in the dialog is taken to be the URL field.
			find(dialog, JTextField.class, f -> true).setText(url("/composed"));
			// The method box is picked out by its current GET selection, then switched to POST.
			find(dialog, JComboBox.class, c -> "GET".equals(c.getSelectedItem())).setSelectedItem("POST");
			button(dialog, "Compose").doClick();
			return null;
		});
		waitFor("the compose editor", () -> session.getCurrentViewPanel() instanceof ComposeFrame);
		// the draft goes under the recorded host's row: one host, one row
		assertEquals(1, onEdt(() -> session.getSession().getChildren().stream().filter(h -> h.toString().equals(url(""))).count()));
		Container compose = onEdt(() -> (Container) session.getCurrentViewPanel().getComponent());
		onEdt(() -> {
			selectTab(compose, "Text");
			return null;
		});
		// The editable body editor shows only after the Text tab is selected, so its appearance is
		// awaited.
		waitFor("the body editor", () -> find(compose, JTextComponent.class, t -> t.isShowing() && t.isEditable()) != null);
		onEdt(() -> {
			find(compose, JTextComponent.class, t -> t.isShowing() && t.isEditable()).setText("name=value");
			button(compose, "Execute").doClick();
			return null;
		});
		// No X-Test header was set, so "null" appears, followed by the body typed into the editor.
		assertEquals("POST /composed null name=value", received.poll(30, TimeUnit.SECONDS));
		waitForTransaction(session.getSession(), "/composed", 1);

		// Compose on a recorded transaction edits a copy of it
		Transaction recorded = waitForTransaction(session.getSession(), "/repeat", 1);
		onEdt(() -> session.select(recorded));
		clickMenuItem(frame, "Tools", frame.getActionSwitchboard().composeAction);
		// Waits until the editor holds a copy of the /repeat transaction and not the draft from
		// above.
		waitFor("the compose editor", () -> session.getCurrentViewPanel() instanceof ComposeFrame && session.getCurrentViewPanel().getCurrent() != null
				&& "/repeat".equals(((EditableTransaction) session.getCurrentViewPanel().getCurrent()).getTransaction().getFile()));
		onEdt(() -> {
			button((Container) session.getCurrentViewPanel().getComponent(), "Execute").doClick();
			return null;
		});
		assertTrue(received.poll(30, TimeUnit.SECONDS).startsWith("GET /repeat"));
	}

	@Test
	@Order(6)
	void http2TransactionRepeatsOverH2() throws Exception {
		// The host is localhost so it matches the SSL location set at start, and the proxy
		// decrypts the traffic.
		String url = "https://localhost:" + ((ServerConnector) h2Origin.getConnectors()[0]).getLocalPort() + "/h2";
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		// Trusting only the program's root certificate lets the client accept the certificates the
		// proxy presents while decrypting.
		trust.setCertificateEntry("root", CharlesContext.getInstance().getSSLManager().getRootCertificate());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, tmf.getTrustManagers(), null);
		HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_2).sslContext(ssl).connectTimeout(Duration.ofSeconds(30))
				.proxy(ProxySelector.of(new InetSocketAddress("127.0.0.1", CharlesContext.getInstance().getProxyManager().getHttpPort()))).build();
		HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(60)).build(), HttpResponse.BodyHandlers.ofString());
		// "h2 1" shows this was the origin's first request and that the proxy reached it over
		// HTTP/2.0.
		assertEquals("h2 1 HTTP/2.0", response.body());
		Transaction recorded = waitForTransaction(session.getSession(), "/h2", 1);
		assertEquals("HTTP/2.0", recorded.getProtocolVersion());
		onEdt(() -> session.select(recorded));
		onEdt(() -> {
			// The toolbar's Repeat button is found by its action rather than by text.
			AbstractButton repeat = find(frame, AbstractButton.class, b -> b.getAction() == frame.getActionSwitchboard().repeatAction);
			assertNotNull(repeat, "the toolbar's Repeat button");
			repeat.doClick();
			return null;
		});
		Transaction repeated = waitForTransaction(session.getSession(), "/h2", 2);
		assertEquals("HTTP/2.0", repeated.getProtocolVersion());
		// The count of 2 shows the repeat reached the origin again, and again over HTTP/2.0.
		assertEquals("h2 2 HTTP/2.0", new String(repeated.getDecodedResponseBody(), StandardCharsets.UTF_8));
	}

	@Test
	@Order(7)
	void popupsSortIgnoreAndSwitchSslProxying() throws Exception {
		send(url("/sort/a.txt"), null);
		send(url(LONGER), null);
		Transaction small = waitForTransaction(session.getSession(), "/sort/a.txt", 1);
		waitForTransaction(session.getSession(), LONGER, 1);
		// Choosing Response Size in the popup sorts the transaction's folder by the size of each
		// answer.
		click(popup(small), "Response Size");
		waitFor("the path sorted by response size", () -> {
			ModelNodeTreeView view = (ModelNodeTreeView) session.activeNavigator().getModel();
			// Reads the first child of the folder holding a.txt; the longer path's larger answer
			// must come first.
			Object first = view.getTreeModel().getChild(view.getPath(small).getParentPath().getLastPathComponent(), 0);
			return first instanceof Transaction && LONGER.equals(((Transaction) first).getFile());
		});

		String other = "http://localhost:" + origin.getAddress().getPort();
		send(other + "/before", null);
		Transaction before = waitForTransaction(session.getSession(), "/before", 1);
		click(popup(hostOf(before)), "Ignore");
		send(other + "/ignored", null);
		send(url("/recorded"), null);
		waitForTransaction(session.getSession(), "/recorded", 1);
		assertEquals(List.of(), transactions(session.getSession(), "/ignored"));

		Host secure = hostOf(waitForTransaction(session.getSession(), "/h2", 1));
		Location location = secure.toLocation();
		// A new tool instance is created here; the asserts below show it sees each change the
		// popup makes to SSL proxying.
		SSLProxyingLocationTool ssl = new SSLProxyingLocationTool();
		assertTrue(ssl.isSelectedLocation(location));
		click(popup(secure), "Disable SSL Proxying");
		assertFalse(ssl.isSelectedLocation(location));
		click(popup(secure), "Enable SSL Proxying");
		assertTrue(ssl.isSelectedLocation(location));
	}

	@Test
	@Order(8)
	void popupsFocusAHostAndClearOthers() throws Exception {
		Transaction kept = waitForTransaction(session.getSession(), "/recorded", 1);
		Host host = hostOf(kept);
		click(popup(host), "Focus");
		// Focus is checked twice: through the focus manager and in the stored focus host patterns.
		assertTrue(onEdt(() -> CharlesContext2.getInstance().getHostFocusManager().matchesHost(host)));
		assertTrue(LocationMatcher.matches(host.toLocation(), CharlesContext.getInstance().getConfiguration().getFocusConfiguration().getHosts().getLocationPatterns()));

		// in the Structure tree, Clear Others keeps the selection and clears only its siblings
		Transaction small = waitForTransaction(session.getSession(), "/sort/a.txt", 1);
		click(popup(small), "Clear Others");
		waitFor("the sibling cleared", () -> transactions(session.getSession(), LONGER).isEmpty());
		assertEquals(List.of(small), transactions(session.getSession(), "/sort/a.txt"));
		// /recorded sits under another parent and survives, so only the selection's siblings were
		// cleared.
		assertEquals(List.of(kept), transactions(session.getSession(), "/recorded"));
	}

	/**
	 * Climbs the parent chain to the nearest Host, which may be the node itself.
	 */
	static Host hostOf(ModelNode node) {
		while (!(node instanceof Host)) {
			node = node.getParent();
		}
		return (Host) node;
	}

	/** A local h2 origin over TLS that answers with a count of its requests and the protocol used. */
	static Server h2Origin() throws Exception {
		// Key pair and certificate come from SslProxyingTest's helpers; the certificate's name is
		// "origin", not localhost.
		KeyPair key = SslProxyingTest.keyPair();
		X509Certificate certificate = SslProxyingTest.certificate("CN=origin", key, true);
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(null, null);
		keyStore.setKeyEntry("origin", key.getPrivate(), "secret".toCharArray(), new X509Certificate[] { certificate });
		Server server = new Server();
		HttpConfiguration http = new HttpConfiguration();
		// The false argument turns off Jetty's SNI host check, so a request to localhost is served
		// even though the certificate is not issued to that name.
		http.addCustomizer(new SecureRequestCustomizer(false));
		ALPNServerConnectionFactory alpn = new ALPNServerConnectionFactory("h2", "http/1.1");
		// Clients that do not negotiate a protocol over ALPN fall back to HTTP/1.1.
		alpn.setDefaultProtocol("http/1.1");
		SslContextFactory.Server tls = new SslContextFactory.Server();
		tls.setKeyStore(keyStore);
		tls.setKeyStorePassword("secret");
		// TLS comes first and hands over to ALPN, which chooses between the h2 and HTTP/1.1
		// factories that share one configuration.
		ServerConnector connector = new ServerConnector(server, new SslConnectionFactory(tls, alpn.getProtocol()), alpn, new HTTP2ServerConnectionFactory(http), new HttpConnectionFactory(http));
		// No port is set, so the connector takes an ephemeral one that the h2 test reads back from
		// it.
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		// The counter lives as long as the server, so across tests it numbers every request this
		// origin receives.
		AtomicInteger count = new AtomicInteger();
		server.setHandler(new Handler.Abstract() {
			@Override
			public boolean handle(Request request, Response response, Callback callback) {
				response.setStatus(200);
				response.getHeaders().put("Content-Type", "text/plain");
				Content.Sink.write(response, true, "h2 " + count.incrementAndGet() + " " + request.getConnectionMetaData().getProtocol(), callback);
				// Returning true marks the request as handled; the callback completes the response
				// once the body has been written.
				return true;
			}
		});
		server.start();
		return server;
	}

	/** Tools > Advanced Repeat… with the given iterations and concurrency into a new session. */
	static void repeatAdvanced(String iterations, String concurrency) throws Exception {
		// the actions follow the front session's selection a moment after it is brought to front
		waitFor("Advanced Repeat enabled", () -> frame.getActionSwitchboard().advancedRepeatAction.isEnabled());
		clickMenuItem(frame, "Tools", frame.getActionSwitchboard().advancedRepeatAction);
		waitFor("the Advanced Repeat dialog", () -> visibleWindow(SettingsDialog.class) != null);
		onEdt(() -> {
			SettingsDialog dialog = visibleWindow(SettingsDialog.class);
			// Fields come in component-tree order, and the first two are taken to be iterations
			// and concurrency.
			List<JTextField> fields = findAll(dialog, JTextField.class);
			fields.get(0).setText(iterations);
			fields.get(1).setText(concurrency);
			find(dialog, JCheckBox.class, c -> c.getText().startsWith("Show results in new Session")).setSelected(true);
			button(dialog, "OK").doClick();
			return null;
		});
		// Waits for the new session frame to come to the front and for the dialog to close before
		// the caller reads it.
		waitFor("a new session", () -> frame.getSelectedFrame() instanceof SessionFrame && frame.getSelectedFrame() != session
				&& visibleWindow(SettingsDialog.class) == null);
	}

	/**
	 * Collects every component of the type depth-first, each parent before its children, in the
	 * order getComponents returns them.
	 */
	static <T extends Component> List<T> findAll(Container container, Class<T> type) {
		List<T> all = new ArrayList<>();
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) {
				all.add(type.cast(c));
			}
			if (c instanceof Container) {
				all.addAll(findAll((Container) c, type));
			}
		}
		return all;
	}

	static BreakpointsFrame waitForHit(int type) throws Exception {
		// Holds until the front frame is the breakpoints window showing a hit of the wanted type,
		// REQUEST_TYPE or RESPONSE_TYPE.
		waitFor("a breakpoint", () -> frame.getSelectedFrame() instanceof BreakpointsFrame
				&& ((BreakpointsFrame) frame.getSelectedFrame()).getCurrentViewPanel() != null
				&& ((BreakpointsFrame) frame.getSelectedFrame()).getCurrentViewPanel().getCurrent() instanceof BreakpointHit
				&& ((BreakpointHit) ((BreakpointsFrame) frame.getSelectedFrame()).getCurrentViewPanel().getCurrent()).getType() == type);
		return (BreakpointsFrame) onEdt(() -> frame.getSelectedFrame());
	}

	static void selectTab(Container container, String title) {
		// Only showing tab panes count, so a hidden pane with a tab of the same title is not
		// chosen.
		JTabbedPane tabs = find(container, JTabbedPane.class, t -> t.isShowing() && t.indexOfTab(title) >= 0);
		assertNotNull(tabs, "tab " + title);
		tabs.setSelectedIndex(tabs.indexOfTab(title));
	}

	static JPopupMenu popup(ModelNode node) throws Exception {
		onEdt(() -> {
			// Switches to the first navigator tab so that activeNavigator returns that tree.
			session.navTabs.setSelectedIndex(0);
			assertTrue(session.select(node));
			JTree tree = (JTree) session.activeNavigator().getComponent();
			Rectangle r = tree.getPathBounds(tree.getSelectionPath());
			// A synthetic right-button press with the popup-trigger flag set, placed 5 pixels
			// inside the selected row so it hits that row.
			tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, r.x + 5, r.y + 5, 1, true, MouseEvent.BUTTON3));
			return null;
		});
		// The open popup appears in the menu selection manager's path, with the popup menu itself
		// as its first element.
		waitFor("the popup menu", () -> MenuSelectionManager.defaultManager().getSelectedPath().length > 0);
		return onEdt(() -> (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0]);
	}

	/** Clicks the popup's item (or submenu item) with the given text, as a user does: the menu closes first. */
	static void click(JPopupMenu menu, String text) throws Exception {
		onEdt(() -> {
			JMenuItem item = item(menu, text);
			assertNotNull(item, "menu item " + text);
			// Closing the menu before clicking matches what a user sees, since the item's action
			// runs only after its menu has gone.
			MenuSelectionManager.defaultManager().clearSelectedPath();
			item.doClick();
			return null;
		});
	}

	static JMenuItem item(MenuElement menu, String text) {
		for (MenuElement element : menu.getSubElements()) {
			// A JMenu is never returned, so a submenu whose title matches the text is searched
			// into instead of clicked.
			if (element instanceof JMenuItem && !(element instanceof JMenu) && text.equals(((JMenuItem) element).getText())) {
				return (JMenuItem) element;
			}
			JMenuItem found = item(element, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Wraps checked exceptions so send can run inside CompletableFuture.supplyAsync.
	 */
	static HttpResponse<String> sendQuietly(String url, String header) {
		try {
			return send(url, header);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static String url(String path) {
		return "http://127.0.0.1:" + origin.getAddress().getPort() + path;
	}

	static HttpResponse<String> send(String url, String header) throws Exception {
		// A new client for each call, routed through the program's HTTP proxy port.
		HttpClient client = HttpClient.newBuilder().proxy(ProxySelector.of(new InetSocketAddress("127.0.0.1", CharlesContext.getInstance().getProxyManager().getHttpPort())))
				.connectTimeout(Duration.ofSeconds(30)).build();
		// The long timeout leaves room for time a request spends held at a breakpoint.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(120));
		if (header != null) {
			request.header("X-Test", header);
		}
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	static List<Transaction> transactions(Session s, String path) {
		TransactionCollector collector = new TransactionCollector();
		collector.collectAll(new ModelNode[] { s });
		List<Transaction> list = new ArrayList<>();
		for (Transaction t : collector.getTransactions()) {
			// Only transactions with an end time count, so one still in progress is not yet
			// counted.
			if (path.equals(t.getFile()) && t.getEndTime() != null) {
				list.add(t);
			}
		}
		return list;
	}

	static Transaction waitForTransaction(Session s, String path, int count) throws Exception {
		waitFor(count + " transactions of " + path, () -> transactions(s, path).size() >= count);
		// Returns the count-th match in the collector's order, after waiting until at least that
		// many exist.
		return onEdt(() -> transactions(s, path).get(count - 1));
	}

	static AbstractButton button(Container container, String text) {
		// Requires the button to be showing, so a button with the same text on a hidden panel is
		// not picked.
		AbstractButton button = find(container, AbstractButton.class, b -> text.equals(b.getText()) && b.isShowing());
		assertNotNull(button, "button " + text);
		return button;
	}
}
