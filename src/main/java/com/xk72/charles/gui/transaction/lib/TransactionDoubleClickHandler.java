/*
 * Mouse listener for a table. On a double click it finds the row under the pointer, fetches that
 * row's Transaction from the model at column -1, and passes it to the NodeSelector. Single clicks,
 * clicks outside any row, and null values are ignored.
 */
package com.xk72.charles.gui.transaction.lib;

import com.xk72.charles.gui.session.list.NodeSelector;
import com.xk72.charles.model.Transaction;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;

public class TransactionDoubleClickHandler extends MouseAdapter {
  private final JTable table;
  private final NodeSelector selector;

  public TransactionDoubleClickHandler(JTable table, NodeSelector selector) {
    this.table = table;
    this.selector = selector;
  }

  public void mouseClicked(MouseEvent event) {
    if (event.getClickCount() == 2) {
      int row = table.rowAtPoint(event.getPoint());
      if (row != -1) {
        Transaction transaction = (Transaction) table.getModel().getValueAt(row, -1);
        if (transaction != null) {
          this.selector.select(transaction);
        }
      }
    }
  }
}
