package com.xk72.charles.gui.transaction.diff;

import com.xk72.charles.gui.lib.CharlesTreeCellRenderer;

import java.awt.Component;

import javax.swing.JTree;

/**
 * A CharlesTreeCellRenderer for diffs
 */
public class DiffCharlesTreeCellRenderer extends CharlesTreeCellRenderer {

    /**
     * Renders the cell, without an icon for diff nodes
     *
     * @param tree     the tree being rendered
     * @param value    the value of the cell
     * @param selected whether the cell is selected
     * @param expanded whether the node is expanded
     * @param leaf     whether the node is a leaf
     * @param row      the row index
     * @param hasFocus whether the cell has focus
     * @return this renderer
     */
    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // The superclass sets up text and state first; only the icon is cleared afterwards.
        super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
        if (value instanceof DiffNode) {
            // Only DiffNode cells lose the icon; other nodes keep the icon the superclass set.
            setIcon(null);
        }
        return this;
    }
}
