/*
 * Enables the Export button only while the sets table has a selected row, and rechecks after each
 * finished selection change.
 */
package com.xk72.charles.tools.rewrite;

import javax.swing.JButton;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ExportButtonSelectionListener implements ListSelectionListener {
  final JButton exportButton;
  final RewriteSetsTableHelper helper;

  ExportButtonSelectionListener(RewriteSetsTableHelper helper, JButton exportButton) {
    this.helper = helper;
    this.exportButton = exportButton;
  }

  @Override
  public void valueChanged(ListSelectionEvent e) {
    // Events marked as still adjusting, such as those during a drag, are skipped, so only the
    // final selection is checked.
    if(!e.getValueIsAdjusting()) {
      exportButton.setEnabled(helper.getTable().getSelectedRow() != -1);
    }
  }
}
