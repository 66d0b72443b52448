/*
 * Navigator panel for session trees that lets several unconnected nodes be selected together and
 * draws them with SessionTreeCellRenderer.
 */
package com.xk72.charles.gui.session.trees;

import com.xk72.charles.gui.navigator.NavigatorTreePanel;
import com.xk72.charles.gui.navigator.NavigatorTreeSource;
import com.xk72.charles.model.ModelNode;

import javax.swing.tree.TreeSelectionModel;

public class SessionTreeView extends NavigatorTreePanel<ModelNode> {

  public SessionTreeView(NavigatorTreeSource<ModelNode> treeBuilder) {
    super(treeBuilder, ModelNode.class);
    tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
    tree.setCellRenderer(new SessionTreeCellRenderer());
  }
}
