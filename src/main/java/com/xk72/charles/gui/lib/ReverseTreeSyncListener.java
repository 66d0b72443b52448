package com.xk72.charles.gui.lib;

import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.TreePath;

/**
 * Same mirroring as the forward listener, registered on the second tree toward the first.
 */
class ReverseTreeSyncListener implements TreeExpansionListener {
  final boolean expanded;
  final JTree source;
  final JTree target;

  ReverseTreeSyncListener(boolean expanded, JTree source, JTree target) {
    this.expanded = expanded;
    this.source = source;
    this.target = target;
  }

  public void treeExpanded(TreeExpansionEvent event) {
    TreePath path = this.expanded ? TreeUtils.mapPath(event.getPath(), this.source, this.target) : TreeUtils.mapPathByRow(event.getPath(), this.source, this.target);
    if (path != null) {
      this.target.expandPath(path);
    }
  }

  public void treeCollapsed(TreeExpansionEvent event) {
    TreePath path = this.expanded ? TreeUtils.mapPath(event.getPath(), this.source, this.target) : TreeUtils.mapPathByRow(event.getPath(), this.source, this.target);
    if (path != null)
      this.target.collapsePath(path);
  }
}
