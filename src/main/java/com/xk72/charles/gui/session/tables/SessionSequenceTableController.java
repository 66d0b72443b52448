/*
 * Keeps a table model over the session's node list and turns each node insertion, removal or
 * change into a single-row table event at the same index. The model is created in init, and every
 * fire method and the row sorter use it, so they need init to have run. It also builds a row
 * sorter and maps a node to its row for navigation.
 */
package com.xk72.charles.gui.session.tables;

import com.xk72.charles.gui.navigator.NavigatorSource;
import com.xk72.charles.gui.session.list.NodeSelector;
import com.xk72.charles.gui.session.list.SessionNodeList;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;

import javax.swing.RowSorter;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public class SessionSequenceTableController extends SessionNodeList implements NavigatorSource<ModelNode> {
    private SessionSequenceTableModel tableModel;

    public SessionSequenceTableController(Session session, NodeSelector nodeSelector) {
        super(session, nodeSelector);
    }

    @Override
    protected void init() {
        tableModel = new ExtensibleSessionSequenceTableModel(nodes);
    }

    @Override
    protected void fireNodeInserted(ModelNode modelNode, int index) {
        tableModel.fireTableRowsInserted(index, index);
    }

    @Override
    protected void fireNodeRemoved(ModelNode modelNode, int index) {
        tableModel.fireTableRowsDeleted(index, index);
    }

    @Override
    public TableModel getTableModel() {
        return tableModel;
    }

    @Override
    public RowSorter<? extends TableModel> getRowSorter() {
        // A new sorter is built on every call. The icon, info and notes columns are made
        // unsortable by the field's ordinal, which equals its column index because the base
        // model's columns are the enum values in order.
        final TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel>(tableModel);
        sorter.setSortable(TransactionField.ICON.ordinal(), false);
        sorter.setSortable(TransactionField.INFO.ordinal(), false);
        sorter.setSortable(TransactionField.NOTES.ordinal(), false);
        return sorter;
    }

    public int addDescendants(ModelNode selected) {
        // Returns the node's list index, which is also its model row.
        return indexOfNode(selected);
    }

    @Override
    protected void fireNodeChanged(ModelNode node, int index) {
        tableModel.fireTableRowsUpdated(index, index);
    }

    @Override
    public int indexOf(ModelNode selected) {
        return addDescendants((ModelNode) selected);
    }
}
