/*
 * Makes the protobuf tree-table viewer editable and writes the edited tree back into the
 * transaction body on save. buildViewer wraps the descriptor result in a
 * ProtocolBuffersTreeTableModel and installs ProtocolBuffersTableCellEditor on the key and value
 * columns. It also binds Delete and Backspace to DeleteNodesAction, and createPopupMenu supplies
 * the editor popup menu. save commits any open cell edit, takes the model's root content and
 * encodes it as length-delimited binary, a single binary message, or JSON.
 */
package com.xk72.charles.gui.transaction.editors.protobuf;

import com.google.protobuf.Message;
import com.google.protobuf.UninitializedMessageException;
import com.renleto.CharlesContext;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.popups.TransactionViewerPopupMenu;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerContent;
import com.xk72.charles.gui.transaction.viewers.protobuf.AbstractProtobufNode;
import com.xk72.charles.gui.transaction.viewers.protobuf.DescriptorResult;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtocolBuffersTreeBodyViewer;
import com.xk72.charles.model.Transaction;

import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.tree.TreePath;

@SuppressWarnings("WeakerAccess")
public class ProtocolBuffersTreeBodyEditor extends ProtocolBuffersTreeBodyViewer {
  private static final Logger logger=Logger.getLogger(ProtocolBuffersTreeBodyEditor.class.getName());

  /**
   * Rebuilt by each buildViewer call; save reads its model, so save relies on a view having been
   * built first.
   */
  JTreeTable treeTable;
  private DescriptorResult protoModel;
  private Transaction transaction;
  private int index;

  public ProtocolBuffersTreeBodyEditor() {
    super();
  }

  @Override
  public ViewerContent createContent(Transaction transaction, int index) {
    this.transaction=transaction;
    this.index=index;
    return super.createContent(transaction, index);
  }

  @Override
  protected ViewerContent buildViewer(DescriptorResult model, Transaction transaction) {
    // The tree is built from the descriptor result, and protoModel keeps the same result so that
    // save picks the matching encoding.
    ProtocolBuffersTreeTableModel treeTableModel=new ProtocolBuffersTreeTableModel(model);

    this.protoModel=model;
    this.treeTable=createTreeTable(treeTableModel, transaction);
    TableUtils.configureTable(treeTable);
    // Only columns 0 and 2 get the custom editor, each with its own instance because the editor
    // keeps per-edit state.
    treeTable.getColumnModel().getColumn(0).setCellEditor(new ProtocolBuffersTableCellEditor());
    treeTable.getColumnModel().getColumn(2).setCellEditor(new ProtocolBuffersTableCellEditor());

    // Both keys map to the same action name, so Delete and Backspace behave alike whenever focus
    // is anywhere inside the table.
    treeTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("DELETE"), "delete");
    treeTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("BACK_SPACE"), "delete");
    treeTable.getActionMap().put("delete", new DeleteNodesAction(this));

    return new ViewerContent(treeTable);
  }

  @Override
  public TransactionViewerPopupMenu createPopupMenu(Transaction transaction) {
    return new ProtocolBuffersEditorPopupMenu(transaction);
  }

  @Override
  public boolean save(boolean silenent) {
    if (!super.save(silenent)) return false;

    // Commits any cell still being edited so its value is in the model before encoding.
    TableUtils.stopEditing(treeTable);

    // There is no dirty flag here, so the body is re-encoded on every save while a transaction is
    // set.
    if (transaction!=null) {
      try {
        Object rootContent=((ProtocolBuffersTreeTableModel)treeTable.getTreeTableModel()).getRootContent();
        
        // For a complete model the root content is a List of messages, each written with a varint
        // length prefix; for example, messages of 3 and 5 bytes give 1+3+1+5 = 10 bytes.
        if (protoModel.isComplete()) {
          ByteArrayOutputStream stream=new ByteArrayOutputStream();
          
          @SuppressWarnings("unchecked")
          List<Message> messages=(List<Message>)rootContent;
          for(Message message : messages) {
            message.writeDelimitedTo(stream);
          }
          
          setBodyBytes(transaction, index, stream.toByteArray());
        }
        else {
          // Otherwise the root content is a single Message, stored as JSON text when its schema
          // came from cache and as raw bytes when it did not.
          Message message=(Message)rootContent;

          if (protoModel.isFromCache()) {
            String text=toJson(protoModel.getSchema(), message);
            setBodyText(transaction, index, text);
          }
          else {
            byte[] bytes=message.toByteArray();
            setBodyBytes(transaction, index, bytes);
          }
        }
      }
      catch(IOException | UninitializedMessageException ex) {
        logger.log(Level.WARNING, ex.toString(), ex);
        if (!silenent) {
          CharlesContext.getInstance().error("Failed to serialize protocol buffers message: "+ex.getMessage());
        }

        return false;
      }
    }

    return true;
  }
}
