package com.xk72.charles.gui.lib;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.util.EnumSet;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Column sizing and standard set up for tables. The sizing methods set preferred widths and are
 * usually called from a table's doLayout before super.doLayout.
 */
public class TableUtils {

	public enum TableOptions {
		/**
		 * Rows are not painted in alternating colours.
		 */
		NoStripes,
		/**
		 * The table uses the configured display font.
		 */
		CustomFont
	}

	public static void configureTable(JTable table) {
		configureTable(table, EnumSet.noneOf(TableOptions.class));
	}

	public static void configureTable(JTable table, EnumSet<TableOptions> options) {
		UIUtils.configureTable(table);
		if (!options.contains(TableOptions.NoStripes)) {
			table.putClientProperty("JTable.viewStyle", "striped");
			table.putClientProperty("Quaqua.Table.style", "striped");
		}
		if (options.contains(TableOptions.CustomFont)) {
			Font font = UIUtils.getConfiguredFont("Table");
			table.setFont(font);
			// The row height never shrinks, and grows to fit the configured font's line height.
			table.setRowHeight(Math.max(table.getRowHeight(), UIUtils.getLineHeight(table, font) + 2));
		}
	}

	/**
	 * An edit is committed when the table loses focus, and typing into a cell gives the editor
	 * focus.
	 */
	public static void configureTableEditing(JTable table) {
		table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		table.setSurrendersFocusOnKeystroke(true);
	}

	/**
	 * Commits the edit in progress in the table, or in any table inside the container; an edit
	 * that cannot be committed is cancelled.
	 */
	public static void stopEditing(Container container) {
		if (container instanceof JTable) {
			TableCellEditor editor = ((JTable) container).getCellEditor();
			if (editor != null && !editor.stopCellEditing()) {
				editor.cancelCellEditing();
			}
		}
		for (Component child : container.getComponents()) {
			if (child instanceof Container) {
				stopEditing((Container) child);
			}
		}
	}

	/**
	 * Sets the column (a model index) to the width of its widest cell or header plus padding on
	 * each side.
	 */
	public static void packColumn(JTable table, int column, int padding) {
		TableColumn tableColumn = getColumn(table, column);
		if (tableColumn == null) {
			return;
		}
		int viewColumn = table.convertColumnIndexToView(column);
		int width = getHeaderWidth(table, tableColumn, viewColumn);
		for (int row = 0; row < table.getRowCount(); row++) {
			TableCellRenderer renderer = table.getCellRenderer(row, viewColumn);
			Component comp = table.prepareRenderer(renderer, row, viewColumn);
			width = Math.max(width, comp.getPreferredSize().width);
			// A tree renderer is as wide as its widest row, whichever row it paints.
			if (comp instanceof JTree) {
				break;
			}
		}
		setWidth(tableColumn, width + padding * 2);
	}

	/**
	 * Sets the column (a model index) to the width of a prototype value, and of its header when
	 * includeHeader is set, plus padding on each side.
	 */
	public static void packColumn(JTable table, int column, int padding, Object prototype, boolean includeHeader) {
		TableColumn tableColumn = getColumn(table, column);
		if (tableColumn == null) {
			return;
		}
		int viewColumn = table.convertColumnIndexToView(column);
		TableCellRenderer renderer = tableColumn.getCellRenderer();
		if (renderer == null) {
			renderer = table.getDefaultRenderer(prototype != null ? prototype.getClass() : Object.class);
		}
		int width = renderer.getTableCellRendererComponent(table, prototype, false, false, 0, viewColumn).getPreferredSize().width;
		if (includeHeader) {
			width = Math.max(width, getHeaderWidth(table, tableColumn, viewColumn));
		}
		setWidth(tableColumn, width + padding * 2);
	}

	public static void configureColumns(JTable table, int[] columns, int padding) {
		for (int column : columns) {
			packColumn(table, column, padding);
		}
	}

	/**
	 * Gives the column (a model index) the width that the other columns leave free.
	 */
	public static void fillColumn(JTable table, int column) {
		TableColumn tableColumn = getColumn(table, column);
		if (tableColumn == null) {
			return;
		}
		int width = table.getWidth();
		TableColumnModel columnModel = table.getColumnModel();
		for (int i = 0; i < columnModel.getColumnCount(); i++) {
			TableColumn other = columnModel.getColumn(i);
			if (other != tableColumn) {
				width -= other.getPreferredWidth();
			}
		}
		width = Math.max(width, tableColumn.getMinWidth());
		tableColumn.setPreferredWidth(width);
	}

	/**
	 * Shares the width that the other columns leave free between the given columns (model
	 * indices) by the given proportions.
	 */
	public static void setProportionalColumnWidths(JTable table, int[] columns, float[] proportions) {
		int width = table.getWidth();
		TableColumnModel columnModel = table.getColumnModel();
		for (int i = 0; i < columnModel.getColumnCount(); i++) {
			TableColumn other = columnModel.getColumn(i);
			boolean listed = false;
			for (int column : columns) {
				if (other.getModelIndex() == column) {
					listed = true;
				}
			}
			if (!listed) {
				width -= other.getPreferredWidth();
			}
		}
		float total = 0;
		for (float proportion : proportions) {
			total += proportion;
		}
		for (int i = 0; i < columns.length; i++) {
			TableColumn tableColumn = getColumn(table, columns[i]);
			if (tableColumn != null && total > 0) {
				tableColumn.setPreferredWidth(Math.max(Math.round(width * proportions[i] / total), tableColumn.getMinWidth()));
			}
		}
	}

	private static TableColumn getColumn(JTable table, int modelColumn) {
		int viewColumn = table.convertColumnIndexToView(modelColumn);
		return viewColumn >= 0 ? table.getColumnModel().getColumn(viewColumn) : null;
	}

	private static int getHeaderWidth(JTable table, TableColumn tableColumn, int viewColumn) {
		if (table.getTableHeader() == null) {
			return 0;
		}
		TableCellRenderer renderer = tableColumn.getHeaderRenderer();
		if (renderer == null) {
			renderer = table.getTableHeader().getDefaultRenderer();
		}
		return renderer.getTableCellRendererComponent(table, tableColumn.getHeaderValue(), false, false, -1, viewColumn)
				.getPreferredSize().width;
	}

	private static void setWidth(TableColumn tableColumn, int width) {
		tableColumn.setPreferredWidth(Math.max(width, tableColumn.getMinWidth()));
	}
}
