/*
 * Starts the GUI once with a config that already holds a saved publishing token and an enterprise
 * server. It then runs nine ordered tests that reach the panels behind the settings dialogs' first
 * check boxes. Dialogs are found among showing windows by the end of their title, fields by the
 * label before them, and option panes are answered by button text. Several tests check the running
 * proxy with real traffic: a SOCKS client, a raw origin-form request, timed throttled requests,
 * and a request carried by an upstream proxy. Frame, origin, directory and the context's state are
 * shared, so later tests see earlier changes.
 */
package com.xk72.charles.gui;

import static com.xk72.charles.gui.GuiDriver.button;
import static com.xk72.charles.gui.GuiDriver.clickMenuItem;
import static com.xk72.charles.gui.GuiDriver.find;
import static com.xk72.charles.gui.GuiDriver.onEdt;
import static com.xk72.charles.gui.GuiDriver.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.renleto.CharlesContext;
import com.renleto.TestProgram;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.ClientSSLCertificatesConfiguration.ClientSSLCertificate;
import com.xk72.charles.config.ThrottlingConfiguration;
import com.xk72.charles.config.ThrottlingConfiguration.ThrottlePreset;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.gui.settings.ProfilesDialog;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.tools.rewrite.RewriteTool;

/**
 * The parts of the settings dialogs behind their first check boxes: SOCKS and transparent
 * proxying, throttle presets and hosts, the secure store with imported server, client and root
 * certificates, recording limits, preferences, the Apply button, the saved-token warning, profile
 * rename and external proxies; each through the window's menus.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SettingsPanelsTest {

	static Path dir;
	static HttpServer origin;
	static CharlesFrame frame;

	@BeforeAll
	static void start() throws Exception {
		dir = Files.createTempDirectory("panels");
		origin = TestProgram.origin("panels");
		// The token and enterprise location written before start are what test 7 relies on for its
		// warning.
		frame = GuiDriver.start(dir, c -> {
			c.getGistIntegrationConfiguration().setAuthToken("saved-token");
			c.getGistIntegrationConfiguration().setEnterpriseGitHub(true);
			c.getGistIntegrationConfiguration().setEnterpriseURL("https://127.0.0.1/");
		});
	}

	@AfterAll
	static void stop() {
		if (origin != null) {
			origin.stop(0);
		}
	}

	static CharlesConfiguration config() {
		return CharlesContext.getInstance().getConfiguration();
	}

	static String originUrl(String path) {
		return "http://127.0.0.1:" + origin.getAddress().getPort() + path;
	}

	/** Opens the dialog from its menu item; returns it once it shows. */
	static Dialog open(String menu, String item, String title) throws Exception {
		clickMenuItem(frame, menu, item);
		return dialog(title);
	}

	/** Waits for the showing dialog with the title. */
	static Dialog dialog(String title) throws Exception {
		waitFor(title, () -> showing(title) != null);
		return onEdt(() -> showing(title));
	}

	/**
	 * Matches by the end of the title, so a prefixed title still matches; String.valueOf turns a
	 * null title into "null" instead of throwing. The first match in Window.getWindows order is
	 * returned.
	 */
	static Dialog showing(String title) {
		for (Window window : Window.getWindows()) {
			if (window instanceof Dialog && window.isShowing() && String.valueOf(((Dialog) window).getTitle()).endsWith(title)) {
				return (Dialog) window;
			}
		}
		return null;
	}

	/** Clicks the button later (it may open a modal dialog). */
	static void clickLater(Container container, String text) throws Exception {
		AbstractButton b = onEdt(() -> button(container, text));
		// The click is queued so that a modal dialog it opens does not block the calling thread.
		EventQueue.invokeLater(b::doClick);
	}

	static void closeWith(Window dialog, String text) throws Exception {
		clickLater(dialog, text);
		// The cast to Dialog serves only to put the title into the waitFor description.
		waitFor(text + " to close " + ((Dialog) dialog).getTitle(), () -> !dialog.isShowing());
	}

	static Container tab(Container container, String title) {
		JTabbedPane tabs = find(container, JTabbedPane.class, t -> t.indexOfTab(title) >= 0);
		tabs.setSelectedIndex(tabs.indexOfTab(title));
		return (Container) tabs.getComponentAt(tabs.indexOfTab(title));
	}

	static JCheckBox checkBox(Container container, String text) {
		// Matched by the start of the text; assertNotNull fails with that text instead of a later
		// NullPointerException.
		JCheckBox box = find(container, JCheckBox.class, c -> c.getText() != null && c.getText().startsWith(text));
		assertNotNull(box, text);
		return box;
	}

	/** The text field that follows the label in the label's own panel. */
	static JTextField fieldAfter(Container container, String label) {
		// Searches forward from the label's position in its own parent. For example, a label at
		// index 3 tries 4, 5 and so on, skips non-text components, and returns the first
		// JTextField. When several labels share the text, the first one found decides.
		JLabel l = find(container, JLabel.class, c -> label.equals(c.getText()));
		assertNotNull(l, label);
		Container parent = l.getParent();
		for (int i = parent.getComponentZOrder(l) + 1; i < parent.getComponentCount(); i++) {
			if (parent.getComponent(i) instanceof JTextField) {
				return (JTextField) parent.getComponent(i);
			}
		}
		throw new AssertionError("no field after " + label);
	}

	static JOptionPane optionPane() {
		for (Window window : Window.getWindows()) {
			// Only showing windows are searched, and the first option pane found is returned.
			JOptionPane pane = window.isShowing() ? find(window, JOptionPane.class, p -> true) : null;
			if (pane != null) {
				return pane;
			}
		}
		return null;
	}

	/** Waits for a message or question and answers it with the button. */
	static void answer(String text) throws Exception {
		waitFor("a message", () -> optionPane() != null);
		// The option pane's window is closed with the named button, so this works for any message
		// or question.
		Window window = onEdt(() -> javax.swing.SwingUtilities.getWindowAncestor(optionPane()));
		closeWith(window, text);
	}

	@Test
	@Order(1)
	void socksAndTransparentProxyingServeThroughTheProxy() throws Exception {
		// A free port for the SOCKS listener.
		int port = TestProgram.freePort();
		Dialog dialog = open("Proxy", "Proxy Settings", "Proxy Settings");
		onEdt(() -> {
			checkBox(dialog, "Enable transparent HTTP proxying").doClick();
			// The SOCKS controls are searched inside the check box's own parent panel, so "Port:"
			// there is the SOCKS port and not another port field in the dialog.
			Container socks = checkBox(dialog, "Enable SOCKS proxy").getParent();
			checkBox(socks, "Enable SOCKS proxy").doClick();
			fieldAfter(socks, "Port:").setText(String.valueOf(port));
			return null;
		});
		closeWith(dialog, "OK");
		assertTrue(config().getProxyConfiguration().isEnableSOCKSProxy());
		assertEquals(port, CharlesContext.getInstance().getProxyManager().getSocksPort());

		// The JDK's own SOCKS support connects through the new port, and the origin answers with
		// its body, "panels".
		HttpURLConnection connection = (HttpURLConnection) new URL(originUrl("/socks"))
				.openConnection(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", port)));
		connection.setConnectTimeout(30000);
		connection.setReadTimeout(60000);
		assertEquals("panels", new String(connection.getInputStream().readAllBytes()));

		// a request in origin form to the HTTP port goes to its Host
		try (Socket socket = new Socket("127.0.0.1", CharlesContext.getInstance().getProxyManager().getHttpPort())) {
			// Raw request: only the path and a Host header naming the origin, which transparent
			// proxying routes by.
			socket.setSoTimeout(60000);
			socket.getOutputStream().write(("GET /transparent HTTP/1.1\r\nHost: 127.0.0.1:" + origin.getAddress().getPort()
					+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			// Connection: close lets readAllBytes end at end of stream; the response must start
			// with a 200 status and end with the body.
			String response = new String(socket.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
			assertTrue(response.startsWith("HTTP/1.1 200") && response.endsWith("panels"), response);
		}
	}

	@Test
	@Order(2)
	void throttlePresetAndLatencyThrottleTheRunningProxy() throws Exception {
		// The first built-in preset; its MTU is compared with the saved MTU after OK.
		ThrottlePreset dialUp = ThrottlingConfiguration.PRESETS[0];
		Dialog dialog = open("Proxy", "Throttle Settings", "Throttle Settings");
		JComboBox<?> presets = onEdt(() -> {
			checkBox(dialog, "Enable Throttl").doClick();
			// The preset combo is the one with more than one item whose second item is a
			// ThrottlePreset.
			JComboBox<?> box = find(dialog, JComboBox.class, c -> c.getItemCount() > 1 && c.getItemAt(1) instanceof ThrottlePreset);
			box.setSelectedItem(dialUp);
			// Selecting the preset fills in the fields, and the MTU field then reads 576.
			assertEquals("576", fieldAfter(dialog, "MTU (bytes):").getText());
			// a value of no preset selects Custom
			fieldAfter(dialog, "Round-trip latency (ms):").setText("2000");
			// A latency that no preset has switches the selection to Custom.
			assertEquals("Custom", box.getSelectedItem());
			return box;
		});
		// Add Preset asks for a name in an option pane, so it is clicked through the queue.
		clickLater(dialog, "Add Preset");
		waitFor("the preset name prompt", () -> optionPane() != null);
		onEdt(() -> {
			find(optionPane(), JTextField.class, f -> true).setText("Slow");
			return null;
		});
		answer("OK");
		// The newly named preset becomes the selected item.
		assertEquals("Slow", onEdt(() -> presets.getSelectedItem().toString()));
		// a custom preset is saved at once
		assertEquals("Slow", config().getThrottlingConfiguration().getCustomPresets().get(0).getName());
		closeWith(dialog, "OK");

		// OK turns throttling on with the typed 2000 ms latency, while the MTU stays the first
		// preset's value because only the latency was typed.
		assertTrue(CharlesContext.getInstance().getProxyManager().isThrottling());
		assertEquals(2000, config().getThrottlingConfiguration().getLatency());
		assertEquals(dialUp.getMtu(), config().getThrottlingConfiguration().getMtu());
		long start = System.nanoTime();
		assertEquals("panels", GuiDriver.get(originUrl("/throttled")));
		// With a 2000 ms round-trip latency, the request has to take at least 1000 ms; the bound
		// is half the setting.
		assertTrue((System.nanoTime() - start) / 1_000_000 >= 1000, "the request waits for the latency");
		assertTrue(TestProgram.read(dir.resolve("charles.config")).contains("Slow"));

		// only for selected hosts: the origin is not one, so it is not slowed
		Dialog hosts = open("Proxy", "Throttle Settings", "Throttle Settings");
		onEdt(() -> {
			// The origin is not in the host list, so it should no longer be slowed.
			checkBox(hosts, "Only for selected hosts").doClick();
			button(hosts, "Add").doClick();
			JTable table = find(hosts, JTable.class, JTable::isEditing);
			((JTextComponent) table.getEditorComponent()).setText("slow.test");
			table.getCellEditor().stopCellEditing();
			return null;
		});
		closeWith(hosts, "OK");
		assertTrue(config().getThrottlingConfiguration().isSelectedHosts());
		start = System.nanoTime();
		assertEquals("panels", GuiDriver.get(originUrl("/unthrottled")));
		// Under 1000 ms shows that a host not in the list bypasses the latency.
		assertTrue((System.nanoTime() - start) / 1_000_000 < 1000, "a host not selected is not throttled");
		// Turned off directly so the requests in later tests are not slowed.
		CharlesContext.getInstance().getProxyManager().setThrottling(false);
	}

	/** A self-signed CA certificate and its key as PEM files. */
	static File[] pem(String cn) throws Exception {
		// A 2048-bit RSA key; the certificate is valid from one minute ago until one day ahead,
		// has the current millisecond time as its serial and a critical CA basic constraint, and
		// uses the same name as subject and issuer.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		X500Name name = new X500Name("CN=" + cn);
		long now = System.currentTimeMillis();
		Object certificate = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 60_000), new Date(now + 86_400_000L), name,
				pair.getPublic()).addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate()));
		// files[0] is the certificate PEM and files[1] the private-key PEM, both named after cn in
		// the temporary directory.
		File[] files = { dir.resolve(cn + ".crt").toFile(), dir.resolve(cn + ".key").toFile() };
		try (JcaPEMWriter w = new JcaPEMWriter(new FileWriter(files[0]))) {
			w.writeObject(certificate);
		}
		try (JcaPEMWriter w = new JcaPEMWriter(new FileWriter(files[1]))) {
			w.writeObject(pair.getPrivate());
		}
		return files;
	}

	/** Clicks Import PEM in the container, fills the import form with the files and imports. */
	static void importPem(Container container, File[] files) throws Exception {
		// Queued because Import PEM opens a modal form.
		clickLater(container, "Import PEM");
		Dialog form = dialog("Import PEM Certificate");
		onEdt(() -> {
			// Each lookup takes the first empty non-password field, so after the certificate path
			// is set, the same lookup finds the key field.
			find(form, JTextField.class, f -> f.getText().isEmpty() && !(f instanceof JPasswordField)).setText(files[0].getPath());
			find(form, JTextField.class, f -> f.getText().isEmpty() && !(f instanceof JPasswordField)).setText(files[1].getPath());
			return null;
		});
		// Import closes the form once both paths have been read.
		closeWith(form, "Import");
	}

	@Test
	@Order(3)
	void certificatesImportedIntoTheSecureStore() throws Exception {
		CharlesContext ctx = CharlesContext.getInstance();
		// Three separate self-signed CAs, for the server, client and root imports.
		File[] server = pem("server.test");
		File[] client = pem("client.test");
		File[] root = pem("root.test");
		Dialog dialog = open("Proxy", "SSL Proxying Settings", "SSL Proxying Settings");
		onEdt(() -> {
			Container proxying = tab(dialog, "SSL Proxying");
			checkBox(proxying, "Enable SSL Proxying").doClick();
			button(proxying, "Add").doClick();
			JTable include = find(proxying, JTable.class, JTable::isEditing);
			((JTextComponent) include.getEditorComponent()).setText("secure.test");
			include.getCellEditor().stopCellEditing();
			return null;
		});

		// the secure store is made first, with a password
		Container servers = onEdt(() -> tab(dialog, "Server Certificates"));
		// Create opens the modal Secure Store password dialog, so it is queued.
		clickLater(servers, "Create");
		Dialog password = dialog("Secure Store");
		onEdt(() -> {
			// Password and confirmation are filled in the same way: each lookup takes the first
			// password field that is still empty.
			find(password, JPasswordField.class, f -> f.getPassword().length == 0).setText("secret");
			find(password, JPasswordField.class, f -> f.getPassword().length == 0).setText("secret");
			return null;
		});
		closeWith(password, "Create");

		importPem(servers, server);
		JTable table = onEdt(() -> find(servers, JTable.class, t -> true));
		// The row appears after the import completes, so the row count is polled.
		waitFor("the imported server certificate", () -> table.getRowCount() == 1);
		// The first column's text must contain the certificate's CN.
		assertTrue(String.valueOf(onEdt(() -> table.getValueAt(0, 0))).contains("server.test"));
		assertEquals(1, ctx.getSSLManager().getCertificateStore().getServerCertificates().size());

		// a client certificate for a host
		Container clients = onEdt(() -> tab(dialog, "Client Certificates"));
		clickLater(clients, "Add");
		Dialog editor = dialog("Edit Client SSL Certificate");
		onEdt(() -> {
			fieldAfter(editor, "Host:").setText("client.test");
			fieldAfter(editor, "Port:").setText("443");
			return null;
		});
		importPem(editor, client);
		// The editor shows a label naming the imported certificate once that import has finished.
		waitFor("the client certificate shown", () -> find(editor, JLabel.class, l -> l.getText() != null && l.getText().contains("client.test")) != null);
		closeWith(editor, "OK");

		Container roots = onEdt(() -> tab(dialog, "Root Certificate"));
		importPem(roots, root);
		closeWith(dialog, "OK");

		assertEquals("secure.test", config().getProxyConfiguration().getSSLLocations().getLocationPatterns().get(0).getLocation().getHost());
		ClientSSLCertificate saved = config().getClientSSLCertificatesConfiguration().getCertificates().get(0);
		assertEquals("client.test", saved.getLocation().getHost());
		// The client certificate's key is present in the secure store under the alias the
		// configuration keeps for it.
		assertNotNull(ctx.getSSLManager().getCertificateStore().getKeyEntry(saved.getCertificate().getStoreAlias()));
		// the running proxy signs with the imported root from now on
		X509Certificate rootCertificate = ctx.getSSLManager().getRootCertificate();
		assertTrue(rootCertificate.getSubjectX500Principal().getName().contains("root.test"), rootCertificate.getSubjectX500Principal().getName());
		assertNotNull(config().getProxyConfiguration().getSSLRootCertificate());
	}

	static int transactions(ModelNode node) {
		// Counts the Transaction nodes in the subtree, including the node itself; for example, a
		// host with a folder holding two transactions gives 0 + 0 + 1 + 1 = 2.
		int count = node instanceof Transaction ? 1 : 0;
		for (ModelNode child : node.getChildren()) {
			count += transactions(child);
		}
		return count;
	}

	@Test
	@Order(4)
	void recordingLimitTrimsTheSession() throws Exception {
		Dialog dialog = open("Proxy", "Recording Settings", "Recording Settings");
		onEdt(() -> {
			Container options = tab(dialog, "Options");
			checkBox(options, "Limit recording history").doClick();
			fieldAfter(options, "Max requests:").setText("2");
			return null;
		});
		// Queued because setting a limit brings up a modal notice.
		clickLater(dialog, "OK");
		// a first limit is explained, until the user asks not to see it again
		waitFor("the limit notice", () -> optionPane() != null);
		onEdt(() -> {
			// Ticking this box records the warning key, which the next lines check.
			checkBox(optionPane(), "Don't show this again").doClick();
			return null;
		});
		answer("OK");
		assertTrue(config().getUserInterfaceConfiguration().alreadyWarned("recording.limit.transactions"));
		waitFor("the dialog closed", () -> !dialog.isShowing());
		assertEquals(2, config().getRecordingConfiguration().getMaxTransactions());

		SessionFrame session = onEdt(() -> (SessionFrame) frame.getSelectedFrame());
		// Four requests under a limit of 2; the session must be trimmed to two Transaction nodes.
		for (int i = 0; i < 4; i++) {
			GuiDriver.get(originUrl("/limited/" + i));
		}
		waitFor("the session trimmed to the limit", () -> transactions(session.getSession()) == 2);
	}

	@Test
	@Order(5)
	void preferencesViewersAndWarningsApply() throws Exception {
		boolean lineNumbers = config().getUserInterfaceConfiguration().isShowLineNumbers();
		Dialog dialog = open("Edit", "Preferences", "Preferences");
		onEdt(() -> {
			checkBox(tab(dialog, "Viewers"), "Show line numbers").doClick();
			// Reset Warnings clears the key recorded in test 4, which the last assertion checks.
			button(tab(dialog, "Warnings"), "Reset Warnings").doClick();
			return null;
		});
		clickLater(dialog, "OK");
		// the first save also stores the display font, which may ask for a restart
		waitFor("the dialog closed or a notice", () -> !dialog.isShowing() || optionPane() != null);
		// The notice only appears in some cases, so it is answered only when it shows.
		if (onEdt(SettingsPanelsTest::optionPane) != null) {
			answer("OK");
		}
		waitFor("the dialog closed", () -> !dialog.isShowing());
		assertEquals(!lineNumbers, config().getUserInterfaceConfiguration().isShowLineNumbers());
		assertFalse(config().getUserInterfaceConfiguration().alreadyWarned("recording.limit.transactions"));
	}

	@Test
	@Order(6)
	void applyKeepsTheRewriteDialogOpen() throws Exception {
		RewriteTool rewrite = CharlesContext.getInstance().getTool(RewriteTool.class);
		// Rewrite has to start inactive, so the change below comes from Apply.
		assertFalse(rewrite.isActive());
		Dialog dialog = open("Tools", "Rewrite", "Rewrite Settings");
		onEdt(() -> {
			checkBox(dialog, "Enable Rewrite").doClick();
			// Apply takes effect at once without closing the dialog.
			button(dialog, "Apply").doClick();
			return null;
		});
		assertTrue(rewrite.isActive());
		assertTrue(onEdt(dialog::isShowing));
		closeWith(dialog, "Cancel");
	}

	@Test
	@Order(7)
	void savedGistTokenWarnsOnlyWhenTheServerChanges() throws Exception {
		Dialog dialog = open("Tools", "Publish Gist Settings", "Publish Gist Settings");
		// Two empty round trips on the event thread let whatever opening the dialog queued run
		// first, so a warning shown on opening would be seen by the check below.
		onEdt(() -> null);
		onEdt(() -> null);
		assertNull(onEdt(SettingsPanelsTest::optionPane), "no warning on opening");
		// With the enterprise option on from the start config, the location field is enabled.
		assertTrue(onEdt(() -> fieldAfter(dialog, "GitHub location:").isEnabled()));
		// Turning the option off changes the server the saved token would go to, so a message
		// appears; it is answered with OK.
		clickLater(dialog, "Use GitHub Enterprise");
		answer("OK");
		assertFalse(onEdt(() -> fieldAfter(dialog, "GitHub location:").isEnabled()));
		closeWith(dialog, "Cancel");
		// Cancel discards the change, and the configuration still has the enterprise option on.
		assertTrue(config().getGistIntegrationConfiguration().isEnterpriseGitHub());
	}

	@Test
	@Order(8)
	void profileRenamed() throws Exception {
		CharlesContext ctx = CharlesContext.getInstance();
		clickMenuItem(frame, "Tools", "Profiles");
		waitFor("the profiles dialog", () -> GuiDriver.visibleWindow(ProfilesDialog.class) != null);
		ProfilesDialog dialog = onEdt(() -> GuiDriver.visibleWindow(ProfilesDialog.class));
		onEdt(() -> {
			JTable table = find(dialog, JTable.class, t -> true);
			button(dialog, "Add").doClick();
			if (table.isEditing()) {
				table.getCellEditor().stopCellEditing();
			}
			// The index in the context's profile list is used as the table row, which requires the
			// table to show the profiles in that order.
			int row = ctx.getProfiles().indexOf("Untitled");
			// Column 1 is the name; editCellAt returns false when the cell cannot be edited.
			assertTrue(table.editCellAt(row, 1));
			((JTextComponent) table.getEditorComponent()).setText("Renamed");
			table.getCellEditor().stopCellEditing();
			return null;
		});
		// The profile list is the failure message, so a failed rename shows which names exist.
		assertTrue(ctx.getProfiles().contains("Renamed"), ctx.getProfiles().toString());
		assertFalse(ctx.getProfiles().contains("Untitled"));
		onEdt(() -> {
			dialog.dispose();
			return null;
		});
	}

	@Test
	@Order(9)
	void externalProxyCarriesRequestsForOtherHosts() throws Exception {
		Dialog dialog = open("Proxy", "External Proxy Settings", "External Proxy Settings");
		onEdt(() -> {
			checkBox(dialog, "Use external proxy servers").doClick();
			// The server table is the one with three rows; checking row 0, column 0 enables the
			// first server type, whose host field follows the "Web Proxy Server" label.
			find(dialog, JTable.class, t -> t.getRowCount() == 3).setValueAt(Boolean.TRUE, 0, 0);
			fieldAfter(dialog, "Web Proxy Server").setText("127.0.0.1");
			// The port field follows a ":" label, and fieldAfter uses the first such label it
			// finds; the origin's port makes the origin act as the upstream proxy.
			fieldAfter(dialog, ":").setText(String.valueOf(origin.getAddress().getPort()));
			return null;
		});
		closeWith(dialog, "OK");
		// the origin answers as the upstream proxy for a host that does not resolve
		assertEquals("panels", GuiDriver.get("http://external.test/via-upstream"));
	}

}
