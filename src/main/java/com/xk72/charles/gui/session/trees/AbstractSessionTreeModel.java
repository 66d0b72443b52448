/*
 * Adapts a Session's node hierarchy to a Swing TreeModel, with the session as the root. Child
 * lists are built lazily the first time the tree asks for them, then cached per node in
 * nodeChildren. insertChild, removeChild and reorderChild edit those cached lists through
 * applyChange and a TreePathListAction, and tell listeners about each insert or remove. A node
 * whose list was never built gets a structure-changed event instead, so the tree rebuilds it on
 * demand. Subclasses can choose where lists live by overriding getChildList, putChildList and
 * createChildList.
 */
package com.xk72.charles.gui.session.trees;

import com.xk72.charles.gui.lib.TransactionLabels;
import com.xk72.charles.lib.SomewhatSortedArrayList;
import com.xk72.charles.model.HasSource;
import com.xk72.charles.model.Host;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Path;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import com.xk72.charles.gui.lib.tree.NodeTextConverter;

public abstract class AbstractSessionTreeModel implements NodeTextConverter, TreeModel {

  protected Session session;
  /**
   * Cached child lists keyed by node. The weak keys let an entry go once its node is no longer
   * strongly referenced elsewhere, and getChildList rebuilds a missing entry when the tree asks
   * for it.
   */
  protected final Map<ModelNode, List<ModelNode>> nodeChildren = new WeakHashMap<ModelNode, List<ModelNode>>();
  /**
   * Copy-on-write, so each firing loop iterates a stable snapshot even if a listener is added or
   * removed during it.
   */
  final List<TreeModelListener> treeModelListeners = new CopyOnWriteArrayList<TreeModelListener>();

  /**
   * This and the three actions below are the strategies applyChange runs once the parent's path
   * and its cached child list are known.
   */
  private final TreePathListAction insertAction = new TreePathListAction() {
    public void apply(TreePath path, List<ModelNode> childList, ModelNode child) {
      addChildTo((ModelNode)path.getLastPathComponent(), childList, child);
    }
  };

  private final TreePathListAction removeAction = new TreePathListAction() {
    public void apply(TreePath path, List<ModelNode> childList, ModelNode child) {
      removeChildFrom((ModelNode)path.getLastPathComponent(), childList, child);
    }
  };

  /**
   * Acts only when the child is already in the list, because createEvent gives null otherwise. The
   * removal sends a selection-preserving event, and the following add lets the list decide the
   * child's new position.
   */
  private final TreePathListAction reinsertAction = new TreePathListAction() {
    public void apply(TreePath path, List<ModelNode> childList, ModelNode child) {
      TreeModelEvent event = createEvent(path, childList, child);
      if (event != null) {
        ModelNode parent = (ModelNode)path.getLastPathComponent();
        removeChildAt(parent, childList, child, true, childList.indexOf(child));
        addChildTo(parent, childList, child);
      }
    }
  };

  /**
   * Here child is the node whose children were never loaded, so a structure change on it makes the
   * tree query it afresh.
   */
  private final TreePathListAction resetAction = new TreePathListAction() {
    public void apply(TreePath path, List<ModelNode> list, ModelNode child) {
      fireStructureChanged(child);
    }
  };

  public AbstractSessionTreeModel() {
  }

  public AbstractSessionTreeModel(Session session) {
    this.session = session;
    // The root starts with an empty cached list, so getChildList returns it rather than building
    // one from the session's children.
    nodeChildren.put(session, new ArrayList<ModelNode>());
  }

  public void reset() {
    if (session != null) {
      // Drops every cached list, reseeds the root with an empty one and tells listeners to rebuild
      // from the root.
      nodeChildren.clear();
      nodeChildren.put(session, new ArrayList<ModelNode>());
      fireStructureChanged(session);
    }
  }

  public Session getSession() {
    return session;
  }

  @Override
  public void addTreeModelListener(TreeModelListener treeModelListener) {
    treeModelListeners.add(treeModelListener);
  }

  @Override
  public void removeTreeModelListener(TreeModelListener treeModelListener) {
    treeModelListeners.remove(treeModelListener);
  }

  /**
   * Returns the comparator that was passed to sortChildren, or null when the node's list isn't
   * cached or isn't a sorted list.
   */
  public Comparator<ModelNode> getComparator(ModelNode node) {
    List<ModelNode> childList = getChildList(node, false);
    if (childList != null && childList instanceof SomewhatSortedArrayList) {
      Comparator<ModelNode> comparator = ((SomewhatSortedArrayList<ModelNode>)childList).getComparator();
      // unwrap a SessionNodeComparator
      if (comparator instanceof SessionNodeComparator)
        comparator = ((SessionNodeComparator)comparator).getDelegate();
      return comparator;
    }
    return null;
  }

