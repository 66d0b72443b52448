/*
 * A handshake listener that can report whether any handshake activity has been observed.
 */
package com.xk72.proxy.ssl;

public interface HandshakeSeenListener extends HandshakeParserListener {

	boolean isSeen();
	
}
