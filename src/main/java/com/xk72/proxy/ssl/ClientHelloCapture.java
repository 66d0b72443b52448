/*
 * Keeps the most recently parsed ClientHello, in addition to the seen flag inherited from its
 * parent.
 */
package com.xk72.proxy.ssl;

class ClientHelloCapture extends FlaggingHandshakeListener {

	SSLClientHello clientHello;
	
	@Override
	protected void onClientHello(SSLClientHello clientHello) {
		this.clientHello = clientHello;
	}

}
