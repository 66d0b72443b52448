/*
 * Drives three GUI library pieces directly, without the running program: a tree table built from a
 * node model, the location list table placed into a panel, and the extension filter used by file
 * choosers. The tree-table test reads cells through the table while expanding, collapsing and
 * selecting through the tree, so both views must stay in step. The locations test presses the
 * panel's Add and Remove buttons and edits cells, then checks the backing rule list after each
 * step. button and findButton are the shared depth-first lookup that finds those buttons by their
 * text.
 */
package com.xk72.charles.gui.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.DefaultCellEditor;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.xk72.charles.gui.lib.treetable.DefaultTreeTableModel;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.lib.CompositeFileFilter;
import com.xk72.charles.lib.DefaultLocationMatch;
import com.xk72.net.Location;
import com.xk72.net.LocationRule;

/**
 * The GUI library that the windows and settings panels stand on: the tree table, the editable
 * location list, and the file filter of the choosers.
 */
class GuiLibraryTest {

	/**
	 * JUnit supplies a new temporary directory for each test; only the filter test uses it, to
	 * create a real directory.
	 */
	@TempDir
	Path dir;

	@Test
	void treeTableShowsAndExpandsRowsAndSharesItsSelectionWithTheTree() {
		DefaultTreeTableNode root = new DefaultTreeTableNode("root");
		DefaultTreeTableNode timing = new DefaultTreeTableNode("Timing", "12 ms");
		// The array form gives one value per column after the name, so "1 KB" lands in column 1
		// and "gzip" in column 2.
		DefaultTreeTableNode size = new DefaultTreeTableNode("Size", new Object[] { "1 KB", "gzip" });
		timing.add(new DefaultTreeTableNode("Latency", "3 ms"));
		timing.add(new DefaultTreeTableNode("Speed", "9 KB/s"));
		root.add(timing);
		root.add(size);
		DefaultTreeTableModel model = new DefaultTreeTableModel(root);
		model.addColumn("Name");
		model.addColumn("Value");
		model.addColumn("Encoding");

		JTreeTable table = new JTreeTable(model);
		// Hiding the root leaves only its two children as rows, which is why the count below is 2
		// and not 3.
		table.getTree().setRootVisible(false);
		assertEquals(3, table.getColumnCount());
		assertEquals(2, table.getRowCount());
		assertEquals("Timing", table.getValueAt(0, 0));
		assertEquals("12 ms", table.getValueAt(0, 1));
		assertEquals("gzip", table.getValueAt(1, 2));

		table.getTree().expandRow(0);
		// Expanding Timing inserts its two children after it, giving Timing, Latency, Speed, Size,
		// so Size moves from row 1 to row 3.
		assertEquals(4, table.getRowCount());
		assertEquals("Latency", table.getValueAt(1, 0));
		assertEquals("9 KB/s", table.getValueAt(2, 1));
		assertSame(size, table.nodeForRow(3));

		// selecting a table row selects the tree path, and the other way round
		table.setRowSelectionInterval(2, 2);
		assertEquals("Speed", String.valueOf(table.getTree().getSelectionPath().getLastPathComponent()));
		// The path is built from the same node objects the model holds, root then size, so the
		// tree can resolve it to row 3.
		table.getTree().setSelectionPath(new TreePath(new Object[] { root, size }));
		assertEquals(3, table.getSelectedRow());

		table.getTree().collapseRow(0);
		assertEquals(2, table.getRowCount());
		assertEquals("Size", table.getValueAt(1, 0));
	}

	@Test
	void locationsTableAddsEditsAndRemovesRules() {
		// the table set-up starts the syntax kit, which needs a display
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		List<LocationRule> rules = new ArrayList<>();
		rules.add(new DefaultLocationMatch(new Location("https", "example.com", "443", null, null)));
		// HOST_PORT mode yields an enabled column followed by Host and Port, which are the three
		// columns checked below.
		LocationsTableHelper helper = new LocationsTableHelper(rules, LocationsTableHelper.Mode.HOST_PORT);
		JPanel panel = new JPanel(new MigLayout());
		helper.addTo(panel);
		JTable table = helper.getTable();

		assertEquals(3, table.getColumnCount());
		assertEquals("Host", table.getColumnName(1));
		assertEquals("Port", table.getColumnName(2));
		assertEquals("example.com", table.getValueAt(0, 1));
		assertEquals(Boolean.TRUE, table.getValueAt(0, 0));

		// Add appends a rule and starts editing its host
		button(panel, "Add").doClick();
		assertEquals(2, rules.size());
		assertTrue(table.isEditing());
		assertEquals(1, table.getEditingColumn());
		((JTextComponent) ((DefaultCellEditor) table.getCellEditor()).getComponent()).setText(" *.test.local ");
		table.getCellEditor().stopCellEditing();
		assertEquals("*.test.local", rules.get(1).getLocation().getHost());

		// a part cleared to blank is stored as null, which matches any value
		table.setValueAt("", 0, 2);
		assertNull(rules.get(0).getLocation().getPort());
		table.setValueAt(Boolean.FALSE, 0, 0);
		assertFalse(rules.get(0).isEnabled());

		// Remove acts on the selected row, so selecting row 0 removes the original rule and leaves
		// the added one at index 0.
		table.setRowSelectionInterval(0, 0);
		AbstractButton remove = button(panel, "Remove");
		assertTrue(remove.isEnabled());
		remove.doClick();
		assertEquals(1, rules.size());
		assertEquals("*.test.local", rules.get(0).getLocation().getHost());
	}

	@Test
	void fileFilterAcceptsByExtensionWhateverTheCase() throws Exception {
		CompositeFileFilter filter = new CompositeFileFilter("CHLS", "Session File");
		filter.addExtension("har");
		assertTrue(filter.accept(new File("saved.chls")));
		assertTrue(filter.accept(new File("SAVED.Chls")));
		assertTrue(filter.accept(new File("trace.HAR")));
		// Only the last extension counts, so "saved.chls.txt" is rejected; "chls" has no dot and
		// so has no extension at all.
		assertFalse(filter.accept(new File("saved.chls.txt")));
		assertFalse(filter.accept(new File("chls")));
		// folders stay visible so the chooser can be navigated
		assertTrue(filter.accept(Files.createDirectory(dir.resolve("folder.txt")).toFile()));

		// The extensions appear lower-cased and in the order they were added, the constructor's
		// first, even though "CHLS" was given in capitals.
		assertEquals("Session File (*.chls, *.har)", filter.getDescription());
		filter.setIncludeExtensionsInDescription(false);
		assertEquals("Session File", filter.getDescription());
	}

	/**
	 * Fails the test naming the missing text, instead of passing null on to a doClick that would
	 * throw without saying which button was missing.
	 */
	static AbstractButton button(Container container, String text) {
		AbstractButton found = findButton(container, text);
		if (found == null) {
			throw new AssertionError("no button " + text);
		}
		return found;
	}

	/**
	 * Depth-first search that checks each component before its children and returns the first
	 * button whose text matches exactly, or null; buttons are Containers too, so the search also
	 * descends into them.
	 */
	static AbstractButton findButton(Container container, String text) {
		for (Component c : container.getComponents()) {
			if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
				return (AbstractButton) c;
			}
			if (c instanceof Container) {
				AbstractButton found = findButton((Container) c, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
