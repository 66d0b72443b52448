/*
 * Tree table model in which the value column, column 1, can be edited on PropertyTreeTableNode
 * rows, with the new value written through the node's writeValue. Other nodes and columns take the
 * base model's editability, and setValueAt does nothing for nodes of other types.
 */
package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.gui.transaction.viewers.lib.PropertyTreeTableNode;

class EditablePropertyTreeNode extends com.xk72.charles.gui.lib.treetable.ColumnTreeTableModel {
    final FieldsEditor owner;

    EditablePropertyTreeNode(FieldsEditor aOwner, Object root) {
        super(root);
        owner = aOwner;
    }

    @Override
    public boolean isCellEditable(Object node, int column) {
        // Only column 1 of property nodes is forced editable; everything else defers to the base
        // model.
        if (node instanceof PropertyTreeTableNode && column == 1) {
            return true;
        } else {
            return super.isCellEditable(node, column);
        }
    }

    @Override
    public void setValueAt(Object val, Object node, int column) {
        // Edits on nodes of other types are dropped.
        if (node instanceof PropertyTreeTableNode) {
            try {
                ((PropertyTreeTableNode) node).writeValue(val);
            } catch (EditorException e) {

            }
        }
    }

}
