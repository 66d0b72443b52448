/*
 * Shows the session's node list as a flat tree: a root holding the session, with one
 * DefaultMutableTreeNode per listed node at the same index. The list superclass reports inserts,
 * removals and changes by index through the fire methods, and these mirror them into a
 * DefaultTreeModel.
 */
package com.xk72.charles.gui.session.trees;

import com.xk72.charles.gui.navigator.NavigatorTreeSource;
import com.xk72.charles.gui.session.list.NodeSelector;
import com.xk72.charles.gui.session.list.SessionNodeList;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class SessionSequenceTreeBuilder extends SessionNodeList implements NavigatorTreeSource<ModelNode> {

  private DefaultTreeModel treeModel;
  private DefaultMutableTreeNode rootNode;

  public SessionSequenceTreeBuilder(Session session, NodeSelector nodeSelector) {
    super(session, nodeSelector);
  }

  @Override
  protected void init() {
    // Forced to be a non-leaf so that an empty session still displays as an expandable root.
    rootNode = new DefaultMutableTreeNode(getSession()) {
      @Override
      public boolean isLeaf() {
        return false;
      }
    };
    rootNode.setAllowsChildren(true);
    treeModel = new DefaultTreeModel(rootNode);
  }

  @Override
  protected void fireNodeInserted(ModelNode node, int index) {
    DefaultMutableTreeNode child = new DefaultMutableTreeNode(node);
    treeModel.insertNodeInto(child, rootNode, index);
  }

  @Override
  protected void fireNodeRemoved(ModelNode node, int index) {
    // Taken before the removal so the event can carry the removed tree node.
    TreeNode child = rootNode.getChildAt(index);
    rootNode.remove(index);
    treeModel.nodesWereRemoved(rootNode, new int[]{index}, new Object[]{child});
  }

  /**
   * Returns the root-to-child path for node, or null when node isn't in the list.
   */
  public synchronized TreePath addDescendants(ModelNode node) {
    int index = indexOfNode(node);
    if (index == -1)
      return null;
    else {
      DefaultMutableTreeNode result = (DefaultMutableTreeNode)rootNode.getChildAt(index);
      return result != null ? new TreePath(result.getPath()) : null;
    }
  }

  @Override
  public TreeModel getTreeModel() {
    return treeModel;
  }

  @Override
  protected void fireNodeChanged(ModelNode node, int index) {
    // Only the matching row is redrawn; the shape of the tree stays the same.
    treeModel.nodeChanged((TreeNode)rootNode.getChildAt(index));
  }

  @Override
  public TreePath getPath(ModelNode item) {
    return addDescendants((ModelNode)item);
  }


}
