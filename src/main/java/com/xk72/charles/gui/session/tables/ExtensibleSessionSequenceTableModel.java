/*
 * Extends the session sequence table with user-defined columns, each showing a named request or
 * response header of a transaction. The custom column list is kept in the user interface
 * configuration under a fixed key, and changes are made to that shared object. Custom columns are
 * numbered after the base columns, and each column-indexed method subtracts the base count to
 * reach the list. Adding or removing a column fires a structure change so that attached tables
 * rebuild their columns.
 */
package com.xk72.charles.gui.session.tables;

import com.renleto.CharlesContext;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.model.HasSource;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ExtensibleSessionSequenceTableModel extends SessionSequenceTableModel {
    private static final String CUSTOM_COLUMNS_KEY = "ExtensibleSessionSequenceTableModel.CUSTOM_COLUMNS";
    private final CustomColumns config;
    private final int baseColumnCount;

    public ExtensibleSessionSequenceTableModel(List<ModelNode> nodes) {
        super(nodes);
        config = loadCustomColumns();
        baseColumnCount = super.getColumnCount();
    }

    private CustomColumns loadCustomColumns() {
        // A missing entry is created empty and stored back, so later edits go to the same
        // configured object.
        CustomColumns config = CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().getProperty(CUSTOM_COLUMNS_KEY, CustomColumns.class);
        if (config == null) {
            config = new CustomColumns();
            CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().setProperty(CUSTOM_COLUMNS_KEY, config);
        }
        return config;
    }

    public int getBaseColumnCount() {
        return baseColumnCount;
    }

    public void addColumn(CustomColumn column) {
        config.getColumns().add(column);
        fireTableStructureChanged();
    }

    public void removeColumn(int index) {
        // This takes a table column index, not a list index. With 10 base columns, index 11
        // removes the second custom column.
        config.getColumns().remove(index - baseColumnCount);
        fireTableStructureChanged();
    }

    public int getColumnCount() {
        return super.getColumnCount() + config.getColumns().size();
    }

    public int[] getInitialPositions() {
        int[] basePositions = super.getInitialPositions();
        // Arrays.copyOf returns a new, longer array and leaves the base class's shared static
        // positions untouched.
        int[] positions = Arrays.copyOf(basePositions, basePositions.length + config.getColumns().size());
        // The highest base position is found so that custom columns can follow it. With base
        // positions up to 9 and two custom columns, the custom columns get 10 and 11.
        int max = -1;
        for (int pos : basePositions) {
            if (pos > max)
                max = pos;
        }
        // custom columns are placed after all base columns
        for (int i = basePositions.length; i < positions.length; i++)
            positions[i] = ++max;
        return positions;
    }

    public Class<?> getColumnClass(int column) {
        // Custom columns always report String as their class and are never editable.
        if (column >= baseColumnCount)
            return String.class;
        else
            return super.getColumnClass(column);
    }

    public boolean isCellEditable(int row, int column) {
        if (column >= baseColumnCount)
            return false;
        else
            return super.isCellEditable(row, column);
    }

    private CustomColumn getCustomColumn(int column) {
        // An index below the base count or past the last custom column makes List.get throw
        // IndexOutOfBoundsException.
        return config.getColumns().get(column - baseColumnCount);
    }

    public String getColumnName(int column) {
        if (column >= baseColumnCount)
            return getCustomColumn(column).getName();
        else
            return super.getColumnName(column);
    }

    public String getColumnFullName(int column) {
        if (column >= baseColumnCount)
            return getCustomColumn(column).getName();
        else
            return super.getColumnFullName(column);
    }

    public Object getValueAt(int column, ModelNode node) {
        // A custom value is read from the node's source transaction when the node has one, or from
        // the node itself when it is a transaction. Any other node falls back to the parent, which
        // throws IllegalArgumentException for it.
        if (column >= baseColumnCount)
            if (node instanceof HasSource)
                return getCustomColumn(column).getValue(((HasSource) node).getSource());
            else if (node instanceof Transaction)
                return getCustomColumn(column).getValue((Transaction) node);
            else
                return super.getValueAt(column, node);
        else
            return super.getValueAt(column, node);
    }

    /**
     * What a custom column shows: a request or response header, named by the column's parameter.
     */
    public enum ColumnType {
        REQUEST_HEADER("Request Header"),
        RESPONSE_HEADER("Response Header");

        private final String label;

        ColumnType(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * A user-defined column; a bean, as it is kept in the configuration.
     */
    public static class CustomColumn {
        private ColumnType type;
        private String parameter;

        public ColumnType getType() {
            return type;
        }

        public void setType(ColumnType type) {
            this.type = type;
        }

        public String getParameter() {
            return parameter;
        }

        public void setParameter(String parameter) {
            this.parameter = parameter;
        }

        /**
         * A column is named by its header name alone, so request and response columns for the same
         * header share a title.
         */
        public String getName() {
            return parameter;
        }

        public Object getValue(Transaction transaction) {
            // Any type other than RESPONSE_HEADER, null included, reads the request header. A
            // missing header block yields null.
            Fields fields = type == ColumnType.RESPONSE_HEADER ? transaction.getResponseHeader() : transaction.getRequestHeader();
            return fields != null ? fields.getField(parameter) : null;
        }
    }

    /**
     * The list of custom columns kept in the configuration.
     */
    public static class CustomColumns implements UserInterfaceConfiguration.UserInterfaceProperty {
        /**
         * The list starts empty, and the getter hands out this live list, which the model edits in
         * place.
         */
        private List<CustomColumn> columns = new ArrayList<CustomColumn>();

        public List<CustomColumn> getColumns() {
            return columns;
        }

        public void setColumns(List<CustomColumn> columns) {
            this.columns = columns;
        }
    }
}
