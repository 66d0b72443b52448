/*
 * Wraps a GeneralViewerSpec in a tree table. The spec supplies the tree model at construction, and
 * it receives each setNodes and reset call after the inherited selection has been updated. The
 * base pane supplies the scroll pane setup and the popup menus.
 */
package com.xk72.charles.gui.transaction.general;

import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.model.ModelNode;

import java.awt.Component;

import javax.swing.JScrollPane;

public class GeneralPanel extends GeneralViewerPane {
    public JTreeTable treeTable;
    private final GeneralViewerSpec model;
    private final JScrollPane scrollPane;

    public GeneralPanel(GeneralViewerSpec model) {
        this.model = model;
        this.treeTable = new JTreeTable(model.createTreeModel()) {
            @Override
            public void doLayout() {
                // Runs on every layout pass, so the sizes of columns 0 and 1 are recomputed before
                // the default layout places them.
                TableUtils.packColumn(this, 0, 5);
                TableUtils.fillColumn(this, 1);
                super.doLayout();
            }
        };
        UIUtils.configureTreeTable(treeTable);
        this.scrollPane = buildScrollPane(treeTable);
    }

    public JTreeTable getTreeTable() {
        return this.treeTable;
    }

    @Override
    public Component getView() {
        return this.scrollPane;
    }

    @Override
    public void setNodes(ModelNode[] nodes) {
        super.setNodes(nodes);
        this.model.setNodes(nodes);
    }

    @Override
    public void reset() {
        super.reset();
        this.model.clear();
    }
}
