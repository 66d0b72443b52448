/*
 * Copies details from handshake messages sent by the server onto a ProxyEvent: protocol, session
 * id, cipher suite, ALPN protocol, extensions, certificates, handshake size, the first fatal alert
 * and the longest elapsed time. When the event has a connection, the connection also receives the
 * protocol, cipher and ALPN choice.
 */
package com.xk72.proxy.ssl;

import com.xk72.proxy.ProxyEvent;

import java.security.cert.Certificate;
import java.util.List;

class ServerHandshakeListener extends SSLHandshakeParser {

	final ProxyEvent event;
	
	final SSLOutputTap owner;
	
	ServerHandshakeListener(SSLOutputTap owner, ProxyEvent event) {
		this.owner = owner;
		this.event = event;
	}
	
	@Override
	protected void onServerHello(SSLServerHello hello) {
		event.setSslProtocol(hello.getVersion().getName());
		event.setSslSessionID(hello.getSessionId());
		event.setCipherSuite(hello.getCipherSuite());
		event.setAlpnProtocol(hello.getAlpnProtocol());
		event.setServerExtensions(hello.getExtensions());
		
		// An event may have no connection; in that case only the event is updated.
		if (event.getConnection() != null) {
			event.getConnection().setSslDetails(hello.getVersion().getName(), hello.getCipherSuite(), hello.getAlpnProtocol());
		}
	}
	
	@Override
	protected void onCertificates(List<Certificate> chain) {
		event.setServerCertificates(chain);
	}
	
	@Override
	public void onAlert(byte alertLevel, byte description) {
		// Uses the same first-fatal-alert rule as ClientHandshakeListener on the same event field,
		// so whichever side reports first is kept.
		if (event.getSslAlert() == 0
				&& alertLevel == 0x02 
				&& description != 0) {
			event.setSslAlert(description);
		}
	}
	
	@Override
	protected void onMessageLength(long length) {
		event.setResponseHandshakeSize((int)length);
	}
	
	@Override
	protected void onElapsedTime(long millis) {
		// Only a longer time replaces the stored one, whichever listener set it.
		if (event.getSslDuration() == null
				|| millis > event.getSslDuration()) {
			event.setSslDuration(millis);
		}
	}

}
