package com.xk72.charles.gui.settings;

import com.xk72.certificate.CertificateEntry;

/**
 * Passes a certificate picked in the import helper back to the form panel that owns the second
 * selection.
 */
class SecondFormCertificateSelectedListener implements ImportCertificateHelper.CertificateSelectedListener {
    final ClientSSLCertificatesSettingsPanel$MyFormPanel$2 owner;

    SecondFormCertificateSelectedListener(ClientSSLCertificatesSettingsPanel$MyFormPanel$2 messages) {
        this.owner = messages;
    }

    @Override
    public void certificateSelected(final CertificateEntry certificate) {
        // this$0 is the enclosing form panel
        owner.this$0.setCertificate(certificate);
    }
}
