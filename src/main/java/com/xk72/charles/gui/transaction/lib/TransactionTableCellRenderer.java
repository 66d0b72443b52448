/*
 * Table cell renderer that adds an icon for Transaction values: the name from
 * ModelNodeIconResolver, or "generic" when none resolves. Other cells have their icon cleared,
 * because DefaultTableCellRenderer reuses one component for every cell and an earlier icon would
 * otherwise stay.
 */
package com.xk72.charles.gui.transaction.lib;

import com.xk72.charles.gui.ModelNodeIconResolver;
import com.xk72.charles.gui.lib.IconLoader;
import com.xk72.charles.model.Transaction;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class TransactionTableCellRenderer extends DefaultTableCellRenderer {

  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    if (value instanceof Transaction) {
      String icon = ModelNodeIconResolver.getIconName((Transaction) value);
      if (icon != null) {
        this.setIcon(IconLoader.loadIcon(icon, table));
      } else {
        this.setIcon(IconLoader.loadIcon("generic", table));
      }
    } else {
      this.setIcon(null);
    }
    return this;
  }

}
