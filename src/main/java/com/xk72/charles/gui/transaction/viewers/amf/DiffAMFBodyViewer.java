/*
 * Compares the AMF body of a transaction with the transaction stored under its "Transaction.Diff"
 * property, side by side. createContent loads both bodies, wraps each in an AMFTreeModel, and
 * diffs the two models into a pair of tree-table models. It then puts the two tables in a
 * horizontal split pane whose scroll panes and trees are linked. showResult swaps that split pane
 * into the fixed container panel that getComponent returns.
 */
package com.xk72.charles.gui.transaction.viewers.amf;

import com.xk72.amf.AMFMessage;
import com.xk72.charles.gui.lib.ScrollPaneSynchronizer;
import com.xk72.charles.gui.lib.TreeUtils;
import com.xk72.charles.gui.transaction.diff.NodeComparator;
import com.xk72.charles.gui.transaction.diff.DiffCharlesTreeCellRenderer;
import com.xk72.charles.gui.transaction.diff.DiffJTreeTable;
import com.xk72.charles.gui.transaction.diff.DiffTreeTableModel;
import com.xk72.charles.gui.transaction.viewers.lib.ValueNode;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerContent;
import com.xk72.charles.model.Transaction;

import java.awt.BorderLayout;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

public class DiffAMFBodyViewer extends AMFBodyViewer {
    /**
     * The component handed out by getComponent; its contents are replaced on each showResult and
     * removed on clear.
     */
    private final JPanel container = new JPanel(new BorderLayout());
    /**
     * Reused by every createContent call, which replaces both of its sides.
     */
    private final JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

    public DiffAMFBodyViewer() {
        // A weight of 0.5 shares extra width equally between the two sides.
        split.setResizeWeight(0.5);
    }

    @Override
    public boolean canView(Transaction trans, int side) {
        Transaction otherTrans = (Transaction)trans.getProperty("Transaction.Diff");
        // The partner is checked for null first, and both transactions must pass the AMF body
        // check for the same side.
        return otherTrans != null &&
                super.canView(otherTrans, side) &&
                super.canView(trans, side);
    }

    @Override
    public ViewerContent createContent(Transaction trans, int side) {
        try {
            Transaction otherTrans = (Transaction)trans.getProperty("Transaction.Diff");
            Object leftData = this.loadContent(trans, side);
            // If either side loads as null, no content is produced.
            if (leftData == null) return null;
            Object rightData = this.loadContent(otherTrans, side);
            if (rightData == null) return null;

            AMFTreeModel leftModel;
            AMFTreeModel rightModel;

            // Messages can only be compared with messages
            if ((leftData instanceof AMFMessage) && (rightData instanceof AMFMessage)) {
                leftModel = new AMFTreeModel(leftData);
                rightModel = new AMFTreeModel(rightData);
            } else if ((leftData instanceof AMFMessage) || (rightData instanceof AMFMessage)) {
                return this.createLabelContent("Incompatible AMF streams for compare.");
            } else {
                // Non-message values are each wrapped in an "AMF Object" root node, so both trees
                // have matching roots.
                leftModel = new AMFTreeModel(new ValueNode("AMF Object", leftData));
                rightModel = new AMFTreeModel(new ValueNode("AMF Object", rightData));
            }

            // The result holds the left model at index 0 and the right model at index 1, in the
            // order the models were passed.
            DiffTreeTableModel[] valueTables = DiffTreeTableModel.diff(leftModel, rightModel, new NodeComparator());

            DiffJTreeTable leftTable = new LeftDiffTreeTable(this, valueTables[0]);

            DiffJTreeTable rightTable = new RightDiffTreeTable(this, valueTables[1]);

            // Each table is configured with its own side's transaction, so the right table gets
            // the partner transaction; prepareStyle runs after the diff renderer is set.
            this.configureTable(leftTable, leftModel, trans);
            leftTable.getTree().setCellRenderer(new DiffCharlesTreeCellRenderer());
            leftTable.prepareStyle();

            this.configureTable(rightTable, rightModel, otherTrans);
            rightTable.getTree().setCellRenderer(new DiffCharlesTreeCellRenderer());
            rightTable.prepareStyle();

            JScrollPane leftScroller = new JScrollPane(leftTable);
            JScrollPane rightScroller = new JScrollPane(rightTable);

            // Scrolling of the two panes is synchronized and the two trees are linked, so the
            // sides stay aligned while browsing.
            ScrollPaneSynchronizer.synchronize(leftScroller, rightScroller);
            TreeUtils.linkTrees(leftTable.getTree(), rightTable.getTree(), false);

            split.setLeftComponent(leftScroller);
            split.setRightComponent(rightScroller);
            return new ViewerContent(split);
        } catch (IOException e) {
            // An IOException from loading either side yields an error view for the current
            // transaction.
            return this.createErrorView(trans, side, e);
        }
    }

    @Override
    public JComponent getComponent() {
        return container;
    }

    @Override
    protected void showResult(Transaction transaction, int side, ViewerContent content) {
        container.removeAll();
        // Null content leaves the container empty.
        if (content != null) container.add(content.getMainView(), BorderLayout.CENTER);
    }

    @Override
    public void clear() {
        super.clear();
        container.removeAll();
    }
}
