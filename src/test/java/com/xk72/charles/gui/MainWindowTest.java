/*
 * Starts the full GUI once in a temporary directory, with a local origin server, and drives it
 * through its menus in five ordered tests that share the static frame, session and origin. The
 * first test checks the menu bar and that the selected session window is the one the proxy records
 * into. The second sends requests through the proxy and reads them back from the Structure tree
 * and the Sequence table using the helpers at the end of the class. The third saves that session
 * and reopens it, so it needs the requests the second recorded. The last two use the Find dialog
 * and the DNS settings dialog.
 */
package com.xk72.charles.gui;

import static com.xk72.charles.gui.GuiDriver.approveChooser;
import static com.xk72.charles.gui.GuiDriver.button;
import static com.xk72.charles.gui.GuiDriver.clickMenuItem;
import static com.xk72.charles.gui.GuiDriver.find;
import static com.xk72.charles.gui.GuiDriver.onEdt;
import static com.xk72.charles.gui.GuiDriver.visibleWindow;
import static com.xk72.charles.gui.GuiDriver.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JMenuBar;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.tree.TreeModel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.renleto.CharlesContext;
import com.renleto.CharlesGUIFileManager;
import com.renleto.TestProgram;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.gui.find.AdvancedFindDialog;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.gui.settings.SettingsDialog;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;

