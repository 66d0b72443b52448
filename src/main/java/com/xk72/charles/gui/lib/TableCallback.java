/*
 * Single-method callback that performs an action on a given JTable.
 */
package com.xk72.charles.gui.lib;

import javax.swing.JTable;

public interface TableCallback {
  void apply(JTable table);
}
