/*
 * Toggles a comparator on one node of a model node tree view from a checkable menu item. Selecting
 * the item applies the comparator's underlying comparator to that node. Any other state change,
 * DESELECTED included, passes null to the tree, which clears the ordering set for that node.
 */
package com.xk72.charles.gui.session.popups;

import com.xk72.charles.gui.session.trees.ModelNodeTreeView;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.ModelNodeComparator;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ComparatorItemListener implements ItemListener {
    final ModelNodeTreeView tree;
    final ModelNode node;
    final ModelNodeComparator comparator;
    final AbstractModelNodePopupMenu menu;

    ComparatorItemListener(AbstractModelNodePopupMenu menu, ModelNodeTreeView tree, ModelNode node, ModelNodeComparator comparator) {
        this.menu = menu;
        this.tree = tree;
        this.node = node;
        this.comparator = comparator;
    }

    public void itemStateChanged(ItemEvent evt) {
        if (evt.getStateChange() == ItemEvent.SELECTED)
            tree.setComparator(node, comparator.getComparator());
        else
            tree.setComparator(node, null);
    }
}
