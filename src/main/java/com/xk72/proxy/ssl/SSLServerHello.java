/*
 * Holds what a parsed ServerHello reports: negotiated version, session id, chosen ALPN protocol,
 * cipher suite name and extensions. The fields are final; the session id array and the extension
 * list are kept exactly as passed in.
 */
package com.xk72.proxy.ssl;

import java.util.List;

public class SSLServerHello {

	private final ProtocolVersion version;
	private final byte[] sessionId;
	private final String alpnProtocol;
	private final String cipherSuite;
	private final List<SSLExtension> extensions;
	
	public SSLServerHello(ProtocolVersion version, byte[] sessionId, String alpnProtocol, String cipherSuite, List<SSLExtension> extensions) {
		this.version = version;
		this.sessionId = sessionId;
		this.alpnProtocol = alpnProtocol;
		this.cipherSuite = cipherSuite;
		this.extensions = extensions;
	}

	public ProtocolVersion getVersion() {
		return version;
	}

	public byte[] getSessionId() {
		return sessionId;
	}

	public String getAlpnProtocol() {
		return alpnProtocol;
	}

	public String getCipherSuite() {
		return cipherSuite;
	}

	public List<SSLExtension> getExtensions() {
		return extensions;
	}

}
