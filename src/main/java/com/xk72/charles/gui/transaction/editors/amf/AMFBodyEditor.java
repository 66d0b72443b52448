/*
 * Shows an AMF body as an editable tree table and serializes the edited message back on save.
 * createContent deserializes the body stream into an AMFMessage held in a field, wraps it in the
 * editable AMFTreeModel, and builds the table with a text field editor for the tree column and a
 * type combo box for column 1. Cell edits change the message objects through the model, so save
 * only has to stop any open edit and serialize the stored message into the body. Invalid AMF gives
 * an explanatory label, other failures give an error view, and a missing body gives null content.
 */
package com.xk72.charles.gui.transaction.editors.amf;

import com.xk72.amf.AMFDeserializer;
import com.xk72.amf.AMFMessage;
import com.xk72.amf.AMFSerializer;
import com.xk72.amf.NotAMFException;
import com.renleto.CharlesContext;
import com.xk72.charles.gui.lib.CharlesTreeCellRenderer;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.AutoExpandTreeListener;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;
import com.xk72.charles.gui.transaction.viewers.amf.AbstractAMFViewer;
import com.xk72.charles.gui.transaction.viewers.amf.AMFTreeMouseAdapter;
import com.xk72.charles.gui.transaction.viewers.lib.ValueNode;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerContent;
import com.xk72.charles.model.Transaction;

import java.awt.Container;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTextField;

public class AMFBodyEditor extends AbstractAMFViewer {
    private static final Logger logger = Logger.getLogger("com.xk72.charles.gui.transaction.editors.amf.AMFBodyEditor");

    /**
     * The table is rebuilt on each createContent, so save works on the table from the most recent
     * call.
     */
    private JTreeTable treeTable;

    private Transaction transaction;
    private int row;
    /**
     * The tree nodes are built over this message, so edits in the table reach the body only when
     * save serializes this object.
     */
    private AMFMessage message;

    @Override
    public String getTitle() {
        return "AMF";
    }

    @Override
    public ViewerContent createContent(Transaction transaction, int row) {
        this.transaction = transaction;
        this.row = row;
        InputStream stream = getBodyStream(transaction, row);

        if (stream != null) {
            try {
                message = (new AMFDeserializer()).deserialize(stream);

                AMFTreeModel model = new AMFTreeModel(new ValueNode("AMF Message", message));
                // On each layout, columns 0 and 1 are fitted to their content and column 2 takes
                // the remaining width before the normal layout runs.
                treeTable = new JTreeTable(model) {
                    @Override
                    public void doLayout() {
                        TableUtils.packColumn(this, 0, 5);
                        TableUtils.packColumn(this, 1, 5);
                        TableUtils.fillColumn(this, 2);
                        super.doLayout();
                    }
                };
                treeTable.getTree().addTreeExpansionListener(new AutoExpandTreeListener());
                treeTable.setDefaultEditor(TreeTableModel.class, new DefaultCellEditor(new JTextField()));

                // These names match the type names that AMFTreeModel.setValueAt handles for column
                // 1.
                JComboBox typeCombo = new JComboBox(new String[]{"Boolean", "Number", "String", "Date", "Null", "Undefined"});
                treeTable.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(typeCombo));


                // Row 2 is expanded first, then rows are walked from last to 3, expanding each row
                // and the row three below it. Going backwards means children inserted by an
                // expansion do not shift rows not yet visited. With rows 0 to 5, i runs 5, 4, 3
                // and expands 5, 8, 4, 7, 3, 6; JTree ignores indexes outside the current row
                // count.
                treeTable.getTree().expandRow(2);
                for (int i = treeTable.getTree().getRowCount() - 1; i >= 3; i--) {
                    treeTable.getTree().expandRow(i);
                    treeTable.getTree().expandRow(i + 3);
                }

                treeTable.addMouseListener(new AMFTreeMouseAdapter(model, transaction));
                treeTable.getTree().setCellRenderer(new CharlesTreeCellRenderer());

                TableUtils.configureTable(treeTable);

                return new ViewerContent(treeTable);
            } catch (NotAMFException ex) {
                // NotAMFException is caught before Throwable, so data that is not AMF gets this
                // hint rather than a generic error view.
                return createLabelContent("The data is not valid AMF. Please check the Text view to see if it contains unexpected data.");
            } catch (Throwable t) {
                return createErrorView(transaction, row, t);
            }
        } else
            return null;
    }

    @Override
    public boolean save(boolean errorsAsWarnings) {
        if (!super.save(errorsAsWarnings))
            return false;

        // An edit still open in a cell is committed first, so its value is in the message before
        // serializing.
        TableUtils.stopEditing((Container) treeTable);

        if (transaction != null) {
            AMFSerializer serializer = new AMFSerializer();
            try {
                byte[] bytes = serializer.serialize(message);
                setBodyBytes(transaction, row, bytes);
            } catch (IOException ex) {
                // A serialization failure is always logged, and the error dialog appears only when
                // errors are not treated as warnings. In either case save returns false.
                logger.log(Level.WARNING, ex.toString(), ex);
                if (!errorsAsWarnings) {
                    CharlesContext.getInstance().error("Failed to serialize AMF tree: " + ex.getMessage());
                }
                return false;
            }
        }

        return true;
    }
}
