/*
 * Runnable that has the dialog's hit tree model remove a node using the two stored nodes. This
 * also lowers the model's hit total and prunes emptied parents, and the task then shows the new
 * total in the status label.
 */
package com.xk72.charles.gui.find;

import com.xk72.charles.lib.ConfiguredValueFormatter;
import com.xk72.charles.model.ModelNode;

class RemoveDescendantTask implements Runnable {
  final ModelNode node, parentNode;
  final AdvancedFindDialog dialog;

  RemoveDescendantTask(AdvancedFindDialog dialog, ModelNode node, ModelNode parentNode) {
    this.dialog = dialog;
    this.node = node;
    this.parentNode = parentNode;
  }

  @Override
  public void run() {
    this.dialog.hitsTreeModel.removeChild(node, this.parentNode);
    long hitCount = this.dialog.hitsTreeModel.getHitCount();
    dialog.statusLabel.setText("Displaying " + ConfiguredValueFormatter.getInstance().format(hitCount) + " results");
  }
}
