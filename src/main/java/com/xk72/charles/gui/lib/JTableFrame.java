/*
 * Builds its table once, in the constructor, through the subclass's makeTable, and wraps it in a
 * borderless scroll pane at the centre of the panel. That same table takes the initial focus and
 * is what saveToFile writes. It writes a header line of column names, then one line per row, in
 * UTF-8.
 */
package com.xk72.charles.gui.lib;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * A content frame that shows one table, made by the subclass, in a scroll pane. Saving writes the
 * rows as shown, tab separated.
 */
public abstract class JTableFrame extends SavableJPanel {
	private final JTable table;

	public JTableFrame(String title) {
		super(title);
		// makeTable runs inside this constructor, before the subclass constructor body, so the
		// subclass's own fields are not yet set when it builds the table.
		table = makeTable();
		JScrollPane scrollPane = new JScrollPane(table);
		UIUtils.removeScrollBorder(scrollPane);
		add(scrollPane, BorderLayout.CENTER);
	}

	protected abstract JTable makeTable();

	public JTable getTable() {
		return table;
	}

	@Override
	public Component getInitialFocusComponent() {
		return table;
	}

	@Override
	protected void saveToFile(File file) throws IOException {
		// Try-with-resources closes the file even when a write throws, and the IOException still
		// reaches the caller. Column names and values are read through the table's view indices,
		// so column order and row sorting follow the screen.
		try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
			for (int column = 0; column < table.getColumnCount(); column++) {
				out.print((column > 0 ? "\t" : "") + table.getColumnName(column));
			}
			out.println();
			for (int row = 0; row < table.getRowCount(); row++) {
				for (int column = 0; column < table.getColumnCount(); column++) {
					Object value = table.getValueAt(row, column);
					// A null cell is written as nothing, so each line keeps its tabs; values "a",
					// null and "c" give "a\t\tc".
					out.print((column > 0 ? "\t" : "") + (value != null ? value : ""));
				}
				out.println();
			}
		}
	}
}
