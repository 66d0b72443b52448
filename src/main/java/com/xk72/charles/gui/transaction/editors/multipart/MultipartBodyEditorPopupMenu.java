/*
 * Builds the right-click menu for the multipart editor table, always offering to add a text or
 * file part. Delete and move entries are added only when rows are selected. The selected rows are
 * read once, when the menu is prepared. Each action turns rows into parts by reading column 0 and
 * hands them to the tree model, which updates the body and fires the tree events.
 */
package com.xk72.charles.gui.transaction.editors.multipart;

import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.popups.TransactionViewerPopupMenu;
import com.xk72.charles.lib.multipart.MultipartNameValue;
import com.xk72.charles.model.Transaction;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.AbstractAction;

public class MultipartBodyEditorPopupMenu extends TransactionViewerPopupMenu {
    /**
     * The table the menu acts on; its tree model must be a MultipartBodyTreeModel, because prepare
     * casts it.
     */
    final JTreeTable table;

    public MultipartBodyEditorPopupMenu(Transaction transaction, JTreeTable table) {
        super(transaction);
        this.table = table;
    }

    @Override
    protected void prepare(MouseEvent event) {
        MultipartBodyTreeModel model = (MultipartBodyTreeModel) table.getTree().getModel();
        // Captured when prepare runs, so the actions use this selection rather than the selection
        // at the moment an item is clicked.
        final int[] rows = table.getSelectedRows();
        add(new AbstractAction("Add Text Part") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                model.addTextPart();
            }
        });
        add(new AbstractAction("Add File Part") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                model.addFilePart();
            }
        });
        if (rows != null && rows.length > 0) {
            add(new AbstractAction("Delete Part") {
                @Override
                public void actionPerformed(ActionEvent actionEvent) {
                    // Rows are deleted from the bottom up, so a deletion never shifts a row that is
                    // still to be read.
                    Arrays.sort(rows);
                    for (int i = rows.length - 1; i >= 0; i--) {
                        // Column 0 is expected to yield the part node itself, which is then cast
                        // for the model.
                        Object value = table.getValueAt(rows[i], 0);
                        model.deletePart((MultipartNameValue) value);
                    }
                }
            });
            add(new AbstractAction("Move Up") {
                @Override
                public void actionPerformed(ActionEvent actionEvent) {
                    // After sorting, rows already packed at the top are skipped: with rows 0, 1
                    // and 3, rows 0 and 1 fail row > i and stay, while row 3 > 2 moves up one
                    // place.
                    Arrays.sort(rows);
                    for (int i = 0; i < rows.length; i++) {
                        int row = rows[i];
                        if (row > i) {
                            Object value = table.getValueAt(row, 0);
                            model.movePartUp(row, (MultipartNameValue) value);
                        }
                    }
                }
            });
            add(new AbstractAction("Move Down") {
                @Override
                public void actionPerformed(ActionEvent actionEvent) {
                    // Walking from the bottom, a row moves only if it is not already packed
                    // against the end: with 5 rows and rows 2 and 4 selected, shift is 3, row 4 <
                    // 4 fails and stays, while row 2 < 3 moves down.
                    final int shift = table.getRowCount() - rows.length;
                    Arrays.sort(rows);
                    for (int i = rows.length - 1; i >= 0; i--) {
                        int row = rows[i];
                        if (row < i + shift) {
                            Object value = table.getValueAt(row, 0);
                            model.movePartDown(row, (MultipartNameValue) value);
                        }
                    }
                }
            });
        }
    }
}
