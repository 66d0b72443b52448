/*
 * Client certificate row for the settings table, extending the configuration entry with an
 * imported certificate entry that the panel's save adds to the certificate store.
 */
package com.xk72.charles.gui.settings;

import com.xk72.certificate.CertificateEntry;
import com.xk72.charles.config.ClientSSLCertificatesConfiguration;

class ClientSSLCertificatesSettingsPanel$ClientCertificate extends ClientSSLCertificatesConfiguration.ClientSSLCertificate {
    private CertificateEntry actualCert;

    public CertificateEntry getActualCert() {
        return actualCert;
    }

    public void setActualCert(final CertificateEntry actualCert) {
        this.actualCert = actualCert;
    }
}
