/*
 * Copies the outcome of the server-side TLS handshake into a shared SslHandshakeResult and wakes
 * the thread waiting in SslProxyConnection.performHandshake. Every write happens while holding the
 * result's monitor, the same lock used by the waiter and the ALPN selector. The waiter therefore
 * sees a complete result once durationMillis is no longer negative.
 */
package com.xk72.proxy.ssl;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLPeerUnverifiedException;

class HandshakeResultListener implements HandshakeCompletedListener {

    final SslHandshakeResult result;
    final long startTime;
    final SslProxyConnection owner;

    HandshakeResultListener(SslProxyConnection owner, SslHandshakeResult result, long startTime) {
        this.owner = owner;
        this.result = result;
        this.startTime = startTime;
    }

    @Override
    public void handshakeCompleted(HandshakeCompletedEvent e) {
        synchronized (result) {
            result.cipherSuite = e.getCipherSuite();
            result.protocol = e.getSession().getProtocol();
            result.sessionId = e.getSession().getId();
            result.durationMillis = System.currentTimeMillis() - startTime;
            // A peer that sent no certificate makes this throw. peerCertificates then stays null
            // and the handshake still counts as finished.
            try {
                result.peerCertificates = e.getSession().getPeerCertificates();
            } catch (SSLPeerUnverifiedException ignored) {}
            result.notifyAll();
        }
    }
}
