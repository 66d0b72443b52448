/*
 * Removes each selected hit from the results model and refreshes the result count shown, reaching
 * the dialog through the mouse listener it is built with.
 */
package com.xk72.charles.gui.find;

import com.xk72.charles.lib.ConfiguredValueFormatter;
import com.xk72.charles.model.ModelNode;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.tree.TreePath;

class RemoveSelectedHitsAction  extends AbstractAction {
    final HitsTreeMouseListener listener;

    RemoveSelectedHitsAction(HitsTreeMouseListener listener, String label) {
        super(label);
        this.listener = listener;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        TreePath[] selectionPaths = listener.dialog.tree.getSelectionPaths();
        for (TreePath path : selectionPaths) {

            // Each selected path needs a parent path, and both its last node and the parent's must
            // be ModelNodes for these casts to hold.
            ModelNode parent = (ModelNode) path.getParentPath().getLastPathComponent();
            ModelNode child = (ModelNode) path.getLastPathComponent();

            listener.dialog.hitsTreeModel.removeChild(parent, child);

            // The count is read after each removal, so once the loop ends the label shows how many
            // hits remain.
            long count = listener.dialog.hitsTreeModel.getHitCount();
            listener.dialog.statusLabel.setText("Displaying " + ConfiguredValueFormatter.getInstance().format(count) + " results");
        }
    }
}
