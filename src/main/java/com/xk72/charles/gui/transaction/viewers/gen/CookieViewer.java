/*
 * Shows the cookies of one side of a transaction as a two-column Name/Value table. canView accepts
 * a side only when its header fields contain a Cookie header. createContent parses the cookies
 * from those fields and builds a fresh model through createTableModel, which subclasses can
 * override. It installs that model in both the sorter and the table, which are created once in the
 * constructor and reused for every transaction.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.DoubleClickDetailListener;
import com.xk72.charles.gui.lib.MemoryJTable;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractScrollPaneTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerContent;
import com.xk72.charles.lib.cookies.Cookie;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

import java.awt.event.MouseListener;
import java.util.Collections;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public class CookieViewer extends AbstractScrollPaneTransactionViewer {
    /**
     * Created once and reused for every transaction; only its model changes.
     */
    protected final JTable table;
    private final TableRowSorter<TableModel> sorter;

    public CookieViewer() {
        // An empty cookie list gives the sorter and table a model before any transaction is shown.
        CookieTableModel model = new CookieTableModel(Collections.<Cookie>emptyList());
        sorter = new TableRowSorter<TableModel>(model);

        table = new MemoryJTable(model, sorter, "CookieViewer.TABLE_COLUMN_STATES") {
            // Fixed from the initial model: with two columns this is 1, so column 0 is packed and
            // column 1 fills the rest; a later model with a different column count does not change
            // it.
            private final int fixedColumnCount = model.getColumnCount() - 1;
            
            @Override
            protected void layoutColumns() {

                // Fit every column but the last one to its content
                for (int i = 0;i < fixedColumnCount;i ++) {
                    TableUtils.packColumn(this, i, 5);
                }

                // Resize the "Value" column to take up the rest of the space left over
                TableUtils.fillColumn(this, fixedColumnCount);
                super.doLayout();
            }
        };

        this.setContent(table);
        table.addMouseListener(new DoubleClickDetailListener(1, 0));
    }

    @Override
    public String getTitle() {
        return "Cookies";
    }

    @Override
    public int getViewerType() {
        // The same viewer type code, 4, that HeadersViewer returns.
        return 4;
    }

    @Override
    public int getPreferredWidth() {
        return 70;
    }

    @Override
    public void addMouseListener(MouseListener listener) {
        table.addMouseListener(listener);
    }

    @Override
    public boolean canView(Transaction trans, int side) {
        Fields headers = AbstractTransactionViewer.getFields(trans, side);
        // A side with no fields is rejected; otherwise only the presence of a Cookie header
        // matters, not its value.
        if (headers != null) return (headers.get("Cookie") != null);
        else return false;
    }

    @Override
    public ViewerContent createContent(Transaction trans, int side) {
        List<Cookie> cookies = Cookie.fromFields(AbstractTransactionViewer.getFields(trans, side));
        CookieTableModel tableModel = this.createTableModel(cookies);
        // The sorter and the table receive the same new model, so both see the same rows.
        sorter.setModel(tableModel);
        table.setModel(tableModel);

        // Invalidating and then validating relays the table out at once, so column widths fit the
        // new cookies.
        table.invalidate();
        table.validate();

        // The table header is passed along with the table.
        return new ViewerContent(table, null, table.getTableHeader());
    }

    protected CookieTableModel createTableModel(List<Cookie> cookies) {
        return new CookieTableModel(cookies);
    }

    /**
     * Read-only model over the cookie list as given: row i is cookies.get(i), column 0 is its name
     * and any other column its value, and every column reports String.
     */
    public static class CookieTableModel extends AbstractTableModel {
        private final List<Cookie> cookies;

        public CookieTableModel(List<Cookie> cookies) {
            this.cookies = cookies;
        }

        public List<Cookie> getCookies() {
            return this.cookies;
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return String.class;
        }

        @Override
        public String getColumnName(int col) {
            if (col == 0) return "Name";
            else return "Value";
        }

        @Override
        public int getRowCount() {
            return cookies.size();
        }

        @Override
        public Object getValueAt(int row, int col) {
            if (col == 0) return cookies.get(row).getName();
            else return cookies.get(row).getValue();
        }
    }
}
