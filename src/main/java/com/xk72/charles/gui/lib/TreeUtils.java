package com.xk72.charles.gui.lib;

import java.util.HashSet;
import java.util.Set;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class TreeUtils {

  /**
   * Filter accepting every path, used by the overloads without a filter.
   */
  private static final TreePathFilter ACCEPT_ALL = path -> true;

  /**
   * Depth limit large enough to mean the whole tree.
   */
  private static final int UNLIMITED_DEPTH = Integer.MAX_VALUE;

  /**
   * Expand the entire tree.
   *
   * @param expand true to expand, false to collapse
   */
  public static void setExpanded(JTree tree, boolean expand) {
    setExpanded(tree, expand, ACCEPT_ALL);
  }

  /**
   * Expand the entire tree with a filter.
   *
   * @param expand true to expand, false to collapse
   * @param filter TreePathFilter to be applied to determine if a node is expanded or not
   */
  public static void setExpanded(JTree tree, boolean expand, TreePathFilter filter) {
    setExpanded(tree, expand, UNLIMITED_DEPTH, filter);
  }

  /**
   * Expand to the specified depth.
   *
   * @param expand true to expand, false to collapse
   * @param depth  the number of levels to expand
   */
  public static void setExpanded(JTree tree, boolean expand, int depth) {
    setExpanded(tree, expand, depth, ACCEPT_ALL);
  }

  /**
   * Expand to the specified depth and with a filter.
   *
   * @param expand true to expand, false to collapse
   * @param filter TreePathFilter to be applied to determine if a node is expanded or not
   * @param depth  the number of levels to expand
   */
  public static void setExpanded(JTree tree, boolean expand, int depth, TreePathFilter filter) {
    Object root = tree.getModel().getRoot();

    TreePath path = new TreePath(root);
    setExpanded(tree, path, expand, depth, filter);
  }

  /**
   * Expand or collapse a particular path.
   *
   * @param expand true to expand, false to collapse
   */
  public static void setExpanded(JTree tree, TreePath path, boolean expand) {
    setExpanded(tree, path, expand, ACCEPT_ALL);
  }

  /**
   * Expand or collapse a particular path and filter.
   *
   * @param expand true to expand, false to collapse
   * @param filter TreePathFilter to be applied to determine if a node is expanded or not
   */
  public static void setExpanded(JTree tree, TreePath path, boolean expand, TreePathFilter filter) {
    setExpanded(tree, path, expand, UNLIMITED_DEPTH, filter);
  }

  /**
   * Expand or collapse a path to a certain depth.
   *
   * @param expand true to expand, false to collapse
   * @param depth  the number of levels to expand
   */
  public static void setExpanded(JTree tree, TreePath path, boolean expand, int depth) {
    setExpanded(tree, path, expand, depth, ACCEPT_ALL);
  }

  /**
   * Expand or collapse a path to a certain depth and with a specified filter.
   *
   * @param expand true to expand, false to collapse
   * @param depth  the number of levels to expand
   * @param filter TreePathFilter to be applied to determine if a node is expanded or not
   */
  public static void setExpanded(JTree tree, TreePath path, boolean expand, int depth, TreePathFilter filter) {
    setExpandedRecursive(tree, path, expand, depth, filter, new HashSet<Object>());
  }

  private static void setExpandedRecursive(JTree tree, TreePath path, boolean expand, int depth, TreePathFilter filter,
                                           Set<Object> processedNodes) {

    // At depth 0 children are not visited, but the path itself is still expanded or collapsed.
    if (depth > 0) {
      Object node = path.getLastPathComponent();

      // in order to prevent infinite recursion due to cycles in the model
      if (!processedNodes.contains(node)) {
        processedNodes.add(node);

        TreeModel model = tree.getModel();
        // Children are handled before their parent, so collapsing inner nodes first leaves them
        // collapsed once the parent hides them.
        if (model.getChildCount(node) >= 0) {
          for (int i = 0, j = model.getChildCount(node); i < j; i++) {
            Object child = model.getChild(node, i);
            setExpandedRecursive(tree, path.pathByAddingChild(child), expand, depth - 1, filter, processedNodes);
          }
        }
      }
    }

    if (filter.accept(path)) {
      if (expand) {
        tree.expandPath(path);
      } else {
        tree.collapsePath(path);
      }
    }
  }

  public static boolean[] getExpansionState(JTree tree) {
    // One flag per visible row; the result is only meaningful while the same rows are showing.
    boolean[] rows = new boolean[tree.getRowCount()];
    for (int c = 0, j = rows.length; c < j; c++) {
      rows[c] = tree.isExpanded(c);
    }
    return rows;
  }

  public static void applyExpansionState(boolean[] expansionFlags, JTree tree) {
    // Expanding a row inserts rows below it, so later flags can land on different nodes if the
    // tree shape differs from when the state was taken.
    for (int c = 0; c < expansionFlags.length; c++) {
      if (expansionFlags[c]) {
        tree.expandRow(c);
      } else {
        tree.collapseRow(c);
      }
    }
  }

  /**
   * Follows the same child indexes from the target root, so both models must have the same shape.
   * Returns null when a step is missing in either tree.
   */
  public static TreePath mapPath(TreePath path, JTree sourceTree, JTree targetTree) {
    Object[] objects = path.getPath();
    Object[] mapped = new Object[objects.length];
    mapped[0] = targetTree.getModel().getRoot();
    for (int j = 1; j < objects.length; j++) {
      Object child = objects[j];
      int index = sourceTree.getModel().getIndexOfChild(objects[j - 1], child);
      if (index == -1) {
        return null;
      }
      Object treeChild = targetTree.getModel().getChild(mapped[j - 1], index);
      if (treeChild == null) {
        return null;
      }
      mapped[j] = treeChild;
    }
    return new TreePath(mapped);
  }

  /**
   * Maps by visible row, giving null if the path is not showing in the source.
   */
  public static TreePath mapPathByRow(TreePath forwardPath, JTree sourceTree, JTree targetTree) {
    int row = sourceTree.getRowForPath(forwardPath);
    if (row != -1) {
      return targetTree.getPathForRow(row);
    }
    return null;
  }

  /**
   * Synchronises the expanded state of 2 trees in both directions.
   *
   * @param expand If true, paths are matched through the child indexes along the tree hierarchy.
   *               If false, expansions and collapses on one tree will expand and collapse the nodes
   *               at the same row on the other tree.
   */
  public static void linkTrees(JTree tree1, JTree tree2, boolean expand) {
    tree1.addTreeExpansionListener(new ForwardTreeSyncListener(expand, tree1, tree2));
    tree2.addTreeExpansionListener(new ReverseTreeSyncListener(expand, tree2, tree1));
  }

}
