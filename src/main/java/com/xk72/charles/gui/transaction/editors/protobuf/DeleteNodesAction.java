/*
 * Runs over the editor tree's current selection and calls activate on the last component of each
 * selected path, casting each to TreeNode.
 */
package com.xk72.charles.gui.transaction.editors.protobuf;

import com.xk72.charles.gui.transaction.viewers.protobuf.TreeNode;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.tree.TreePath;

/**
 * Action that calls activate on every selected tree node, which removes or clears it.
 */
class DeleteNodesAction extends AbstractAction {
    /**
     * Supplies the treeTable whose tree selection is read each time the action fires.
     */
    final ProtocolBuffersTreeBodyEditor editor;

    DeleteNodesAction(ProtocolBuffersTreeBodyEditor editor) {
        this.editor = editor;
    }

    public void actionPerformed(ActionEvent actionEvent) {
        TreePath[] selectionPaths = this.editor.treeTable.getTree().getSelectionPaths();
        // getSelectionPaths returns null when nothing is selected, so the action then does
        // nothing.
        if (selectionPaths != null) {
            TreePath[] paths = selectionPaths;
            int count = paths.length;
            int index = 0;
            while (index < count) {
                TreePath treePath = paths[index];
                ((TreeNode) treePath.getLastPathComponent()).activate();
                ++index;
            }
        }
    }
}
