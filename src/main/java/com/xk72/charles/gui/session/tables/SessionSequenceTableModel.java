/*
 * Presents a list of model nodes as table rows, with one column per TransactionField constant in
 * declaration order. Each cell is delegated to its field: plain transactions are read directly,
 * and nodes that have a source are read through the field's decorated-value method. The list is
 * stored by reference, so whoever changes it must fire the matching row events.
 */
package com.xk72.charles.gui.session.tables;

import com.xk72.charles.gui.lib.ColumnPositionsTableModel;
import com.xk72.charles.model.HasSource;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;

import java.util.List;

import javax.swing.table.AbstractTableModel;

public class SessionSequenceTableModel extends AbstractTableModel implements ColumnPositionsTableModel {
    private static final TransactionField[] FIELDS = TransactionField.values();
    /**
     * Maps each column to its starting display position. Fields not named in the switch get -1.
     */
    private static final int[] INITIAL_POSITIONS = new int[FIELDS.length];

    static {
        // Positions are assigned by switching on each constant rather than by array index, so they
        // stay right whatever order the enum declares. For example, ICON goes to position 0 and
        // INFO to 9.
        for (int i = 0; i < FIELDS.length; i++) {
            switch (FIELDS[i]) {
                case ICON:
                    INITIAL_POSITIONS[i] = 0;
                    break;
                case HTTP_STATUS:
                    INITIAL_POSITIONS[i] = 1;
                    break;
                case HTTP_METHOD:
                    INITIAL_POSITIONS[i] = 2;
                    break;
                case HOST:
                    INITIAL_POSITIONS[i] = 3;
                    break;
                case PATH:
                    INITIAL_POSITIONS[i] = 4;
                    break;
                case REQUEST_TIME:
                    INITIAL_POSITIONS[i] = 5;
                    break;
                case DURATION:
                    INITIAL_POSITIONS[i] = 6;
                    break;
                case TOTAL_SIZE:
                    INITIAL_POSITIONS[i] = 7;
                    break;
                case STATUS:
                    INITIAL_POSITIONS[i] = 8;
                    break;
                case INFO:
                    INITIAL_POSITIONS[i] = 9;
                    break;
                default:
                    INITIAL_POSITIONS[i] = -1;
            }
        }
    }

    private final List<ModelNode> modelNodes;

    SessionSequenceTableModel(List<ModelNode> modelNodes) {
        this.modelNodes = modelNodes;
    }

    public Class<?> getColumnClass(int column) {
        return FIELDS[column].getType();
    }

    public boolean isCellEditable(int row, int column) {
        // Editability is decided per node, so the same column can be editable in one row and not
        // in another.
        ModelNode node = modelNodes.get(row);
        return FIELDS[column].isEditable(node);
    }

    public void setValueAt(Object value, int row, int column) {
        FIELDS[column].setValue(value, modelNodes.get(row));
    }

    public String getColumnName(int column) {
        return FIELDS[column].getName();
    }

    public String getColumnFullName(int column) {
        return FIELDS[column].getFullName();
    }

    public int getColumnCount() {
        return FIELDS.length;
    }

    public int getRowCount() {
        return modelNodes.size();
    }

    public Object getValueAt(int row, int column) {
        return getValueAt(column, modelNodes.get(row));
    }

    public Object getValueAt(int column, ModelNode modelNode) {
        // A column of -1 returns the node itself, letting callers reach the row's node through the
        // value path.
        if (column == -1)
            return modelNode;
        TransactionField field = FIELDS[column];
        // HasSource is checked first, so a node that is both a transaction and has a source takes
        // the decorated path.
        if (modelNode instanceof HasSource)
            return field.getDecoratedTransactionValue((HasSource) modelNode);
        else if (modelNode instanceof Transaction)
            return field.get((Transaction) modelNode);
        else
            throw new IllegalArgumentException("ModelNode is not acceptable");
    }

    public int[] getInitialPositions() {
        // Returns the shared static array itself, so callers that extend it must copy it first.
        return INITIAL_POSITIONS;
    }
}
