package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.gui.lib.TableCallback;
import com.xk72.charles.gui.lib.TableUtils;

import javax.swing.JTable;

/**
 * Table callback that applies column sizing to the mappings table in the settings panel.
 */
class ColumnWidthsCustomizer implements TableCallback {
  final TransactionViewerContentTypeManager.SettingsPanel panel;

  ColumnWidthsCustomizer(TransactionViewerContentTypeManager.SettingsPanel panel) {
    this.panel = panel;
  }

  @Override
  public void apply(JTable table) {
    TableUtils.configureColumns(table, new int[]{1, 2, 3}, 5);
  }
}
