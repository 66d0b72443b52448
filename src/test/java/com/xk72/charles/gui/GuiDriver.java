/*
 * Starts the window program inside the test JVM and drives it through Swing: it finds and clicks
 * menu items, approves file choosers and searches the component tree, reading the tree on the
 * event thread through onEdt. waitFor polls a condition there until it holds or TIMEOUT passes.
 * The get methods send HTTP requests through the program's proxy port, so tests can make traffic
 * for it to record.
 */
package com.xk72.charles.gui;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;

import com.renleto.CharlesContext;
import com.renleto.TestProgram;
import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.gui.session.SessionFrame;

/**
 * Test support for the window tests: starts gui.Main as a user does (a config file, a display),
 * then drives the window through its menus on the event thread and waits for conditions.
 */
public final class GuiDriver {

	static final long TIMEOUT = 60_000;

	private GuiDriver() {
	}

	/** Starts the window program with the config written into dir; returns its frame once a session shows. */
	public static CharlesFrame start(Path dir, Consumer<CharlesConfiguration> settings) throws Exception {
		// Without a display the test is skipped, not failed.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		File config = TestProgram.writeConfig(dir, c -> {
			// Update checks are turned off before the caller's settings run, so the caller can
			// still override this.
			c.getStartupConfiguration().setCheckUpdates(false);
			if (settings != null) {
				settings.accept(c);
			}
		});
		// Runs in this JVM, so the CharlesFrame and CharlesContext instances are the ones the test
		// reads.
		Main.main(new String[] { "--config", config.getAbsolutePath() });
		// Returns only once the frame shows and its selected inner frame is a SessionFrame.
		waitFor("the main window with a session", () -> CharlesFrame.getInstance() != null && CharlesFrame.getInstance().isShowing()
				&& CharlesFrame.getInstance().getSelectedFrame() instanceof SessionFrame);
		return CharlesFrame.getInstance();
	}

	/** A GET through the program's HTTP proxy port; returns the body. */
	static String get(String url) throws Exception {
		// The port is read from the running program, since writeConfig asks for a dynamic HTTP
		// port.
		return get(CharlesContext.getInstance().getProxyManager().getHttpPort(), url);
	}

	static String get(int proxyPort, String url) throws Exception {
		HttpClient client = HttpClient.newBuilder().proxy(ProxySelector.of(new InetSocketAddress("127.0.0.1", proxyPort))).connectTimeout(Duration.ofSeconds(30)).build();
		HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(60)).build();
		// HttpClient returns the body for any status code and throws only on I/O failure or
		// timeout.
		return client.send(request, HttpResponse.BodyHandlers.ofString()).body();
	}

	/** The item of the named menu that carries the action, or whose text starts with the given text. */
	static JMenuItem menuItem(CharlesFrame frame, String menu, Object actionOrText) throws Exception {
		JMenuItem item = onEdt(() -> {
			JMenuBar bar = frame.getJMenuBar();
			for (int i = 0; i < bar.getMenuCount(); i++) {
				JMenu m = bar.getMenu(i);
				if (!menu.equals(m.getText())) {
					continue;
				}
				// menus that are built when they open
				m.setSelected(true);
				m.setSelected(false);
				for (int j = 0; j < m.getItemCount(); j++) {
					JMenuItem candidate = m.getItem(j);
					// An action is matched by identity and a String by a prefix of the item's
					// text; the first match in menu order wins.
					if (candidate != null && (candidate.getAction() == actionOrText
							|| actionOrText instanceof String && candidate.getText() != null && candidate.getText().startsWith((String) actionOrText))) {
						return candidate;
					}
				}
			}
			return null;
		});
		// Names the missing item by its action's NAME, or by the text that was given.
		assertNotNull(item, menu + " menu item " + (actionOrText instanceof Action ? ((Action) actionOrText).getValue(Action.NAME) : actionOrText));
		return item;
	}

	/** Clicks the menu item later on the event thread (it may open a modal dialog). */
	public static void clickMenuItem(CharlesFrame frame, String menu, Object actionOrText) throws Exception {
		JMenuItem item = menuItem(frame, menu, actionOrText);
		assertTrue(onEdt(item::isEnabled), item.getText() + " enabled");
		// Uses invokeLater, not invokeAndWait, because a click that opens a modal dialog would
		// block the test thread until the dialog closed.
		SwingUtilities.invokeLater(item::doClick);
	}

	/** Waits for the shared file chooser's dialog, selects the file in it and approves. */
	static void approveChooser(File file) throws Exception {
		// Any showing window that holds a chooser counts, whichever comes first in
		// Window.getWindows.
		waitFor("the file chooser", () -> showingChooser() != null);
		onEdt(() -> {
			JFileChooser chooser = showingChooser();
			chooser.setSelectedFile(file);
			// With multi-selection on, the selected-files list is set too, so the approved
			// selection holds just this file.
			if (chooser.isMultiSelectionEnabled()) {
				chooser.setSelectedFiles(new File[] { file });
			}
			chooser.approveSelection();
			return null;
		});
	}

	/**
	 * Walks each showing window's components; callers run it on the event thread through onEdt.
	 */
	private static JFileChooser showingChooser() {
		for (Window window : Window.getWindows()) {
			JFileChooser chooser = window.isShowing() ? find(window, JFileChooser.class, c -> true) : null;
			if (chooser != null) {
				return chooser;
			}
		}
		return null;
	}

	public static <T extends Window> T visibleWindow(Class<T> type) {
		for (Window window : Window.getWindows()) {
			if (type.isInstance(window) && window.isShowing()) {
				return type.cast(window);
			}
		}
		return null;
	}

	static AbstractButton button(Container container, String text) {
		AbstractButton button = find(container, AbstractButton.class, b -> b.getText() != null && b.getText().startsWith(text));
		assertNotNull(button, "button " + text);
		return button;
	}

	/**
	 * Searches depth first: a component is tested before its children, and the first match in
	 * component order is returned, or null.
	 */
	public static <T extends Component> T find(Container container, Class<T> type, Predicate<T> test) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c) && test.test(type.cast(c))) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T found = find((Container) c, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static <T> T onEdt(Callable<T> task) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Throwable> failure = new AtomicReference<>();
		// invokeAndWait throws an Error when called on the event thread itself, so onEdt must be
		// called from another thread, such as the test thread.
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(task.call());
			} catch (Throwable t) {
				failure.set(t);
			}
		});
		// Errors such as failed assertions are rethrown unchanged on the caller's thread; any
		// other throwable is cast to Exception and rethrown.
		if (failure.get() instanceof Error) {
			throw (Error) failure.get();
		} else if (failure.get() != null) {
			throw (Exception) failure.get();
		}
		return result.get();
	}

	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT;
		// A null or false result counts as not yet; the condition is checked on the event thread
		// about every 100 ms.
		while (!Boolean.TRUE.equals(onEdt(condition))) {
			if (System.currentTimeMillis() > end) {
				// On timeout, the error lists each showing window's class and the message of any
				// option pane in it, which reveals a dialog blocking progress.
				StringBuilder windows = new StringBuilder();
				for (Window window : Window.getWindows()) {
					if (window.isShowing()) {
						windows.append(' ').append(window.getClass().getSimpleName());
						JOptionPane message = find(window, JOptionPane.class, p -> true);
						if (message != null) {
							windows.append(" \"").append(message.getMessage()).append('"');
						}
					}
				}
				throw new AssertionError("timed out waiting for " + what + "; showing:" + windows);
			}
			Thread.sleep(100);
		}
	}
}