  /** Set the node comparator for children of the given ModelNode. If null, rebuilds the child list
   *  using createChildList().
   */
  public void sortChildren(ModelNode node, Comparator<ModelNode> comparator) {
    List<ModelNode> childList = getChildList(node, false);
    if (childList != null) {
      List<ModelNode> newChildList;
      // A null comparator rebuilds the default list from the model, which drops any sort order.
      if (comparator == null)
        newChildList = createChildList(node);
      else {
        // Existing children are copied into a new sorted list wrapped by createComparator, so a
        // subclass's ordering rules still apply.
        newChildList = new SomewhatSortedArrayList<ModelNode>(createComparator(comparator));
        newChildList.addAll(childList);
      }
      putChildList(node, newChildList);
    }
    // Fired even when the node had no cached list, so the tree always rebuilds this subtree.
    fireStructureChanged(node);
  }

  protected SessionNodeComparator createComparator(Comparator<ModelNode> comparator) {
    return new SessionNodeComparator(null, comparator);
  }

  /** Add child to the childList of node if absent, and send the corresponding TreeModelEvent. */
  protected boolean addChildTo(ModelNode node, List<ModelNode> childList, ModelNode child) {
    // A duplicate child is ignored and sends no event; false tells callers that nothing changed.
    if (!childList.contains(child)) {
      childList.add(child);
      // Read after the add because a sorted list may place the child anywhere, not only at the
      // end.
      int index = childList.indexOf(child);
      TreeModelEvent event = new TreeModelEvent(this, getPath(node), new int[]{index}, new Object[]{child});
      for (TreeModelListener treeModelListener : treeModelListeners) {
        treeModelListener.treeNodesInserted(event);
      }
      return true;
    } else
      return false;
  }

  /** Removes the specified child from node. childList is the child list of node. */
  protected boolean removeChildFrom(ModelNode node, List<ModelNode> childList, ModelNode child) {
    return removeChildIfPresent(node, childList, child, false);
  }

  /** Removes the child if the child list contains it; returns false if it doesn't. */
  protected boolean removeChildIfPresent(ModelNode node, List<ModelNode> childList, ModelNode child, boolean preserveSelection) {
    int index = childList.indexOf(child);
    if (index >= 0) {
      removeChildAt(node, childList, child, preserveSelection, index);
      return true;
    } else
      return false;
  }

  protected void removeChildAt(ModelNode node, List<ModelNode> childList, ModelNode child, boolean preserveSelection, int index) {
    // The entry is removed first, and it must be this exact child instance or
    // IllegalArgumentException is thrown.
    if (childList.remove(index) != child)
      throw new IllegalArgumentException();
    TreeModelEvent event;
    // Callers that re-add the child straight afterwards, reinsertAction and resortAncestors, pass
    // true to get the selection-preserving event subtype.
    if (preserveSelection)
      event = new SelectionPreservingTreeModelEvent(this, getPath(node), new int[]{index}, new Object[]{child});
    else
      event = new TreeModelEvent(this, getPath(node), new int[]{index}, new Object[]{child});
    for (TreeModelListener treeModelListener : treeModelListeners)
      treeModelListener.treeNodesRemoved(event);
  }

  protected void fireStructureChanged(ModelNode node) {
    TreeModelEvent event = new TreeModelEvent(this, getPath(node));
    for (TreeModelListener treeModelListener : treeModelListeners)
      treeModelListener.treeStructureChanged(event);
  }

  /**
   * Common path for every edit: it does nothing when the node can't be reached from the root,
   * because getPath then gives null.
   */
  private void applyChange(ModelNode node, ModelNode child, TreePathListAction action) {
    TreePath path = getPath(node);
    if (path == null)
      return;
    List<ModelNode> childList = getChildList(node, false);
    // No cached list means the tree never loaded this node's children, so there is nothing to
    // patch; refreshChildren sends a structure change instead.
    if (childList == null)
      refreshChildren(node);
    else
      action.apply(path, childList, child);
  }

  /** Insert the given child into node, and inform any TreeModelListeners. */
  public void insertChild(ModelNode node, ModelNode child) {
    applyChange(node, child, insertAction);
  }

  public void removeChild(ModelNode node, ModelNode child) {
    applyChange(node, child, removeAction);
    // A removed branch node also loses its cached list, so that list is not reused later.
    if (!isLeaf(child))
      nodeChildren.remove(child);
  }

  /** Re-sort the ancestors, then remove and re-insert the node in its parent's list to re-position it. */
  public void reorderChild(ModelNode node) {
    // Ancestors are put back in order first, and only then is the node itself moved within its
    // parent.
    resortAncestors(node);
    applyChange(parentOf(node), node, reinsertAction);
  }

