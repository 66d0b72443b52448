/*
 * Receives callbacks from the record parser that watches what is written back to the client. A
 * server hello's extensions are stored as the event's client extensions, and fatal alerts are
 * recorded as for inbound records; certificate and length callbacks are ignored.
 */
package com.xk72.proxy.ssl;

import com.xk72.proxy.ProxyEvent;

import java.security.cert.Certificate;
import java.util.List;

class ClientHelloParser extends SSLHandshakeParser {

    final ProxyEvent event;
    final SslProxyConnection owner;

    ClientHelloParser(SslProxyConnection owner, ProxyEvent event) {
        this.owner = owner;
        this.event = event;
    }

    @Override
    protected void onCertificates(List<Certificate> certificates) {
        // NOOP
    }

    @Override
    protected void onServerHello(SSLServerHello serverHello) {
        event.setClientExtensions(serverHello.getExtensions());
    }

    @Override
    protected void onMessageLength(long length) {
        // NOOP
    }

    @Override
    public void onAlert(byte level, byte description) {
        // Same first-fatal-alert rule as the inbound parser: an alert already stored on the event
        // is never overwritten.
        if (event.getSslAlert() == 0) {
            if ((level == 0x2) && (description != 0x0)) {
                event.setSslAlert(description);
            }
        }
    }
}
