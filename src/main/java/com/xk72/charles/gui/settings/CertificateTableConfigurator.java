/*
 * Table callback applied to the client certificate table that configures its columns 1 and 2
 * through TableUtils.configureColumns.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.lib.TableCallback;
import com.xk72.charles.gui.lib.TableUtils;

import javax.swing.JTable;

class CertificateTableConfigurator implements TableCallback {
    final ClientSSLCertificatesSettingsPanel panel;

    CertificateTableConfigurator(ClientSSLCertificatesSettingsPanel panel) {
        this.panel = panel;
    }

    @Override
    public void apply(JTable table) {
        TableUtils.configureColumns(table, new int[]{1, 2}, 5);
    }
}
