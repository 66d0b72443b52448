package com.xk72.charles.gui;

import static com.xk72.charles.gui.GuiDriver.button;
import static com.xk72.charles.gui.GuiDriver.clickMenuItem;
import static com.xk72.charles.gui.GuiDriver.find;
import static com.xk72.charles.gui.GuiDriver.onEdt;
import static com.xk72.charles.gui.GuiDriver.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.gui.settings.SettingsDialog;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;

/**
 * Issue 17: the session actions of the window as a user starts it: Repeat, Advanced Repeat into a
 * new session, a request composed in the window, edited and executed, and a breakpoint that holds
 * a request for editing, then executes it or aborts it; and the node popups of the session.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SessionActionsTest {

	/** What the origin received: method, path, body and X-Composed header of each request. */
	static final List<String> received = Collections.synchronizedList(new ArrayList<>());
	static HttpServer origin;
	static String base;
	static CharlesFrame frame;
	static SessionFrame session;

	@BeforeAll
	static void start() throws Exception {
		origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		origin.createContext("/", exchange -> {
			try (InputStream in = exchange.getRequestBody()) {
				received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8)
						+ " " + exchange.getRequestHeaders().getFirst("X-Composed"));
			}
			byte[] bytes = "done".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		origin.start();
		base = "http://127.0.0.1:" + origin.getAddress().getPort();
		frame = GuiDriver.start(Files.createTempDirectory("actions"), null);
		session = onEdt(() -> (SessionFrame) frame.getSelectedFrame());
	}

	@AfterAll
	static void stop() {
		if (origin != null) {
			origin.stop(0);
		}
	}

	static List<Transaction> transactions(Session session, String path) {
		List<Transaction> found = new ArrayList<>();
		collect(session, path, found);
		return found;
	}

	private static void collect(ModelNode node, String path, List<Transaction> found) {
		for (ModelNode child : node.getChildren()) {
			if (child instanceof Transaction && path.equals(((Transaction) child).toURL().getPath())) {
				found.add((Transaction) child);
			}
			collect(child, path, found);
		}
	}

	static long count(String request) {
		synchronized (received) {
			return received.stream().filter(r -> r.startsWith(request)).count();
		}
	}

	/** Records a GET through the proxy and selects its transaction in the session, as a click does. */
	static void recordAndSelect(String path) throws Exception {
		GuiDriver.get(base + path);
		waitFor("the recorded " + path, () -> transactions(session.getSession(), path).size() == 1);
		onEdt(() -> {
			frame.bringToFront(session);
			assertTrue(session.select(transactions(session.getSession(), path).get(0)));
			return null;
		});
	}

	@Test
	@Order(1)
	void repeatSendsTheSelectedRequestAgain() throws Exception {
		recordAndSelect("/repeat/me");
		clickMenuItem(frame, "Tools", frame.getActionSwitchboard().repeatAction);
		waitFor("the repeated transaction", () -> transactions(session.getSession(), "/repeat/me").size() == 2);
		assertEquals(2, count("GET /repeat/me"));
	}

	@Test
	@Order(2)
	void advancedRepeatRunsCountTimesOnThreadsIntoANewSession() throws Exception {
		recordAndSelect("/advanced");
		clickMenuItem(frame, "Tools", frame.getActionSwitchboard().advancedRepeatAction);
		waitFor("the repeat dialog", () -> dialogWith("Iterations:") != null);
		JDialog dialog = onEdt(() -> dialogWith("Iterations:"));
		onEdt(() -> {
			field(dialog, "Iterations:").setText("3");
			field(dialog, "Concurrency:").setText("2");
			java.awt.EventQueue.invokeLater(button(dialog, "OK")::doClick);
			return null;
		});
		waitFor("a new session", () -> frame.getSelectedFrame() instanceof SessionFrame && frame.getSelectedFrame() != session);
		Session repeated = onEdt(() -> ((SessionFrame) frame.getSelectedFrame()).getSession());
		waitFor("3 transactions in the new session", () -> transactions(repeated, "/advanced").size() == 3);
		waitFor("3 repeated requests", () -> count("GET /advanced") == 4);
		assertEquals(1, transactions(session.getSession(), "/advanced").size());
	}

	static JDialog dialogWith(String label) {
		for (Window window : Window.getWindows()) {
			if (window instanceof JDialog && window.isShowing() && find((JDialog) window, JLabel.class, l -> label.equals(l.getText())) != null) {
				return (JDialog) window;
			}
		}
		return null;
	}

	/** The text field after the label in its form. */
	static JTextField field(JDialog dialog, String label) {
		JLabel l = find(dialog, JLabel.class, c -> label.equals(c.getText()));
		Component[] form = l.getParent().getComponents();
		for (int i = Arrays.asList(form).indexOf(l) + 1; i < form.length; i++) {
			if (form[i] instanceof JTextField) {
				return (JTextField) form[i];
			}
		}
		throw new AssertionError("no field for " + label);
	}

	@Test
	@Order(3)
	void composedPostReachesTheOriginWithItsHeadersAndBody() throws Exception {
		onEdt(() -> {
			frame.bringToFront(session);
			return null;
		});
		clickMenuItem(frame, "Tools", frame.getActionSwitchboard().composeNewAction);
		waitFor("the compose dialog", () -> dialogWith("URL:") != null);
		JDialog dialog = onEdt(() -> dialogWith("URL:"));
		onEdt(() -> {
			field(dialog, "URL:").setText(base + "/composed");
			find(dialog, JComboBox.class, c -> true).setSelectedItem("POST");
			java.awt.EventQueue.invokeLater(button(dialog, "Compose")::doClick);
			return null;
		});
		waitFor("the request editor", () -> headers() != null);
		onEdt(() -> {
			JTextComponent headers = headers();
			headers.setText(headers.getText().trim() + "\nX-Composed: in the window");
			// the body in the Text tab
			JTabbedPane editors = find(session, JTabbedPane.class, t -> t.isShowing() && t.indexOfTab("Text") >= 0);
			editors.setSelectedIndex(editors.indexOfTab("Text"));
			return null;
		});
		waitFor("the body editor", () -> body() != null);
		onEdt(() -> {
			body().setText("name=composed+body");
			java.awt.EventQueue.invokeLater(button(session, "Execute")::doClick);
			return null;
		});
		waitFor("the composed POST at the origin", () -> count("POST /composed name=composed+body in the window") == 1);
	}

	static JTextComponent body() {
		JTabbedPane editors = find(session, JTabbedPane.class, t -> t.isShowing() && t.indexOfTab("Text") >= 0);
		return find(editors, JTextComponent.class, t -> t.isShowing() && t.isEditable());
	}

	static JTextComponent headers() {
		return editable(session, "POST /composed");
	}

	static JTextComponent editable(Container container, String text) {
		return find(container, JTextComponent.class, t -> t.isShowing() && t.isEditable() && t.getText().startsWith(text));
	}

	@Test
	@Order(4)
	void breakpointHoldsARequestToEditThenExecutesOrAborts() throws Exception {
		clickMenuItem(frame, "Proxy", "Breakpoint Settings");
		waitFor("the breakpoint settings", () -> GuiDriver.visibleWindow(SettingsDialog.class) != null);
		SettingsDialog settings = onEdt(() -> GuiDriver.visibleWindow(SettingsDialog.class));
		onEdt(() -> {
			JCheckBox enable = find(settings, JCheckBox.class, c -> "Enable Breakpoints".equals(c.getText()));
			if (!enable.isSelected()) {
				enable.doClick();
			}
			java.awt.EventQueue.invokeLater(button(settings, "Add")::doClick);
			return null;
		});
		waitFor("the breakpoint editor", () -> dialogWith("Host:") != null);
		JDialog editor = onEdt(() -> dialogWith("Host:"));
		onEdt(() -> {
			field(editor, "Host:").setText("127.0.0.1");
			field(editor, "Path:").setText("/held/*");
			// break on the request only
			assertTrue(find(editor, JCheckBox.class, c -> "Request".equals(c.getText())).isSelected());
			JCheckBox response = find(editor, JCheckBox.class, c -> "Response".equals(c.getText()));
			if (response.isSelected()) {
				response.doClick();
			}
			java.awt.EventQueue.invokeLater(button(editor, "OK")::doClick);
			return null;
		});
		waitFor("the editor to close", () -> !editor.isShowing());
		onEdt(() -> {
			java.awt.EventQueue.invokeLater(button(settings, "OK")::doClick);
			return null;
		});
		waitFor("the settings to close", () -> !settings.isShowing());

		CompletableFuture<String> executed = CompletableFuture.supplyAsync(() -> call(base + "/held/one"));
		waitFor("the request held at the breakpoint", () -> editRequest("GET /held/one") != null);
		onEdt(() -> {
			JTextComponent headers = editable(frame.getContentPane(), "GET /held/one");
			headers.setText(headers.getText().trim() + "\nX-Composed: edited at the breakpoint");
			java.awt.EventQueue.invokeLater(button(frame.getContentPane(), "Execute")::doClick);
			return null;
		});
		assertEquals("done", executed.get(60, TimeUnit.SECONDS));
		assertEquals(1, count("GET /held/one  edited at the breakpoint"));

		CompletableFuture<String> aborted = CompletableFuture.supplyAsync(() -> call(base + "/held/two"));
		waitFor("the second request held", () -> editRequest("GET /held/two") != null);
		onEdt(() -> {
			java.awt.EventQueue.invokeLater(button(frame.getContentPane(), "Abort")::doClick);
			return null;
		});
		assertNotEquals("done", aborted.get(60, TimeUnit.SECONDS));
		assertEquals(0, count("GET /held/two"));
	}

	/** Shows the Edit Request tab of the held request; returns its headers editor once it shows the request. */
	static JTextComponent editRequest(String requestLine) {
		JTabbedPane tabs = find(frame.getContentPane(), JTabbedPane.class, t -> t.isShowing() && t.indexOfTab("Edit Request") >= 0);
		if (tabs == null) {
			return null;
		}
		tabs.setSelectedIndex(tabs.indexOfTab("Edit Request"));
		return editable(frame.getContentPane(), requestLine);
	}

	@Test
	@Order(5)
	void nodePopupsFocusAHostAndClearATransaction() throws Exception {
		recordAndSelect("/popup/cleared");
		Transaction cleared = transactions(session.getSession(), "/popup/cleared").get(0);
		rightClick(cleared);
		clickPopupItem("Clear");
		waitFor("the transaction cleared", () -> transactions(session.getSession(), "/popup/cleared").isEmpty());

		ModelNode host = onEdt(() -> session.getSession().getChildren().get(0));
		rightClick(host);
		clickPopupItem("Focus");
		waitFor("the host focused", () -> config().getFocusConfiguration().getHosts().getLocationPatterns().size() == 1);
		assertEquals("127.0.0.1", config().getFocusConfiguration().getHosts().getLocationPatterns().get(0).getLocation().getHost());
	}

	static com.xk72.charles.config.CharlesConfiguration config() {
		return com.renleto.CharlesContext.getInstance().getConfiguration();
	}

	/** A right click on the node's row in the Structure tree, as the mouse gives it. */
	static void rightClick(ModelNode node) throws Exception {
		onEdt(() -> {
			frame.bringToFront(session);
			assertTrue(session.select(node));
			JTree tree = find(session, JTree.class, Component::isShowing);
			java.awt.Rectangle row = tree.getPathBounds(tree.getSelectionPath());
			int x = row.x + 5;
			int y = row.y + row.height / 2;
			tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, x, y, 1, true, MouseEvent.BUTTON3));
			tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, x, y, 1, true, MouseEvent.BUTTON3));
			return null;
		});
	}

	static void clickPopupItem(String text) throws Exception {
		waitFor("the popup menu", () -> popup() != null);
		onEdt(() -> {
			JPopupMenu popup = popup();
			JMenuItem item = find(popup, JMenuItem.class, i -> text.equals(i.getText()));
			popup.setVisible(false);
			item.doClick();
			return null;
		});
	}

	static JPopupMenu popup() {
		for (Window window : Window.getWindows()) {
			JPopupMenu popup = window.isShowing() ? find(window, JPopupMenu.class, Component::isShowing) : null;
			if (popup != null) {
				return popup;
			}
		}
		return null;
	}

	/** A GET through the proxy; an exception's text stands for the answer when the proxy drops the request. */
	static String call(String url) {
		try {
			return GuiDriver.get(url);
		} catch (Exception e) {
			return e.toString();
		}
	}
}
