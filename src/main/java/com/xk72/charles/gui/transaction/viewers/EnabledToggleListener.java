/*
 * Item listener that keeps an options sub-panel's enabled state in step with a toggle: selecting
 * the watched control enables the panel, and deselecting it disables the panel.
 */
package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.gui.lib.EnableAwareJPanel;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class EnabledToggleListener implements ItemListener {
  final EnableAwareJPanel panel;
  final ProtobufOptionsPanel owner;

  EnabledToggleListener(ProtobufOptionsPanel owner, EnableAwareJPanel optionsSubPanel) {
    this.owner = owner;
    this.panel = optionsSubPanel;
  }

  public void itemStateChanged(ItemEvent e) {
    panel.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
  }
}
