/*
 * Side-by-side tree viewer for a transaction and its Transaction.Diff counterpart. Each body is
 * parsed into a ProtobufTreeModel, and DiffTreeTableModel.diff pairs the two models using a
 * NodeComparator. Each resulting model drives a tree table in one half of a split pane. The two
 * scroll panes are passed to ScrollPaneSynchronizer and the trees to TreeUtils.linkTrees. The
 * single split pane is reused for every transaction.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.xk72.charles.gui.lib.ScrollPaneSynchronizer;
import com.xk72.charles.gui.lib.TreeUtils;
import com.xk72.charles.gui.transaction.diff.DiffCharlesTreeCellRenderer;
import com.xk72.charles.gui.transaction.diff.DiffJTreeTable;
import com.xk72.charles.gui.transaction.diff.NodeComparator;
import com.xk72.charles.gui.transaction.diff.DiffTreeTableModel;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerContent;
import com.xk72.charles.model.Transaction;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

public class DiffProtocolBuffersTreeBodyViewer extends ProtocolBuffersTreeBodyViewer {

	private final JPanel panel;
	private final JSplitPane splitPane;

	public DiffProtocolBuffersTreeBodyViewer() {
		panel = new JPanel(new BorderLayout());
		splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		// Gives each side half of any extra width when the pane is resized.
		splitPane.setResizeWeight(0.5);
	}

	@Override
	public boolean canView(Transaction transaction, int context) {
		Transaction diff = (Transaction) transaction.getProperty("Transaction.Diff");
		return diff != null && super.canView(diff, context) && super.canView(transaction, context);
	}

	@Override
	public ViewerContent createContent(Transaction transaction, int nodePath) {
		try {
			Transaction diff = (Transaction) transaction.getProperty("Transaction.Diff");

			DescriptorResult descriptorResult = parseMessage(transaction, nodePath, loadContent(transaction, nodePath));
			if (descriptorResult == null)
				return null;
			DescriptorResult diffDescriptorResult = parseMessage(diff, nodePath, loadContent(diff, nodePath));
			if (diffDescriptorResult == null)
				return null;

			ProtobufTreeModel model1 = new ProtobufTreeModel(descriptorResult);
			ProtobufTreeModel model2 = new ProtobufTreeModel(diffDescriptorResult);
			// trees[0] is shown with model1 and this transaction, and trees[1] with model2 and the
			// compared transaction.
			DiffTreeTableModel[] trees = DiffTreeTableModel.diff(model1, model2, new NodeComparator());

			final DiffJTreeTable treeTable1 = new DiffProtocolBuffersTreeBodyViewer$1(this, trees[0]);
			final DiffJTreeTable treeTable2 = new DiffProtocolBuffersTreeBodyViewer$2(this, trees[1]);

			configureTable(treeTable1, model1, transaction);
			// This is set after configureTable, which installs a CharlesTreeCellRenderer; in the
			// reverse order the plain renderer would stay in place.
			treeTable1.getTree().setCellRenderer(new DiffCharlesTreeCellRenderer());
			treeTable1.prepareStyle();

			configureTable(treeTable2, model2, diff);
			treeTable2.getTree().setCellRenderer(new DiffCharlesTreeCellRenderer());
			treeTable2.prepareStyle();

			JScrollPane scrollPane1 = new JScrollPane(treeTable1);
			JScrollPane scrollPane2 = new JScrollPane(treeTable2);
			ScrollPaneSynchronizer.synchronize(scrollPane1, scrollPane2);

			TreeUtils.linkTrees(treeTable1.getTree(), treeTable2.getTree(), false);

			// Replacing both sides of the shared split pane discards the previous transaction's
			// views.
			splitPane.setLeftComponent(scrollPane1);
			splitPane.setRightComponent(scrollPane2);

			return new ViewerContent(splitPane);
		}
		catch (Exception e) {
			return createErrorView(transaction, nodePath, e);
		}
	}

	@Override
	public JComponent getComponent() {
		return panel;
	}

	@Override
	protected void showResult(Transaction transaction, int nodePath, ViewerContent content) {
		// The previous content is removed first so that only one view is shown; null content
		// leaves the panel empty.
		panel.removeAll();
		if (content != null)
			panel.add(content.getMainView(), BorderLayout.CENTER);
	}

	@Override
	public void clear() {
		super.clear();
		panel.removeAll();
	}
}
