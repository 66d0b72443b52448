package com.xk72.charles.ssl;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Reloads the root certificate when another one is chosen in the proxy settings, or when the
 * secure store holding it is unlocked.
 */
class RootCertificateListener implements PropertyChangeListener, StateListener {
	final SSLManager manager;

	RootCertificateListener(SSLManager manager) {
		this.manager = manager;
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Reloads whatever the new value is; SSLManager registers this only for the
		// SSLRootCertificate property.
		manager.loadRootCertificate();
	}

	@Override
	public void stateChanged(SSLCertificateStore.State state) {
		// Locking the store doesn't reload, so a chosen root stays in use until the next reload.
		if (state == SSLCertificateStore.State.UNLOCKED) {
			manager.loadRootCertificate();
		}
	}
}
