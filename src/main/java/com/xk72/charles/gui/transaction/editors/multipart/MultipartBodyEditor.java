/*
 * Turns a message's multipart body into an editable tree table and writes the edits back into the
 * transaction. createContent parses the body and keeps the parsed body with its transaction and
 * message index. It then builds the table around an editing model, and the popup menu and cell
 * editor change that same body object. save commits any open cell edit, re-encodes the body, and
 * replaces the message's body bytes and its Content-Type header. clear drops the kept state, so a
 * later save has nothing to write.
 */
package com.xk72.charles.gui.transaction.editors.multipart;

import com.xk72.charles.gui.lib.CharlesBasicTreeCellRenderer;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;
import com.xk72.charles.gui.transaction.popups.TransactionViewerPopupMenu;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerContent;
import com.xk72.charles.gui.transaction.viewers.multipart.MultipartBodyViewer;
import com.xk72.charles.gui.transaction.viewers.multipart.MultipartTreeModel;
import com.xk72.charles.gui.transaction.viewers.protobuf.TreeTablePopupMouseListener;
import com.xk72.charles.lib.ContentTypes;
import com.xk72.charles.lib.multipart.MultipartBody;
import com.xk72.charles.lib.multipart.MultipartEncoder;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

import java.awt.Color;
import java.awt.Container;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class MultipartBodyEditor extends MultipartBodyViewer {
    /**
     * Set only after a successful parse in createContent and reset to null by clear; save writes
     * back only while it is non-null.
     */
    private Transaction transaction;
    /**
     * Which message of the transaction is being edited; passed as the message argument of the body
     * and field helpers in save.
     */
    private int transactionIndex;
    /**
     * The parsed body the tree model was built from; table edits change it, and save encodes it.
     */
    private MultipartBody multipartBody;

    @Override
    protected boolean hasBody(Transaction transaction, int message) {
        // Always true, so no message is refused here for lacking a body; an empty one can still be
        // opened and given new parts.
        return true;
    }

    @Override
    public ViewerContent createContent(Transaction transaction, int message) {
        Fields fields = AbstractTransactionViewer.getFields(transaction, message);
        MultipartTreeModel model;
        InputStream bodyStream = getBodyStream(transaction, message);
        String contentType = ContentTypes.getContentType(fields);
        try {
            multipartBody = new MultipartBody(bodyStream, contentType);
            model = new MultipartBodyTreeModel(multipartBody);
        } catch (IOException e) {
            // The transaction and index below are not recorded on this path.
            return createLabelContent("Failed to decode Multipart body: " + e.getMessage());
        }
        this.transaction = transaction;
        transactionIndex = message;
        // Before each layout, columns 0 to 2 are packed to their content with 5 pixels of padding,
        // and column 3 takes the remaining width.
        treeTable = new JTreeTable(model) {
            @Override
            public void doLayout() {
                TableUtils.packColumn(this, 0, 5);
                TableUtils.packColumn(this, 1, 5);
                TableUtils.packColumn(this, 2, 5);
                TableUtils.fillColumn(this, 3);
                super.doLayout();
            }
        };
        treeTable.getTree().setRootVisible(false);
        // Expand handles are shown only when some part holds nested parts.
        treeTable.getTree().setShowsRootHandles(model.hasNestedParts());
        treeTable.addMouseListener(new TreeTablePopupMouseListener(createPopupMenu(transaction)));
        treeTable.getTree().setCellRenderer(new CharlesBasicTreeCellRenderer());
        UIDefaults gud = UIManager.getDefaults();
        // Missing look-and-feel keys count as 0; for example, indents of 7 and 13 give a left
        // padding of 20 pixels, so typed text in the editing field starts past the tree's
        // indentation.
        Integer leftIndent = (Integer) gud.get("Tree.leftChildIndent");
        if (leftIndent == null) {
            leftIndent = 0;
        }
        Integer rightIndent = (Integer) gud.get("Tree.rightChildIndent");
        if (rightIndent == null) {
            rightIndent = 0;
        }

        int padding = leftIndent + rightIndent;
        JTextField tf = new JTextField();
        tf.setBorder(BorderFactory.createCompoundBorder(new LineBorder(Color.black), new EmptyBorder(0, padding, 0, 0)));
        tf.setHorizontalAlignment(SwingConstants.LEFT);
        tf.setOpaque(true);
        // Cells whose class is TreeTableModel are edited with this bordered, left-aligned text
        // field.
        treeTable.setDefaultEditor(TreeTableModel.class, new DefaultCellEditor(tf));
        TableUtils.configureTable(treeTable);
        return new ViewerContent(treeTable, null, treeTable.getTableHeader());
    }

    @Override
    public TransactionViewerPopupMenu createPopupMenu(Transaction transaction) {
        return new MultipartBodyEditorPopupMenu(transaction, treeTable);
    }

    @Override
    public void clear() {
        super.clear();
        transaction = null;
        multipartBody = null;
    }

    @Override
    public boolean save(boolean immediate) {
        if (!super.save(immediate)) {
            return false;
        }
        // Commits a cell that is still being edited, so its value reaches the body before it is
        // encoded.
        TableUtils.stopEditing((Container) treeTable);
        if (transaction != null) {
            MultipartEncoder encoder = new MultipartEncoder(multipartBody);
            try {
                setBodyBytes(transaction, transactionIndex, encoder.toBytes());
                Fields fields = AbstractTransactionViewer.getFields(transaction, transactionIndex);
                // Removing before adding leaves a single Content-Type header that carries the
                // encoder's MIME type instead of the one the body was parsed with.
                fields.removeField("Content-Type");
                fields.addField("Content-Type", encoder.getMimeType());
            } catch (UnsupportedEncodingException ignored) {
            } catch (IOException ignored) {
            }
        }
        return true;
    }
}
