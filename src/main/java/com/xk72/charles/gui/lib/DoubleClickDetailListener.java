package com.xk72.charles.gui.lib;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;

/**
 * Adds a double click listener to (e.g.) a table and allows the user to get the
 * full detail of the column by clicking on the column (no column expansion or
 * editing).
 */
public class DoubleClickDetailListener extends MouseAdapter {
	/**
	 * Dialog text width is 40 columns; the height is kept between 5 and 20 rows.
	 */
	private final static int TEXT_COLUMNS = 40;
	private final static int MIN_ROWS = 5;
	private final static int MAX_ROWS = 20;

	private final int modelColumn;
	private final int extraColumn;

	/**
	 * Add a double click listener.
	 * 
	 * @param modelColumn
	 *            the model column index. When clicking on this column the
	 *            detail popup will appear.
	 */
	public DoubleClickDetailListener(int modelColumn) {
		this(modelColumn, -1);
	}

	/**
	 * Add a double click listener.
	 * 
	 * @param modelColumn
	 *            the model column index. When clicking on this column the
	 *            detail popup will appear.
	 * @param extraColumn
	 *            the model column index for a column for which the value will
	 *            appear in the dialog title. Ignored if -1.
	 */
	public DoubleClickDetailListener(int modelColumn, int extraColumn) {
		this.modelColumn = modelColumn;
		this.extraColumn = extraColumn;
	}

	/**
	 * Detach the detail listeners
	 * 
	 * @param comp
	 *            the component with mouse listeners
	 */
	public static void removeDetailListeners(Component comp) {
		for(MouseListener l : comp.getMouseListeners()) {
			if(l instanceof DoubleClickDetailListener)
				comp.removeMouseListener(l);
		}
	}

	/**
	 * Reattach a previously detached detail listeners
	 * 
	 * @param comp
	 *            the component with mouse listeners
	 */
	public static void reattachDetailListeners(Component comp) {
		// Moving these listeners to the end of the list lets earlier listeners consume the click
		// first, which mouseClicked respects.
		for(MouseListener l : comp.getMouseListeners()) {
			if(l instanceof DoubleClickDetailListener) {
				// Re-adding moves the listener to the end of the listener list.
				comp.removeMouseListener(l);
				comp.addMouseListener(l);
			}
		}
	}

	@Override
	public void mouseClicked(MouseEvent ev) {
		// A click that another listener already consumed does not open the detail.
		if(ev.isConsumed())
			return;
		if(ev.getClickCount() == 2) {
			JTable table = (JTable) ev.getSource();
			Point p = ev.getPoint();
			int row = table.rowAtPoint(p);
			int col = table.columnAtPoint(p);
			// Minus one from either lookup means the click fell outside any cell.
			if(row >= 0 && col >= 0) {
				int mcol = table.convertColumnIndexToModel(col);
				if(mcol == modelColumn) {
					Object o = table.getValueAt(row, col);
					final Object ext;
					if(extraColumn != -1)
						ext = table.getValueAt(row, table.convertColumnIndexToView(extraColumn));
					else
						ext = null;
					DoubleClickDetailListener.showDetailWithTitle(o, ext != null ? ext.toString() : null, p, table);
					ev.consume();
				}
			}
		}
	}

	/**
	 * Counts newline characters, so text without a trailing newline reports one fewer than its
	 * visible lines.
	 */
	private static int countLines(String s) {
		int ct = 0;
		char[] ca = s.toCharArray();
		for(char c : ca) {
			if(c == '\n')
				ct++;
		}
		return ct;
	}

	/**
	 * Show details of the current cell.
	 * 
	 * @param value
	 *            the cell value or null
	 * @param point
	 *            the position or null
	 * @param source
	 *            source the source of the click
	 */
	public static void showValueDetail(Object value, Point point, Component source) {
		showDetailWithTitle(value, null, point, source);
	}

	/**
	 * Shows a detailed dialog with a specified title.
	 * 
	 * @param value
	 *            i.e. the text content for the dialog
	 * @param title
	 *            the dialog title or null
	 * @param point
	 *            the pt at which to show the dialog or null to use the default
	 *            position
	 * @param source
	 *            the source of the click
	 */
	public static void showDetailWithTitle(Object value, String title, Point point, Component source) {
		String text = toDisplayText(value);
		// Rows are the larger of newline count and length divided by 40. For example, 200
		// characters on one line give 5 rows.
		int lines = Math.max(countLines(text), text.length() / TEXT_COLUMNS);

		JTextArea ta = new JTextArea(text, Math.max(Math.min(lines, MAX_ROWS), MIN_ROWS), TEXT_COLUMNS);
		UIUtils.configureTextComponent(ta);
		UIUtils.enableLcdText(ta);
		ta.setEditable(false);
		ta.setLineWrap(true);
		JScrollPane sp = new JScrollPane(ta);
		sp.setMaximumSize(new Dimension(800, 600));
		sp.setMinimumSize(new Dimension(500, 200));
		PackAwareJDialog frame = DialogUtils.showDialogAt(title, sp, source, point);
		frame.setResizable(true);
	}

	/**
	 * Null is shown as "<null>"; iterables are shown one element per line, nested iterables
	 * recursively.
	 */
	private static String toDisplayText(Object value) {
		if(value == null) {
			return "<null>";
		}
		else if(value instanceof Iterable<?>) {
			StringBuilder sb = new StringBuilder();
			for(Object o : (Iterable<?>) value) {
				sb.append(toDisplayText(o)).append('\n');
			}
			return sb.toString();
		}
		else {
			return String.valueOf(value);
		}
	}

}
