/*
 * Shows one side's header fields in a table with no header row and no grid, where rows are
 * selected but columns are not. createContent puts in a new model over the side's fields. Find
 * hits with location 1 or 4 are claimed, and onNodeHit maps the hit's character range onto table
 * cells by adding up the cells' text lengths.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.lib.DoubleClickDetailListener;
import com.xk72.charles.gui.lib.NameValueTableCellRenderer;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.TableUtils.TableOptions;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractScrollPaneTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerContent;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

import java.awt.event.MouseListener;
import java.util.EnumSet;

import javax.swing.JTable;
import javax.swing.table.TableModel;

public class HeadersViewer extends AbstractScrollPaneTransactionViewer {
    /**
     * Starts over an empty Fields, so the table exists before any transaction is shown.
     */
    private final JTable table = new JTable(new HeaderTableModel(new Fields())) {
        @Override
        public void doLayout() {
            TableUtils.packColumn(this, 0, 5);
            TableUtils.fillColumn(this, 1);
            // Column 0 is packed and column 1 fills the rest before the standard layout runs.
            super.doLayout();
        }
    };

    public HeadersViewer() {
        table.addMouseListener(new DoubleClickDetailListener(1, 0));
        table.setDefaultRenderer(Object.class, new NameValueTableCellRenderer());
        TableUtils.configureTable(table, EnumSet.of(TableOptions.NoStripes, TableOptions.CustomFont));
        table.setShowGrid(false);
        table.setTableHeader(null);
        table.setColumnSelectionAllowed(false);
        table.setRowSelectionAllowed(true);
    }

    @Override
    public String getTitle() {
        return "Headers";
    }

    @Override
    public int getViewerType() {
        return 4;
    }

    @Override
    public void addMouseListener(MouseListener listener) {
        table.addMouseListener(listener);
    }

    @Override
    public ViewerContent createContent(Transaction trans, int side) {
        Fields headers = AbstractTransactionViewer.getFields(trans, side);
        if (headers != null) {
            HeaderTableModel tableModel = new HeaderTableModel(headers);
            table.setModel(tableModel);

            table.invalidate();
            table.validate();

            return new ViewerContent(table);
        }
        // Returns null when the side has no fields, a case canView already rejects.
        return null;
    }

    @Override
    public boolean canView(Transaction trans, int side) {
        return AbstractTransactionViewer.getFields(trans, side) != null;
    }

    @Override
    public Integer getHitScore(ModelNodeHit hit) {
        int where = hit.getWhere();
        // Location codes 1 and 4 score 0; any other yields null.
        return where == 1 || where == 4 ? 0 : null;
    }

    @Override
    public int getPreferredWidth() {
        return 80;
    }

    @Override
    public void onNodeHit(final ModelNodeHit hit) {
        table.grabFocus();

        // Walk the cells in order, selecting those that overlap the hit range
        int currentPos = 0;
        boolean inSelection = false;
        TableModel tm = table.getModel();
        for (int r = 0;r < tm.getRowCount();r ++) {
            for (int c = 0;c < tm.getColumnCount();c ++) {
                Object value = tm.getValueAt(r, c);
                int nextPos = currentPos + (value == null ? 0 : value.toString().length());

                // The first cell ending after the hit start begins the selection; later cells join
                // only while they start at or before the hit end.
                if ((!inSelection && (nextPos) > hit.getStart()) || (inSelection && (currentPos <= hit.getEnd()))) {
                    // The first call passes false to replace any old selection; later calls pass
                    // true to extend it.
                    table.changeSelection(r, c, false, inSelection);
                    inSelection = true;
                }

                // The plus 2 is to account for the padding between the name & value
                currentPos = nextPos;
                // The 2 is added only once some text has been counted, so leading empty cells add
                // no padding.
                if (currentPos > 0) currentPos += 2;
            }
        }
    }
}
