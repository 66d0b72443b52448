/*
 * Viewer that decodes a transaction body as AMF and shows it as a tree table. A whole AMF message
 * gets a message tree that is expanded further, while any other decoded object is wrapped in a
 * single top-level value node. Both paths share the same column layout and configureTable, which
 * adds auto-expansion, a renderer and the mouse adapter for popups, value details and reference
 * jumps. Decoding failures become an error view, and data that is not AMF gets its own message.
 */
package com.xk72.charles.gui.transaction.viewers.amf;

import com.xk72.amf.NotAMFException;
import com.xk72.amf.AMFReader;
import com.xk72.amf.AMFMessage;
import com.xk72.charles.gui.lib.CharlesTreeCellRenderer;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.AutoExpandTreeListener;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.viewers.lib.ValueNode;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerContent;
import com.xk72.charles.model.Transaction;

import java.io.IOException;
import java.util.EnumSet;

public class AMFBodyViewer extends AbstractAMFViewer {
  public String getTitle() {
    return "AMF";
  }

  public ViewerContent createContent(Transaction transaction, int i) {
    Object amfObject;
    try {
      // A body that is not AMF raises NotAMFException here, and createErrorView turns it into a
      // hint to check the Text view.
      amfObject = loadContent(transaction, i);
    } catch (IOException e) {
      return createErrorView(transaction, i, e);
    }

    if (amfObject != null) {
      if (amfObject instanceof AMFMessage) {
        return buildBodyViewer((AMFMessage) amfObject, transaction);
      } else {
        return buildObjectViewer(amfObject, transaction);
      }
    }

    // A body without bytes produces no content rather than an error view.
    return null;
  }

  @Override
  protected ViewerContent createErrorView(Transaction transaction, int i, Throwable error) {
    if (error instanceof NotAMFException) {
      return createLabelContent("The data is not valid AMF. Please check the Text view to see if it contains unexpected data.");
    }
    return super.createErrorView(transaction, i, error);
  }

  protected Object loadContent(Transaction transaction, int i) throws IOException {
    byte[] contentAsBytes = getBodyBytes(transaction, i);
    if (contentAsBytes != null) {
      AMFReader decoder = new AMFReader();
      // Tries a full message first and falls back to a single object, so a body that holds only
      // one value still decodes.
      try {
        return decoder.readMessage(contentAsBytes);
      } catch (NotAMFException noMsg) {
        try {
          return decoder.readObject(contentAsBytes);
        } catch (NotAMFException noObj) {
          // Rethrow the error from reading the data as a message.
          throw noMsg;
        }
      }
    } else {
      return null;
    }
  }

  private ViewerContent buildBodyViewer(AMFMessage body, Transaction transaction) {
    AMFTreeModel amfModel = new AMFTreeModel(body);
    JTreeTable table = new JTreeTable(amfModel) {
      @Override
      public void doLayout() {
        // Columns 0 and 1 are packed and column 2 fills the rest, recomputed before each layout
        // pass.
        TableUtils.packColumn(this, 0, 5);
        TableUtils.packColumn(this, 1, 5);
        TableUtils.fillColumn(this, 2);
        super.doLayout();
      }
    };

    configureTable(table, amfModel, transaction);

    // Walks from the last row up to row 3, expanding each row and the row three below it.
    // Expanding a row inserts rows only beneath it, so walking upward leaves the lower indexes
    // still to visit unchanged.
    int row = table.getTree().getRowCount() - 1;
    while (row >= 3) {
      table.getTree().expandRow(row);
      table.getTree().expandRow(row + 3);
      row--;
    }

    return new ViewerContent(table);
  }

  private ViewerContent buildObjectViewer(Object obj, Transaction transaction) {
    ValueNode topLevelNode = new ValueNode("AMF Object", obj);
    AMFTreeModel amfModel = new AMFTreeModel(topLevelNode);
    JTreeTable table = new JTreeTable(amfModel) {
      @Override
      public void doLayout() {
        TableUtils.packColumn(this, 0, 5);
        TableUtils.packColumn(this, 1, 5);
        TableUtils.fillColumn(this, 2);
        super.doLayout();
      }
    };

    configureTable(table, amfModel, transaction);

    return new ViewerContent(table);
  }

  protected void configureTable(JTreeTable table, AMFTreeModel amfModel, Transaction transaction) {
    table.getTree().addTreeExpansionListener(new AutoExpandTreeListener());
    table.getTree().expandRow(2);
    table.addMouseListener(new AMFTreeMouseAdapter(amfModel, transaction));
    table.getTree().setCellRenderer(new CharlesTreeCellRenderer());

    TableUtils.configureTable(table, EnumSet.noneOf(TableUtils.TableOptions.class));
  }
}
