/*
 * Starts the GUI once against a local origin and runs eight ordered tests. Each opens a settings
 * dialog from a menu, changes something, confirms or cancels, and then checks the live context,
 * its configuration and the charles.config file in the temporary directory. The frame, origin and
 * directory are static, and every change stays in the shared context for the tests that follow.
 * Helpers open a dialog by menu and item text, select tabs, and add host rows to location tables.
 * They click buttons through the event queue when a modal dialog may follow, so the test thread
 * can keep polling.
 */
package com.xk72.charles.gui;

import static com.xk72.charles.gui.GuiDriver.approveChooser;
import static com.xk72.charles.gui.GuiDriver.button;
import static com.xk72.charles.gui.GuiDriver.clickMenuItem;
import static com.xk72.charles.gui.GuiDriver.find;
import static com.xk72.charles.gui.GuiDriver.onEdt;
import static com.xk72.charles.gui.GuiDriver.visibleWindow;
import static com.xk72.charles.gui.GuiDriver.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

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
import com.xk72.charles.gui.lib.FileChooserFactory;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.gui.settings.ImportExportDialog;
import com.xk72.charles.gui.settings.ProfilesDialog;
import com.xk72.charles.gui.settings.SettingsDialog;
import com.xk72.charles.model.Host;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.tools.AbstractEnabledToolConfiguration;
import com.xk72.charles.tools.breakpoints.BreakpointsTool;

