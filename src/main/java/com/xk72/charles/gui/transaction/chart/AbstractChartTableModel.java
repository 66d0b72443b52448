/*
 * Swing table model base for the transaction charts: view() gathers transactions from the selected
 * nodes into a shared list, lets the subclass recompute its figures in update(), then notifies the
 * table. Rows are the collected transactions followed by footerRows summary rows answered by
 * getFooterValueAt. The transactions list is the lock for both the rebuild and cell lookups, and
 * one ChartEntry, info, is refilled for each chart cell instead of one per row.
 */
package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.lib.ConfiguredValueFormatter;
import com.xk72.charles.lib.ValueFormatter;
import com.xk72.charles.model.ModelEvent;
import com.xk72.charles.model.ModelListener;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollector;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public abstract class AbstractChartTableModel extends AbstractTableModel implements ModelListener {
    /**
     * Last array passed to view(), kept so modelChanged can rebuild from the same selection.
     */
    protected ModelNode[] source;
    protected final List<Transaction> transactions = new ArrayList<Transaction>();
    private final String[] columnNames;
    private final Class<?>[] columnClasses;
    protected int footerRows;
    protected ValueFormatter formatter = new ConfiguredValueFormatter();
    /**
     * Supplied by the subclass and reused for every chart cell; each getValueAt call for column 2
     * overwrites its contents.
     */
    protected ChartEntry info;

    public AbstractChartTableModel(String[] columnNames, Class<?>[] columnClasses, int footerRows) {
        this.columnNames = columnNames;
        this.columnClasses = columnClasses;
        this.footerRows = footerRows;
    }

    public void view(ModelNode[] transactions) {
        synchronized (this.transactions) {
            // Detach from the previous contents before clearing, so transactions no longer shown
            // stop triggering rebuilds.
            for (Transaction transaction : this.transactions) {
                transaction.removeModelListener(this);
            }

            source = transactions;

            this.transactions.clear();
            TransactionCollector c = new TransactionCollector(this.transactions);
            c.collectAll(transactions);

            // Referees are collected, and listeners attached, only when exactly one transaction
            // node is selected.
            if (transactions.length == 1 && (transactions[0] instanceof Transaction)) {
                c.collectReferees((Transaction) transactions[0]);

                // listen to every collected transaction except the first
                for (int i = 1; i < this.transactions.size(); i++) {
                    this.transactions.get(i).addModelListener(this);
                }
            }

            // update() runs while the lock is held, so subclass figures are computed from a list
            // no lookup can see half built; the table event fires after the lock is released.
            update();
        }

        fireTableDataChanged();
    }

    protected abstract void update();

    @Override
    public int getColumnCount() {
        return columnClasses.length;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return columnClasses[columnIndex];
    }

    @Override
    public String getColumnName(int column) {
        return columnNames[column];
    }

    @Override
    public int getRowCount() {
        return transactions.size() + footerRows;
    }

    @Override
    public Object getValueAt(int row, int column) {
        if (row < 0) {
            return null;
        }

        synchronized (transactions) {
            if (row < transactions.size()) {
                Transaction t = transactions.get(row);
                switch (column) {
                    case 0:
                        return (row + 1);
                    case 2:
                        info.update(t);
                        return info;
                    default:
                        return t;
                }
            }
            // Footer rows count from zero after the last transaction: with 3 transactions and
            // footerRows 1, row 3 becomes footer row 0.
            return getFooterValueAt(row - transactions.size(), column);
        }
    }

    protected abstract Object getFooterValueAt(int row, int column);

    @Override
    public void modelChildAdded(ModelEvent modelEvent) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void modelChanged(ModelEvent modelEvent) {
        // Any change to a watched transaction rebuilds everything from the stored selection.
        view(source);
    }

    @Override
    public void modelChildRemoved(ModelEvent modelEvent) {
        throw new UnsupportedOperationException();
    }
}
