/*
 * Records which SSLParameterSet values have been added and keeps one current CipherCursor. The set
 * is accessed only under synchronization, and the cursor is a volatile reference whose object is
 * shared rather than copied.
 */
package com.xk72.proxy.ssl;

import java.util.HashSet;
import java.util.Set;

class SSLSessionCache {

	private final Set<SSLParameterSet> configurations = new HashSet<SSLParameterSet>();
	private volatile CipherCursor cipherCursor = null;

	public synchronized boolean containsConfiguration(SSLParameterSet parameterSet) {
		return configurations.contains(parameterSet);
	}

	public synchronized void addConfiguration(SSLParameterSet parameterSet) {
		configurations.add(parameterSet);
	}

	public void setCipherCursor(CipherCursor cursor) {
		this.cipherCursor = cursor;
	}

	public CipherCursor getCipherCursor() {
		return this.cipherCursor;
	}
}
