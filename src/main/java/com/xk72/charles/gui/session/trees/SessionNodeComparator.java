/*
 * Orders tree siblings. A chosen root node (the other-hosts group in SessionTreeModel) sorts after
 * all others, Path nodes sort before Transactions, and any other pair is left to the delegate.
 */
package com.xk72.charles.gui.session.trees;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Path;
import com.xk72.charles.model.Transaction;

import java.util.Comparator;

public class SessionNodeComparator implements Comparator {

  private final ModelNode rootNode;
  private final Comparator<ModelNode> delegate;

  public SessionNodeComparator(ModelNode rootNode, Comparator<ModelNode> delegate) {
    this.rootNode = rootNode;
    this.delegate = delegate;
  }

  public Comparator<ModelNode> getDelegate() {
    return delegate;
  }

  /**
   * Identical nodes are equal without asking the delegate. Comparing a Transaction with a Path
   * gives 1, which puts the Path first.
   */
  public int compareNodes(ModelNode o1, ModelNode o2) {
    if (o1 == o2)
      return 0;
    if (o1 == rootNode)
      return 1;
    if (o2 == rootNode)
      return -1;
    else if (o1 instanceof Path && o2 instanceof Transaction)
      return -1;
    else if (o1 instanceof Transaction && o2 instanceof Path)
      return 1;
    else
      return delegate.compare(o1, o2);
  }

  @Override
  public int compare(Object o1, Object o2) {
    return compareNodes((ModelNode)o1, (ModelNode)o2);
  }
}
