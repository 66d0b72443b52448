/*
 * Receives the certificate picked through ImportCertificateHelper for the root certificate panel.
 * A non-null entry is added to the outer action's certificate store, and a
 * CertificateConfiguration is built from the stored copy: its name is the formatted subject and it
 * points at the store alias. That configuration is then set on the panel. A null entry does
 * nothing, and security or I/O failures go to the context's error method titled "Import Failed".
 */
package com.xk72.charles.gui.settings;

import com.renleto.CharlesContext;
import com.xk72.charles.gui.transaction.general.PrincipalFormatter;
import com.xk72.charles.ssl.CertificateConfiguration;
import com.xk72.certificate.CertificateEntry;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

class RootCertificateImportListener implements ImportCertificateHelper.CertificateSelectedListener {
	final RootSSLCertificateSettingsPanel.ImportAction outerListener;

	RootCertificateImportListener(final RootSSLCertificateSettingsPanel.ImportAction outerListener) {
		this.outerListener = outerListener;
	}

	@Override
	public void certificateSelected(CertificateEntry certificateEntry) {
		if (certificateEntry != null) {
			try {
				// The entry returned by the store is used rather than the argument, so the saved
				// alias and certificate are the ones the store actually holds.
				final CertificateEntry importedEntry = outerListener.certStore.addCertificate(certificateEntry);
				final X509Certificate clientCertificate = (X509Certificate) importedEntry.getCertificate();
				final CertificateConfiguration configuration = new CertificateConfiguration();
				configuration.setName(PrincipalFormatter.format(clientCertificate.getSubjectX500Principal()));
				configuration.setStoreAlias(importedEntry.getAlias());
				outerListener.panel.setRootCertificate(configuration);
			} catch (GeneralSecurityException | IOException e) {
				CharlesContext.getInstance().error("Import Failed", e);
			}
		}
	}
}
