/*
 * Item listener on a content-type combo that shows the row's protobuf options while PROTOBUF is
 * selected and hides them when it is deselected; events for other types are ignored.
 */
package com.xk72.charles.gui.transaction.viewers;

import java.awt.Dialog;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.SwingUtilities;

class ProtobufSelectionListener implements ItemListener {
  final ViewerContentTypeRow owner;

  ProtobufSelectionListener(ViewerContentTypeRow owner) {
    this.owner = owner;
  }

  /**
   * Shows the protobuf options only while the protobuf content type is selected.
   */
  public void itemStateChanged(ItemEvent e) {
    if((e.getItem() != null) && e.getItem().equals(TransactionViewer.ViewerContentType.PROTOBUF)) {
      boolean enabled = (e.getStateChange() == ItemEvent.SELECTED);
      // Acts only on a real visibility change, and then repacks the enclosing dialog so it grows
      // or shrinks to fit.
      if(owner.protobufOptions.isMessageTypeVisible() != enabled) {
        owner.protobufOptions.setContentVisible(enabled);
        Dialog dialog = (Dialog) SwingUtilities.getAncestorOfClass(Dialog.class, owner.typeCombo);
        if(dialog != null) {
          dialog.pack();
        }
      }
    }
  }
}
