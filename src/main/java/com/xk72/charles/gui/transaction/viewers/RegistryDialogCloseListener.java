/*
 * Reloads the protobuf panel's message types once the registry dialog closes, reaching the panel
 * through the button listener that opened the dialog.
 */
package com.xk72.charles.gui.transaction.viewers;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class RegistryDialogCloseListener extends WindowAdapter {
  final RegistryButtonListener owner;

  RegistryDialogCloseListener(RegistryButtonListener owner) {
    this.owner = owner;
  }

  @Override
  public void windowClosed(WindowEvent e) {
    owner.owner.refreshMessageTypes();
  }
}
