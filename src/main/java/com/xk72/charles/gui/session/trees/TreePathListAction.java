/*
 * Callback that applyChange runs with a parent's path, its cached child list and the affected
 * child.
 */
package com.xk72.charles.gui.session.trees;

import com.xk72.charles.model.ModelNode;

import java.util.List;

import javax.swing.tree.TreePath;

interface TreePathListAction {
  void apply(TreePath path, List<ModelNode> childList, ModelNode child);
}
