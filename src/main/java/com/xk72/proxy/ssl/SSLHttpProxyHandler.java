/*
 * Adds TLS interception for CONNECT traffic to the HTTP proxy handler. applyWithSslPolicy decides
 * per request whether the filter intercepts TLS or the exchange is tunnelled, and marks
 * intercepted events with SSL_PROXIED_ATTRIBUTE. That mark later routes filterClientChannel to
 * wrap the client streams in an SslProxyConnection, and routes the three IO error hooks to
 * TLS-specific messages and notes. Earlier, snoopClientHello reads the client's hello from the raw
 * stream and records it on the event and in CertificateInfo slots that the wrapping connection
 * reads back.
 */
package com.xk72.proxy.ssl;

import com.xk72.proxy.Connection;
import com.xk72.proxy.ConnectionStreams;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.http.CertificateInfo;
import com.xk72.proxy.http.ConnectRemoteConnection;
import com.xk72.proxy.http.ConnectState;
import com.xk72.proxy.http.HttpProxyHandler;
import com.xk72.proxy.server.SocketProxyServer;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

public class SSLHttpProxyHandler extends HttpProxyHandler {

    private static final Logger LOGGER = Logger.getLogger("com.xk72.proxy.ssl.SSLHttpProxyHandler");

    public static final String TEST_EVENT_ATTRIBUTE = "SSLHttpProxyHandler.TEST_EVENT";
    /**
     * Set to Boolean.TRUE only when the filter agrees to intercept; filterClientChannel and every
     * error hook test it against null.
     */
    public static final String SSL_PROXIED_ATTRIBUTE = "SSLHttpProxyHandler.SSLProxied";

    public SSLHttpProxyHandler(SocketProxyServer proxyServer, Connection.Route route) {
        super(proxyServer, route);
    }

    @Override
    public boolean processTunnelOrRequest(final ConnectState connectState) throws ProxyException, IOException {
        // Runs the superclass processing inside the SSL policy, so interception is begun and ended
        // around the whole request.
        return applyWithSslPolicy(connectState, innerConnectState -> SSLHttpProxyHandler.super.processTunnelOrRequest(innerConnectState));
    }

    /**
     * Three cases each add a note and mark the event as a tunnel: no intercepting filter, SSL
     * support unavailable, or the filter declining the host. Only acceptance by the filter marks
     * the event as SSL proxied. In every path fn is applied exactly once.
     */
    protected <T> T applyWithSslPolicy(final ConnectState connectState, RequestFunction<T> fn) throws ProxyException, IOException {
        if (handler instanceof SslInterceptFilter) {
            if (SslSupport.isAvailable()) {
                ProxyEvent event = connectState.event;
                SslInterceptFilter interceptFilter = (SslInterceptFilter) handler;
                boolean sslProxied = interceptFilter.beginSslProxying(event, connectState.connection);

                // The finally guarantees endSslProxying after a successful beginSslProxying, even
                // when the host was declined or fn throws.
                try {
                    if (sslProxied) {
                        event.setAttribute(SSL_PROXIED_ATTRIBUTE, Boolean.TRUE);
                        event.addTag("SSL Proxying");
                    } else {
                        event.addToListAttribute("com.xk72.charles.NOTES", "SSL Proxying not enabled for this host: enable in Proxy Settings, SSL locations");
                        event.setTunnel(true);
                    }
                    return fn.apply(connectState);
                } finally {
                    interceptFilter.endSslProxying(event, connectState.connection);
                }
            } else {
                connectState.event.addToListAttribute("com.xk72.charles.NOTES", "SSL Proxying unavailable in this version of Java");
                connectState.event.setTunnel(true);
            }
        } else {
            connectState.event.addToListAttribute("com.xk72.charles.NOTES", "SSL Proxying disabled in Proxy Settings");
            connectState.event.setTunnel(true);
        }
        // Only the two fallback branches reach this call, since the intercepting branch returns
        // from inside its try.
        return fn.apply(connectState);
    }

