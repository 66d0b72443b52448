/*
 * Receives the handshake callbacks for bytes the proxy sends to the server. It copies what the
 * client hello offered, and the request handshake size, onto the event. Duration and alert are
 * event fields that ServerHandshakeParser also writes.
 */
package com.xk72.proxy.ssl;

import com.xk72.proxy.ProxyEvent;

import java.util.ArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

class ClientHandshakeParser extends SSLHandshakeParser {

	final ProxyEvent event;
	final SSLRemoteConnection connection;

	ClientHandshakeParser(SSLRemoteConnection connection, ProxyEvent event) {
		this.connection = connection;
		this.event = event;
	}

	@Override
	protected void onClientHello(SSLClientHello clientHello) {
		event.setProposedSslProtocol(clientHello.getVersion().getName());
		event.setProposedSslSessionID(clientHello.getSessionId());
		// The list is copied into a new ArrayList, and a null list stays null.
		event.setProposedAlpnProtocols(clientHello.getAlpnProtocols() == null ? null : new ArrayList<String>(clientHello.getAlpnProtocols()));
		event.setProposedCipherSuites(Stream.of(clientHello.getCipherSuites()).map(v -> v.getName()).collect(Collectors.toList()));
		event.setProposedExtensions(clientHello.getExtensions());
	}

	@Override
	protected void onMessageLength(long length) {
		event.setRequestHandshakeSize((int) length);
	}

	@Override
	protected void onElapsedTime(long elapsedTime) {
		// Keeps the largest elapsed time either parser has reported.
		if (event.getSslDuration() == null || elapsedTime > event.getSslDuration()) {
			event.setSslDuration(elapsedTime);
		}
	}

	@Override
	public void onAlert(byte level, byte description) {
		// Only the first fatal alert (level 2) with a nonzero description is kept, and later
		// alerts leave it unchanged.
		if(event.getSslAlert() == 0 && level == 2 && description != 0) {
			event.setSslAlert(description);
		}
	}
}
