/*
 * Starts the full GUI program once, through its usual main entry with a config file, after
 * pointing the validator and update system properties and the Gist settings at local servers from
 * the standin package. An origin server serves three pages from a mutable map. recorded() fetches
 * them through the proxy the first time it is called, and later tests reuse the same recorded
 * transactions. The tests run in a fixed order because they share the one window, the servers'
 * logs and the start-up update check made at launch. Helpers poll with waitFor, because the
 * actions finish on other threads, and find dialogs and buttons by walking the Swing component
 * tree.
 */
package com.renleto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.transaction.actions.PublishAction;
import com.xk72.charles.gui.transaction.actions.RepeatAndValidateAction;
import com.xk72.charles.gui.transaction.actions.ValidateAction;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollector;
import com.xk72.charles.validator.ValidationStatistics;
import com.xk72.charles.validator.ValidatorMessage;
import com.xk72.charles.validator.ValidatorTransaction;
import com.xk72.charles.validator.gui.ValidatorSessionFrame;
import com.xk72.proxy.ProxyEventStatus;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.GistStandIn;
import standin.UpdateStandIn;
import standin.ValidatorStandIn;

/**
 * Validate, Publish Gist and the update check, run from the main window (started once, as a user
 * starts it) against the stand-ins in stubs/, which the settings point at.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OutsideServersTest {

	static final String INVALID_PAGE = "<!DOCTYPE html>\n<html lang=\"en\">\n<head><title>Test</title></head>\n<body>\n"
			+ "<div class=\"box\">\n<p>Unclosed div\n</body>\n</html>\n";
	/**
	 * Closes the p and div so repeat-and-validate gets a page with no errors; the replaced text
	 * must match INVALID_PAGE exactly for this to change anything.
	 */
	static final String VALID_PAGE = INVALID_PAGE.replace("<p>Unclosed div\n", "<p>Closed div</p>\n</div>\n");
	static final String FEED = "<?xml version=\"1.0\"?>\n<rss version=\"2.0\">\n<channel>\n<link>http://127.0.0.1/</link>\n"
			+ "<description>No title</description>\n</channel>\n</rss>\n";
	static final String CSS = "body { color: red; }\np { margin 0; -moz-border-radius: 2px; }\n";

	@TempDir
	static Path dir;
	static ValidatorStandIn validator;
	static GistStandIn gist;
	static UpdateStandIn update;
	static HttpServer origin;
	/**
	 * Path to {content type, body}. Concurrent because the server thread reads it while the repeat
	 * test swaps the page.
	 */
	static final Map<String, String[]> pages = new ConcurrentHashMap<>();
	static File config;

	@BeforeAll
	static void start() throws Exception {
		// Skips the whole class without a display, since the main window has to show.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		// Port 0 lets each server take a free port; getAddress then gives the base URL used below.
		validator = new ValidatorStandIn(0);
		gist = new GistStandIn(0);
		update = new UpdateStandIn(0, null);
		// Set before main runs, so they are in place whenever the program reads them.
		System.setProperty("charles.validator.markup", validator.getAddress() + "/nu/");
		System.setProperty("charles.validator.feed", validator.getAddress() + "/feed/check.cgi");
		System.setProperty("charles.validator.css", validator.getAddress() + "/css-validator/validator");
		System.setProperty("charles.update.server", update.getAddress());

		pages.put("/page.html", new String[] { "text/html; charset=utf-8", INVALID_PAGE });
		pages.put("/feed.rss", new String[] { "application/rss+xml", FEED });
		pages.put("/style.css", new String[] { "text/css", CSS });
		origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The handler looks up the map on every request, so a put into pages changes the very next
		// response.
		origin.createContext("/", exchange -> {
			String[] page = pages.get(exchange.getRequestURI().getPath());
			byte[] bytes = page[1].getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", page[0]);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		origin.start();

		// Update checks are switched on, and the Gist settings use enterprise mode with the URL of
		// the gist server and a token. The update test relies on the check this makes at start.
		config = TestProgram.writeConfig(dir, configuration -> {
			configuration.getStartupConfiguration().setCheckUpdates(true);
			configuration.getGistIntegrationConfiguration().setAuthToken("test-token");
			configuration.getGistIntegrationConfiguration().setEnterpriseGitHub(true);
			configuration.getGistIntegrationConfiguration().setEnterpriseURL(gist.getAddress());
			configuration.getGistIntegrationConfiguration().setOpenGist(false);
		});
		// main returns before the window is up, so the wait lasts until the frame shows and the
		// proxy has a recording session.
		com.xk72.charles.gui.Main.main(new String[] { "--config", config.getAbsolutePath() });
		waitFor("the main window", () -> CharlesFrame.getInstance() != null && CharlesFrame.getInstance().isShowing()
				&& CharlesContext.getInstance().getProxyManager().getRecordingSession() != null);
	}

	@AfterAll
	static void stop() {
		// validator is null when the display assumption skipped setup before any server was made.
		if (validator != null) {
			validator.stop();
			gist.stop();
			update.stop();
		}
		if (origin != null) {
			origin.stop(0);
		}
	}

	/** The three pages fetched through the proxy, as recorded in the session. */
	static List<Transaction> recorded() throws Exception {
		Session session = CharlesContext.getInstance().getProxyManager().getRecordingSession();
		// Fetches only when fewer than three transactions are recorded, so the first test records
		// them and later tests reuse them. Each body is read fully so the exchange completes, and
		// then the wait lasts until exactly three are COMPLETE.
		if (collect(session).size() < 3) {
			Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", CharlesContext.getInstance().getProxyManager().getHttpPort()));
			for (String path : Arrays.asList("/page.html", "/feed.rss", "/style.css")) {
				HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + origin.getAddress().getPort() + path).openConnection(proxy);
				try (InputStream in = connection.getInputStream()) {
					in.readAllBytes();
				}
			}
			waitFor("three recorded transactions", () -> collect(session).size() == 3
					&& collect(session).stream().allMatch(t -> t.getStatus() == ProxyEventStatus.COMPLETE));
		}
		return collect(session);
	}

	/**
	 * A new collector per call, copied into a new list, so each poll sees the current session.
	 */
	static List<Transaction> collect(Session session) {
		TransactionCollector collector = new TransactionCollector();
		collector.collect(session);
		return new ArrayList<>(collector.getTransactions());
	}

	/** Runs the action as its menu item does, and returns the session of the validator window it opens. */
	static Session validate(javax.swing.Action action) throws Exception {
		// The one-element array carries the frame out of the lambda. The action runs on the event
		// thread, as a menu item would, and the frame selected right after it is taken as the
		// validator window it opened.
		ValidatorSessionFrame[] frame = new ValidatorSessionFrame[1];
		SwingUtilities.invokeAndWait(() -> {
			action.actionPerformed(null);
			frame[0] = (ValidatorSessionFrame) CharlesFrame.getInstance().getSelectedFrame();
		});
		Session session = frame[0].getSession();
		// A total of 0 keeps the wait going, so a run that adds no results fails after the
		// 90-second timeout rather than passing empty.
		waitFor("validation to finish", () -> {
			ValidationStatistics statistics = new ValidationStatistics();
			statistics.add(session);
			return statistics.getTotal() > 0 && statistics.getCompleteCount() == statistics.getTotal();
		});
		return session;
	}

	/**
	 * Depth-first, including the node itself, so every ValidatorTransaction at any depth is
	 * returned in tree order.
	 */
	static List<ValidatorTransaction> results(ModelNode node) {
		List<ValidatorTransaction> list = new ArrayList<>();
		if (node instanceof ValidatorTransaction) {
			list.add((ValidatorTransaction) node);
		}
		for (ModelNode child : node.getChildren()) {
			list.addAll(results(child));
		}
		return list;
	}

	static ValidatorTransaction result(Session session, String type) {
		// The first result of that type; orElseThrow fails the test when that validator produced
		// nothing.
		return results(session).stream().filter(t -> t.getType().equals(type)).findFirst().orElseThrow();
	}

	@Test
	@Order(1)
	void validateSendsEachResponseToItsValidatorAndShowsTheMessages() throws Exception {
		List<Transaction> transactions = recorded();
		// All three transactions go into one action, and each is expected under its own type:
		// markup, feed or css.
		Session session = validate(new ValidateAction(transactions.toArray(new ModelNode[0])));

		ValidatorTransaction markup = result(session, "markup");
		// The exception text is the failure message, so a transport error shows its cause.
		assertFalse(markup.isFailed(), String.valueOf(markup.getException()));
		assertFalse(markup.isValid());
		assertEquals(1, markup.getErrorCount());
		ValidatorMessage error = markup.getErrors().get(0);
		assertEquals("Unclosed element \u201cdiv\u201d.", error.getMessage());
		assertEquals(Integer.valueOf(5), error.getLine());
		assertEquals(Integer.valueOf(1), error.getCol());

		// Feed and CSS answers are SOAP XML; their counts come from the X-W3C-Validator headers
		ValidatorTransaction feed = result(session, "feed");
		assertFalse(feed.isFailed(), String.valueOf(feed.getException()));
		assertEquals(1, feed.getErrorCount());
		assertEquals(1, feed.getWarningCount());
		assertEquals("Missing channel element: title", feed.getErrors().get(0).getMessage());
		assertEquals(Integer.valueOf(3), feed.getErrors().get(0).getLine());

		ValidatorTransaction css = result(session, "css");
		assertFalse(css.isFailed(), String.valueOf(css.getException()));
		assertEquals("Parse Error margin 0", css.getErrors().get(0).getMessage());
		assertEquals(Integer.valueOf(2), css.getErrors().get(0).getLine());
		assertEquals(1, css.getWarningCount());
	}

	@Test
	@Order(2)
	void repeatAndValidateFetchesThePageAgain() throws Exception {
		List<Transaction> transactions = recorded();
		Transaction page = transactions.stream().filter(t -> t.getFile().equals("/page.html")).findFirst().orElseThrow();
		// The page is swapped before the action, so a result built from VALID_PAGE proves a fresh
		// fetch. The finally block puts the invalid page back for later fetches.
		pages.put("/page.html", new String[] { "text/html; charset=utf-8", VALID_PAGE });
		try {
			Session session = validate(new RepeatAndValidateAction(new ModelNode[] { page }));
			ValidatorTransaction markup = result(session, "markup");
			assertFalse(markup.isFailed(), String.valueOf(markup.getException()));
			assertTrue(markup.isValid());
			assertEquals(0, markup.getErrorCount());
			assertTrue(markup.getSource().getDecodedResponseBodyAsString().contains("Closed div"));
		} finally {
			pages.put("/page.html", new String[] { "text/html; charset=utf-8", INVALID_PAGE });
		}
	}

	@Test
	@Order(3)
	void publishGistStoresTheTransactionsAndShowsTheGistUrl() throws Exception {
		List<Transaction> transactions = recorded();
		int before = gist.getGists().size();
		// invokeLater rather than invokeAndWait, because invokeAndWait would not return while a
		// modal dialog the action opens is showing. The test thread finds and closes that dialog
		// instead.
		SwingUtilities.invokeLater(() -> new PublishAction(transactions.toArray(new ModelNode[0])).actionPerformed(null));
		JDialog dialog = waitForDialog("Gist Published");
		waitFor("the gist", () -> gist.getGists().size() == before + 1);
		// The newly published gist is picked out as the one whose "public" flag is false.
		JsonObject stored = gist.getGists().values().stream().filter(g -> !g.get("public").getAsBoolean()).findFirst().orElseThrow();
		// The description is the transaction count followed by the origin's scheme, host and port.
		assertEquals("3 transactions to http://127.0.0.1:" + origin.getAddress().getPort(), stored.get("description").getAsString());
		JsonObject files = stored.getAsJsonObject("files");
		// Three transactions give six files. The one checked is the response file of the first,
		// numbered 001, with a backslash before the path in its name.
		assertEquals(6, files.size());
		String response = files.getAsJsonObject("001 - \\page.html - response.http").get("content").getAsString();
		assertTrue(response.contains("Unclosed div"), response);
		assertTrue(message(dialog).contains("Gist published at " + stored.get("html_url").getAsString()), message(dialog));
		click(dialog, "OK");
	}

	@Test
	@Order(4)
	void publishGistOverTheSizeLimitIsAborted() throws Exception {
		List<Transaction> transactions = recorded();
		int before = gist.getGists().size();
		// A limit of 0 makes any publish too large, so only the abort dialog appears and the gist
		// count stays the same. The finally block sets the limit to 10.
		CharlesContext.getInstance().getConfiguration().getGistIntegrationConfiguration().setPublishLimit(0);
		try {
			SwingUtilities.invokeLater(() -> new PublishAction(transactions.toArray(new ModelNode[0])).actionPerformed(null));
			JDialog dialog = waitForDialog("Gist publish aborted");
			click(dialog, "OK");
			assertEquals(before, gist.getGists().size());
		} finally {
			CharlesContext.getInstance().getConfiguration().getGistIntegrationConfiguration().setPublishLimit(10);
		}
	}

	@Test
	@Order(5)
	void updateCheckAtStartAndFromTheHelpMenu() throws Exception {
		// at start (checkUpdates on, never checked): the automatic endpoint; an empty answer shows nothing
		waitFor("the check at start", () -> !update.getChecks().isEmpty());
		// Each recorded check is the path, a space, then the query, which starts with v= and the
		// running version.
		assertTrue(update.getChecks().get(0).startsWith("/latest-auto.do v=" + CharlesContext.getInstance().getVersionName() + "&"), update.getChecks().get(0));
		// The start-up check records when it ran, so the next start knows it has checked before.
		assertNotNull(CharlesContext.getInstance().getConfiguration().getStartupConfiguration().getLastCheckUpdates());

		// Help > Check for Updates with nothing newer
		UpdateChecker.checkForUpdates(true);
		// With nothing newer, the manual check still opens an "Update Check" dialog.
		click(waitForDialog("Update Check"), "OK");

		// a newer version: the notice offers Download / Not Yet / Ignore, and Ignore is remembered
		update.setLatestVersion("99.1");
		UpdateChecker.checkForUpdates(true);
		JDialog notice = waitForDialog("Proxy Version");
		assertTrue(message(notice).contains("v99.1"), message(notice));
		click(notice, "Ignore");
		// Ignore reaches the config file after the click returns, so the file is polled for the
		// saved key; a read error just counts as not yet.
		waitFor("Ignore to be saved", () -> {
			try {
				return TestProgram.read(config.toPath()).contains("charles.update.99.1");
			} catch (Exception e) {
				return false;
			}
		});
		assertTrue(CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().alreadyWarned("charles.update.99.1"));

		// the automatic check does not show an ignored version again
		new VersionCheckTask(false).run();
		SwingUtilities.invokeAndWait(() -> { });
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(null, findDialog("Proxy Version"));
	}

	/**
	 * Polls every 50 ms for up to 90 seconds. A timeout or an interrupt throws AssertionError, so
	 * the test fails naming what it waited for.
	 */
	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 90_000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting for " + what);
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static JDialog findDialog(String title) {
		for (Window window : Window.getWindows()) {
			// Only showing dialogs are matched, by title suffix, so a prefixed title still
			// matches; String.valueOf keeps a null title from throwing.
			if (window instanceof JDialog && window.isShowing() && String.valueOf(((JDialog) window).getTitle()).endsWith(title)) {
				return (JDialog) window;
			}
		}
		return null;
	}

	static JDialog waitForDialog(String title) {
		JDialog[] dialog = new JDialog[1];
		// The lambda keeps each lookup in the array, so the dialog found is returned without
		// searching again.
		waitFor("the dialog \"" + title + "\"", () -> (dialog[0] = findDialog(title)) != null);
		return dialog[0];
	}

	static String message(JDialog dialog) {
		JOptionPane pane = find(dialog, JOptionPane.class, null);
		Object message = pane.getMessage();
		// A JOptionPane message can be an array of parts; Arrays.toString joins them into one
		// string for the contains checks.
		return message instanceof Object[] ? Arrays.toString((Object[]) message) : String.valueOf(message);
	}

	static void click(JDialog dialog, String text) throws Exception {
		AbstractButton button = find(dialog, AbstractButton.class, text);
		assertNotNull(button, "button " + text);
		// Clicked on the event thread, then the wait lasts until the dialog is hidden, so the next
		// step sees it gone.
		SwingUtilities.invokeAndWait(button::doClick);
		waitFor("the dialog to close", () -> !dialog.isShowing());
	}

	static <T extends Component> T find(Container container, Class<T> type, String text) {
		for (Component c : container.getComponents()) {
			// The text is checked only when it is given, and then by casting to AbstractButton, so
			// a non-null text is only meant for button types.
			if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T found = find((Container) c, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
