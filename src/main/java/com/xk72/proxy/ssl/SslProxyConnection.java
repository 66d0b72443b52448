/*
 * Terminates the client's TLS inside the proxy with a server-mode SSLSocket layered over the
 * client's existing socket. Any bytes already buffered on the client input are replayed first, and
 * record streams with parsers copy certificates, extensions and alerts into the ProxyEvent. The
 * constructor finishes the whole handshake before returning, waiting for both the completion
 * listener and the ALPN decision. It then copies protocol, cipher, session, timing and ALPN
 * details into the event and its connection. Afterwards HTTP traffic flows through the SSL socket,
 * while addresses, ports, timeouts, errors and channels go to the wrapped connection.
 */
package com.xk72.proxy.ssl;

import com.xk72.proxy.ConnectionExtension;
import com.xk72.proxy.ConnectionStreams;
import com.xk72.proxy.ExtensionFactory;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.http.CertificateInfo;
import com.xk72.proxy.io.CombinedSocket;
import com.xk72.proxy.io.HttpInputStream;
import com.xk72.proxy.io.HttpOutputStream;
import com.xk72.proxy.io.PrefetchInputStream;
import com.xk72.proxy.server.SocketConnection;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SslProxyConnection implements ConnectionStreams {

    private final ConnectionStreams delegate;
    private final SSLSocket sslSocket;
    private final HttpInputStream input;
    private final HttpOutputStream output;
    private final String negotiatedProtocol;

    /**
     * delegate must be a SocketConnection because its raw socket is taken by cast; another
     * implementation fails with ClassCastException. Handshake errors from performHandshake
     * propagate out of the constructor.
     */
    public SslProxyConnection(SSLContext sslContext, ConnectionStreams delegate, CertificateInfo certificateInfo, ProxyEvent event) throws IOException {
        this.delegate = delegate;

        Socket rawSocket = ((SocketConnection) delegate).getSocket();
        InputStream socketInputStream = rawSocket.getInputStream();
        OutputStream socketOutputStream = rawSocket.getOutputStream();

        HttpInputStream connectionInputStream = delegate.getInput();
        // Bytes buffered by earlier reads, such as the snooped ClientHello, are put ahead of the
        // socket stream. This way the SSL socket reads the client's records from the first byte.
        if (connectionInputStream.hasBuffered()) {
            socketInputStream = new PrefetchInputStream(connectionInputStream.drainBuffer(), rawSocket.getInputStream());
        }

        // Records read from the client pass through ClientCertificateParser and records written to
        // the client through ClientHelloParser; both report into the same event.
        SSLRecordInputStream sslInputStream = new SSLRecordInputStream(socketInputStream, new SSLRecordParser(new ClientCertificateParser(this, event)));
        SSLRecordOutputStream sslOutputStream = new SSLRecordOutputStream(socketOutputStream, new SSLRecordParser(new ClientHelloParser(this, event)));

        CombinedSocket combinedSocket = new CombinedSocket(rawSocket, sslInputStream, sslOutputStream);

        int localPort = delegate.getLocalPort();

        SSLSocketFactory factory = sslContext.getSocketFactory();

        // Layered over combinedSocket, so no new connection is made; localhost and the local port
        // are only given as the peer host and port. autoClose false keeps the underlying socket
        // open when the SSL socket closes, which is why close() also closes the delegate.
        SSLSocket sslSocket = (SSLSocket) factory.createSocket(combinedSocket, "localhost", localPort, false);
        sslSocket.setNeedClientAuth(false);
        sslSocket.setUseClientMode(false);
        // Enabled protocols are narrowed to the single name from getFingerprint only when it
        // equals the name of the getKeyPair value; otherwise the context defaults stay.
        if ((certificateInfo.getFingerprint() != null) && (certificateInfo.getKeyPair() != null) && certificateInfo.getFingerprint().equals(certificateInfo.getKeyPair().getName())) {
            sslSocket.setEnabledProtocols(new String[]{certificateInfo.getFingerprint()});
        }
        // When getIssuer names, by legacy name, a suite in the getCertificateChain array, only
        // that suite is enabled. The renegotiation SCSV is added only if the same array also holds
        // it; an array holding both gives a two-entry list.
        if (containsSuiteNamed(certificateInfo.getCertificateChain(), certificateInfo.getIssuer())) {
            if (containsSuite(certificateInfo.getCertificateChain(), CipherSuite.EMPTY_RENEGOTIATION_INFO_SCSV)) {
                sslSocket.setEnabledCipherSuites(new String[] { CipherSuite.EMPTY_RENEGOTIATION_INFO_SCSV.getLegacyName(),
                        certificateInfo.getIssuer() });
            } else {
                sslSocket.setEnabledCipherSuites(new String[] { certificateInfo.getIssuer() });
            }
        }

        // Blocks until the handshake completes; getCommonName supplies the preferred ALPN
        // protocol, and null means no selector is installed.
        SslHandshakeResult handshakeResult = performHandshake(sslSocket, certificateInfo.getCommonName());
        negotiatedProtocol = handshakeResult.applicationProtocol;

        event.setClientSslDuration(handshakeResult.durationMillis);
        event.setClientCipherSuite(handshakeResult.cipherSuite);
        event.setClientSslProtocol(handshakeResult.protocol);
        event.setClientSslSessionID(handshakeResult.sessionId);
        if (event.getConnection() != null) {
            event.getConnection().setSslDetails(handshakeResult.protocol, handshakeResult.cipherSuite, handshakeResult.applicationProtocol);
        }
        // Handshake peer certificates are used only if the inbound record parser has not already
        // set a certificate list.
        if ((handshakeResult.peerCertificates != null) && (event.getClientCertificates() == null)) {
            event.setClientCertificates(Arrays.asList(handshakeResult.peerCertificates));
        }

        this.sslSocket = sslSocket;

        input = new HttpInputStream(sslSocket.getInputStream());
        // Output is buffered, so written data reaches the client only when flushed.
        output = new HttpOutputStream(new BufferedOutputStream(sslSocket.getOutputStream()));
    }


    /**
     * Matches by legacy name; a null name or null array gives false, so no cipher restriction is
     * applied.
     */
    private boolean containsSuiteNamed(CipherSuite[] suites, String name) {
        if (name == null || suites == null) {
            return false;
        }

        for (CipherSuite cipherSuite : suites) {
            if (cipherSuite.getLegacyName().equals(name)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Matches by reference identity, so the very instance must be in the array; null arguments
     * give false.
     */
    private boolean containsSuite(CipherSuite[] suites, CipherSuite suite) {
        if (suite == null || suites == null) {
            return false;
        }

        for (CipherSuite cipherSuite : suites) {
            if (cipherSuite == suite) {
                return true;
            }
        }

        return false;
    }

    /**
     * Registers the completion listener, arranges ALPN selection and starts the handshake, then
     * waits on result until both durationMillis and applicationProtocol are set. An empty
     * applicationProtocol is an internal marker for "decided, none" and becomes null before
     * return. An interruption while waiting becomes an IOException.
     */
    private SslHandshakeResult performHandshake(SSLSocket sslSocket, String commonName) throws IOException {
        final SslHandshakeResult result = new SslHandshakeResult();

        final long startTime = System.currentTimeMillis();

        // Add a listener to notify us when the handshake is finished
        sslSocket.addHandshakeCompletedListener(new HandshakeResultListener(this, result, startTime));

        // Synchronize with the result object, so the other thread must wait until
        // both the HandshakeCompletedEvent and ApplicationProtocolSelector have fired.
        // Both callbacks use the same lock.
        if (commonName == null) {
            // With no preferred protocol, ALPN is marked as decided with none up front and no
            // selector is installed.
            synchronized (result) {
                result.applicationProtocol = "";
                result.notifyAll();
            }
        } else {
            // The selector records its choice under the same lock, storing "" for no protocol so
            // the waiting loop can tell a decision from a missing callback.
            sslSocket.setHandshakeApplicationProtocolSelector((SSLSocket socket, List<String> protocols) -> {
                String applicationProtocol = selectProtocol(protocols, commonName);
                synchronized (result) {
                    result.applicationProtocol = applicationProtocol == null ? "" : applicationProtocol;
                    result.notifyAll();
                }
                return applicationProtocol;
            });
        }

        sslSocket.startHandshake();
        try {
            synchronized (result) {
                // startHandshake has returned, so a selector that was never called means the
                // client sent no ALPN extension.
                if (result.applicationProtocol == null) {
                    result.applicationProtocol = "";
                }
                // The completion listener sets a non-negative durationMillis. The loop rechecks
                // its condition under the lock after each wake-up, so a notification that fired
                // before the wait is not lost.
                while ((result.durationMillis < 0) || (result.applicationProtocol == null)) {
                    result.wait();
                }
            }
            if (result.applicationProtocol.isEmpty()) {
                result.applicationProtocol = null;
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }

        return result;
    }

    /**
     * Example: the client offers [h2, http/1.1]. A preferred h2 returns h2, and a preferred spdy/3
     * returns http/1.1. If the client offers only [h2] and spdy/3 is preferred, the result is
     * null.
     */
    private String selectProtocol(List<String> clientProtocols, String firstHeaderValue) {
        // Prefer the requested protocol if the client offers it
        if (firstHeaderValue != null && clientProtocols.contains(firstHeaderValue)) {
            return firstHeaderValue;
        }
        // Otherwise fall back to HTTP/1.1 if the client offers it
        if (clientProtocols.contains("http/1.1")) {
            return "http/1.1";
        }
        // Otherwise, don't specify a protocol, which disables ALPN.
        return null;
    }

    // ConnectionStreams

    @Override
    public void setReadLimit(int soTimeout) throws SocketException {
        delegate.setReadLimit(soTimeout);
    }

    @Override
    public int getReadLimit() throws SocketException {
        return delegate.getReadLimit();
    }

    @Override
    public String getDescription() {
        // Reports the negotiated ALPN protocol, or null when none was agreed.
        return negotiatedProtocol;
    }

    @Override
    public HttpInputStream getInput() {
        return input;
    }

    @Override
    public HttpOutputStream getOutput() {
        return output;
    }

    @Override
    public InetAddress getLocalAddress() {
        return delegate.getLocalAddress();
    }

    @Override
    public int getLocalPort() {
        return delegate.getLocalPort();
    }

    @Override
    public InetAddress getRemoteAddress() {
        return delegate.getRemoteAddress();
    }

    @Override
    public int getRemotePort() {
        return delegate.getRemotePort();
    }

    @Override
    public void close() throws IOException {
        // The SSL socket was created without auto-close, so the delegate must be closed
        // separately.
        sslSocket.close();
        delegate.close();
    }

    @Override
    public void reportError(ProxyEvent event, int code, String message, Exception cause, boolean sent, boolean finished) {
        delegate.reportError(event, code, message, cause, sent, finished);
    }

    @Override
    public ConnectionExtension openChannel(ExtensionFactory extensionFactory) {
        return delegate.openChannel(extensionFactory);
    }
}
