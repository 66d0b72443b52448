package com.xk72.charles.ssl;

import com.xk72.certificate.CertificateEntry;

/**
 * Told when certificates with keys are added to or removed from the secure store.
 */
public interface CertificateStoreListener {

	void certificateAdded(CertificateEntry entry);

	void certificateRemoved(CertificateEntry entry);
}
