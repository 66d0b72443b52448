/*
 * Action labelled with the given text. When performed, it passes one certificate entry and the
 * mouse event captured at construction to the adapter's showCertificateChain, ignoring the
 * action's own event.
 */
package com.xk72.charles.gui.settings;

import com.xk72.certificate.CertificateEntry;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;

class ShowCertificateChainAction extends AbstractAction {
	final CertificateEntry cert;
	final MouseEvent mouseEvent;
	final CertificateTableMouseAdapter adapter;

	ShowCertificateChainAction(CertificateTableMouseAdapter adapter, String s, CertificateEntry cert, MouseEvent mouseEvent) {
		super(s);
		this.adapter = adapter;
		this.cert = cert;
		this.mouseEvent = mouseEvent;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		adapter.showCertificateChain(cert, mouseEvent);
	}
}
