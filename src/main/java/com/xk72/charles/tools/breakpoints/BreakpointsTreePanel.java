/*
 * Shows breakpoint hits in a navigator tree that allows one selection at a time, drawn by the
 * breakpoints renderer. Single selection fits the selection listener, which only edits when
 * exactly one hit is selected.
 */
package com.xk72.charles.tools.breakpoints;

import com.xk72.charles.gui.navigator.NavigatorTreePanel;
import com.xk72.charles.gui.navigator.NavigatorTreeSource;

import javax.swing.tree.TreeSelectionModel;

class BreakpointsTreePanel extends NavigatorTreePanel<BreakpointHit> {

    public BreakpointsTreePanel(NavigatorTreeSource<BreakpointHit> navigatorTreeSource) {
        super(navigatorTreeSource, BreakpointHit.class);

        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setCellRenderer(new BreakpointsTreeCellRenderer());
        // the root only holds the hits, and the renderer draws hits alone
        tree.setRootVisible(false);
    }
}
