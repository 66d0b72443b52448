/*
 * Holds the fields taken from a parsed ClientHello: version, session id, offered cipher suites,
 * ALPN names, extensions and server name. The fields are final, but the arrays and lists are
 * stored and returned as passed in, with no copies.
 */
package com.xk72.proxy.ssl;

import java.util.List;

public class SSLClientHello {
	
	private final ProtocolVersion version;
	private final byte[] sessionId;
	private final CipherSuite[] cipherSuites;
	private final List<String> alpnProtocols;
	private final List<SSLExtension> extensions;
	private final String serverName;

	public SSLClientHello(ProtocolVersion version, byte[] sessionId, CipherSuite[] cipherSuites, List<String> alpnProtocols, List<SSLExtension> extensions, String serverName) {
		this.version = version;
		this.sessionId = sessionId;
		this.cipherSuites = cipherSuites;
		this.alpnProtocols = alpnProtocols;
		this.extensions = extensions;
		this.serverName = serverName;
	}

	public ProtocolVersion getVersion() {
		return version;
	}

	public byte[] getSessionId() {
		return sessionId;
	}

	public CipherSuite[] getCipherSuites() {
		return cipherSuites;
	}

	public List<String> getAlpnProtocols() {
		return alpnProtocols;
	}

	public List<SSLExtension> getExtensions() {
		return extensions;
	}

	public String getServerName() {
		return serverName;
	}

}