  /**
   * Walks up from node. Wherever a sorted parent list reports that node is out of place at its
   * index, the node is removed and re-added. The recursion ends when parentOf returns null.
   */
  private void resortAncestors(ModelNode node) {
    ModelNode parent = parentOf(node);
    if (parent != null) {
      List <ModelNode> childList = getChildList(parent, false);
      if (childList != null && childList instanceof SomewhatSortedArrayList) {
        int index = childList.indexOf(node);
        if (!((SomewhatSortedArrayList<ModelNode>)childList).checkSorted(index)) {
          removeChildIfPresent(parent, childList, node, true);
          addChildTo(parent, childList, node);
        }
      }
      resortAncestors(parent);
    }
  }

  protected void refreshChildren(ModelNode node) {
    // If the parent's list is cached, this fires a structure change on node. Otherwise applyChange
    // calls back here for the parent, so the change climbs to the nearest ancestor with a cached
    // list, or stops at an unreachable node.
    applyChange(parentOf(node), node, resetAction);
  }

  private TreeModelEvent createEvent(TreePath path, List<ModelNode> list, ModelNode node) {
    int index = list.indexOf(node);
    if (index < 0)
      return null;
    else
      return new TreeModelEvent(this, path, new int[]{index}, new Object[]{node});
  }

  protected ModelNode parentOf(ModelNode node) {
    return node.getParent();
  }

  /**
   * Built recursively from the session down: a host directly under the session yields [session,
   * host]. Returns null when the parentOf chain never reaches the session.
   */
  public TreePath getPath(ModelNode node) {
    if (node == null)
      return null;
    if (node == session)
      return new TreePath(node);
    TreePath parentPath = getPath(parentOf(node));
    return parentPath == null ? null : parentPath.pathByAddingChild(node);
  }

  // =============================== TreeModel interface =============================

  @Override
  public Object getRoot() {
    return session;
  }

  @Override
  public int getChildCount(Object object) {
    // The TreeModel queries build and cache a node's list on first use, so later edits only patch
    // lists the tree has already asked for.
    return getChildList((ModelNode)object, true).size();
  }

  @Override
  public Object getChild(Object object, int i) {
    return getChildList((ModelNode)object, true).get(i);
  }

  @Override
  public int getIndexOfChild(Object object, Object child) {
    return getChildList((ModelNode)object, true).indexOf(child);
  }

  /**
   * With recreate false this only reads the cache and may return null; applyChange relies on that
   * null to detect nodes that were never loaded.
   */
  public List<ModelNode> getChildList(ModelNode node, boolean recreate) {
    List<ModelNode> childList = nodeChildren.get(node);
    if (childList == null && recreate) {
      childList = createChildList(node);
      putChildList(node, childList);
    }
    return childList;
  }

  /** Subclasses may override this to keep some child lists outside nodeChildren. */
  protected void putChildList(ModelNode node, List<ModelNode> childList) {
    nodeChildren.put(node, childList);
  }

  /** Creates a child list that keeps Path nodes ahead of the other children. */
  protected List<ModelNode> createChildList(ModelNode node) {
    return new PathOrganisingList(childrenOf(node)) {

      // Binary search for the first entry that isn't a Path.
      @Override
      public int insertPoint(ModelNode node) {
        int low = 0;
        int high = super.size();
        // Assumes all Paths come first. For [PathA, PathB, Txn]: mid=1 is a Path so low=2, then
        // mid=2 is not a Path so high=2, and the result is 2.
        while (low < high) {
          int mid = low + ((high - low) / 2);
          if (super.get(mid) instanceof Path)
            low = mid + 1;
          else
            high = mid;
        }
        return low;
      }
    };
  }

  protected List<ModelNode> childrenOf(ModelNode node) {
    return node.getChildren();
  }

  @Override
  public boolean isLeaf(Object object) {
    // Transactions and HasSource nodes never get child lists.
    return (object instanceof Transaction || object instanceof HasSource);
  }

  @Override
  public void valueForPathChanged(TreePath path, Object object) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String convertValue(Object sourceValue, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
    // Transactions show their TransactionLabels display name, and HasSource nodes show the display
    // name of their source; every other node shows its toString.
    if (sourceValue instanceof Transaction)
      return TransactionLabels.getDisplayName((Transaction)sourceValue, false);
    else if (sourceValue instanceof HasSource)
      return TransactionLabels.getDisplayName(((HasSource)sourceValue).getSource(), false);
    else if (sourceValue instanceof Host)
      return sourceValue.toString();
    else if (sourceValue instanceof Path)
      return sourceValue.toString();
    else
      return sourceValue.toString();
  }
}
