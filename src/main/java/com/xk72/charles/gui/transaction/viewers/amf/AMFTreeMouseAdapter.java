/*
 * Mouse handler for AMF tree tables. A popup trigger on press or release opens the transaction
 * popup menu, and a double-click on column 2 shows that cell's value in a detail view. A
 * double-click on column 1 of a row that holds an AMF reference finds where the referenced object
 * is defined in the model, then expands to it, selects it and scrolls to it.
 */
package com.xk72.charles.gui.transaction.viewers.amf;

import com.xk72.amf.AMFReference;
import com.xk72.amf.AMFReferenceSource;
import com.renleto.CharlesContext;
import com.xk72.charles.gui.lib.DoubleClickDetailListener;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.popups.TransactionViewerPopupMenu;
import com.xk72.charles.gui.transaction.viewers.lib.ValueNode;
import com.xk72.charles.model.Transaction;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.tree.TreePath;

public class AMFTreeMouseAdapter extends MouseAdapter {
  private final AMFTreeModel amfModel;
  private final Transaction transaction;

  public AMFTreeMouseAdapter(AMFTreeModel amfModel, Transaction transaction) {
    this.amfModel = amfModel;
    this.transaction = transaction;
  }

  public void mousePressed(MouseEvent e) {
    // Checked on both press and release because platforms differ in which event is the popup
    // trigger.
    if (e.isPopupTrigger()) {
      new TransactionViewerPopupMenu(transaction).show(e);
    }
  }

  public void mouseReleased(MouseEvent e) {
    if (e.isPopupTrigger()) {
      new TransactionViewerPopupMenu(transaction).show(e);
    }
  }

  public void mouseClicked(MouseEvent e) {
    // Casts the event source, so this adapter may only be added to a JTreeTable.
    JTreeTable treeTable = (JTreeTable) e.getSource();

    if (e.getClickCount() == 2) {
      Point p = e.getPoint();
      int row = treeTable.rowAtPoint(p);
      int col = treeTable.columnAtPoint(p);

      if (col == 2) {
        DoubleClickDetailListener.showValueDetail(treeTable.getValueAt(row, col), p, treeTable);
      } else if (col == 1) {
        // Show reference
        Object source = treeTable.getValueAt(row, 0);
        if (source instanceof ValueNode) {
          // Value nodes wrap the decoded value, so the reference check is made on the unwrapped
          // object.
          source = ((ValueNode) source).getValue();
        }

        if (source instanceof AMFReference) {
          AMFReferenceSource ref = ((AMFReference)source).getSource();
          if (ref != null) {
            TreePath path = amfModel.findPath(ref);
            if (path != null) {
              // The parent path is expanded first so the target row exists before it is selected
              // and its bounds are read for scrolling.
              treeTable.getTree().expandPath(path.getParentPath());
              treeTable.getTree().setSelectionPath(path);
              Rectangle pos = treeTable.getTree().getPathBounds(path);
              treeTable.scrollRectToVisible(pos);
            } else {
              // The reference's source is not in this model, so the user gets an error instead of
              // a jump.
              CharlesContext.getInstance().error("Failed to find reference source for this node");
            }
          } else {
            CharlesContext.getInstance().error("This reference has no source");
          }
        }
      }
    }
  }
}
