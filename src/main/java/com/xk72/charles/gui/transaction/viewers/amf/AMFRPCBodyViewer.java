/*
 * Viewer that decodes an AMF RPC exchange and shows it as a list of methods in a tree table. The
 * request and response are parsed with one shared decode context, the response parser also
 * receives the parsed request, and both feed the method list.
 */
package com.xk72.charles.gui.transaction.viewers.amf;

import com.xk72.amf.AMFDecodeContext;
import com.xk72.amf.AMFMessage;
import com.xk72.amf.rpc.AMFRPC;
import com.xk72.charles.gui.lib.CharlesTreeCellRenderer;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.AutoExpandTreeListener;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerContent;
import com.xk72.charles.model.Transaction;

import java.io.EOFException;
import java.io.IOException;

public class AMFRPCBodyViewer extends AbstractAMFViewer {
  private JTreeTable table;

  public AMFRPCBodyViewer() {
  }

  public String getTitle() {
    return "AMF RPC";
  }

  public boolean canView(Transaction transaction, int i) {
    // Checks part 1 and, when a response header exists, part 2 as well. The i argument is not
    // used, so a request that has no response yet can still be viewed.
    return super.canView(transaction, 1) && (transaction.getResponseHeader() == null || super.canView(transaction, 2));
  }

  public ViewerContent createContent(Transaction transaction, int i) {
    try {
      byte[] amfRequestBytes = transaction.getDecodedRequestBody();
      byte[] amfResponseBytes = transaction.getDecodedResponseBody();

      // A missing request body gives no content; a missing response body only leaves the response
      // out.
      if(amfRequestBytes == null) {
        return null;
      }

      AMFDecodeContext topLevelMap = new AMFDecodeContext();
      AMFMessage amfRequestObject = AMFRPC.parseRequest(amfRequestBytes, topLevelMap);
      AMFMessage amfResponseObject = null;

      // A response that ends early is shown without response data.
      try {
        if(amfResponseBytes != null) {
          amfResponseObject = AMFRPC.parseResponse(amfResponseBytes, amfRequestObject, topLevelMap);
        }
      } catch(EOFException eofe) {
        amfResponseObject = null;
      }

      AMFRPC.AMFMethodList methods = AMFRPC.createMethodList(transaction, amfRequestObject, amfResponseObject);

      AMFMethodTreeModel amfModel = new AMFMethodTreeModel(methods);
      table = new JTreeTable(amfModel) {
        @Override
        public void doLayout() {
          TableUtils.packColumn(this, 0, 5);
          TableUtils.packColumn(this, 1, 5);
          TableUtils.fillColumn(this, 2);
          super.doLayout();
        }
      };

      table.getTree().addTreeExpansionListener(new AutoExpandTreeListener());
      // The root row is hidden, and handles are drawn for the top-level rows so they can still be
      // opened.
      table.getTree().setRootVisible(false);
      table.getTree().setShowsRootHandles(true);

      // Expand the rows; with more than one method each row is collapsed again
      int row = table.getRowCount() - 1;
      while (row >= 0) {
        table.getTree().expandRow(row);
        table.getTree().expandRow(row + 2);
        table.getTree().expandRow(row + 1);

        // With more than one method, the row is collapsed again after the rows that follow it are
        // expanded. JTree keeps those inner expansions, so they reappear when the row is opened.
        if (methods.size() > 1) {
          table.getTree().collapseRow(row);
        }

        row--;
      }

      table.addMouseListener(new AMFTreeMouseAdapter(amfModel, transaction));
      table.getTree().setCellRenderer(new CharlesTreeCellRenderer());
      // The table is also stored as the viewer's content before it is returned.
      setContent(table);
      return new ViewerContent(table);
    } catch (IOException e) {
      // Request parse failures, and response IO errors other than EOF, end in the error view.
      return createErrorView(transaction, i, e);
    }
  }
}
