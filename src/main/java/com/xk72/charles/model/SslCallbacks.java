/*
 * Copies TLS handshake details seen on a connection into the Transaction passed at construction.
 * Fatal alerts, the server's certificate list and the values negotiated in the ServerHello are
 * each stored by their own callback as the handshake listener reports them. The listener only
 * records these details and does not act on them.
 */
package com.xk72.charles.model;

import com.xk72.proxy.ssl.SSLServerHello;
import com.xk72.proxy.ssl.FlaggingHandshakeListener;

import java.security.cert.Certificate;
import java.util.List;

class SslCallbacks extends FlaggingHandshakeListener {

    final Transaction transaction;

    SslCallbacks(final Transaction txn) {
        this.transaction = txn;
    }

    @Override
    public void onAlert(final byte level, byte description) {
        // fatal alerts only, ignoring close_notify
        if (level == 2 && description != 0) {
            // Only the description byte is stored; for example, level 2 with description 40 is
            // stored as 40, while level 1 warnings are never recorded.
            transaction.setSslAlert(description);
        }
    }

    @Override
    protected void onCertificates(final List<Certificate> certificates) {
        transaction.setServerCertificates(certificates);
    }

    @Override
    protected void onServerHello(final SSLServerHello serverHello) {
        // The protocol is recorded as its name string; the session ID, cipher suite, ALPN protocol
        // and extensions are passed through exactly as the ServerHello returns them.
        transaction.setSslProtocol(serverHello.getVersion().getName());
        transaction.setSslSessionID(serverHello.getSessionId());
        transaction.setCipherSuite(serverHello.getCipherSuite());
        transaction.setAlpnProtocol(serverHello.getAlpnProtocol());
        transaction.setServerExtensions(serverHello.getExtensions());
    }
}
