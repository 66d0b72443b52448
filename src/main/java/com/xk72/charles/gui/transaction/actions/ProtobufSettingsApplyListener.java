/*
 * Acts as the OK handler of the details dialog that ViewAsTypeAction opens. It copies the message
 * type, JSON choice and delimited mode from the protobuf options panel into the config.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.transaction.viewers.ProtobufOptionsPanel;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.ViewerContentTypeConfig;
import com.xk72.charles.model.Transaction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ProtobufSettingsApplyListener
  implements ActionListener
{
  final ViewerContentTypeConfig config;
  final ProtobufOptionsPanel settingsPanel;
  final Transaction transaction;
  final ViewAsTypeAction action;
  
  ProtobufSettingsApplyListener(ViewAsTypeAction action, ViewerContentTypeConfig config, ProtobufOptionsPanel settingsPanel, Transaction transaction)
  {
    this.action = action;
    this.config = config;
    this.settingsPanel = settingsPanel;
    this.transaction = transaction;
  }
  
  public void actionPerformed(ActionEvent e)
  {
    this.config.setProtobufMessageType(this.settingsPanel.getMessageType());
    this.config.setJson(this.settingsPanel.isJsonSelected());
    this.config.setProtobufDelimited(this.settingsPanel.getDelimitedMode());
    // storeConfig chooses the request or response property from the action's mode, so the config
    // lands on the side the menu was opened for.
    this.action.storeConfig(this.transaction, this.config);
  }
}
