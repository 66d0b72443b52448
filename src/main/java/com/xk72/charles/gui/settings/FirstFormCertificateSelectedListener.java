/*
 * Forwards a certificate picked in the import flow to the owning form panel's showActualCert, so
 * the chosen certificate is shown there; the entry is passed on unchanged.
 */
package com.xk72.charles.gui.settings;

import com.xk72.certificate.CertificateEntry;

class FirstFormCertificateSelectedListener implements ImportCertificateHelper.CertificateSelectedListener {
    final ClientSSLCertificatesSettingsPanel$MyFormPanel owner;

    FirstFormCertificateSelectedListener(ClientSSLCertificatesSettingsPanel$MyFormPanel messages) {
        this.owner = messages;
    }

    @Override
    public void certificateSelected(final CertificateEntry certificate) {
        owner.showActualCert(certificate);
    }
}
