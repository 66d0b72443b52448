/*
 * Runnable that applies a new comparator to a node's children in the tree model, posted to the
 * Swing event thread by setComparator.
 */
package com.xk72.charles.gui.session.trees;

import com.xk72.charles.model.ModelNode;

import java.util.Comparator;

class SetComparatorTask implements Runnable {

  final ModelNode node;
  final Comparator comparator;
  final ModelNodeTreeView builder;

  SetComparatorTask(ModelNodeTreeView builder, ModelNode node, Comparator comparator) {
    this.builder = builder;
    this.node = node;
    this.comparator = comparator;
  }

  @Override
  public void run() {
    builder.sessionModel.sortChildren(node, comparator);
  }
}
