/*
 * Opens the descriptor registry settings in a modal dialog, parented to the dialog that holds the
 * registry button, and refreshes the owner's message types when that dialog closes.
 */
package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.gui.settings.ProtobufSettingsPanel;
import com.xk72.charles.gui.settings.SettingsDialog;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

class RegistryButtonListener implements ActionListener {
  final ProtobufOptionsPanel owner;

  RegistryButtonListener(ProtobufOptionsPanel owner) {
    this.owner = owner;
  }

  public void actionPerformed(ActionEvent e) {
    Dialog owner = (Dialog) SwingUtilities.getAncestorOfClass(Dialog.class, this.owner.registryButton);
    SettingsDialog sd = new SettingsDialog(owner, "Descriptor Registry", new ProtobufSettingsPanel().getRegistryPanels());
    // Modal, so setVisible blocks until the dialog is dismissed; the close listener then reloads
    // the message-type list.
    sd.setModal(true);
    sd.addWindowListener(new RegistryDialogCloseListener(this));
    sd.setVisible(true);
  }
}
