/*
 * Copies details from handshake messages sent by the client onto a ProxyEvent: client
 * certificates, handshake size, the first fatal alert and the longest elapsed time.
 */
package com.xk72.proxy.ssl;

import com.xk72.proxy.ProxyEvent;

import java.security.cert.Certificate;
import java.util.List;

class ClientHandshakeListener extends SSLHandshakeParser {

	final ProxyEvent event;
	
	final SSLInputTap owner;
	
	ClientHandshakeListener(SSLInputTap owner, ProxyEvent event) {
		this.owner = owner;
		this.event = event;
	}
	
	@Override
	protected void onCertificates(List<Certificate> chain) {
		event.setClientCertificates(chain);
	}
	
	@Override
	public void onAlert(byte alertLevel, byte description) {
		// Keeps only the first non-zero alert at level 2; a stored 0 means none has been recorded
		// yet.
		if (event.getSslAlert() == 0
				&& alertLevel == 0x02 
				&& description != 0) {
			event.setSslAlert(description);
		}
	}
	
	@Override
	protected void onMessageLength(long length) {
		event.setRequestHandshakeSize((int)length);
	}
	
	@Override
	protected void onElapsedTime(long millis) {
		// Keeps the largest time reported. ServerHandshakeListener updates the same event field
		// the same way.
		if (event.getSslDuration() == null
				|| millis > event.getSslDuration()) {
			event.setSslDuration(millis);
		}
	}

}