/**
 * The main window as a user starts it (gui.Main with a config file, under a display), driven
 * through its own menus and actions: it opens with its menus, records a request made through the
 * proxy into both session views, saves and re-opens the session through the File menu's actions,
 * and finds a text in a recorded body; a settings dialog of the window applies a changed value on
 * OK, and Cancel keeps the old one.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainWindowTest {

	/**
	 * Temporary directory handed to GuiDriver.start; it holds charles.config, which test 5 reads
	 * back, and the session file that test 3 saves.
	 */
	static Path dir;
	/**
	 * Origin server created with the body text that test 2 asserts and that test 4 searches for
	 * ("needle").
	 */
	static HttpServer origin;
	static CharlesFrame frame;
	/**
	 * The session window selected right after start. Test 3 opens a second session window, so
	 * later tests bring this one back to the front before using a menu.
	 */
	static SessionFrame session;

	@BeforeAll
	static void start() throws Exception {
		dir = Files.createTempDirectory("mainwindow");
		origin = TestProgram.origin("the needle in the body");
		frame = GuiDriver.start(dir, null);
		// The cast expects the main window to start with a session window selected; this object is
		// compared by identity with the proxy's recording session in test 1.
		session = (SessionFrame) onEdt(() -> frame.getSelectedFrame());
	}

	@AfterAll
	static void stop() {
		// Only the origin needs stopping here; the null check covers a start() that failed before
		// the origin was created.
		if (origin != null) {
			origin.stop(0);
		}
	}

	@Test
	@Order(1)
	void opensWithMenusToolbarAndARecordingSession() throws Exception {
		// Titles are read on the event dispatch thread in menu-bar order, so the list comparison
		// below checks the order of the menus as well as their names.
		List<String> menus = onEdt(() -> {
			JMenuBar bar = frame.getJMenuBar();
			List<String> names = new ArrayList<>();
			for (int i = 0; i < bar.getMenuCount(); i++) {
				names.add(bar.getMenu(i).getText());
			}
			return names;
		});
		assertEquals(List.of("File", "Edit", "View", "Proxy", "Tools", "Window", "Help"), menus);
		// Any toolbar with at least one component is accepted; an empty toolbar would not count as
		// shown.
		assertNotNull(find(frame, JToolBar.class, t -> t.getComponentCount() > 0));
		// Compared with == so the proxy has to record into the very session object behind the
		// selected window, not into an equal copy.
		assertTrue(onEdt(() -> CharlesContext.getInstance().getProxyManager().getRecordingSession() == session.getSession()));
	}

	@Test
	@Order(2)
	void recordsARequestIntoStructureAndSequence() throws Exception {
		// The origin listens on a port chosen at run time, so the URL is built from its bound
		// address; the path gives the host a folder named "recorded".
		String url = "http://127.0.0.1:" + origin.getAddress().getPort() + "/recorded/page.txt";
		assertEquals("the needle in the body", GuiDriver.get(url));
		// Root children of the Structure tree are labelled with scheme, host and port, and
		// treeHasNode compares the node label with that exact string.
		waitFor("the host in the Structure tree", () -> treeHasNode(session, "http://127.0.0.1:" + origin.getAddress().getPort()));
		waitFor("the request in the Sequence table", () -> sequenceUrls(session).contains(url));

		// Later requests go under the host in the order they came, after its folders.
		String host = "http://127.0.0.1:" + origin.getAddress().getPort();
		// After the first request the host holds only the folder made from /recorded/page.txt.
		assertEquals(List.of("recorded"), onEdt(() -> hostChildren(session, host)));
		// Each request is awaited in the Sequence table before the next is sent, which fixes the
		// order in which they reach the session.
		for (String path : List.of("/second.txt", "/third.txt", "/later/page.txt")) {
			GuiDriver.get(host + path);
			waitFor("the request in the Sequence table", () -> sequenceUrls(session).contains(host + path));
		}
		// Worked order: /second.txt and /third.txt arrive before /later/page.txt, yet the folder
		// "later" comes right after "recorded" and the two files follow both folders. Folders come
		// first, files keep their arrival order, and files are labelled with their full URL.
		assertEquals(List.of("recorded", "later", host + "/second.txt", host + "/third.txt"), onEdt(() -> hostChildren(session, host)));
	}

	@Test
	@Order(3)
	void savesAndOpensTheSessionThroughTheFileMenu() throws Exception {
		// Needs at least one row in the Sequence table; the list captured next is what the
		// reopened session must match.
		waitFor("a recorded transaction", () -> !sequenceUrls(session).isEmpty());
		List<String> recorded = sequenceUrls(session);
		File file = dir.resolve("saved.chls").toFile();

		// Makes the recording session the selected frame, so the session that gets saved is the
		// one the expected list was read from.
		onEdt(() -> {
			frame.bringToFront(session);
			return null;
		});
		// clickMenuItem fires the File menu item bound to saveAsAction; that action opens a file
		// chooser, which approveChooser answers with the target file.
		clickMenuItem(frame, "File", frame.getActionSwitchboard().saveAsAction);
		approveChooser(file);
		// Writing the file can finish after the chooser has closed, so its length is polled until
		// it is non-zero.
		waitFor("the saved file", () -> file.length() > 0);

		// The Open action belongs to the GUI file manager reached through the context; the cast
		// requires that manager to be the GUI one.
		CharlesGUIFileManager fileManager = (CharlesGUIFileManager) CharlesContext.getInstance().getFileManager();
		clickMenuItem(frame, "File", fileManager.openAction);
		approveChooser(file);
		// The reopened file shows up as a new selected SessionFrame, distinct from the recording
		// session.
		waitFor("the opened session", () -> frame.getSelectedFrame() instanceof SessionFrame && frame.getSelectedFrame() != session);
		SessionFrame opened = (SessionFrame) onEdt(() -> frame.getSelectedFrame());
		assertEquals(file, opened.getFile());
		// Same URLs in the same Sequence order as were recorded before saving.
		waitFor("the same transactions", () -> sequenceUrls(opened).equals(recorded));
		String host = "http://127.0.0.1:" + origin.getAddress().getPort();
		// The tree order survives the save and reopen: the folders still come before the files.
		waitFor("the host's folders first", () -> hostChildren(opened, host).equals(List.of("recorded", "later", host + "/second.txt", host + "/third.txt")));
	}

	@Test
	@Order(4)
	void findsATextInARecordedBody() throws Exception {
		// Test 3 left the reopened session selected; this switches back to the recording session
		// before Find is used.
		onEdt(() -> {
			frame.bringToFront(session);
			return null;
		});
		clickMenuItem(frame, "Edit", frame.getActionSwitchboard().findAction);
		waitFor("the find dialog", () -> visibleWindow(AdvancedFindDialog.class) != null);
		AdvancedFindDialog dialog = visibleWindow(AdvancedFindDialog.class);
		onEdt(() -> {
			// The editable combo box is the search-text entry, and selecting an item sets its
			// text.
			find(dialog, JComboBox.class, c -> c.isEditable()).setSelectedItem("needle");
			button(dialog, "Find").doClick();
			return null;
		});
		// The first JTree in the dialog holds the results, and it is polled until its root has a
		// child, meaning at least one match was found in the recorded body.
		JTree hits = onEdt(() -> find(dialog, JTree.class, t -> true));
		waitFor("a hit in the response body", () -> {
			TreeModel model = hits.getModel();
			return model.getChildCount(model.getRoot()) > 0;
		});
	}

	@Test
	@Order(5)
	void settingsDialogAppliesOnOkAndKeepsTheOldValueOnCancel() throws Exception {
		// The starting value is read first so the test works whichever way the setting starts.
		boolean before = CharlesContext.getInstance().getConfiguration().getDNSConfiguration().isPreferIPv6addresses();

		clickMenuItem(frame, "Proxy", frame.dnsSettingsAction);
		waitFor("the DNS settings", () -> visibleWindow(SettingsDialog.class) != null);
		onEdt(() -> {
			SettingsDialog dialog = visibleWindow(SettingsDialog.class);
			// The first check box in the DNS dialog is taken as the IPv6 preference, and clicking
			// it flips the preference.
			find(dialog, JCheckBox.class, c -> true).doClick();
			button(dialog, "OK").doClick();
			return null;
		});
		waitFor("the dialog to close", () -> visibleWindow(SettingsDialog.class) == null);
		assertEquals(!before, CharlesContext.getInstance().getConfiguration().getDNSConfiguration().isPreferIPv6addresses());
		// OK also writes the file; for example, when before is false, the saved XML must hold
		// <preferIPv6addresses>true</preferIPv6addresses>.
		assertTrue(TestProgram.read(dir.resolve("charles.config")).contains("<preferIPv6addresses>" + !before + "</preferIPv6addresses>"));

		clickMenuItem(frame, "Proxy", frame.dnsSettingsAction);
		waitFor("the DNS settings", () -> visibleWindow(SettingsDialog.class) != null);
		onEdt(() -> {
			SettingsDialog dialog = visibleWindow(SettingsDialog.class);
			JCheckBox box = find(dialog, JCheckBox.class, c -> true);
			// The reopened dialog shows the value that was applied on OK.
			assertEquals(!before, box.isSelected());
			box.doClick();
			button(dialog, "Cancel").doClick();
			return null;
		});
		waitFor("the dialog to close", () -> visibleWindow(SettingsDialog.class) == null);
		// The check box was flipped back before Cancel, yet the value stays !before, so Cancel
		// discarded the change.
		assertEquals(!before, CharlesContext.getInstance().getConfiguration().getDNSConfiguration().isPreferIPv6addresses());
	}

	/**
	 * Looks only one level below the root of the first showing JTree. It returns false while no
	 * tree shows yet, so waitFor keeps polling instead of failing.
	 */
	static boolean treeHasNode(SessionFrame frame, String text) {
		JTree tree = find(frame, JTree.class, Component::isShowing);
		if (tree == null) {
			return false;
		}
		TreeModel model = tree.getModel();
		for (int i = 0; i < model.getChildCount(model.getRoot()); i++) {
			if (text.equals(String.valueOf(model.getChild(model.getRoot(), i)))) {
				return true;
			}
		}
		return false;
	}

	/** The labels of the host's children in the frame's Structure tree, in order. */
	static List<String> hostChildren(SessionFrame frame, String host) {
		// Unlike treeHasNode, this needs a showing tree, and a null from find ends in a
		// NullPointerException. Only root children whose label equals host contribute, because the
		// inner loop condition is false for every other node.
		TreeModel model = find(frame, JTree.class, Component::isShowing).getModel();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < model.getChildCount(model.getRoot()); i++) {
			Object node = model.getChild(model.getRoot(), i);
			for (int j = 0; host.equals(String.valueOf(node)) && j < model.getChildCount(node); j++) {
				names.add(String.valueOf(model.getChild(node, j)));
			}
		}
		return names;
	}

	/** The URLs of the transactions in the frame's Sequence table, in order. */
	static List<String> sequenceUrls(SessionFrame frame) {
		// The first JTable in the frame is taken as the Sequence table; when there is none, the
		// loop does not run and the list is empty.
		JTable table = find(frame, JTable.class, t -> true);
		List<String> urls = new ArrayList<>();
		for (int row = 0; table != null && row < table.getRowCount(); row++) {
			// The view row is converted to its model row so that sorting does not change which
			// node is read; column -1 is asked for the row's node, which is then tested as a
			// Transaction or a ModelNode.
			Object node = table.getModel().getValueAt(table.convertRowIndexToModel(row), -1);
			if (node instanceof Transaction) {
				// Transactions are listed by their full URL, and other model nodes by their string
				// label.
				urls.add(((Transaction) node).toURL().toString());
			} else if (node instanceof ModelNode) {
				urls.add(node.toString());
			}
		}
		return urls;
	}
}
