/*
 * Marks a position in a search over cipher choices, protocol groups and the v2-hello option. copy
 * takes a snapshot of the position and copyFrom restores one.
 */
package com.xk72.proxy.ssl;

class CipherCursor {
	public int cipherIndex = 0;
	public int protocolIndex = 0;
	public boolean v2Hello = false;

	public CipherCursor(int cipher, int protocol, boolean v2) {
		this.cipherIndex = cipher;
		this.protocolIndex = protocol;
		this.v2Hello = v2;
	}

	public CipherCursor copy() {
		return new CipherCursor(cipherIndex, protocolIndex, v2Hello);
	}

	public void copyFrom(CipherCursor other) {
		this.cipherIndex = other.cipherIndex;
		this.protocolIndex = other.protocolIndex;
		this.v2Hello = other.v2Hello;
	}

	/**
	 * The protocol index changes fastest. When it wraps and v2 hello is enabled, the same cipher
	 * is tried again with v2Hello set before cipherIndex moves on. With 2 groups and v2 enabled,
	 * (cipher, protocol, v2) runs (0,0,f), (0,1,f), (0,0,t), (0,1,t), (1,0,f).
	 */
	final void advance() {
		protocolIndex++;
		if (protocolIndex == SSLSocketConfigurationGenerator.PROTOCOL_GROUPS.length) {
			protocolIndex = 0;

			if (v2Hello) {
				v2Hello = false;
				cipherIndex++;
			} else if (SSLSocketConfigurationGenerator.v2HelloEnabled) {
				v2Hello = true;
			} else {
				cipherIndex++;
			}
		}
	}

	@Override
	public String toString() {
		return "Cipher " + cipherIndex + " Protocol " + protocolIndex + " v2Hello " + v2Hello;
	}
}
