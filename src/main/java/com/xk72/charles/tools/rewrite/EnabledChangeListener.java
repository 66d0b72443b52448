/*
 * Keeps the Import and Export buttons in step with the sets table, which sends this listener its
 * "enabled" property changes.
 */
package com.xk72.charles.tools.rewrite;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;

class EnabledChangeListener implements PropertyChangeListener {
  final JButton importButton;
  final JButton exportButton;
  final RewriteSetsTableHelper helper;

  EnabledChangeListener(RewriteSetsTableHelper helper, JButton importButton, JButton exportButton) {
    this.helper = helper;
    this.importButton = importButton;
    this.exportButton = exportButton;
  }

  @Override
  public void propertyChange(PropertyChangeEvent e) {
    // The new value is cast to Boolean. On enabling, Import always turns on but Export also needs
    // a selected row, so with no selection Export stays off while Import turns on.
    if((Boolean)e.getNewValue()) {
      importButton.setEnabled(true);
      exportButton.setEnabled(helper.getTable().getSelectedRow() != -1);
    }
    else {
      importButton.setEnabled(false);
      exportButton.setEnabled(false);
    }
  }
}
