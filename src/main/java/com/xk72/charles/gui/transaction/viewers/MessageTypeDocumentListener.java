/*
 * Listens to the message type text and, on every insert, removal or attribute change, hands the
 * panel's current message type to updateValidationIcon, so the icon follows each edit as it is
 * typed.
 */
package com.xk72.charles.gui.transaction.viewers;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Updates the validation icon as the message type is typed.
 */
class MessageTypeDocumentListener implements DocumentListener {
  final ProtobufOptionsPanel panel;

  MessageTypeDocumentListener(ProtobufOptionsPanel panel) {
    this.panel = panel;
  }

  @Override
  public void insertUpdate(DocumentEvent e) {
    panel.updateValidationIcon(panel.getMessageType());
  }

  @Override
  public void removeUpdate(DocumentEvent e) {
    panel.updateValidationIcon(panel.getMessageType());
  }

  @Override
  public void changedUpdate(DocumentEvent e) {
    panel.updateValidationIcon(panel.getMessageType());
  }
}
