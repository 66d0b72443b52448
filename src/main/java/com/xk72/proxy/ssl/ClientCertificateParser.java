/*
 * Receives callbacks from the record parser that reads what the client sends on an intercepted
 * connection. Certificate lists become the event's client certificates and the first fatal alert
 * is kept; hello and length callbacks are ignored.
 */
package com.xk72.proxy.ssl;

import com.xk72.proxy.ProxyEvent;

import java.security.cert.Certificate;
import java.util.List;

class ClientCertificateParser extends SSLHandshakeParser {

    final ProxyEvent event;
    final SslProxyConnection owner;

    ClientCertificateParser(SslProxyConnection owner, ProxyEvent event) {
        this.owner = owner;
        this.event = event;
    }

    @Override
    protected void onCertificates(List<Certificate> certificates) {
        event.setClientCertificates(certificates);
    }

    @Override
    protected void onClientHello(SSLClientHello clientHello) {
        // NOOP
    }

    @Override
    protected void onMessageLength(long length) {
        // NOOP
    }

    @Override
    public void onAlert(byte level, byte description) {
        // A zero alert on the event means none is recorded yet. So only the first fatal (level 2)
        // alert with a non-zero description is kept; code 0 is close_notify in TlsAlerts.
        if (event.getSslAlert() == 0) {
            if ((level == 0x2) && (description != 0x0)) {
                event.setSslAlert(description);
            }
        }
    }
}
