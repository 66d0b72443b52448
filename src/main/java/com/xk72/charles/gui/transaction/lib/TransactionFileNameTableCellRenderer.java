/*
 * Draws a transaction cell through the parent renderer, which sets the icon, then replaces the
 * text with the transaction's base name from TransactionLabels. Cells that do not hold a
 * Transaction keep the parent's text.
 */
package com.xk72.charles.gui.transaction.lib;

import com.xk72.charles.gui.lib.TransactionLabels;
import com.xk72.charles.model.Transaction;

import java.awt.Component;

import javax.swing.JTable;

public class TransactionFileNameTableCellRenderer extends TransactionTableCellRenderer {
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    if (value instanceof Transaction) {
      setText(TransactionLabels.getBaseName((Transaction) value, true));
    }

    return this;
  }
}