    /**
     * Reads the client's TLS ClientHello and stores its version, ALPN list, cipher suites, session
     * id and extensions on the event. It also puts version, ALPN list, suites and server name into
     * the CertificateInfo slots setKeyPair, setSubjectAltNames, setCertificateChain and
     * setSerialNumber, which SslProxyConnection reads back.
     */
    @Override
    public CertificateInfo snoopClientHello(ProxyEvent event, ConnectionStreams clientConnection) throws EOFException, SocketException {
        CertificateInfo certificateInfo = super.snoopClientHello(event, clientConnection);
        try {
            SSLClientHello snoop = SSLSnooper.readClientHello(clientConnection.getInput());
            certificateInfo.setKeyPair(snoop.getVersion());
            certificateInfo.setSubjectAltNames(snoop.getAlpnProtocols());
            certificateInfo.setCertificateChain(snoop.getCipherSuites());
            certificateInfo.setSerialNumber(snoop.getServerName());
            event.setClientProposedSslProtocol(snoop.getVersion().getName());
            event.setClientProposedSslSessionID(snoop.getSessionId());
            // A null ALPN list stays null; a present list is copied into a new ArrayList.
            event.setClientProposedAlpnProtocols(snoop.getAlpnProtocols() == null ? null : new ArrayList<>(snoop.getAlpnProtocols()));
            event.setClientProposedCipherSuites(Stream.of(snoop.getCipherSuites()).map(CipherSuite::getName).collect(Collectors.toList()));
            event.setClientProposedExtensions(snoop.getExtensions());
        } catch (Exception e) {
            // Buffered bytes mean data arrived that did not parse as a ClientHello. The partly
            // filled CertificateInfo is then returned and the connection continues; with nothing
            // buffered the failure is reported as end of stream.
            if (clientConnection.getInput().hasBuffered()) {
                LOGGER.log(Level.FINE, "Encountered error snooping the TLS client hello, this probably isn't a TLS connection", e);
            } else {
                throw new EOFException();
            }
        }
        return certificateInfo;
    }

    /**
     * For intercepted events, turns failures on the server-facing side into event exceptions. A
     * handshake exception, or a socket reset, adds a server-rejected note and fires a transaction
     * exception. Other socket errors and all other IOException types propagate, and
     * non-intercepted events use the superclass handling.
     */
    @Override
    public void passThroughIOError(ProxyEvent event, final IOException e) throws IOException {
        if (event.getAttribute(SSL_PROXIED_ATTRIBUTE) == null) {
            super.passThroughIOError(event, e);
            return;
        }

        // Rethrowing e inside the try lets the catch clauses dispatch on its runtime type; a type
        // no clause matches leaves the method unchanged.
        try {
            throw e;
        } catch (SSLHandshakeException ee) {
            event.setException(describeHandshakeFailure(event, ee, false));
            addServerRejectedNote(event);
            handler.fireTransactionException(event);
        } catch (SocketException ee) {
            // Only the exact message "Connection reset" counts as a server reset; any other socket
            // error is rethrown.
            if ("Connection reset".equals(ee.getMessage())) {
                event.setException(new ProxyException("The remote SSL server reset the connection, possibly due to unsupported ciphers."));
                addServerRejectedNote(event);
                handler.fireTransactionException(event);
            } else {
                throw ee;
            }
        }
    }

    private void addServerRejectedNote(ProxyEvent event) {
        event.addToListAttribute("com.xk72.charles.NOTES", "The remote SSL server rejected the connection.  The server may require a specific " +
                "certificate or cipher not supported by Charles.");
    }

    /**
     * True when interception was chosen for this event, or when the event is mapped and the remote
     * socket identity has a non-null getKeyPair value.
     */
    private boolean isSslProxied(ConnectRemoteConnection remoteConnection, ProxyEvent event) {
        return (event.getAttribute(SSL_PROXIED_ATTRIBUTE) != null) || (event.isMapped() && remoteConnection.socketIdentity().getKeyPair() != null);
    }

    /**
     * Leaves the client stream unchanged unless isSslProxied holds. Otherwise the stream is
     * replaced by an SslProxyConnection that terminates the client's TLS with a context chosen by
     * createSslContext.
     */
    @Override
    public ConnectionStreams filterClientChannel(ConnectRemoteConnection remoteConnection, ProxyEvent event, ConnectionStreams clientConnection, Connection connection) throws IOException {
        if (!isSslProxied(remoteConnection, event)) {
            return super.filterClientChannel(remoteConnection, event, clientConnection, connection);
        }

        Certificate[] clientCerts = null;
        boolean sslProxied = false;

        // Reuse the remote server's certificates when the remote connection is already SSL proxied
        if (remoteConnection instanceof SSLRemoteConnection) {
            sslProxied = ((SSLRemoteConnection) remoteConnection).isSslProxied();
            if (sslProxied) {
                ((SSLRemoteConnection) remoteConnection).isHandshakeDone();
                clientCerts = ((SSLRemoteConnection) remoteConnection).getPeerCertificates();
            }
        }

        // The event's original host wins. Otherwise, when the remote side is not SSL proxied, the
        // raw host name flag selects the socket identity's getSerialNumber value, and the event
        // host is used in the other case. An SSL-proxied remote with no original host leaves host
        // null, so the remote peer's certificate drives the context.
        String host = null;
        if (event.getOriginalHost() != null) {
            host = event.getOriginalHost();
        } else if (!sslProxied) {
            if (event.getAttribute("HttpProxyHandler.HOST_NAME_IS_RAW") != null) {
                host = remoteConnection.socketIdentity().getSerialNumber();
            } else {
                host = event.getHost();
            }
        }

        // Create a context for the remote host
        SSLContext sslContext = createSslContext(clientCerts, host);

        // Wrap the client's connection with an SSL Socket
        return new SslProxyConnection(sslContext, clientConnection, remoteConnection.socketIdentity(), event);
    }

