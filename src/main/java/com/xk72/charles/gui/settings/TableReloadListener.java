/*
 * Reloads the certificate panel's table model each time the watched component is shown, so the
 * rows are re-read from the store on every display.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class TableReloadListener extends ComponentAdapter {
	final ServerSSLCertificatesSettingsPanel panel;

	TableReloadListener(ServerSSLCertificatesSettingsPanel panel) {
		this.panel = panel;
	}

	@Override
	public void componentShown(ComponentEvent e) {
		panel.tableModel.reload();
	}
}
