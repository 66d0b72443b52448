package com.xk72.charles.gui.transaction;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import com.renleto.TestProgram;
import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.session.list.NodeSelector;
import com.xk72.charles.gui.transaction.frames.ViewFrame;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.http.HttpFields;

/**
 * Helpers for the viewer tests: the program is started with its main window (the viewers need a
 * display; CI runs under xvfb-run), transactions are made here, and the frames of the window show
 * them.
 */
final class ViewerTestSupport {

	/** The frames take the session window only to select nodes from the charts. */
	static final NodeSelector SELECTOR = new NodeSelector() {
		@Override
		public boolean select(ModelNode node) {
			// Nothing is selected; the tests do not follow chart selections.
			return false;
		}

		@Override
		public void select(ModelNodeHit hit) {
		}
	};

	private ViewerTestSupport() {
	}

	/** Starts the program with its window in this JVM and waits for the main frame. */
	static void startWindow(Path dir, Consumer<CharlesConfiguration> settings) throws Exception {
		File config = TestProgram.writeConfig(dir, settings);
		// Starts the program in this JVM; the window appears later, so it is polled for below.
		com.xk72.charles.gui.Main.main(new String[] { "--config", config.getAbsolutePath() });
		waitFor(() -> CharlesFrame.getInstance() != null && CharlesFrame.getInstance().isShowing() ? Boolean.TRUE : null, "main window");
	}

	static HttpFields fields(boolean request, String firstLine, String... headers) throws Exception {
		// The first line and each header are joined with "\n". The boolean tells parse() whether
		// this is a request or a response head.
		StringBuilder text = new StringBuilder(firstLine).append('\n');
		for (String header : headers) {
			text.append(header).append('\n');
		}
		HttpFields fields = new HttpFields();
		fields.parse(text.toString(), request);
		return fields;
	}

	/** A finished transaction to 127.0.0.1; headers are "Name: value" lines. */
	static Transaction transaction(String method, String file, String[] requestHeaders, byte[] requestBody, String[] responseHeaders, byte[] responseBody) throws Exception {
		Transaction t = new Transaction();
		t.setProtocol("http");
		t.setHost("127.0.0.1");
		t.setPort(80);
		t.setMethod(method);
		t.setFile(file);
		t.setProtocolVersion("HTTP/1.1");
		// The request line is built from the method and file, so it always agrees with them. The
		// response is always "200 OK".
		t.setRequestHeader(fields(true, method + " " + file + " HTTP/1.1", requestHeaders));
		// A null body leaves the body unset, which is how a transaction with no body is made.
		if (requestBody != null) {
			t.setRequestBody(requestBody);
		}
		t.setResponseHeader(fields(false, "HTTP/1.1 200 OK", responseHeaders));
		if (responseBody != null) {
			t.setResponseBody(responseBody);
		}
		// Fixed times: a 250 ms transaction from 1000000 to 1000250.
		t.setStartTime(new java.util.Date(1000000));
		t.setEndTime(new java.util.Date(1000250));
		return t;
	}

	static Transaction response(String contentType, byte[] body, String... moreHeaders) throws Exception {
		// Content-Type comes first, then the extra headers in the order given. For example,
		// ("text/plain", gz, "Content-Encoding: gzip") gives two response headers.
		String[] headers = new String[moreHeaders.length + 1];
		headers[0] = "Content-Type: " + contentType;
		System.arraycopy(moreHeaders, 0, headers, 1, moreHeaders.length);
		// Always GET /r with no request body; only the response varies.
		return transaction("GET", "/r", new String[] { "Host: 127.0.0.1" }, null, headers, body);
	}

	static void edt(Runnable runnable) throws Exception {
		onEdt(() -> {
			runnable.run();
			return null;
		});
	}