    /**
     * For intercepted events, classifies how the client connection ended. A plain socket error
     * just ends the event. End of stream, or a client handshake failure, is recorded as an
     * exception with a note about trusting the root certificate. Other IOException types
     * propagate.
     */
    @Override
    public void handleClosedConnection(ProxyEvent event, final IOException e) throws IOException {
        if (event.getAttribute(SSL_PROXIED_ATTRIBUTE) == null) {
            super.handleClosedConnection(event, e);
            return;
        }

        try {
            throw e;
        } catch (SocketException ee) {
            handler.eventEnded(event);
        } catch (EOFException ee) {
            event.setException(new ProxyException("Client closed the connection before a request was made. Possibly the SSL certificate was rejected."));
            addTrustCertificateNote(event);
            handler.fireTransactionException(event);
        } catch (SSLHandshakeException ee) {
            event.setException(describeHandshakeFailure(event, ee, true));
            addTrustCertificateNote(event);
            handler.fireTransactionException(event);
        }
    }

    /**
     * Messages of the form "Received fatal alert: <name>" are looked up in TlsAlerts. For example,
     * "Received fatal alert: handshake_failure" with clientRejected true sets the event's SSL
     * alert to 40 and yields "SSL handshake with client failed: Unable to negotiate ...
     * (handshake_failure)". An unknown name is reported as an unknown alert code, any other
     * message follows " - ", and a null message leaves only the prefix.
     */
    private Exception describeHandshakeFailure(ProxyEvent event, SSLHandshakeException e, boolean clientRejected) {
        String errorPrefix = clientRejected ? "SSL handshake with client failed" : "SSL handshake with server failed";
        String message = e.getMessage();
        if (message == null) {
            return new ProxyException(errorPrefix);
        }
        if (message.startsWith("Received fatal alert: ")) {
            String alertName = message.substring("Received fatal alert: ".length());
            TlsAlert alert = TlsAlerts.findByName(alertName);
            if (alert == null) {
                return new ProxyException(errorPrefix + ": Unknown alert code (" + alertName + ")");
            } else {
                event.setSslAlert(alert.code);
                return new ProxyException(errorPrefix + ": " + alert.description + " (" + alertName + ")");
            }
        } else {
            return new ProxyException(errorPrefix + " - " + message);
        }
    }

    /**
     * For intercepted events, a socket error is recorded as the client closing before any request.
     * Any SSLException, handshake exceptions included, is stored as is; both cases fire a
     * transaction exception. Other IOException types propagate, and non-intercepted events use the
     * superclass handling.
     */
    @Override
    public void rethrowIOError(ProxyEvent event, final IOException e) throws IOException {
        if (event.getAttribute(SSL_PROXIED_ATTRIBUTE) == null) {
            super.rethrowIOError(event, e);
            return;
        }

        try {
            throw e;
        } catch (SocketException ee) {
            event.setException(new ProxyException("Client closed the connection before a request was made.", ee));
            handler.fireTransactionException(event);
        } catch (SSLException ee) {
            event.setException(ee);
            handler.fireTransactionException(event);
        }
    }

    private void addTrustCertificateNote(ProxyEvent event) {
        event.addToListAttribute("com.xk72.charles.NOTES", "You may need to configure your browser or application to trust the Charles Root Certificate. See SSL Proxying in the Help menu.");
    }

    /**
     * Prefers a context built from the remote server's first certificate when it is X.509;
     * filterClientChannel supplies certificates only for an SSL-proxied remote connection.
     * Otherwise, including a null or empty array, the context is looked up by host, which may be
     * null.
     */
    private SSLContext createSslContext(Certificate[] clientCerts, String host) {
        if (clientCerts != null && clientCerts.length > 0 && clientCerts[0] instanceof X509Certificate) {
            return SSLContextFactory.createContextFromCertificate((X509Certificate) clientCerts[0], host);
        }
        return SSLContextFactory.getContextForHost(host);
    }
}
