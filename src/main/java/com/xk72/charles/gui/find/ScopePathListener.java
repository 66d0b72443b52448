package com.xk72.charles.gui.find;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Listener for when an item is selected in the scope combo box.
 */
@SuppressWarnings("serial")
class ScopePathListener implements ItemListener {
  final AdvancedFindDialog dialog;

  ScopePathListener(AdvancedFindDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public void itemStateChanged(ItemEvent e) {
    // Each selection enables the path field and each deselection disables it. The last event
    // received decides the state.
    this.dialog.path.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
  }
}
