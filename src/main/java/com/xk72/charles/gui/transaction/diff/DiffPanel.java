/*
 * Builds a side-by-side view of line differences: two lists, each in its own scroll pane, sit in a
 * horizontal split pane whose scrolling is kept in step. showDiff clears both lists, turns the two
 * line arrays and the change list into DiffLine rows, and appends each row to both lists. Both
 * columns therefore always hold the same number of rows, and row i on the left lines up with row i
 * on the right.
 */
package com.xk72.charles.gui.transaction.diff;

import com.xk72.charles.gui.lib.ScrollPaneSynchronizer;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;

/**
 * A panel that shows a diff between two arrays of lines side by side.
 */
public class DiffPanel {

	private final JList<DiffLine> leftList = new JList<DiffLine>();
	private final JList<DiffLine> rightList = new JList<DiffLine>();
	private final DefaultListModel<DiffLine> leftModel;
	private final DefaultListModel<DiffLine> rightModel;
	private final JSplitPane splitPane;

	public DiffPanel() {
		this.leftList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		this.rightList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);

		// The boolean given to each renderer is the only thing that sets the two columns apart,
		// since both lists hold the very same rows.
		this.leftList.setCellRenderer(new DiffLineCellRenderer(true));
		this.rightList.setCellRenderer(new DiffLineCellRenderer(false));

		leftModel = new DefaultListModel<DiffLine>();
		rightModel = new DefaultListModel<DiffLine>();

		this.leftList.setModel(leftModel);
		this.rightList.setModel(rightModel);

		JScrollPane ledt = new JScrollPane(leftList);
		JScrollPane riged = new JScrollPane(rightList);

		JPanel l = new JPanel(new BorderLayout());
		JPanel r = new JPanel(new BorderLayout());
		l.add(ledt, BorderLayout.CENTER);
		r.add(riged, BorderLayout.CENTER);
		splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, l, r);
		splitPane.setResizeWeight(0.5);

		// Links the two scroll panes so scrolling one moves the other; rows stay aligned because
		// both models receive identical rows.
		ScrollPaneSynchronizer.synchronize(ledt, riged);
	}

	public void showDiff(Object[] lhs, Object[] rhs, List<org.galrovia.Change> changes) {
		clear();

		for (DiffLine diffLine : DiffLine.computeDiff(lhs, rhs, changes)) {
			leftModel.addElement(diffLine);
			rightModel.addElement(diffLine);
		}

		// Centres the divider again after each new diff; the resize weight of 0.5 then shares
		// later size changes evenly.
		splitPane.setDividerLocation(0.5);
	}

	public JComponent getComponent() {
		return splitPane;
	}

	public void clear() {
		leftModel.clear();
		rightModel.clear();
	}
}
