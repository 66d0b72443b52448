/*
 * Behaves exactly like CertificateImportListener: a selected certificate is added to the owner
 * panel's table model, and the table takes focus when addRow returns zero or more.
 */
package com.xk72.charles.gui.settings;

import com.xk72.certificate.CertificateEntry;

class CertificateImportListenerTwo
        implements ImportCertificateHelper.CertificateSelectedListener {

    final ServerSSLCertificatesSettingsPanel owner;

    CertificateImportListenerTwo(ServerSSLCertificatesSettingsPanel ow) {
        this.owner = ow;
    }

    @Override
    public void certificateSelected(final CertificateEntry entry) {
        if (owner.tableModel.addRow(entry) >= 0)
            owner.table.grabFocus();
    }
}