	/**
	 * Runs on the event thread and waits at most 30 s, so an error dialog the program opens on the
	 * event thread fails the test instead of blocking the run.
	 */
	static <T> T onEdt(Callable<T> callable) throws Exception {
		FutureTask<T> task = new FutureTask<>(callable);
		// invokeLater rather than invokeAndWait, so the wait below can end with a
		// TimeoutException.
		SwingUtilities.invokeLater(task);
		try {
			return task.get(30, TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			// Unwrapped so that assertion failures and exceptions on the event thread surface as
			// themselves. Any other Throwable stays wrapped in the ExecutionException.
			if (e.getCause() instanceof Error) {
				throw (Error) e.getCause();
			}
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
	}

	/** Polls the supplier on the event thread until it gives a value. */
	static <T> T waitFor(Supplier<T> supplier, String what) throws Exception {
		// Each poll has its own 30 s limit in onEdt as well. The deadline is checked only after a
		// poll, so at least one poll always runs.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			// Evaluated on the event thread so the supplier may read Swing state. Null means not
			// yet.
			T value = onEdt(supplier::get);
			if (value != null) {
				return value;
			}
			if (System.currentTimeMillis() > end) {
				// fail() throws, which ends the loop.
				fail("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	/** Selects a top-level tab of a frame ("Request", "Response", "Chart", …). */
	static Component selectTab(JTabbedPane tabs, String title) throws Exception {
		return onEdt(() -> {
			// A missing title is reported with the titles that do exist.
			int index = tabs.indexOfTab(title);
			if (index < 0) {
				throw new AssertionError("no tab " + title + " in " + titles(tabs));
			}
			tabs.setSelectedIndex(index);
			return tabs.getComponentAt(index);
		});
	}

	/** The viewer tab groups under a component: the header group first, then the body group. */
	static List<JTabbedPane> viewerGroups(Component component) throws Exception {
		return onEdt(() -> {
			List<JTabbedPane> groups = new ArrayList<>();
			// collect() stops at each tab pane it finds, so tab panes nested inside a group are
			// not listed.
			collect(component, JTabbedPane.class, groups);
			return groups;
		});
	}

	static List<String> titles(JTabbedPane tabs) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			titles.add(tabs.getTitleAt(i));
		}
		return titles;
	}

	/**
	 * Selects a viewer tab as the user does and waits until the viewer shows a component of the
	 * given type.
	 */
	static <T extends Component> T viewer(JTabbedPane group, String title, Class<T> type) throws Exception {
		Component tab = selectTab(group, title);
		// The viewer's component may appear only after the tab is selected, so it is polled for.
		T found = waitFor(() -> find(tab, type), type.getSimpleName() + " in " + title);
		// Painted after it is found so a rendering error fails this test.
		paint(tab);
		return found;
	}

	/**
	 * One window hosts every opened frame in turn. It is only touched on the event thread.
	 */
	private static JFrame host;

	/**
	 * Creates a frame of the window, puts its tabs in a window as the session window does, and
	 * shows the value in it.
	 */
	static <F extends ViewFrame> F open(Supplier<F> create, Object value) throws Exception {
		return onEdt(() -> {
			F frame = create.get();
			if (host == null) {
				host = new JFrame("viewers");
				host.setSize(1000, 700);
			}
			// Removes the previous frame's component, so only the newest frame is on screen.
			host.getContentPane().removeAll();
			host.getContentPane().add(frame.getComponent());
			host.setVisible(true);
			// The frame is laid out in a visible window before it is given the value.
			host.validate();
			frame.show(value);
			return frame;
		});
	}

	/** Lays out and paints a component in its window, so painting errors fail the test. */
	static void paint(Component component) throws Exception {
		edt(() -> {
			SwingUtilities.getWindowAncestor(component).validate();
			// At least 1×1, because BufferedImage rejects a zero width or height, as a component
			// that was never laid out has.
			BufferedImage image = new BufferedImage(Math.max(1, component.getWidth()), Math.max(1, component.getHeight()), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			try {
				component.paint(g);
			} finally {
				g.dispose();
			}
		});
	}

	static <T extends Component> T find(Component root, Class<T> type) {
		List<T> found = new ArrayList<>();
		collect(root, type, found);
		// The first match in depth-first order, or null, which waitFor treats as not yet.
		return found.isEmpty() ? null : found.get(0);
	}

	static <T extends Component> void collect(Component component, Class<T> type, List<T> found) {
		// A hidden component is not added, but its children are still searched. A matched tab pane
		// is not searched further.
		if (type.isInstance(component) && component.isVisible()) {
			found.add(type.cast(component));
			if (component instanceof JTabbedPane) {
				return;
			}
		}
		if (component instanceof JTabbedPane) {
			// only the selected tab is on screen
			Component selected = ((JTabbedPane) component).getSelectedComponent();
			if (selected != null) {
				collect(selected, type, found);
			}
		} else if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				collect(child, type, found);
			}
		}
	}

	/** The rows of a table as "cell | cell | …", tree-table rows by the tree's own label. */
	static List<String> rows(JTable table) throws Exception {
		return onEdt(() -> {
			List<String> rows = new ArrayList<>();
			for (int r = 0; r < table.getRowCount(); r++) {
				StringBuilder row = new StringBuilder();
				for (int c = 0; c < table.getColumnCount(); c++) {
					if (c > 0) {
						row.append(" | ");
					}
					// Column 0 of a tree table is the tree itself, so its text is taken from the
					// tree's renderer to match what is shown.
					if (c == 0 && table instanceof JTreeTable) {
						row.append(label(((JTreeTable) table).getTree(), r));
					} else {
						// A null cell is appended as "null".
						row.append(table.getValueAt(r, c));
					}
				}
				rows.add(row.toString());
			}
			return rows;
		});
	}

	/** The text a tree shows for a row, through its renderer. */
	static String label(JTree tree, int row) {
		TreePath path = tree.getPathForRow(row);
		Object value = path.getLastPathComponent();
		// Rendered as neither selected nor focused.
		Component c = tree.getCellRenderer().getTreeCellRendererComponent(tree, value, false, tree.isExpanded(path), tree.getModel().isLeaf(value), row, false);
		return c instanceof JLabel ? ((JLabel) c).getText() : tree.convertValueToText(value, false, false, false, row, false);
	}

	/** Expands every row, including the rows that expanding uncovers. */
	static void expandAll(JTree tree) throws Exception {
		edt(() -> {
			// getRowCount() is read again on every pass, so the loop also reaches the rows each
			// expansion adds.
			for (int r = 0; r < tree.getRowCount(); r++) {
				tree.expandRow(r);
			}
		});
	}
}
