/*
 * Mutable holder shared by the handshake thread, the completion listener and the ALPN selector
 * under its own monitor. A durationMillis of -1 and a null applicationProtocol mean the matching
 * callback has not reported yet.
 */
package com.xk72.proxy.ssl;

import java.security.cert.Certificate;

class SslHandshakeResult {
    public String cipherSuite = null;
    public String protocol = null;
    public String applicationProtocol = null;
    public byte[] sessionId = null;
    public long durationMillis = -1;
    public Certificate[] peerCertificates;
}
