/*
 * Builds an editable tree-table view of JSON text for a transaction. createTreeContent parses the
 * text into a JSONTreeTableModel, passes it to createTree, and attaches a popup-menu listener. If
 * any of those steps throws, it returns an error view instead. createTree sets up how the tree is
 * drawn, how columns are sized, and where the caret goes when a cell is edited, and it expands
 * small objects up front.
 */
package com.xk72.charles.gui.transaction.viewers.json;

import com.xk72.charles.gui.lib.CharlesTreeCellRenderer;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.AutoExpandTreeListener;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerContent;
import com.xk72.charles.gui.transaction.viewers.protobuf.TreeTablePopupMouseListener;
import com.xk72.charles.model.Transaction;

import java.awt.Component;
import java.util.EnumSet;
import java.util.EventObject;

import javax.swing.JTextField;

import org.json.JSONObject;

public abstract class AbstractJSONTreeViewer extends AbstractJSONViewer {
    protected ViewerContent createTreeContent(Transaction transaction, int role, String data) {
        try {
            // parseJson removes comments and any JSONP wrapper before parsing, so wrapped or
            // commented bodies still produce a tree.
            JTreeTable jsonTreeTable = createTree(new JSONTreeTableModel(parseJson(data)), transaction);
            jsonTreeTable.addMouseListener(new TreeTablePopupMouseListener(createPopupMenu(transaction)));
            return new ViewerContent(jsonTreeTable);
        } catch(Exception e) {
            // Any exception, whether from malformed text or from building the table, becomes the
            // error view rather than escaping to the caller.
            return createErrorView(transaction, role, e);
        }
    }

    protected JTreeTable createTree(JSONTreeTableModel model, Transaction transaction) {
        final JTreeTable jsonTreeTable = new JTreeTable(model) {
            @Override
            public void doLayout() {
                // Column sizes are recomputed on every layout. Column 0 is packed to its content
                // and column 2 takes the remaining width, and this happens before the superclass
                // lays out so the new widths are used in this pass.
                TableUtils.packColumn(this, 0, 5);
                TableUtils.fillColumn(this, 2);
                super.doLayout();
            }

            @Override
            public boolean editCellAt(int row, int column,  EventObject e) {
                if(super.editCellAt(row, column, e)) {
                    final Component component = getEditorComponent();
                    if(component != null) {
                        component.requestFocusInWindow();
                        if(component instanceof JTextField) {
                            // Focus moves to the editor so typing starts at once. For the text
                            // "ab" in quotes (length 4) the caret goes to 3. Text of length 1, or
                            // text not wrapped in quotes, keeps the default caret.
                            String s = ((JTextField)component).getText();
                            // place the caret before the closing quote of a string value
                            if(s.length() > 1 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"') {
                                ((JTextField)component).setCaretPosition(s.length() - 1);
                            }
                        }
                    }
                    return true;
                } else {
                    return false;
                }
            }
        };
        // The root row is hidden and handles are shown, so the root's members appear as top-level
        // expandable rows.
        jsonTreeTable.getTree().setRootVisible(false);
        jsonTreeTable.getTree().setShowsRootHandles(true);
        jsonTreeTable.getTree().addTreeExpansionListener(new AutoExpandTreeListener());
        jsonTreeTable.getTree().setCellRenderer(new CharlesTreeCellRenderer());
        TableUtils.configureTable(jsonTreeTable, EnumSet.noneOf(TableUtils.TableOptions.class));
        // All rows are expanded only when the root is an object with zero or one member. The loop
        // walks backward because expanding a row inserts rows below it, and walking backward
        // leaves the indices of rows not yet visited unchanged.
        if(model.getRoot() instanceof JSONObject && ((JSONObject)model.getRoot()).length() < 2) {
            for(int i = jsonTreeTable.getTree().getRowCount() - 1; i >= 0; --i) {
                jsonTreeTable.getTree().expandRow(i);
            }
        }
        return jsonTreeTable;
    }
}
