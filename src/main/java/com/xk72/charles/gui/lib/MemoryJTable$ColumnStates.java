/*
 * Stores one table's column layout persistently in the user interface configuration under the
 * XStream alias columnStates. Both arrays are indexed by model column: sizes holds widths and
 * positions holds the view index, or -1 for a hidden column. Null arrays mean uninitialised; init
 * fills them from a live table and reset clears them. Listeners are transient, so they are not
 * serialized, and fireStateChange calls them in registration order.
 */
package com.xk72.charles.gui.lib;

import com.xk72.charles.config.UserInterfaceConfiguration;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

@XStreamAlias("columnStates")
public class MemoryJTable$ColumnStates implements UserInterfaceConfiguration.UserInterfaceProperty {

    /**
     * MemoryJTable reads values strictly between 0 and 1 as fractions of the table width and
     * larger values as pixels.
     */
    double[] sizes;
    int[] positions;

    public MemoryJTable$ColumnStates() {
    }

    private final transient List<ColumnModelListener> listeners = new ArrayList<ColumnModelListener>();

    public void init(JTable table)
    {
        int len = table.getModel().getColumnCount();

        sizes = new double[len];
        positions = new int[len];

        for (int i = 0; i < len; i++)
        {
            int index = table.convertColumnIndexToView(i);

            // A model column removed from the view converts to -1. It is stored with size 0 and
            // position -1 so that it stays hidden when the layout is applied.
            if (index < 0) {
                sizes[i] = 0;
                positions[i] = -1;
            } else {
                TableColumn tableColumn = table.getColumnModel().getColumn(index);

                sizes[i] = tableColumn.getPreferredWidth();
                positions[i] = index;
            }
        }
    }

    public void reset() {
        positions = null;
        sizes = null;
    }

    public boolean isInitialised() {
        return positions != null && sizes != null;
    }

    /**
     * Throws NullPointerException unless the states are initialised.
     */
    public int getLength() {
        return sizes.length;
    }

    public double[] getSizes() {
        return sizes;
    }

    public void setSizes(double[] sizes) {
        this.sizes = sizes;
    }

    public int[] getPositions() {
        return positions;
    }

    public void setPositions(int[] positions) {
        this.positions = positions;
    }

    public void fireStateChange(TableColumnModel tableColumnModel) {
        for (ColumnModelListener listener : listeners) {
            listener.onColumnModelChanged(tableColumnModel);
        }
    }

    public void addListener(ColumnModelListener columnModelListener) {
        listeners.add(columnModelListener);
    }

    public void removeListener(ColumnModelListener columnModelListener) {
        listeners.remove(columnModelListener);
    }
}
