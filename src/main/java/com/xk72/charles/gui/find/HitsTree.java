/*
 * Results tree for the find dialog whose model can supply node labels: when the model implements
 * NodeTextConverter the label comes from it, otherwise JTree's default text conversion is used.
 */
package com.xk72.charles.gui.find;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;

class HitsTree extends JTree {
    final AdvancedFindDialog dialog;

    HitsTree(AdvancedFindDialog dialog, TreeModel tm) {
        super(tm);
        this.dialog = dialog;
    }

    @Override
    public String convertValueToText(Object o, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // treeModel is JTree's protected field, so the check is made on every render and also
        // covers a model installed later through setModel.
        if (treeModel instanceof com.xk72.charles.gui.lib.tree.NodeTextConverter) {
            // if the model provides text values, use them
            return ((com.xk72.charles.gui.lib.tree.NodeTextConverter) treeModel).
                convertValue(o, selected, expanded, leaf, row, hasFocus);
        }
        return super.convertValueToText(o, selected, expanded, leaf, row, hasFocus);
    }
}
