/*
 * Opens a viewer's context menu for the pane's current transaction when a press or release is the
 * platform popup trigger. An event already consumed is skipped and a handled one is consumed, so
 * one gesture opens at most one menu through these listeners.
 */
package com.xk72.charles.gui.transaction;

import com.xk72.charles.gui.transaction.viewers.TransactionViewer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ViewerPopupListener extends MouseAdapter {
	final TransactionViewer viewer;
	final EditorPane panel;

	ViewerPopupListener(EditorPane panel, TransactionViewer viewer) {
		this.panel = panel;
		this.viewer = viewer;
	}

	@Override
	public void mousePressed(MouseEvent e) {
		if (e.isPopupTrigger()) {
			showPopup(e);
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (e.isPopupTrigger()) {
			showPopup(e);
		}
	}

	private void showPopup(MouseEvent e) {
		if (e.isConsumed()) {
			return;
		}

		viewer.createPopupMenu(panel.transaction).show(e);
		e.consume();
	}
}
