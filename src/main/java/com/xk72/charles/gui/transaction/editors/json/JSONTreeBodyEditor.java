/*
 * Editable JSON tree body editor. createContent records the transaction and index.
 * createTreeContent builds a JTreeTable over an editable model of the parsed body, wiring
 * drag-and-drop, a popup menu, quoted string editing, path expansion on model changes, and Delete,
 * Backspace and Enter key actions. save commits any open cell edit, turns the root node back into
 * JSON text and writes it into the recorded transaction; if the tree could not be built, treeTable
 * is null and save writes nothing.
 */
package com.xk72.charles.gui.transaction.editors.json;

import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;
import com.xk72.charles.gui.transaction.popups.TransactionViewerPopupMenu;
import com.xk72.charles.gui.transaction.viewers.json.JSONArrayNode;
import com.xk72.charles.gui.transaction.viewers.json.JSONBodyViewer;
import com.xk72.charles.gui.transaction.viewers.json.JsonNode;
import com.xk72.charles.gui.transaction.viewers.json.JsonObjectNode;
import com.xk72.charles.gui.transaction.viewers.json.JsonPrimitiveNode;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerContent;
import com.xk72.charles.gui.transaction.viewers.protobuf.TreeTablePopupMouseListener;
import com.xk72.charles.model.Transaction;
import com.xk72.json.JSONUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.tree.TreePath;

import org.json.JSONObject;

@SuppressWarnings("serial")
public class JSONTreeBodyEditor extends JSONBodyViewer {

    /**
     * Package-visible so the expansion listener and its ExpandPathTask can reach the tree; null
     * after a build failure.
     */
    JTreeTable treeTable;

    private Transaction transaction;

    private int index;

    @Override
    public ViewerContent createContent(Transaction transaction, int index) {
        this.transaction = transaction;
        this.index = index;

        return super.createContent(transaction, index);
    }

    @Override
    protected ViewerContent createTreeContent(Transaction transaction, int index, String contents) {
        try {
            treeTable = createTree(new EditableJSONTreeTableModel(parseJson(contents)), transaction);

            treeTable.setTransferHandler(new JSONTransferHandler());
            // Typing on a cell does not start editing; Enter, through the edit action, does.
            treeTable.putClientProperty("JTable.autoStartsEdit", Boolean.FALSE);
            treeTable.addMouseListener(new TreeTablePopupMouseListener(createPopupMenu(transaction)));

            // Default editor for cells whose column class is TreeTableModel, which is the tree
            // column.
            JTextField field1 = new JTextField();
            field1.setBorder(new LineBorder(Color.black));
            field1.setHorizontalAlignment(SwingConstants.CENTER);
            field1.setOpaque(true);
            treeTable.setDefaultEditor(TreeTableModel.class, new DefaultCellEditor(field1));

            JTextField field2 = new JTextField();
            field2.setBorder(new LineBorder(Color.black));
            treeTable.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(field2) {
                @Override
                public Component getTableCellEditorComponent(JTable table, Object value, boolean sel, int row, int column) {
                    // In the value column of a row whose type column reads String, text that would
                    // not parse back to the same string is shown wrapped by JSONObject.quote, so
                    // the edited text still reads as that string.
                    if (column == 2 && "String".equals(table.getValueAt(row, 1)) && needsQuoting((String) value)) {
                        value = JSONObject.quote((String) value);
                    }

                    return super.getTableCellEditorComponent(table, value, sel, row, column);
                }

                private boolean needsQuoting(String value) {
                    // True when parsing the raw text does not give back an equal string.
                    return !value.equals(JSONUtils.parseValue(value));
                }
            });

            // The listener gets this editor so it can expand tree paths when the model changes.
            treeTable.getTreeTableModel().addTreeModelListener(new TreeModelExpansionListener(this));

            treeTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("DELETE"), "delete");
            treeTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("BACK_SPACE"), "delete");
            treeTable.getActionMap().put("delete", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Delete and Backspace both remove every selected node from its parent; with
                    // no selection nothing happens.
                    final TreePath[] selectedPaths = treeTable.getTree().getSelectionPaths();
                    if (selectedPaths != null) {
                        for (final TreePath selectedPath : selectedPaths) {
                            ((JsonNode) selectedPath.getLastPathComponent()).removeFromParent();
                        }
                    }
                }
            });

            treeTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("ENTER"), "edit");
            treeTable.getActionMap().put("edit", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    final int selectedRow = treeTable.getSelectedRow();
                    if (selectedRow >= 0) {
                        // Opens the value column of the selected row for editing.
                        treeTable.editCellAt(selectedRow, 2);
                    }
                }
            });

            TableUtils.configureTable(treeTable);

            return new ViewerContent(treeTable);
        } catch (Exception ex) {
            // Cleared so that save skips writing a body for a tree that failed to build.
            treeTable = null;
            return createErrorView(transaction, index, ex);
        }
    }

    @Override
    public TransactionViewerPopupMenu createPopupMenu(Transaction transaction) {
        return new JSONEditorPopupMenu(transaction, treeTable);
    }

    @Override
    public boolean save(boolean force) {
        if (!super.save(force)) {
            return false;
        }

        if (treeTable != null) {
            // Commits any cell still being edited into the model before the model is serialized.
            TableUtils.stopEditing((Container) treeTable);
            if (transaction != null) {
                // Object and array roots serialize through the value returned by getJsonObject or
                // getArray, a primitive root uses its value text, and any other root falls back to
                // String.valueOf of the node itself.
                Object jsonValue = ((EditableJSONTreeTableModel) treeTable.getTreeTableModel()).getRoot();
                if (jsonValue instanceof JsonObjectNode) {
                    jsonValue = ((JsonObjectNode) jsonValue).getJsonObject();
                } else if (jsonValue instanceof JSONArrayNode) {
                    jsonValue = ((JSONArrayNode) jsonValue).getArray();
                } else if (jsonValue instanceof JsonPrimitiveNode) {
                    jsonValue = ((JsonPrimitiveNode) jsonValue).getValueText();
                }
                final String json = String.valueOf(jsonValue);
                setBodyText(transaction, index, json);
            }
        }

        return true;
    }
}
