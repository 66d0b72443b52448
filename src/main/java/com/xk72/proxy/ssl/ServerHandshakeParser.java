/*
 * Receives the handshake callbacks for bytes coming from the server. It records the server's
 * choices, its certificates and the response handshake size on the event. Duration and alert share
 * event fields with ClientHandshakeParser, and both parsers use the same keep-largest and
 * first-fatal rules.
 */
package com.xk72.proxy.ssl;

import com.xk72.proxy.ProxyEvent;

import java.security.cert.Certificate;
import java.util.List;

class ServerHandshakeParser extends SSLHandshakeParser {

	final ProxyEvent event;
	final SSLRemoteConnection connection;

	ServerHandshakeParser(SSLRemoteConnection connection, ProxyEvent event) {
		this.connection = connection;
		this.event = event;
	}

	@Override
	protected void onCertificates(List<Certificate> certificates) {
		// Certificates taken from the records take precedence, because HandshakeCompletionListener
		// fills them in only when they are still null.
		event.setServerCertificates(certificates);
	}

	@Override
	protected void onServerHello(SSLServerHello serverHello) {
		event.setSslProtocol(serverHello.getVersion().getName());
		event.setSslSessionID(serverHello.getSessionId());
		event.setCipherSuite(serverHello.getCipherSuite());
		event.setAlpnProtocol(serverHello.getAlpnProtocol());
		event.setServerExtensions(serverHello.getExtensions());

		// update the connection's TLS details before the handshake is complete
		if (event.getConnection() != null) {
			event.getConnection().setSslDetails(serverHello.getVersion().getName(), serverHello.getCipherSuite(), serverHello.getAlpnProtocol());
		}
	}

	@Override
	protected void onMessageLength(long length) {
		event.setResponseHandshakeSize((int) length);
	}

	@Override
	protected void onElapsedTime(long elapsedTime) {
		if (event.getSslDuration() == null || elapsedTime > event.getSslDuration()) {
			event.setSslDuration(elapsedTime);
		}
	}

	@Override
	public void onAlert(byte level, byte description) {
		if(event.getSslAlert() == 0 && level == 2 && description != 0) {
			event.setSslAlert(description);
		}
	}
}
