package com.xk72.charles.gui.transaction.editors.protobuf;

import com.xk72.charles.gui.transaction.viewers.protobuf.TreeNode;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.tree.TreePath;

/**
 * Action that calls activate on every selected tree node.
 */
class ProtocolBuffersTreeBodyEditor$1 extends AbstractAction {
    final ProtocolBuffersTreeBodyEditor this$0;

    ProtocolBuffersTreeBodyEditor$1(ProtocolBuffersTreeBodyEditor editor) {
        this.this$0 = editor;
    }

    public void actionPerformed(ActionEvent actionEvent) {
        TreePath[] selectionPaths = this.this$0.treeTable.getTree().getSelectionPaths();
        // getSelectionPaths returns null when nothing is selected, and then nothing happens.
        if (selectionPaths != null) {
            TreePath[] paths = selectionPaths;
            int count = paths.length;
            int index = 0;
            // Nodes are activated in selection-path order.
            while (index < count) {
                TreePath treePath = paths[index];
                ((TreeNode) treePath.getLastPathComponent()).activate();
                ++index;
            }
        }
    }
}
