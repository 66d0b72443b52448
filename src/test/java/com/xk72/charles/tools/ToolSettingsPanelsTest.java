/*
 * Starts the GUI program in this JVM with a config that sets up the proxy tools and Auto Save,
 * then waits for a visible frame and a tool list. Every tool that is a SettingsPanelTool with a
 * settings panel is checked the same way: its configuration is serialized to XML and its active
 * state is saved. Its action is then fired on the event thread, OK is clicked in the dialog titled
 * after it, and both values are compared once the dialog has closed. The helpers search the open
 * AWT windows and the component tree, and they poll with a 60-second limit.
 */
package com.xk72.charles.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.renleto.CharlesContext;
import com.renleto.TestProgram;
import com.xk72.charles.export.HarExporter;
import com.xk72.charles.gui.settings.SettingsDialog;
import com.xk72.charles.tools.lib.CharlesTool;
import com.xk72.charles.tools.lib.SettingsPanelTool;
import com.xk72.util.XmlUtils;

/**
 * Each tool's settings dialog, opened from the window's Tools menu action, shows the tool's
 * configuration and OK stores it back unchanged with the tool still in the same state.
 */
class ToolSettingsPanelsTest {

	/**
	 * Static and shared by the class; it holds the written config and the folders that the config
	 * points to.
	 */
	@TempDir
	static Path dir;

	@Test
	void everyToolSettingsDialogKeepsItsConfiguration() throws Exception {
		// Created before the config is written; the autosave folder is Auto Save's save path.
		Files.createDirectories(dir.resolve("local"));
		Files.createDirectories(dir.resolve("mirror"));
		Files.createDirectories(dir.resolve("autosave"));
		int port = TestProgram.freePort();
		File config = TestProgram.writeConfig(dir, configuration -> {
			// Passes port and the six ports after it to the shared proxy-tools setup.
			ProxyToolsTest.configure(configuration, dir, port, port + 1, port + 2, port + 3, port + 4, port + 5, port + 6);
			AutoSaveTool.AutoSaveConfiguration autoSave = new AutoSaveTool.AutoSaveConfiguration();
			autoSave.setEnableOnStartup(true);
			autoSave.setSavePath(dir.resolve("autosave").toString());
			autoSave.setSavePeriod(7);
			autoSave.setStartOnMultiple(true);
			autoSave.setExporter(HarExporter.class.getName());
			configuration.getToolConfiguration().createConfig(
					ResourceBundle.getBundle("com.xk72.charles.strings").getString("tools.AutoSave.name"), autoSave);
		});
		// Runs the GUI entry point in this JVM, so the dialogs become real windows that the
		// helpers below can find.
		com.xk72.charles.gui.Main.main(new String[] { "--config", config.getAbsolutePath() });
		waitFor(() -> visibleWindows(Frame.class, null).size() > 0 && CharlesContext.getInstance().getAllTools() != null);

		List<String> checked = new ArrayList<>();
		for (CharlesTool tool : CharlesContext.getInstance().getAllTools()) {
			// Tools without a settings panel are skipped and do not count toward the total checked
			// at the end.
			if (!(tool instanceof SettingsPanelTool) || !((SettingsPanelTool) tool).hasSettingsPanel()) {
				continue;
			}
			// The configuration is serialized to a string so that the comparison after OK is by
			// content, not by object identity.
			String before = XmlUtils.serialize(((SettingsPanelTool) tool).getConfiguration());
			boolean active = tool.isActive();
			// The action runs on the event thread through invokeLater, so a modal dialog cannot
			// block the test thread.
			SwingUtilities.invokeLater(() -> ((SettingsPanelTool) tool).getAction().actionPerformed(new ActionEvent(this, 0, "")));
			// A tool named "X" opens a dialog titled "X Settings"; exactly one visible dialog with
			// that title must appear.
			String title = tool.getName() + " Settings";
			waitFor(() -> visibleWindows(SettingsDialog.class, title).size() == 1);
			SettingsDialog dialog = visibleWindows(SettingsDialog.class, title).get(0);
			// invokeLater: an error dialog opened by OK then fails the wait below instead of hanging
			SwingUtilities.invokeLater(() -> button(dialog, "OK").doClick());
			// The dialog closing means OK was accepted; if it stays open, the wait fails after 60
			// seconds.
			waitFor(() -> !dialog.isVisible());
			assertEquals(before, XmlUtils.serialize(((SettingsPanelTool) tool).getConfiguration()), tool.getName());
			assertEquals(active, tool.isActive(), tool.getName());
			checked.add(tool.getName());
		}
		// The number of tools expected to have a settings panel; a tool gaining or losing a panel
		// changes this count.
		assertEquals(15, checked.size(), checked.toString());
	}

	/**
	 * A null title matches any visible window of the given type; a non-null title is read through
	 * a cast to Dialog, so it may be given only for dialog types.
	 */
	static <W extends Window> List<W> visibleWindows(Class<W> type, String title) {
		List<W> list = new ArrayList<>();
		for (Window w : Window.getWindows()) {
			if (type.isInstance(w) && w.isVisible() && (title == null || title.equals(((java.awt.Dialog) w).getTitle()))) {
				list.add(type.cast(w));
			}
		}
		return list;
	}

	/**
	 * Searches depth-first in component order and returns the first button whose text matches
	 * exactly, or null if no button matches.
	 */
	static AbstractButton button(Container container, String text) {
		for (Component c : container.getComponents()) {
			if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
				return (AbstractButton) c;
			}
			if (c instanceof Container) {
				AbstractButton b = button((Container) c, text);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	/**
	 * Checks the condition before any sleep and then every 100 ms, failing with "timed out" after
	 * 60 seconds.
	 */
	static void waitFor(ProxyToolsTest.Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.test()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(100);
		}
	}
}
