/*
 * When the dialog's OK action fires, reads the message type, JSON choice and delimited mode from
 * the options panel. It stores them as a protobuf content-type config for one side of one
 * transaction. The viewer, transaction and side are fixed at construction, so one callback serves
 * one dialog.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.xk72.charles.gui.transaction.viewers.ProtobufOptionsPanel;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer.ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.ViewerContentTypeConfig;
import com.xk72.charles.model.Transaction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * OK handler of the View Settings dialog: views this side of the transaction as protobuf with the
 * settings chosen.
 */
class ViewSettingsDialogCallback implements ActionListener {
	final AbstractProtocolBuffersViewer viewer;
	final Transaction transaction;
	final int location;
	final ProtobufOptionsPanel optionsPanel;

	ViewSettingsDialogCallback(AbstractProtocolBuffersViewer viewer, Transaction transaction, int location, ProtobufOptionsPanel optionsPanel) {
		this.viewer = viewer;
		this.transaction = transaction;
		this.location = location;
		this.optionsPanel = optionsPanel;
	}

	public void actionPerformed(ActionEvent e) {
		// The panel is read only when OK is pressed, so its state at that moment is what gets
		// stored.
		ViewerContentTypeConfig config = new ViewerContentTypeConfig(ViewerContentType.PROTOBUF, optionsPanel.getMessageType(), optionsPanel.isJsonSelected(), optionsPanel.getDelimitedMode());
		viewer.storeContentTypeConfig(transaction, location, config);
	}
}
