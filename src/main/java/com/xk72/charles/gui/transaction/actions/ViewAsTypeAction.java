/*
 * Menu action, used for the protobuf type by ViewAsTypeMenu, that toggles a per-transaction
 * override of how the request or response body is viewed. Picking the type that is already stored
 * clears the override. Otherwise a copy of the stored config, or a fresh one, is set to this type
 * and shown in a details dialog. The dialog's OK handler fills in that config and stores it. The
 * config lives in a transaction property chosen by the low bit of the mode.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.lib.DialogUtils;
import com.xk72.charles.gui.transaction.viewers.ProtobufOptionsPanel;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer.ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.ViewerContentTypeConfig;
import com.xk72.charles.gui.transaction.viewers.ViewerContentTypeRow;
import com.xk72.charles.model.Transaction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JPanel;

public class ViewAsTypeAction extends AbstractAction {
  private final TransactionHolder holder;
  // bit 0x1 selects the request side, otherwise the response side
  private final int mode;
  private final ViewerContentType contentType;
  
  public ViewAsTypeAction(TransactionHolder holder, int mode, ViewerContentType contentType) {
    // The trailing ellipsis marks that this item opens a dialog.
    super(contentType.getDisplayName() + "\u2026");
    this.holder = holder;
    this.mode = mode;
    this.contentType = contentType;
  }
  
  public void actionPerformed(ActionEvent e) {
    Transaction t = this.holder.getTransaction();
    if (t == null) {
      return;
    }
    ViewerContentTypeConfig config;
    if ((this.mode & 0x1) != 0) {
      config = (ViewerContentTypeConfig)t.getProperty("com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.REQUEST_VIEWER_CONTENT_TYPE_PROPERTY");
    } else {
      config = (ViewerContentTypeConfig)t.getProperty("com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.RESPONSE_VIEWER_CONTENT_TYPE_PROPERTY");
    }
    // selecting the type already in use clears the override
    if ((config != null) && (config.getType() == this.contentType)) {
      storeConfig(t, null);
      return;
    }
    // The action edits a copy, so the stored config stays as it was until OK is pressed and Cancel
    // leaves the old override in place.
    config = config == null ? new ViewerContentTypeConfig() 
      : new ViewerContentTypeConfig(config.getType(), config.getProtobufMessageType(), config.isJson(), config.isProtobufDelimited());
    config.setType(this.contentType);
    ProtobufOptionsPanel settingsPanel = new ProtobufOptionsPanel();
    settingsPanel.setMessageType(config.getProtobufMessageType());
    settingsPanel.setDelimitedMode(config.isProtobufDelimited());
    settingsPanel.setJsonSelected(config.isJson());
    JPanel panel = new JPanel(ViewerContentTypeRow.createLayout());
    settingsPanel.addToPanel(panel);
    DialogUtils.showOkCancelDialog("Details", panel, new ProtobufSettingsApplyListener(this, config, settingsPanel, t), CharlesFrame.getMainFrame());
  }
  
  /**
   * Also called by ProtobufSettingsApplyListener. It writes to the request property when bit 0x1
   * is set and to the response property otherwise; for example, mode 2 goes to the response. A
   * null config removes the override.
   */
  final void storeConfig(Transaction t, ViewerContentTypeConfig config) {
    if ((this.mode & 0x1) != 0) {
      t.putProperty("com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.REQUEST_VIEWER_CONTENT_TYPE_PROPERTY", config, true);
    } else {
      t.putProperty("com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.RESPONSE_VIEWER_CONTENT_TYPE_PROPERTY", config, true);
    }
  }
}
