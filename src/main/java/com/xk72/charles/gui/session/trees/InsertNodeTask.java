/*
 * Runnable that adds child under node in ModelNodeTreeView's tree model, posted to the Swing event
 * thread when the session reports an addition.
 */
package com.xk72.charles.gui.session.trees;

import com.xk72.charles.model.ModelNode;

class InsertNodeTask implements Runnable {

  final ModelNode node;
  final ModelNode child;
  final ModelNodeTreeView builder;

  InsertNodeTask(ModelNodeTreeView builder, ModelNode node, ModelNode child) {
    this.builder = builder;
    this.node = node;
    this.child = child;
  }

  @Override
  public void run() {
    builder.sessionModel.insertChild(node, child);
  }
}
