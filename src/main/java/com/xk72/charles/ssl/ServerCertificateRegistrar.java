package com.xk72.charles.ssl;

import com.xk72.certificate.CertificateEntry;

/**
 * Hands server certificates added to or removed from the secure store on to the SSL manager.
 */
class ServerCertificateRegistrar implements CertificateStoreListener {
	final SSLManager manager;

	ServerCertificateRegistrar(SSLManager manager) {
		this.manager = manager;
	}

	@Override
	public void certificateAdded(CertificateEntry entry) {
		manager.registerServerCertificate(entry);
	}

	@Override
	public void certificateRemoved(CertificateEntry entry) {
		manager.unregisterServerCertificate(entry);
	}
}
