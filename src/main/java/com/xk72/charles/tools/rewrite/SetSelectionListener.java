/*
 * Opens an editor for the set chosen in the sets table by building a new RewriteSetPanel and
 * handing it to setRightPanel, which saves the previous editor first.
 */
package com.xk72.charles.tools.rewrite;

import com.xk72.charles.gui.lib.ValueBinding;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SetSelectionListener implements ListSelectionListener {
  final RewriteTool tool;
  final ValueBinding<RewriteSet> tableHelper;
  final RewriteTool$MySettingsPanel settingsPanel;
  
  SetSelectionListener(RewriteTool$MySettingsPanel settingsPanel, RewriteTool tool, ValueBinding<RewriteSet> tableHelper) {
    this.settingsPanel = settingsPanel;
    this.tool = tool;
    this.tableHelper = tableHelper;
  }

  @Override
  public void valueChanged(ListSelectionEvent e) {
    // Adjusting events are skipped, and a cleared selection (-1) leaves the current editor in
    // place.
    if(!e.getValueIsAdjusting()) {
      int selectedRow = tableHelper.getTable().getSelectedRow();
      if(selectedRow != -1) {
        RewriteSet set = settingsPanel.setsTableModel.getSetAt(selectedRow);
        settingsPanel.setRightPanel(new RewriteSetPanel(set));
      }
    }
  }
}
