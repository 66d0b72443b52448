/*
 * Receives the certificate chosen during the retry path of the root certificate panel and handles
 * it exactly like the first import. It adds the entry to the retry action's store, names a new
 * CertificateConfiguration from the stored certificate's formatted subject, points it at the store
 * alias and sets it as the panel's root certificate. A null entry is ignored, and
 * GeneralSecurityException or IOException is reported through the context's error method.
 */
package com.xk72.charles.gui.settings;

import com.renleto.CharlesContext;
import com.xk72.charles.gui.transaction.general.PrincipalFormatter;
import com.xk72.charles.ssl.CertificateConfiguration;
import com.xk72.certificate.CertificateEntry;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

class RootCertificateRetryImportListener implements ImportCertificateHelper.CertificateSelectedListener {
	final RootSSLCertificateSettingsPanel.RetryAction outerListener;

	RootCertificateRetryImportListener(final RootSSLCertificateSettingsPanel.RetryAction outerListener) {
		this.outerListener = outerListener;
	}

	@Override
	public void certificateSelected(final CertificateEntry certificateEntry) {
		if (certificateEntry != null) {
			try {
				// Later steps read the store's returned entry, not the argument, so the alias
				// refers to the store's copy.
				final CertificateEntry importedEntry = outerListener.certStore.addCertificate(certificateEntry);
				final CertificateConfiguration configuration = new CertificateConfiguration();
				final X509Certificate clientCertificate = (X509Certificate) importedEntry.getCertificate();
				configuration.setName(PrincipalFormatter.format(clientCertificate.getSubjectX500Principal()));
				configuration.setStoreAlias(importedEntry.getAlias());
				outerListener.panel.setRootCertificate(configuration);
			} catch (GeneralSecurityException | IOException e) {
				CharlesContext.getInstance().error("Import Failed", e);
			}
		}
	}
}
