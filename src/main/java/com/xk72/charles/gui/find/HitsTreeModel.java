/*
 * Tree model for find results that holds only the nodes it is given. Because childrenOf returns
 * nothing, the tree shows just the hits added through addHits and the ancestors inserted to reach
 * them. Hits are the only leaves. Non-leaf labels show how many hits lie below them, and hitTotal
 * keeps a running count that addHits raises and removeChild lowers.
 */
package com.xk72.charles.gui.find;

import com.xk72.charles.gui.session.trees.AbstractSessionTreeModel;
import com.xk72.charles.lib.ConfiguredValueFormatter;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Path;
import com.xk72.charles.model.Session;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HitsTreeModel extends AbstractSessionTreeModel {
  private static final Comparator<ModelNode> HIT_ORDER = new HitComparator();
  private long hitTotal = 0;
  
  public HitsTreeModel(Session session) {
    super(session);
  }

  public long getHitCount() {
    return hitTotal;
  }

  /**
   * Drops every hit; the tree is reloaded from the empty root.
   */
  public void clear() {
    hitTotal = 0;
    nodeChildren.clear();
    fireStructureChanged(session);
  }

  @Override
  public void removeChild(ModelNode parent, ModelNode childToRemove) {
    // Removing a hit lowers the total by one, while removing a branch lowers it by all hits
    // beneath it, counted before the branch is detached.
    if (isLeaf(childToRemove))
      --hitTotal;
    else
      hitTotal -= countHits(childToRemove);
    super.removeChild(parent, childToRemove);
    // Once a parent has no children left, it is removed from its own parent as well, pruning empty
    // branches upward until a node with no parent is reached.
    if (this.getChildList(parent, true).isEmpty() && parent.getParent() != null)
      removeChild(parent.getParent(), parent);
  }
  
  @Override
  protected List<ModelNode> childrenOf(ModelNode parent) {
    return Collections.emptyList();
  }

  @Override
  public boolean isLeaf(Object node) {
    return node instanceof ModelNodeHit;
  }

  @Override
  public String convertValue(Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
    String label = super.convertValue(value, selected, expanded, leaf, row, hasFocus);
    if (isLeaf(value))
        return label;
    int hitCount = countHits(value);
    if (hitCount == 1)
        return label + " (1 match)";
    else
        return label + " (" + ConfiguredValueFormatter.getInstance().format(hitCount) + " matches)";
  }

  private int countHits(Object node) {
    // Path nodes hold further nodes, so their hits are summed recursively; any other node is taken
    // to hold hits directly, and its child count is used.
    if (node instanceof Path) {
      int total = 0;
      for (Object child : getChildList((ModelNode)node, true))
        total += countHits(child);
      return total;
    } else
      return getChildList((ModelNode)node, true).size();
  }

  /*
   * Assumes the hits are grouped by parent.
   */
  public void addHits(List<ModelNodeHit> hits) {
    hitTotal += hits.size();
    ModelNode previousParent = null;
    for (ModelNodeHit hit : hits) {
      ModelNode parent = hit.getParent();
      // For parents A, A, B, node A is inserted and gets two hits. On reaching B, the chain above
      // A is resorted and B is inserted, and the call after the loop resorts the chain above B.
      if (previousParent != parent) {
        insertNode(parent);
        this.getChildList(parent, true).add(hit);
        resortAncestors(previousParent);
        previousParent = parent;
      } else
        this.getChildList(parent, true).add(hit);
    }
    resortAncestors(previousParent);
  }

  private void resortAncestors(ModelNode node) {
    if (node != null) {
      fireStructureChanged(node);
      // Walks up from the changed node, reordering each node within its parent, and stops at the
      // session root.
      while (node != session) {
        reorderChild(node);
        node = node.getParent();
      }
    }
  }

  private void insertNode(ModelNode node) {
    ModelNode parent = node.getParent();
    // Missing ancestors are attached first, so insertion runs top-down from the nearest attached
    // ancestor.
    if (!isAttached(parent)) {
      insertNode(parent);
      if (node instanceof ModelNodeHit)
        sortChildren(node, HIT_ORDER);
    }
    this.getChildList(parent, true);
    super.insertChild(parent, node);
  }

  private boolean isAttached(ModelNode node) {
    // The session root always counts as attached; any other node is attached only if its parent's
    // child list contains it.
    if (node == session)
      return true;
    List parentsChildren = this.getChildList(node.getParent(), true);
    return (parentsChildren != null && parentsChildren.contains(node));
  }
}
