/*
 * Handles mouse input on a table of certificate entries. A popup trigger, checked on both press
 * and release, shows a one-item menu, and a double click opens the chosen entry's certificate
 * chain in a dialog at the pointer. Both paths find the entry under the pointer through
 * getCertificateAt, and nothing happens when the pointer is not over a row.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.lib.DialogUtils;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.certificate.CertificateEntry;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;

class CertificateTableMouseAdapter extends MouseAdapter {
	final JTable table;

	CertificateTableMouseAdapter(ServerSSLCertificatesSettingsPanel settings, JTable table) {
		this.table = table;
	}

	@Override
	public void mousePressed(MouseEvent e) {
		if (e.isPopupTrigger()) {
			showPopupMenu(e);
			// Consuming the event marks the popup trigger as handled for the rest of event
			// dispatch.
			e.consume();
		} else if (e.getClickCount() > 1) {
			final CertificateEntry entry = getCertificateAt(e);
			if (entry != null) {
				showCertificateChain(entry, e);
			}
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (e.isPopupTrigger()) {
			showPopupMenu(e);
			e.consume();
		}
	}

	/**
	 * Builds a fresh panel on every call, so each double click or menu choice opens its own dialog
	 * anchored to the table at the click point.
	 */
	final void showCertificateChain(final CertificateEntry entry, MouseEvent e) {
		final JPanel panel = new JPanel();
		panel.setLayout(FormUtils.createContentLayout());
		panel.add(new CertificateChainPanel().setCertificates(entry.getCertificateChain()));
		DialogUtils.showDialogAt(panel, table, e.getPoint());
	}

	private CertificateEntry getCertificateAt(MouseEvent e) {
		final int row = table.rowAtPoint(e.getPoint());
		// rowAtPoint gives -1 when the pointer is below the last row, which yields null here.
		if (row >= 0) {
			// The view row is converted first because sorting or filtering can make it differ from
			// the model row; column -1 is read and cast, so the table model must answer that
			// column with the row's CertificateEntry.
			return (CertificateEntry) table.getModel().getValueAt(table.convertRowIndexToModel(row), -1);
		}
		return null;
	}

	private void showPopupMenu(MouseEvent e) {
		final CertificateEntry cert = getCertificateAt(e);
		if (cert != null) {
			JPopupMenu popupMenu = new JPopupMenu();
			popupMenu.add(new JMenuItem(new AbstractAction("Show Certificate Chain") {
				public void actionPerformed(ActionEvent ae) {
					// Uses the original mouse event, not the menu's action event, so the chain
					// dialog opens where the table was clicked.
					showCertificateChain(cert, e);
				}
			}));
			popupMenu.show(table, e.getX(), e.getY());
		}
	}

}
