/*
 * Runnable that removes child from node in ModelNodeTreeView's tree model, posted to the Swing
 * event thread when the session reports a removal.
 */
package com.xk72.charles.gui.session.trees;

import com.xk72.charles.model.ModelNode;

class RemoveNodeTask implements Runnable {

  final ModelNode node;
  final ModelNode child;
  final ModelNodeTreeView builder;

  RemoveNodeTask(ModelNodeTreeView builder, ModelNode node, ModelNode child) {
    this.builder = builder;
    this.node = node;
    this.child = child;
  }

  @Override
  public void run() {
    builder.sessionModel.removeChild(node, child);
  }
}
