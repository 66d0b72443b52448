/*
 * Base for the overview panes: it keeps the current selection in the public selectedNodes field,
 * which TablePopupHandler reads to pick a context menu, and builds the scroll pane a subclass
 * table is shown in. setNodes and reset only store or clear that selection.
 */
package com.xk72.charles.gui.transaction.general;

import com.xk72.charles.gui.lib.CharlesBasicTreeCellRenderer;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.lib.TreeUtils;
import com.xk72.charles.gui.lib.DoubleClickDetailListener;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.NodeTarget;
import com.xk72.charles.model.ModelNode;

import java.util.EnumSet;

import javax.swing.JScrollPane;
import javax.swing.JTable;

public abstract class GeneralViewerPane implements NodeTarget {
    public ModelNode[] selectedNodes;

    protected JScrollPane buildScrollPane(final JTreeTable table) {
        return configureTable(table, EnumSet.noneOf(TableUtils.TableOptions.class));
    }

    protected JScrollPane configureTable(final JTreeTable table, EnumSet<TableUtils.TableOptions> options) {
        TableUtils.configureTable(table, options);
        TreeUtils.setExpanded(table.getTree(), true, 1);
        UIUtils.configureTable((JTable) table);

        // The root is hidden, so its children show as the top rows, and root handles keep those
        // rows expandable.
        table.getTree().setRootVisible(false);
        table.getTree().setShowsRootHandles(true);
        table.getTree().setCellRenderer(new CharlesBasicTreeCellRenderer());
        table.setColumnSelectionAllowed(false);
        table.setRowSelectionAllowed(true);
        table.setShowVerticalLines(false);
        table.addMouseListener(new DoubleClickDetailListener(1, 0));
        // The handler gets this pane itself, so it reads selectedNodes as it stands at click time.
        table.addMouseListener(new TablePopupHandler(this));

        JScrollPane pane = new JScrollPane(table);
        UIUtils.removeScrollBorder(pane);
        // Stores this pane on the scroll pane, so code that holds only the returned component can
        // get back to the pane.
        pane.putClientProperty("myClientProperty", this);
        return pane;
    }

    @Override
    public String getTitle() {
        return "Overview";
    }

    @Override
    public boolean canClose() {
        return true;
    }

    @Override
    public void setNodes(ModelNode[] nodes) {
        this.selectedNodes = nodes;
    }

    @Override
    public void reset() {
        this.selectedNodes = null;
    }
}
