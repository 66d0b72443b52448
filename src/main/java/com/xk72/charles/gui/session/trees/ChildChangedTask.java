/*
 * Runnable that repositions a changed node within the tree model's sorted lists, queued on the
 * Swing event thread by ModelNodeTreeView.
 */
package com.xk72.charles.gui.session.trees;

import com.xk72.charles.model.ModelNode;

class ChildChangedTask implements Runnable {

  final ModelNode node;
  final ModelNodeTreeView builder;

  ChildChangedTask(ModelNodeTreeView builder, ModelNode node) {
    this.builder = builder;
    this.node = node;
  }

  @Override
  public void run() {
    builder.sessionModel.reorderChild(node);
  }
}
