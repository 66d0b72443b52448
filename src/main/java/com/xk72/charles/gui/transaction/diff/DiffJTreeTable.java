/*
 * Colours each tree-table row by the diff kind the model reports for that row's node. It reuses
 * the list renderer's added, removed and changed backgrounds, with their darker variants for
 * selected rows. The constructor also adjusts the tree's Quaqua styling.
 */
package com.xk72.charles.gui.transaction.diff;

import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;

import java.awt.Component;

import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

/**
 * A tree table that colours its rows by diff type
 */
public class DiffJTreeTable extends JTreeTable {

    /**
     * Constructor for DiffJTreeTable
     *
     * @param treeModel TreeTableModel object
     */
    public DiffJTreeTable(TreeTableModel treeModel) {
        super(treeModel);
        prepareStyle();
    }

    /**
     * Prepare a component to be renderered
     *
     * @param renderer Table cell renderer
     * @param row      Row index
     * @param column   Column index
     * @return Component
     */
    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        Component component = super.prepareRenderer(renderer, row, column);
        // Selection is ignored while printing, so printed rows always get the unselected colours.
        boolean selected = !isPaintingForPrint() && isRowSelected(row);
        Object object = nodeForRow(row);
        // Codes 1, 2 and 3 have the same values as DiffLine.INSERTED, DELETED and CHANGED; code 99
        // is handled separately, and every other code gets the normal table colours.
        switch (((DiffTreeTableModel) getTreeTableModel()).kindOf(object)) {
            case 1:
                if (selected) {
                    component.setBackground(DiffLineCellRenderer.ADDED_SELECTED_BACKGROUND);
                } else {
                    component.setBackground(DiffLineCellRenderer.ADDED_BACKGROUND);
                }
                break;
            case 2:
                if (selected) {
                    component.setBackground(DiffLineCellRenderer.REMOVED_SELECTED_BACKGROUND);
                } else {
                    component.setBackground(DiffLineCellRenderer.REMOVED_BACKGROUND);
                }
                break;
            case 3:
                if (selected) {
                    component.setBackground(DiffLineCellRenderer.CHANGED_SELECTED_BACKGROUND);
                } else {
                    component.setBackground(DiffLineCellRenderer.CHANGED_BACKGROUND);
                }
                break;
            case 99:
                // collapsed rows are highlighted, expanded ones look normal
                if (!tree.isExpanded(row)) {
                    // The expansion test comes before the selection test, so a collapsed row keeps
                    // this lighter changed colour even when it is selected.
                    component.setBackground(DiffLineCellRenderer.CHANGED_BACKGROUND.brighter());
                } else if (selected) {
                    component.setBackground(UIManager.getColor("Table.selectionBackground"));
                } else {
                    component.setBackground(UIManager.getColor("Table.background"));
                }
                break;
            // Every branch sets a background explicitly, so no row relies on a colour left on the
            // renderer component by an earlier row.
            default:
                if (selected) {
                    component.setBackground(UIManager.getColor("Table.selectionBackground"));
                } else {
                    component.setBackground(UIManager.getColor("Table.background"));
                }
        }
        return component;
    }

    /**
     * Prepare the style of the tree table
     */
    public void prepareStyle() {
        // The Quaqua tree style property is cleared, and under Quaqua the tree is made non-opaque
        // so that the table's row backgrounds can show through it.
        getTree().putClientProperty("Quaqua.Tree.style", null);
        if (UIUtils.isQuaqua()) {
            getTree().setOpaque(false);
        }
    }
}
