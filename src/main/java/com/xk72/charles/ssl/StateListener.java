package com.xk72.charles.ssl;

/**
 * Told when the secure store is created, unlocked or destroyed.
 */
public interface StateListener {

	void stateChanged(SSLCertificateStore.State state);
}