/**
 * The settings dialogs, each opened from its menu item in the window as a user starts it,
 * applying a change that the running proxy and the saved configuration then hold.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SettingsDialogsTest {

	/**
	 * Temporary directory holding charles.config; tests compare its text before and after a
	 * dialog's OK.
	 */
	static Path dir;
	static HttpServer origin;
	static CharlesFrame frame;

	@BeforeAll
	static void start() throws Exception {
		dir = Files.createTempDirectory("settings");
		// Origin server whose body, "settings", is asserted after the proxy port changes.
		origin = TestProgram.origin("settings");
		frame = GuiDriver.start(dir, null);
	}

	@AfterAll
	static void stop() {
		if (origin != null) {
			origin.stop(0);
		}
	}

	/**
	 * Fetched from the context on every call instead of being cached, so each assertion sees the
	 * configuration the context holds at that moment, including after a profile switch.
	 */
	static CharlesConfiguration config() {
		return CharlesContext.getInstance().getConfiguration();
	}

	/** Opens the dialog from its menu item and returns it once it shows. */
	static <T extends Window> T open(String menu, String item, Class<T> type) throws Exception {
		// The item text also serves as the waitFor description; the window is fetched on the event
		// thread once it shows.
		clickMenuItem(frame, menu, item);
		waitFor(item, () -> visibleWindow(type) != null);
		return onEdt(() -> visibleWindow(type));
	}

	/** Clicks the button later (it may open a modal dialog) and waits for the window to close. */
	static void closeWith(Window dialog, String button) throws Exception {
		// The button is looked up on the event thread but clicked through invokeLater, so a modal
		// dialog it opens blocks only the event queue and not this thread. waitFor then polls
		// until the window has closed.
		AbstractButton b = onEdt(() -> button(dialog, button));
		java.awt.EventQueue.invokeLater(b::doClick);
		waitFor(button + " to close the dialog", () -> !dialog.isShowing());
	}

	static Container tab(Container container, String title) {
		// Finds the tabbed pane that has a tab with this title, selects that tab as a user would,
		// and returns its component; an unknown title ends in a NullPointerException from the null
		// pane.
		JTabbedPane tabs = find(container, JTabbedPane.class, t -> t.indexOfTab(title) >= 0);
		tabs.setSelectedIndex(tabs.indexOfTab(title));
		return (Container) tabs.getComponentAt(tabs.indexOfTab(title));
	}

	/** Adds a row with the Add button of the container's location table and types the host. */
	static void addLocation(Container container, String host) {
		// Add starts editing a new row; the table that is editing is then found, and
		// stopCellEditing commits the typed host. Every caller runs this on the event thread.
		button(container, "Add").doClick();
		JTable table = find(container, JTable.class, JTable::isEditing);
		((JTextComponent) table.getEditorComponent()).setText(host);
		table.getCellEditor().stopCellEditing();
	}

	@Test
	@Order(1)
	void proxySettingsChangeTheHttpPortAndTheProxyRebinds() throws Exception {
		// A free port is picked in advance; the dialog has to start with the dynamic port on, as
		// asserted below.
		int port = TestProgram.freePort();
		SettingsDialog dialog = open("Proxy", "Proxy Settings", SettingsDialog.class);
		onEdt(() -> {
			JCheckBox dynamic = find(dialog, JCheckBox.class, c -> c.getText().startsWith("Use a dynamic port"));
			assertTrue(dynamic.isSelected());
			dynamic.doClick();
			// Once dynamic is off, the port field is looked up as the first enabled text field.
			find(dialog, JTextField.class, JTextField::isEnabled).setText(String.valueOf(port));
			return null;
		});
		closeWith(dialog, "OK");
		// The proxy rebinds after OK without blocking the test, so the port is polled until it
		// matches.
		waitFor("the proxy on the new port", () -> CharlesContext.getInstance().getProxyManager().getHttpPort() == port);
		assertEquals(port, config().getProxyConfiguration().getPort());
		assertFalse(config().getProxyConfiguration().isDynamicHTTPPort());
		// A request through the new port reaches the origin, proving the proxy now listens there.
		assertEquals("settings", GuiDriver.get(port, "http://127.0.0.1:" + origin.getAddress().getPort() + "/rebound"));
		// The saved file holds <port>N</port> for the chosen port N.
		assertTrue(TestProgram.read(dir.resolve("charles.config")).contains("<port>" + port + "</port>"));
	}

	@Test
	@Order(2)
	void recordingExcludeStopsAHostBeingRecorded() throws Exception {
		SettingsDialog dialog = open("Proxy", "Recording Settings", SettingsDialog.class);
		onEdt(() -> {
			addLocation(tab(dialog, "Exclude"), "localhost");
			return null;
		});
		closeWith(dialog, "OK");
		// Exactly one ignore pattern after adding one means the list started empty.
		assertEquals(1, config().getRecordingConfiguration().getIgnoreHosts().getLocationPatterns().size());

		int originPort = origin.getAddress().getPort();
		// The same origin is requested under two host names; only localhost is excluded.
		GuiDriver.get("http://localhost:" + originPort + "/excluded");
		GuiDriver.get("http://127.0.0.1:" + originPort + "/recorded");
		SessionFrame session = onEdt(() -> (SessionFrame) frame.getSelectedFrame());
		// Waiting for the recorded host first makes sure recording has caught up, so the absence
		// of localhost that follows is meaningful.
		waitFor("the recorded host", () -> hostNamed(session, "127.0.0.1"));
		assertFalse(onEdt(() -> hostNamed(session, "localhost")));
	}

	/**
	 * Looks only at the top-level children of the session model and matches Host nodes by host
	 * name, without the port.
	 */
	static boolean hostNamed(SessionFrame frame, String name) {
		for (ModelNode node : frame.getSession().getChildren()) {
			if (node instanceof Host && name.equals(((Host) node).getHostName())) {
				return true;
			}
		}
		return false;
	}

	@Test
	@Order(3)
	void importExportWritesSettingsToAFileAndReadsThemBack() throws Exception {
		// The original value, which the import must restore.
		boolean warn = config().getAccessControlConfiguration().isWarn();
		File file = dir.resolve("exported.xml").toFile();

		ImportExportDialog dialog = open("Tools", "Import/Export Settings", ImportExportDialog.class);
		AbstractButton export = onEdt(() -> button(tab(dialog, "Export"), "Export"));
		onEdt(() -> {
			// Export is clicked through the queue because it opens a modal file chooser, which
			// approveChooser then answers.
			java.awt.EventQueue.invokeLater(export::doClick);
			return null;
		});
		approveChooser(file);
		waitFor("the export to close the dialog", () -> !dialog.isShowing());
		assertTrue(file.length() > 0);

		// Changed in memory only, between the export and the import.
		config().getAccessControlConfiguration().setWarn(!warn);

		ImportExportDialog importing = open("Tools", "Import/Export Settings", ImportExportDialog.class);
		AbstractButton choose = onEdt(() -> button(tab(importing, "Import"), "Choose File"));
		onEdt(() -> {
			java.awt.EventQueue.invokeLater(choose::doClick);
			return null;
		});
		approveChooser(file);
		// The Import button stays disabled until the chosen file has been read.
		waitFor("the file read", () -> button(importing, "Import").isEnabled());
		closeWith(importing, "Import");
		// The import restores the exported value, so warn and not !warn is expected.
		assertEquals(warn, config().getAccessControlConfiguration().isWarn());
	}

	@Test
	@Order(4)
	void profileCreatedSwitchedAndDeleted() throws Exception {
		CharlesContext ctx = CharlesContext.getInstance();
		// The context has to start on the default profile.
		assertEquals("default", ctx.getCurrentProfile());
		ProfilesDialog dialog = open("Tools", "Profiles", ProfilesDialog.class);
		JTable table = onEdt(() -> find(dialog, JTable.class, t -> true));
		onEdt(() -> {
			button(dialog, "Add").doClick();
			// Add may leave the new row's name cell being edited; committing it keeps the name
			// "Untitled", which is checked next.
			if (table.isEditing()) {
				table.getCellEditor().stopCellEditing();
			}
			return null;
		});
		assertTrue(ctx.getProfiles().contains("Untitled"));

		// a setting changed in the new profile is left behind when switching back
		onEdt(() -> {
			// Column 0 is the current-profile check box; setting it to TRUE switches the context
			// to that row's profile, as the following assertion shows.
			table.setValueAt(Boolean.TRUE, rowOf(table, "Untitled"), 0);
			return null;
		});
		assertEquals("Untitled", ctx.getCurrentProfile());
		boolean warn = config().getAccessControlConfiguration().isWarn();
		// Flipped and saved while Untitled is current, so switching back must load default's own
		// value.
		config().getAccessControlConfiguration().setWarn(!warn);
		ctx.saveConfig();
		onEdt(() -> {
			table.setValueAt(Boolean.TRUE, rowOf(table, "default"), 0);
			return null;
		});
		assertEquals("default", ctx.getCurrentProfile());
		// Example: if warn was false in default, Untitled saved true, and default still reads
		// false after the switch.
		assertEquals(warn, config().getAccessControlConfiguration().isWarn());

		onEdt(() -> {
			int row = rowOf(table, "Untitled");
			table.setRowSelectionInterval(row, row);
			// Remove opens a modal confirmation, so it is clicked through the queue; the
			// confirmation is then found by its option pane.
			java.awt.EventQueue.invokeLater(button(dialog, "Remove")::doClick);
			return null;
		});
		waitFor("the delete confirmation", () -> confirmation() != null);
		onEdt(() -> {
			button(confirmation(), "OK").doClick();
			return null;
		});
		waitFor("the profile deleted", () -> !ctx.getProfiles().contains("Untitled"));
		onEdt(() -> {
			dialog.dispose();
			return null;
		});
	}

	/**
	 * Column 1 holds the profile name; a missing name fails the test with an AssertionError that
	 * names it.
	 */
	static int rowOf(JTable table, String name) {
		for (int row = 0; row < table.getRowCount(); row++) {
			if (name.equals(table.getValueAt(row, 1))) {
				return row;
			}
		}
		throw new AssertionError("no profile " + name);
	}

	/**
	 * Returns the first showing JDialog that contains an option pane, skipping dialogs without
	 * one.
	 */
	static JDialog confirmation() {
		for (Window window : Window.getWindows()) {
			if (window instanceof JDialog && window.isShowing() && find((JDialog) window, JOptionPane.class, p -> true) != null) {
				return (JDialog) window;
			}
		}
		return null;
	}

	@Test
	@Order(5)
	void eachOtherDialogAppliesACheckBoxChange() throws Exception {
		CharlesContext ctx = CharlesContext.getInstance();
		// Each call opens one dialog, flips one check box matched by the start of its text,
		// presses OK, and checks that the setting flipped and that charles.config changed.
		toggle("Proxy", "Proxy Settings", "Support HTTP/2", () -> config().getProxyConfiguration().isSupportsH2());
		toggle("Proxy", "SSL Proxying Settings", "Enable SSL Proxying", () -> config().getProxyConfiguration().isDecryptSSL());
		// throttling is a state of the running proxy, not a saved setting
		toggle("Proxy", "Throttle Settings", "Enable Throttl", () -> ctx.getProxyManager().isThrottling(), false, null);
		toggle("Proxy", "Breakpoint Settings", "Enable Breakpoints", () -> ctx.getTool(BreakpointsTool.class).isActive());
		toggle("Proxy", "Access Control Settings", "Prompt to allow", () -> config().getAccessControlConfiguration().isWarn());
		toggle("Proxy", "External Proxy Settings", "Use external proxy", () -> config().getExternalProxyConfiguration().isEnabled());
		// the resolver needs an address: one on this machine
		toggle("Proxy", "External DNS Resolver Settings", "Enable External DNS", () -> config().getExternalDNSResolverConfiguration().isEnabled(), true,
				dialog -> find(dialog, JTextField.class, JTextField::isEnabled).setText("127.0.0.1"));
		toggle("Proxy", "Web Interface Settings", "Enable web interface", () -> config().getRemoteControlConfiguration().isEnabled());
		// The Viewer Mappings setting is looked up by name in the tool configuration, and the cast
		// requires the type that carries an enabled flag.
		toggle("View", "Viewer Mappings", "Enable Viewer Mappings",
				() -> ((AbstractEnabledToolConfiguration) config().getToolConfiguration().getConfig("Viewer Mappings")).isToolEnabled());
		toggle("View", "Protobuf Settings", "Cache resolved", () -> config().getProtobufConfiguration().isCacheDescriptors());
		toggle("Tools", "Publish Gist Settings", "Open Gist after", () -> config().getGistIntegrationConfiguration().isOpenGist());

		// the first save of the preferences stores the display font, which asks for a restart
		boolean memory = config().getUserInterfaceConfiguration().isShowMemoryUsage();
		// Preferences does not go through toggle because its OK shows a restart notice that must
		// be answered before the dialog closes.
		SettingsDialog preferences = open("Edit", "Preferences", SettingsDialog.class);
		onEdt(() -> {
			find(preferences, JCheckBox.class, c -> "Show memory usage".equals(c.getText())).doClick();
			// OK is queued because the restart notice it brings up is modal.
			java.awt.EventQueue.invokeLater(button(preferences, "OK")::doClick);
			return null;
		});
		waitFor("the restart notice", () -> confirmation() != null);
		onEdt(() -> {
			button(confirmation(), "OK").doClick();
			return null;
		});
		waitFor("the preferences to close", () -> !preferences.isShowing());
		assertEquals(!memory, config().getUserInterfaceConfiguration().isShowMemoryUsage());
	}

	/** Opens the dialog, clicks the check box, OK: the setting then holds the other value, also in the saved file. */
	static void toggle(String menu, String item, String checkBox, Callable<Boolean> setting) throws Exception {
		// Uses the defaults: the saved file must change, and no extra step runs after the click.
		toggle(menu, item, checkBox, setting, true, null);
	}

	/**
	 * charles.config is read before the dialog opens and compared after OK, and saved=false skips
	 * that comparison. The more callback runs on the event thread after the click, to fill values
	 * the dialog needs once the box is on.
	 */
	static void toggle(String menu, String item, String checkBox, Callable<Boolean> setting, boolean saved, Consumer<SettingsDialog> more) throws Exception {
		boolean before = setting.call();
		String file = TestProgram.read(dir.resolve("charles.config"));
		SettingsDialog dialog = open(menu, item, SettingsDialog.class);
		onEdt(() -> {
			JCheckBox box = find(dialog, JCheckBox.class, c -> c.getText() != null && c.getText().startsWith(checkBox));
			// The dialog must show the current value before it is changed.
			assertEquals(before, box.isSelected(), item + " shows the setting");
			box.doClick();
			if (more != null) {
				more.accept(dialog);
			}
			return null;
		});
		closeWith(dialog, "OK");
		assertEquals(!before, setting.call(), item + " applies " + checkBox);
		if (saved) {
			assertNotEquals(file, TestProgram.read(dir.resolve("charles.config")), item + " saves the configuration");
		}
	}

	@Test
	@Order(6)
	void focusAndHighlightDialogsAddARule() throws Exception {
		// In the Focused Hosts dialog, the location table and its Add button sit directly in the
		// dialog, without tabs.
		SettingsDialog focus = open("View", "Focused Hosts", SettingsDialog.class);
		onEdt(() -> {
			addLocation(focus, "focus.test");
			return null;
		});
		closeWith(focus, "OK");
		assertEquals("focus.test", config().getFocusConfiguration().getHosts().getLocationPatterns().get(0).getLocation().getHost());

		// Counted first: Add opens a rule editor, and its OK with the default values adds one
		// category.
		int categories = config().getCategoryConfiguration().getCategories().size();
		SettingsDialog highlight = open("View", "Highlight Rules", SettingsDialog.class);
		onEdt(() -> {
			// Add is queued because the rule editor it opens is a modal SettingsDialog.
			java.awt.EventQueue.invokeLater(button(highlight, "Add")::doClick);
			return null;
		});
		waitFor("the rule editor", () -> editor(highlight) != null);
		SettingsDialog editor = onEdt(() -> editor(highlight));
		// The editor is closed before its owner; editor() finds it as the other showing
		// SettingsDialog.
		closeWith(editor, "OK");
		closeWith(highlight, "OK");
		assertEquals(categories + 1, config().getCategoryConfiguration().getCategories().size());
	}

	@Test
	@Order(7)
	void sslProxyingCancelKeepsTheLocations() throws Exception {
		// The count before the change, which Cancel must leave as it is.
		int locations = config().getProxyConfiguration().getSSLLocations().getLocationPatterns().size();
		SettingsDialog dialog = open("Proxy", "SSL Proxying Settings", SettingsDialog.class);
		onEdt(() -> {
			Container proxying = tab(dialog, "SSL Proxying");
			// setSelected changes the box without firing its click, and a new host row is added;
			// Cancel must discard the row.
			find(proxying, JCheckBox.class, c -> "Enable SSL Proxying".equals(c.getText())).setSelected(true);
			addLocation(proxying, "cancelled.example.test");
			return null;
		});
		closeWith(dialog, "Cancel");
		assertEquals(locations, config().getProxyConfiguration().getSSLLocations().getLocationPatterns().size());
	}

	@Test
	@Order(8)
	void rootCertificateSavedIntoAPickedFolder() throws Exception {
		// A new, empty folder, so the one file found in it afterwards is the saved certificate.
		File folder = Files.createDirectory(dir.resolve("picked")).toFile();
		// Help > SSL Proxying is a submenu, and its Save item is found in the popup by the start
		// of its text.
		JMenu ssl = (JMenu) GuiDriver.menuItem(frame, "Help", "SSL Proxying");
		JMenuItem save = onEdt(() -> find(ssl.getPopupMenu(), JMenuItem.class, i -> i.getText() != null && i.getText().startsWith("Save")));
		// Queued because the item opens the shared modal file chooser.
		java.awt.EventQueue.invokeLater(save::doClick);
		waitFor("the file chooser", () -> FileChooserFactory.getSharedChooser() != null && FileChooserFactory.getSharedChooser().isShowing());
		onEdt(() -> {
			JFileChooser chooser = FileChooserFactory.getSharedChooser();
			// Picks the first filter whose description starts with "Binary"; get() fails the test
			// if there is none.
			chooser.setFileFilter(Arrays.stream(chooser.getChoosableFileFilters()).filter(f -> f.getDescription().startsWith("Binary")).findFirst().get());
			return null;
		});
		approveChooser(folder);
		waitFor("the certificate in the folder", () -> folder.list().length == 1);
		File saved = folder.listFiles()[0];
		// The name must end in -certificate.cer, and the bytes must equal the root certificate's
		// encoded form.
		assertTrue(saved.getName().endsWith("-certificate.cer"), saved.getName());
		assertArrayEquals(CharlesContext.getInstance().getSSLManager().getRootCertificate().getEncoded(), Files.readAllBytes(saved.toPath()));
	}

	/**
	 * Returns any showing SettingsDialog other than owner; when more than one shows, the first in
	 * Window.getWindows order wins.
	 */
	static SettingsDialog editor(SettingsDialog owner) {
		for (Window window : Window.getWindows()) {
			if (window instanceof SettingsDialog && window != owner && window.isShowing()) {
				return (SettingsDialog) window;
			}
		}
		return null;
	}
}
