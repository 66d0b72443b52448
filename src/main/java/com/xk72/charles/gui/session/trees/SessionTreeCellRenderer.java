/*
 * Renders session tree rows with a type-specific icon and a highlight background read from each
 * node's properties.
 */
package com.xk72.charles.gui.session.trees;

import com.xk72.charles.gui.ModelNodeIconResolver;
import com.xk72.charles.gui.lib.CharlesTreeCellRenderer;
import com.xk72.charles.gui.lib.IconLoader;
import com.xk72.charles.model.ModelNode;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

public class SessionTreeCellRenderer extends CharlesTreeCellRenderer {

  @Override
  public Component getTreeCellRendererComponent(JTree tree, Object item, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
    super.getTreeCellRendererComponent(tree, item, sel, expanded, leaf, row, hasFocus);
    // Unwraps nodes held in the sequence tree's DefaultMutableTreeNodes, so both trees render
    // alike.
    if (item instanceof DefaultMutableTreeNode)
      item = ((DefaultMutableTreeNode)item).getUserObject();
    if (item instanceof ModelNode) {
      ModelNode child = (ModelNode)item;
      String iconName = ModelNodeIconResolver.getIconName(child);
      // Without an icon name, the icon set by the superclass stays.
      if (iconName != null)
        setIcon(IconLoader.loadIcon(iconName, tree));
      Color color = (Color)((ModelNode)child).getProperty("HighlightManager.Color");
      setBackgroundNonSelectionColor(color);
    } else
      setBackgroundNonSelectionColor(null);
    return this;
  }

}
