/*
 * Mirrors expansions and collapses of the source tree onto the target tree. When expanded is true
 * the path is matched by child index at each level through TreeUtils.mapPath; otherwise the target
 * path at the same visible row is used. A path that cannot be mapped is ignored, so trees of
 * different shape simply stop mirroring at the mismatch.
 */
package com.xk72.charles.gui.lib;

import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.TreePath;

class ForwardTreeSyncListener implements TreeExpansionListener {
  final boolean expanded;
  final JTree source;
  final JTree target;

  ForwardTreeSyncListener(boolean expanded, JTree source, JTree target) {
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
