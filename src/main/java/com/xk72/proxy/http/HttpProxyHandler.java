/*
 * Serves one proxy client connection at a time by reading HTTP requests in a loop and dispatching
 * each one. Plain requests are parsed into a ProxyEvent and forwarded through HttpProxyRelay. A
 * CONNECT request opens a remote connection and inspects the tunnel's first bytes, then hands off
 * to an HTTP/2 handler, relays tunnelled HTTP/1 requests and WebSocket upgrades one event at a
 * time, or copies raw bytes both ways. A ConnectState carries the Connection, the current client
 * streams and the current event. Later methods replace state.event for each new request, and
 * connectRemote replaces state.handler when the client channel is filtered. Failures propagate up
 * to proxyConnection, which maps exception types to error responses or event notifications before
 * closing the client streams and unregistering the connection.
 */
package com.xk72.proxy.http;

import com.xk72.charles.lib.UrlUtil;
import com.xk72.proxy.Connection;
import com.xk72.proxy.ConnectionStreams;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyAbortException;
import com.xk72.proxy.ProxyDenyException;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.ServerConnection;
import com.xk72.proxy.http2.Http2ProxyHandler;
import com.xk72.proxy.http2.Http2ServerConnection;
import com.xk72.proxy.io.ChunkedInputStream;
import com.xk72.proxy.io.HttpInputStream;
import com.xk72.proxy.io.HttpOutputStream;
import com.xk72.proxy.io.StreamCopier;
import com.xk72.proxy.server.HandlerHolder;
import com.xk72.proxy.server.SocketProxyServer;
import com.xk72.proxy.ssl.SSLInputTap;
import com.xk72.proxy.ssl.SSLOutputTap;
import com.xk72.proxy.ssl.SSLRemoteConnection;
import com.xk72.proxy.ssl.SslProxyConnection;
import com.xk72.proxy.websocket.RequestWebSocketCopier;
import com.xk72.proxy.websocket.ResponseWebSocketCopier;
import com.xk72.proxy.websocket.WebSocketExtension;
import com.xk72.proxy.websocket.WebSocketExtensionParser;
import com.xk72.throttle.ProxyAbortIOException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;

/**
 * Handles HTTP proxy connections from clients, including CONNECT tunnels,
 * tunnelled HTTP/1 and HTTP/2 traffic and WebSocket upgrades.
 */
public class HttpProxyHandler extends HandlerHolder implements HttpConstants {

    /**
     * Protocol names kept by removeUnsupportedProtocols; HTTP_2_PROTOCOL is also compared with the
     * client channel's description to detect an HTTP/2 tunnel.
     */
    public static final String HTTP_1_1_PROTOCOL = "http/1.1";
    public static final String HTTP_2_PROTOCOL = "h2";

    private static final Logger LOG = Logger.getLogger("com.xk72.proxy.http.HttpProxyHandler");

    /** Event attribute; when present, the host of a tunnelled request is taken from its Host header. */
    public static final String HOST_NAME_IS_RAW_ATTRIBUTE = "HttpProxyHandler.HOST_NAME_IS_RAW";

    /**
     * Passed into every Connection this handler creates in proxyConnection.
     */
    private final Connection.Route route;

    public HttpProxyHandler(SocketProxyServer handler, Connection.Route route) {
        super(handler);
        this.route = route;
    }

	@Override
	public void handle(ConnectionStreams client) throws ProxyException {
		// A fresh client starts with no preselected remote connection and no enclosing SSL
		// connection.
		proxyConnection(client, null, null);
	}

	/**
	 * Each loop pass reads one request header, dispatches it as CONNECT or as a plain request, and
	 * continues only when the dispatcher returns true. It then starts a new event linked to the
	 * previous transaction and marked as client-kept-alive, ready for the next request on the same
	 * socket.
	 */
	public void proxyConnection(ConnectionStreams client, ServerConnection remote, Connection sslConnection) throws ProxyException {
        // The connection is registered with the server at 81 and removed again in the outermost
        // finally, so it is visible to the server for exactly the lifetime of this call.
        ConnectState state = new ConnectState(new Connection(handler, sslConnection, client, route, remote));
        state.handler = client;
        state.event = new ProxyEvent(handler);
        handler.addConnection(state.connection);

        try {
            state.event.initWithClientConnection(state.connection, client);

		    try {
                for(;;) {
                    try {
                        // The finished check happens before blocking on a read; the finally below
                        // clears any close request whether a header was read, the loop broke, or
                        // reading failed.
                        if (state.connection.pollFinished(true)) {
                            break;
                        }

                        readRequest(state.event, client.getInput());
                    } catch (EOFException e) {
                        break;
                    } finally {
                        state.connection.clearCloseRequest();
                    }

                    String requestUrlString;
                    try {
                        requestUrlString = readRequestLine(state.event);
                    } catch (HttpFieldsException e) {
                        LOG.info("Invalid request from " + state.connection.getStreams().getLocalAddress() + ": " + e.getMessage());
                        break;
                    }
                    if (state.event.getMethod().equals("CONNECT")) {
                        // Splitting at the last colon keeps IPv6 literals intact, e.g. "[::1]:443"
                        // gives host "[::1]" and port 443, and "example.com:8443" gives host
                        // "example.com" and port 8443.
                        int p = requestUrlString.lastIndexOf(':');
                        if (p == -1) {
                            throw new ProxyException("CONNECT request didn't include a port: " + requestUrlString);
                        }
                        String host = requestUrlString.substring(0, p);
                        int port = Integer.parseInt(requestUrlString.substring(p + 1));

                        state.event.setHost(host);
                        state.event.setPort(port);
                        // The default port is provisionally the CONNECT port;
                        // applyProtocolDefaults later replaces it with the scheme's default.
                        state.event.setDefaultPort(port);
                        // The CONNECT header itself is not counted toward the request header size.
                        state.event.setRequestHeaderSize(0);
                        handler.eventHostSet(state.event);

                        // Only the external-proxy negotiation path of processTunnelOrRequest
                        // returns true, so most CONNECT requests end this client loop.
                        if (!processTunnelOrRequest(state)) {
                            break;
                        }
                    } else {
                        parseRequestUrl(state.event, requestUrlString);
                        handler.eventHostSet(state.event);

                        // onRequest runs after the URL is parsed and before listeners hear that
                        // the request was parsed.
                        onRequest(state.event);

                        handler.eventRequestParsed(state.event);

                        try {
                            handler.fireReceivedRequestHeader(state.event);
                            if (!processRequest(state)) {
                                break;
                            }
                        } catch (ProxyDenyException e) {
                            // The denied request's body is read and discarded so that a kept-alive
                            // client's next request starts at a header boundary. The loop ends
                            // only when the request asked for the connection to close.
                            boolean abort = drainBodyAndShouldClose(state.event.getRequestHeader(), client.getInput());
                            reportErrorWithResponse(state.event, state.handler, e, 403, "deny", false, abort, true);
                            if (abort) {
                                break;
                            }
                        }
                    }

                    // The new event inherits transaction context from the finished one via
                    // initWithTransaction.
                    ProxyEvent previousEvent = state.event;
                    state.event = new ProxyEvent(handler);
                    state.event.initWithTransaction(state.connection, previousEvent);
                    state.event.setClientKeptAlive(true);
                }
            } finally {
                try {
                    // The remote connections are closed before the outer catch blocks run, so
                    // error reporting happens with the remote side already shut.
                    state.connection.closeAll();
                } catch (IOException e) {
                    LOG.log(Level.WARNING, "HttpProxyHandler: failed to close remote connection: " + e, e);
                }
            }

        } catch (UnknownHostException e) {
            // The message key depends on whether the external proxy applies to this host, so the
            // error can point at the proxy rather than the target server.
            String msg = handler.shouldUseProxy(state.event.getHost(), state.event.getRemoteAddress(), state.event.getProtocol()) ? "unknownhost.externalproxy" : "unknownhost";
            reportErrorWithMessage(state.event, state.handler, e, msg);
        } catch (ConnectException e) {
            String msg = handler.shouldUseProxy(state.event.getHost(), state.event.getRemoteAddress(), state.event.getProtocol()) ? "connect.externalproxy" : "connect";
            reportErrorWithMessage(state.event, state.handler, e, msg);
        } catch (NoRouteToHostException e) {
            String msg = handler.shouldUseProxy(state.event.getHost(), state.event.getRemoteAddress(), state.event.getProtocol()) ? "connect.externalproxy" : "connect";
            reportErrorWithMessage(state.event, state.handler, e, msg);
        } catch (ProxyDenyException e) {
            reportErrorWithResponse(state.event, state.handler, e, 403, "deny", false, true, true);
        } catch (ProxyAbortException e) {
            reportErrorWithStatus(state.event, state.handler, e, null, true, true);
        } catch (ProxyAbortIOException e) {
            reportErrorWithStatus(state.event, state.handler, e, null, true, false);
        } catch (ProxyException e) {
            reportError(state.event, state.handler, e);
        } catch (RemoteServerClosedConnectionException e) {
            reportErrorWithAbort(state.event, state.handler, e, true);
        } catch (SocketException e) {
            // A reset socket completes the event normally; any other SocketException is reported
            // as an error.
            try {
                handleSocketError(state.event, e);
            } catch (SocketException e1) {
                reportError(state.event, state.handler, e1);
            }
        } catch (IOException e) {
            try {
                // Only IOExceptions whose message looks like a reset or broken pipe are treated as
                // completion; the rest are reported.
                handleIOError(state.event, e);
            } catch (IOException e1) {
                reportError(state.event, state.handler, e);
            }
        } finally {
            try {
                // Close failures on the client streams are ignored so that the connection is still
                // marked unused and unregistered.
                state.handler.close();
            } catch (IOException ignored) {
            }
            state.connection.markUnused();
            handler.removeConnection(state.connection);
        }
	}

    /**
     * Reads and discards the request body, and works out whether the client
     * connection should be closed afterwards.
     */
    private boolean drainBodyAndShouldClose(Fields header, HttpInputStream client) throws IOException {
        boolean closeConnection = false;

        // A request of HTTP/1.0 or earlier always closes. Otherwise, and only in non-verbose mode,
        // a Proxy-Connection or Connection value of "close" asks for closing.
        if (header instanceof HttpFields && ((HttpFields)header).getHttpVersion() < 1.1) {
            closeConnection = true;
        } else if (!handler.isVerbose()) {
            if (header.getField("Proxy-Connection") != null && header.getField("Proxy-Connection").equalsIgnoreCase("close")) {
                closeConnection = true;
            }
            if (header.getField("Connection") != null && header.getField("Connection").equalsIgnoreCase("close")) {
                closeConnection = true;
            }
        }

        long length;
        InputStream input;
        // A chunked body is read through ChunkedInputStream with no length limit until it reports
        // end. Otherwise Content-Length bounds the read, and a value of zero or less returns
        // before anything is read.
        if (header.getField("Transfer-Encoding") != null && header.getField("Transfer-Encoding").equalsIgnoreCase("chunked")) {
            length = Long.MAX_VALUE;
            input = new ChunkedInputStream(client);
        } else {
            length = header.getLongField("Content-Length");
            if (length <= 0) {
                return closeConnection;
            }
            input = client;
        }

        // Reads take at most 1024 bytes and never pass the declared length. For example, a
        // Content-Length of 2500 is read as 1024, 1024 and 452 bytes. An early end of stream stops
        // quietly.
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        long diff = 0;
        while (diff < length) {
            int amount = input.read(buffer, 0, (int) Math.min(length - diff, buffer.length));
            if (amount == -1) {
                break;
            }
            diff += amount;
        }

        return closeConnection;
    }

    protected void reportError(ProxyEvent event, ConnectionStreams client, Exception e) throws ProxyException {
        // With no message, the chain below produces a 503 that names the proxy, with no abort and
        // an exception notification rather than a blocked one.
        reportErrorWithMessage(event, client, e, null);
    }

    protected void reportErrorWithMessage(ProxyEvent event, ConnectionStreams client, Exception e, String msg) throws ProxyException {
        reportErrorWithStatus(event, client, e, msg, false, false);
    }

    /**
     * Aborting suppresses any response to the client; the event still gets the exception
     * notification.
     */
    protected void reportErrorWithAbort(ProxyEvent event, ConnectionStreams client, Exception e, boolean abort) throws ProxyException {
        reportErrorWithStatus(event, client, e, null, abort, false);
    }

    protected void reportErrorWithStatus(ProxyEvent event, ConnectionStreams client, Exception e, String msg, boolean abort, boolean closeEvent) throws ProxyException {
        // Every status-level report answers with 503 and names the proxy as the source of the
        // error.
        reportErrorWithResponse(event, client, e, 503, msg, abort, true, closeEvent);
    }
    
    protected void reportErrorWithResponse(ProxyEvent event, ConnectionStreams client, Exception e, int responseCode, String msg, boolean abort, boolean indicateProxy, boolean closeEvent) throws ProxyException {
        // Events without a start time get no response and no notification.
        if (event.getStartTime() == null) {
            return;
        }

        // Sets the transaction end only if it is not already set, keeping any earlier end time.
        setTransactionEnd(event);

        // A reply is written only when not aborting, and either for a non-CONNECT request or for a
        // CONNECT that had not reached CONNECTED in non-verbose mode. For example, a CONNECT whose
        // host lookup fails gets a 503, while one failing mid-tunnel gets nothing written.
        boolean transparentReply = !abort && ((!"CONNECT".equals(event.getMethod())) || (event.getStatus().before(ProxyEventStatus.CONNECTED) && !handler.isVerbose()));
        if (transparentReply) {
            ProxyEvent sslEvent = null;
            // The event is handed to the client streams, with response start and finish fired for
            // it, only when the failure came before the tunnel was connected.
            if (event.getStatus().before(ProxyEventStatus.CONNECTED)) {
                sslEvent = event;
            }

            // The last argument to reportError is true in verbose mode or when the request carried
            // no Proxy-Connection header.
            boolean keepAlive = ((event.getRequestHeader() != null) && (event.getRequestHeader().getField("Proxy-Connection") != null));
            client.reportError(sslEvent, responseCode, msg, e, indicateProxy, handler.isVerbose() || !keepAlive);
            if (sslEvent != null) {
                handler.eventResponseStarted(sslEvent);
                handler.eventResponseFinished(sslEvent);
            }
        }

        event.setException(e);
        // Deny and ProxyAbortException paths pass closeEvent true and are reported as blocked; all
        // other errors are reported as exceptions.
        if (closeEvent) {
            handler.fireTransactionBlocked(event);
        } else {
            handler.fireTransactionException(event);
        }
    }
    
	/**
	 * Forwards a request to the remote server and relays the response.
     *
     * @return true if the client connection may be used for another request.
	 */
    protected boolean processRequest(ConnectState state) throws ProxyException, IOException {
		try {
			// An already connected remote is reused and the event is flagged kept-alive. A new
			// ConnectRemoteConnection is given an empty CertificateInfo after connecting, since a
			// plain request has no TLS details to carry.
			ServerConnection remote = state.connection.selectHandler(state.event);
			if (remote.isConnected()) {
				state.event.setKeptAlive(true);
                remote.reuse(state.event);
    		} else if (remote instanceof ConnectRemoteConnection) {
                remote.connect(state.event);
                ((ConnectRemoteConnection)remote).attachCertificateInfo(state.event, new CertificateInfo());
            } else {
                remote.connect(state.event);
            }

            // A WebSocket upgrade takes over the rest of the connection, so it always ends the
            // client loop.
            if (isWebSocketUpgrade(state.event.getRequestHeader())) {
                state.connection.setType(Connection.Type.WEBSOCKET);
                relayWebSocket(remote, state);
                return false;
            } else {
                state.connection.setType(Connection.Type.HTTP_1);
                state.connection.setAnnotation(state.event.getProtocolVersion());

                boolean isHttp2Remote = remote instanceof Http2ServerConnection;
                boolean hasProxyConnection = remote.isOpen();
                // Every transfer is handled by the relay when the remote is HTTP/2 or the server
                // is verbose.
                boolean handleAllTransfers = isHttp2Remote || handler.isVerbose();

                HttpProxyRelay relay = new HttpProxyRelay(this.handler, state.event, state.handler, remote, hasProxyConnection, handleAllTransfers);
                // The client loop continues only when forwardRequest returns 1; any other result
                // ends it.
                if (relay.forwardRequest() != 1) {
                    return false;
                }
                return true;
            }
		} catch (SocketException e) {
            throw e;
		} catch (UnknownHostException e) {
            throw e;
        } catch (IOException e) {
            throw e;
		} catch (ProxyException e) {
            throw e;
		}
	}

	/**
	 * Creates a transparent TCP connection to the remote server
	 */
	protected ConnectRemoteConnection connectRemote(ConnectState state, final TunnelListener listener) throws ProxyException, IOException {
        ProxyEvent event = state.event;
        // The selected handler is cast to ConnectRemoteConnection because this method works only
        // with tunnel connections.
        ConnectRemoteConnection remote = (ConnectRemoteConnection)state.connection.selectHandler(event);

        remote.usesHttpRoute(event);

        try {
            // The listener hears about the socket as soon as it is connected; on a connect failure
            // it gets onFinished before the exception propagates.
            remote.connect(event);
			listener.onConnected(remote.getSocket());
		} catch (IOException e) {
			listener.onFinished();
			throw e;
		}

        CertificateInfo certificateInfo;
        try {
            // End of stream before the client sends anything ends the event, and the null result
            // tells the caller to stop.
            certificateInfo = snoopClientHello(event, state.handler);
        } catch (EOFException e) {
            handler.eventEnded(event);
            return null;
        }

        // The client's server name replaces the CONNECT host, but not a host it was mapped to.
        if (certificateInfo.getSerialNumber() != null && !event.isMapped()) {
            event.setHost(certificateInfo.getSerialNumber());
        }

        // Listeners are told about the host again, since it may now be the client's server name
        // instead of the CONNECT host.
        handler.eventHostSet(event);

        // Filters the certificate info's protocol list in place, so that list must support
        // Iterator.remove.
        removeUnsupportedProtocols(certificateInfo.getSubjectAltNames());

        try {
            remote.attachCertificateInfo(event, certificateInfo);
        } catch (IOException e) {
            // By default the attach failure is rethrown; a subclass that swallows it ends the
            // tunnel through the null return.
            passThroughIOError(event, e);
            return null;
        }

        try {
            // From here on every read and write to the client goes through the filtered channel
            // stored back into the state.
            state.handler = filterClientChannel(remote, event, state.handler, state.connection);
            return remote;
        } catch (IOException e) {
            // A SocketException or EOFException ends the event and returns null; other
            // IOExceptions propagate.
            handleClosedConnection(event, e);
            return null;
        }
	}

    /**
     * Keeps "http/1.1" always and "h2" only when the server is enabled. For example, ["h2",
     * "http/1.1", "spdy/3"] with the server disabled becomes ["http/1.1"]; a null list is left
     * alone.
     */
    private void removeUnsupportedProtocols(List<String> protocols) {
        if (protocols == null) {
            return;
        }

        Iterator<String> iter = protocols.iterator();
        while (iter.hasNext()) {
            String p = iter.next();
            if (!isSupportedProtocol(p)) {
                iter.remove();
            }
        }
    }

    private boolean isSupportedProtocol(String protocol) {
        if (HTTP_2_PROTOCOL.equals(protocol)) {
            if (handler.isEnabled()) {
                return true;
            }
        }
        return HTTP_1_1_PROTOCOL.equals(protocol);
    }

    /**
     * Returns the TLS details for the tunnel; subclasses may override.
     */
	public CertificateInfo snoopClientHello(ProxyEvent event, ConnectionStreams client) throws EOFException, SocketException {
		// The default returns an empty CertificateInfo and consumes none of the client's bytes.
		return new CertificateInfo();
	}

	/**
	 * Handles a CONNECT request: connects to the remote server, then relays HTTP/2,
	 * tunnelled HTTP requests or an opaque tunnel between the client and the server.
	 *
	 * @return true if the client connection may be used for another request.
	 */
	public boolean processTunnelOrRequest(final ConnectState state) throws ProxyException, IOException {
		ProxyEvent event = state.event;

        // For an unmapped CONNECT to example.com:443 this sets the scheme to "https" and the
        // default port to 443, and clears the port to -1. A CONNECT to port 8443 keeps 8443.
        applyProtocolDefaults(event);
		event.getProtocol();
        // These values are captured after applyProtocolDefaults so that every tunnelled request
        // event uses the normalised host and port.
        int defaultPort = event.getDefaultPort();
        String host = event.getHost();
        int port = event.getPort();

		ConnectRemoteConnection remote;
		try {
			remote = connectRemote(state, new ConnectEstablishedResponder(this, event, state));
        } catch (ConnectRemoteConnection.ExternalProxyNegotiationException e) {
            HttpOutputStream clientOutput = state.handler.getOutput();
            clientOutput.write(e.getBuffer());
            clientOutput.flush();
            return true;
		}

		// Null means connectRemote already ended or handled the event.
		if (remote == null) {
			return false;
		}

        try {
            // A closed client ends the tunnel here before any protocol detection.
            if (!peekRequest(event, state.handler.getInput())) {
                return false;
            }
            // HTTP/2 is recognised by the client channel's description being "h2", and its handler
            // consumes the rest of the connection.
            if (isHttp2(state.handler)) {
                state.connection.setType(Connection.Type.HTTP_2);
                startHttp2(remote, state);
                return false;
            }

            // otherwise try to read a request...
            HttpFields requestHeader = readRequestHeaders(event, state.handler.getInput());
            // An empty header means the bytes are not an HTTP request, so the tunnel copies raw
            // bytes unless the event already completed or failed.
            if (requestHeader == null) {
                ProxyEventStatus status = event.getStatus();
                if (status != ProxyEventStatus.COMPLETE && status != ProxyEventStatus.EXCEPTION) {
                    tunnel(remote, state);
                }
                return false;
            }

            // The CONNECT event ends here; each tunnelled request gets its own event from now on.
            handler.eventEnded(event);

            boolean sslProxied = state.handler instanceof SslProxyConnection;
            // Requests in a tunnel that was mapped to another scheme go on in that scheme.
            String defaultProtocol = event.isMapped() ? event.getProtocol() : sslProxied ? "https" : "http";
            try {
                // An unsupported scheme keeps the default port computed by applyProtocolDefaults.
                defaultPort = HttpUtils.getDefaultPort(defaultProtocol);
            } catch (HttpUtils.UnsupportedProtocolException ignored) {
            }

            // The first tunnelled request copies the CONNECT event's timings and handshake sizes,
            // so connection setup costs show on it. It is marked not kept-alive, while later
            // requests in relayTunnelledRequests are.
            state.event = new ProxyEvent(handler);
            state.event.initWithTransaction(state.connection, event);
            state.event.setProtocol(adjustProtocolForWebSocket(defaultProtocol, requestHeader));
            state.event.setDefaultPort(defaultPort);
            state.event.setHost(host);
            state.event.setPort(port);
            state.event.setStartTime(event.getStartTime());
            state.event.setDnsDuration(event.getDnsDuration());
            state.event.setConnectDuration(event.getConnectDuration());
            state.event.setSslDuration(event.getSslDuration());
            state.event.setClientSslDuration(event.getClientSslDuration());
            state.event.setRequestHandshakeSize(event.getRequestHandshakeSize());
            state.event.setResponseHandshakeSize(event.getResponseHandshakeSize());
            state.event.setKeptAlive(false);
            state.event.setClientKeptAlive(false);
            state.event.setSslInfo(event);

            handler.eventStarted(state.event);

            // The raw-host attribute is read from the CONNECT event, not from the new request
            // event.
            handleTunnelledRequest(state.event, requestHeader, event.getAttribute(HOST_NAME_IS_RAW_ATTRIBUTE) != null);

            try {
                // The tunnel socket's certificate info is passed along so a newly opened remote
                // connection can reuse it.
                ServerConnection sslRemote = prepareRemote(remote.socketIdentity(), state, event);

                if (isWebSocketUpgrade(state.event.getRequestHeader())) {
                    state.connection.setType(Connection.Type.WEBSOCKET);
                    relayWebSocket(sslRemote, state);
                    return false;
                } else {
                    // HTTPS when the client channel is an SslProxyConnection, otherwise plain
                    // HTTP/1.
                    state.connection.setType(sslProxied ? Connection.Type.HTTPS : Connection.Type.HTTP_1);
                }

                // proceed to read the request and send it back and forth
                relayTunnelledRequests(event, remote, sslRemote, state, defaultProtocol, defaultPort, host, port);

                return false;
            } catch (ConnectRemoteConnection.ExternalProxyNegotiationException e) {
                HttpOutputStream clientOutput = state.handler.getOutput();
                clientOutput.write(e.getBuffer());
                clientOutput.flush();
                return false;
            }
        } finally {
            try {
                state.connection.closeAll();
            } catch (SocketException e) {
                // A "Socket is closed" failure is expected when a side already closed the socket,
                // so it is not logged.
                if (!"Socket is closed".equals(e.getMessage())) {
                    LOG.log(Level.WARNING, "HttpProxyHandler: failed to close remote connection: " + e, e);
                }
            } catch (IOException e) {
                LOG.log(Level.WARNING, "HttpProxyHandler: failed to close remote connection: " + e, e);
            }
        }
	}

    private boolean isHttp2(ConnectionStreams handler) {
        return HTTP_2_PROTOCOL.equals(handler.getDescription());
    }

    private void startHttp2(ConnectRemoteConnection connection, ConnectState state) throws IOException {
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Establishing HTTP/2 channel to " + state.event);
        }

        // run() is invoked directly, so the HTTP/2 session is handled on this calling thread.
        new Http2ProxyHandler(handler, this, state.event, state.connection, state.handler, connection).run();
    }

    /**
     * Hook for subclasses; rethrows the exception by default.
     */
    public void passThroughIOError(ProxyEvent ctx, IOException e) throws IOException {
        // Subclasses may swallow the error, in which case connectRemote returns null.
        throw e;
    }

    /**
     * Hook for subclasses; returns the client channel unchanged by default.
     */
    public ConnectionStreams filterClientChannel(ConnectRemoteConnection remote, ProxyEvent event, ConnectionStreams clientChannel, Connection connection) throws IOException {
        // Whatever this returns replaces state.handler for the rest of the connection.
        return clientChannel;
    }

    public void handleClosedConnection(ProxyEvent event, IOException e) throws IOException {
        try {
            // Rethrowing dispatches on type: a SocketException or EOFException ends the event
            // quietly, and any other IOException propagates.
            throw e;
        } catch (SocketException | EOFException e1) {
            // a closed connection is not treated as an error
            handler.eventEnded(event);
        }
    }

    public void rethrowIOError(ProxyEvent event, IOException e) throws IOException {
        // The default rethrows; readRequestHeaders returns null after it only when a subclass
        // swallows the error.
        throw e;
    }

    private boolean peekRequest(ProxyEvent event, HttpInputStream client) throws IOException {
        // Reads at most 32 bytes and pushes them back with unread, so later readers see the stream
        // unchanged; a negative count is treated as end of stream.
        byte[] buffer = new byte[32];
        int count = 0;
        try {
            count = client.read(buffer);
            if (count < 0) {
                throw new EOFException();
            }
            client.unread(buffer, 0, count);
        } catch (IOException e) {
            handleClosedConnection(event, e);
            return false;
        }
        return true;
    }

    private HttpFields readRequestHeaders(ProxyEvent event, HttpInputStream client) throws IOException {
        HttpFields header;
        try {
            client.expectSkipNewline();
            header = client.readHeaders(true);
            // An empty result returns null, which processTunnelOrRequest treats as a non-HTTP
            // tunnel.
            if (header.isEmpty()) {
                return null;
            }
        } catch (IOException e) {
            rethrowIOError(event, e);
            return null;
        }

        return header;
    }

    /**
     * Populates the event from a request received through a tunnel.
     */
    private void handleTunnelledRequest(ProxyEvent event, HttpFields requestHeader, boolean hostIsRaw) throws ProxyException, IOException {
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Received tunnelled request " + requestHeader.getFirstLine());
        }

        // A Proxy-Connection header is not valid inside a tunnel, so it is removed and the removal
        // is recorded as a note on the event.
        if (requestHeader.getField("Proxy-Connection") != null) {
            event.addToListAttribute("com.xk72.charles.NOTES", "Removed invalid header: Proxy-Connection: " + requestHeader.getField("Proxy-Connection"));
            requestHeader.removeField("Proxy-Connection");
        }

        // parse URL and store in event
        event.setRequestHeader(requestHeader);
        event.setRequestHeaderSize((int) requestHeader.getRawSize());

        // Sets the method and protocol version on the event and returns the request target.
        String urlString = readRequestLine(event);

        if (hostIsRaw) {
            String host = requestHeader.getHost();
            if (host != null) {
                // The port is stripped only when the last colon comes after the last "]". So
                // "example.com:8080" becomes "example.com", "[::1]:8443" becomes "[::1]", and
                // "[::1]" stays whole.
                if (host.lastIndexOf(':') > host.lastIndexOf(']')) {
                    host = host.substring(0, host.lastIndexOf(':'));
                }
                event.setHost(host);
            }
        }

        handler.eventHostSet(event);
        
        String protocol = event.getProtocol();
        String defaultProtocol = protocol != null ? protocol : "http";

        String fullUrl = defaultProtocol + "://" + event.getHost() + (event.getPort() != -1 ? ":" + event.getPort() : "") + (urlString.startsWith("/") ? "" : "/") + urlString;

        URL url;

        try {
            url = UrlUtil.toURL(fullUrl);
        } catch (MalformedURLException e) {
            throw new IOException("Malformed HTTP URL \"" + fullUrl + "\"");
        }

        // Host and port are reread from the parsed URL so the event holds the parsed form rather
        // than the raw strings.
        event.setHost(url.getHost());
        event.setPort(url.getPort());

        if (urlString.startsWith("/")) {
            event.setFile(url.getFile());
        } else {
            if (url.getFile().length() > 0) {
                event.setFile(url.getFile().substring(1));
            } else {
                event.setFile("");
            }
        }

        // A null protocol stays null even though "http" was used to build the URL.
        if (protocol != null) {
            event.setProtocol(url.getProtocol());
        } else {
            event.setProtocol(null);
        }

        if (event.getPath().length() == 0) {
            event.setPath("/");
        }

        onRequest(event);

        handler.eventRequestParsed(event);

        handler.fireReceivedRequestHeader(event);
    }

    /**
     * Selects the remote connection for the current event and sends the request to it.
     */
    private ServerConnection prepareRemote(CertificateInfo info, ConnectState state, ProxyEvent tunnelledEvent) throws ProxyException, IOException {
        // A connected remote is reused. A new ConnectRemoteConnection uses the tunnel event's
        // route and gets its own CertificateInfo filled by copyFrom, so the tunnel socket's
        // instance is not attached directly.
        ServerConnection remote = state.connection.selectHandler(state.event);
        if (remote.isConnected()) {
            remote.reuse(state.event);
        } else if (remote instanceof ConnectRemoteConnection) {
            ConnectRemoteConnection st = (ConnectRemoteConnection) remote;
            st.usesHttpRoute(tunnelledEvent);
            st.connect(state.event);
            CertificateInfo copy = new CertificateInfo();
            copy.copyFrom(info);
            ((ConnectRemoteConnection)remote).attachCertificateInfo(state.event, copy);
        } else {
            remote.connect(state.event);
        }
        return remote;
    }

    protected void relayTunnelledRequests(ProxyEvent connectEvent, ConnectRemoteConnection connectRemote, ServerConnection remote, ConnectState state, String defaultHttpProtocol, int defaultHttpPort, String host, int port) throws ProxyException, IOException {
        for(;;) {
            // The relay here always handles every transfer, unlike processRequest, which does so
            // only for HTTP/2 remotes or in verbose mode.
            boolean hasProxyConnection = remote.isOpen();
            HttpProxyRelay relay = new HttpProxyRelay(this.handler, state.event, state.handler, remote, hasProxyConnection, true);
            // A forwardRequest result of 2 ends the tunnel; any other result reads the next
            // request.
            if (relay.forwardRequest() == 2) {
                return;
            }

            HttpFields requestHeader;
            try {
                try {
                    // Each wait for a new request first checks whether the connection finished,
                    // then clears any close request afterwards, as in the main client loop.
                    if (state.connection.pollFinished(true)) {
                        return;
                    }

                    HttpInputStream clientInput = state.handler.getInput();
                    clientInput.expectSkipNewline();
                    requestHeader = clientInput.readHeaders(true);
                } finally {
                    state.connection.clearCloseRequest();
                }
            } catch (EOFException | SocketException e) {
                return;
            } catch (SSLException e) {
                connectEvent.setException(e);
                handler.fireTransactionException(connectEvent);
                return;
            }

            ProxyEvent nextEvent = new ProxyEvent(handler);
            nextEvent.initWithTransaction(state.connection, connectEvent);
            nextEvent.setProtocol(adjustProtocolForWebSocket(defaultHttpProtocol, requestHeader));
            nextEvent.setDefaultPort(defaultHttpPort);
            nextEvent.setHost(host);
            nextEvent.setPort(port);
            // The start time comes from when the header was received, not from when the event is
            // created.
            nextEvent.setStartTime(new Date(requestHeader.getReceiveTime()));
            nextEvent.setKeptAlive(true);
            nextEvent.setClientKeptAlive(true);
            nextEvent.setSslInfo(state.event);

            state.event = nextEvent;

            handler.eventStarted(state.event);

            handleTunnelledRequest(nextEvent, requestHeader, connectEvent.getAttribute(HOST_NAME_IS_RAW_ATTRIBUTE) != null);

            // The remote is reselected for every request, so a request whose host maps elsewhere
            // can get a different connection.
            remote = prepareRemote(connectRemote.socketIdentity(), state, connectEvent);

            if (isWebSocketUpgrade(state.event.getRequestHeader())) {
                relayWebSocket(remote, state);
                return;
            }
        }
    }

    /**
     * Sets up a tunnel. The remote connection must have already been created. Data is passed
     * backwards and forwards between the remote and client channels.
     */
    protected void tunnel(ConnectRemoteConnection remote, ConnectState state) throws ProxyException, IOException {
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Establishing HTTP tunnel to " + state.event);
        }

        Connection.Type type;
        // A proxied SSL connection, a socket identity that has a key pair, and a plain byte pipe
        // are classified as PROXIED, OPAQUE_TLS and OPAQUE respectively.
        if (remote instanceof SSLRemoteConnection && ((SSLRemoteConnection)remote).isSslProxied()) {
            type = Connection.Type.PROXIED;
        } else if (remote.socketIdentity().getKeyPair() != null) {
            type = Connection.Type.OPAQUE_TLS;
        } else {
            type = Connection.Type.OPAQUE;
        }
        state.connection.setType(type);

        // relay traffic to and fro
        state.event.setTunnel(true);

        handler.eventRequestParsed(state.event);

        handler.fireReceivedRequestHeader(state.event);

        HttpInputStream clientInput = state.handler.getInput();
        HttpOutputStream clientOutput = state.handler.getOutput();

        HttpOutputStream remoteOutput = remote.getOutput();
        HttpInputStream remoteInput = remote.getInput();

        // Two copier threads move bytes in each direction and report traffic to the server for
        // this event.
        StreamCopier clientToRemoteCopier = new SSLInputTap(clientInput, remoteOutput, handler, state.event);
        StreamCopier remoteToClientCopier = new SSLOutputTap(remoteInput, clientOutput, handler, state.event);
        clientToRemoteCopier.start();
        remoteToClientCopier.start();

        handler.eventResponseStarted(state.event);

        // Each loop pass waits up to 100 ms on each copier. It continues until either copier stops
        // or waitForRelays reports that the connection finished and has drained.
        synchronized (remoteToClientCopier) {
            synchronized (clientToRemoteCopier) {
                while (remoteToClientCopier.isActive() && clientToRemoteCopier.isActive() && !waitForRelays(remoteToClientCopier, clientToRemoteCopier, state.connection)) {
                    try {
                        remoteToClientCopier.wait(100);
                    } catch (InterruptedException e1) {
                    }
                    try {
                        clientToRemoteCopier.wait(100);
                    } catch (InterruptedException e1) {
                    }
                }
            }
        }

        remoteToClientCopier.stop();
        clientToRemoteCopier.stop();

        // The remote-side error is thrown only when no response bytes were recorded. Otherwise it
        // is logged, unless the connection is shutting down or the error is a reset.
        if (remoteToClientCopier.getError() != null) {
            // an error occurred while copying from the remote to the client
            if (state.event.getResponseSize() == 0) {
                throw remoteToClientCopier.getError();
            } else {
                if (!state.connection.isShutdown() && !isConnectionReset(remoteToClientCopier.getError())) {
                    LOG.log(Level.WARNING, state.event + ": " + remoteToClientCopier.getError(), remoteToClientCopier.getError());
                }
            }
        }

        state.event.setReceivingBuffer(null);
        state.event.setReceivingBufferLength(0);

        // The request is reported as received only after the copiers stop, since a tunnel has no
        // request boundary.
        handler.fireReceivedRequest(state.event);

        remoteOutput.flush();

        state.event.setEndTime(new Date());

        state.event.setReceivingBuffer(null);
        state.event.setReceivingBufferLength(0);

        handler.eventResponseFinished(state.event);

        handler.eventCompleted(state.event);

        clientOutput.flush();
    }

    /**
     * Forwards a web socket upgrade request and, if the server accepts it, relays
     * the web socket traffic in both directions.
     */
    protected void relayWebSocket(ServerConnection remote, ConnectState state) throws ProxyException, IOException {
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Handling WebSocket request to " + state.event);
        }

        state.event.setWebSocket(true);

        boolean hasProxyConnection = remote.isOpen();
        HttpProxyRelay relay = new HttpProxyRelay(this.handler, state.event, state.handler, remote, hasProxyConnection, true);
        // The upgrade request is sent and the server's reply header is read before anything is
        // written to the client.
        RequestResult response = relay.sendAndReceive((HttpFields) state.event.getRequestHeader());
        // Any status other than 101 is relayed to the client as an ordinary response, with no
        // WebSocket relaying.
        if (response.getHeaders().getResponseStatus() != 101) {
            // not a successful web socket upgrade
            relay.relayResponse((HttpFields) state.event.getRequestHeader(), response.getHeaders(), response.isForceClose(), response.isProxyConnection(), false);
            return;
        }

        handler.eventResponseStarted(state.event);

        // preparation for sending
        HttpInputStream clientInput = state.handler.getInput();
        HttpOutputStream clientOutput = state.handler.getOutput();

        // The 101 header goes to the client before the copiers start, so frames never precede it.
        clientOutput.writeFields(response.getHeaders(), true);
        clientOutput.flush();

        handler.eventResponseHeaderSent(state.event);

        // figure out what extensions have been negotiated
        String[] extensionHeaders = response.getHeaders().getFieldValues("Sec-WebSocket-Extensions");

        // The negotiated extensions are handed to both frame copiers so they can parse frames in
        // each direction.
        WebSocketExtension[] extensions = WebSocketExtensionParser.parseExtensions(extensionHeaders);
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Negotiated WebSocket extensions: " + Arrays.toString(extensionHeaders));
        }

        // set up the streams for relaying data
        OutputStream remoteOutput = remote.getOutput();
        InputStream remoteInput = remote.getInput();

        StreamCopier clientToRemoteCopier = new RequestWebSocketCopier(clientInput, remoteOutput, handler, state.event, extensions);
        StreamCopier remoteToClientCopier = new ResponseWebSocketCopier(remoteInput, clientOutput, handler, state.event, extensions);

        // relay traffic to and fro
        clientToRemoteCopier.start();
        remoteToClientCopier.start();
        synchronized (remoteToClientCopier) {
            synchronized (clientToRemoteCopier) {
                while (remoteToClientCopier.isActive() && clientToRemoteCopier.isActive() && !waitForRelays(remoteToClientCopier, clientToRemoteCopier, state.connection)) {
                    try {
                        remoteToClientCopier.wait(100);
                    } catch (InterruptedException e1) {
                    }
                    try {
                        clientToRemoteCopier.wait(100);
                    } catch (InterruptedException e1) {
                    }
                }
            }
        }

        remoteToClientCopier.stop();
        clientToRemoteCopier.stop();

        // close the streams
        remoteToClientCopier.awaitIdle(250);
        clientToRemoteCopier.awaitIdle(250);
        // Each stream is closed separately, so a failing close does not skip the others.
        try {
            clientInput.close();
        } catch (IOException e) {
        }
        try {
            remoteInput.close();
        } catch (IOException e) {
        }
        try {
            remoteOutput.close();
        } catch (IOException e) {
        }
        try {
            clientOutput.close();
        } catch (IOException e) {
        }

        // The same rule as in tunnel applies: an error is thrown only if nothing was sent to the
        // client, and otherwise it may be logged.
        if (remoteToClientCopier.getError() != null) {
            // an error occurred while copying from the remote to the client
            if (state.event.getResponseSize() == 0) {
                throw remoteToClientCopier.getError();
            } else {
                if (!state.connection.isShutdown() && !isConnectionReset(remoteToClientCopier.getError())) {
                    LOG.log(Level.WARNING, state.event + ": " + remoteToClientCopier.getError(), remoteToClientCopier.getError());
                }
            }
        }

        // finish up the event
        state.event.setEndTime(new Date());
        state.event.setReceivingBuffer(null);
        state.event.setReceivingBufferLength(0);

        handler.eventResponseFinished(state.event);

        handler.eventCompleted(state.event);
    }

    protected boolean isWebSocketUpgrade(Fields requestHeader) {
        // A null header or any Upgrade value other than "websocket", compared case-insensitively,
        // is not an upgrade.
        if ((requestHeader != null) && "websocket".equalsIgnoreCase(requestHeader.getField("Upgrade"))) {
            return true;
        } else {
            return false;
        }
    }

    private void applyProtocolDefaults(ProxyEvent event) {
        // A mapped event keeps the scheme it was mapped to.
        String scheme = event.isMapped() && event.getProtocol() != null ? event.getProtocol() : getDefaultProtocol(event);
        if (scheme != null) {
            event.setProtocol(scheme);
            try {
                int defaultPort = HttpUtils.getDefaultPort(scheme);
                event.setDefaultPort(defaultPort);
                // The port is cleared to -1 when it equals the scheme's default, so URLs built
                // later omit it.
                if (defaultPort == event.getPort()) {
                    event.setPort(-1);
                }
            } catch (HttpUtils.UnsupportedProtocolException ignored) {
            }
        }
    }

    /**
     * A subclass may return null, which leaves the event's protocol and ports untouched.
     */
    protected String getDefaultProtocol(ProxyEvent event) {
        return "https";
    }

    protected String adjustProtocolForWebSocket(String protocol, Fields requestHeader) {
        // For an upgrade request, "https" becomes "wss", and "http" or null becomes "ws". Other
        // schemes and non-upgrade requests are returned unchanged.
        if (isWebSocketUpgrade(requestHeader)) {
            if ("https".equals(protocol)) {
                return "wss";
            } else if ("http".equals(protocol)) {
                return "ws";
            } else if (protocol == null) {
                return "ws";
            }
        }
        return protocol;
    }

    /**
     * Returns true once the connection has finished, after waiting for the copiers to go idle.
     */
    private boolean waitForRelays(StreamCopier fromRemoteToClient, StreamCopier fromClientToRemote, Connection ctx) {
        // Returns false at once unless the connection has finished. Otherwise the value from the
        // client-to-remote copier's awaitIdle(250) throttles the other copier, and the loop ends
        // when either copier stops or the client side has stayed idle since that value.
        if (ctx.pollFinished(false)) {
            while (fromRemoteToClient.isActive() && fromClientToRemote.isActive()) {
                long idleTime = fromClientToRemote.awaitIdle(250);

                fromRemoteToClient.throttle(250, idleTime);

                if (fromClientToRemote.isIdleSince(idleTime)) {
                    break;
                }
            }

            return true;
        }
        return false;
    }

    /**
     * Matches by message text; "Connection reset" also covers "Connection reset by peer", and a
     * "Broken pipe" message counts as a reset as well.
     */
    private boolean isConnectionReset(IOException e) {
        String m = e.getMessage();
        if (m != null) {
            if (m.indexOf("Connection reset by peer") != -1) {
                return true;
            }
            if (m.indexOf("Connection reset") != -1) {
                return true;
            }
            if (m.indexOf("Broken pipe") != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Handles an exception that occurred while processing a request. A connection reset
     * completes the event; any other exception is rethrown.
     */
    protected void handleIOError(ProxyEvent status, IOException e) throws IOException {
        // A reset completes the event with an end time instead of reporting an exception.
        if (isConnectionReset(e)) {
            setTransactionEnd(status);
            handler.eventCompleted(status);
        } else {
            throw e;
        }
    }

    /**
     * Unlike isConnectionReset, this does not treat "Broken pipe" as a reset, so such a
     * SocketException is rethrown by handleSocketError.
     */
    private boolean isSocketReset(SocketException e) {
        String m = e.getMessage();
        if (m != null) {
            if (m.indexOf("Connection reset by peer") != -1) {
                return true;
            }
            if (m.indexOf("Connection reset") != -1) {
                return true;
            }
        }
        return false;
    }

    protected void handleSocketError(ProxyEvent ctx, SocketException e) throws SocketException {
        if (isSocketReset(e)) {
            setTransactionEnd(ctx);
            handler.eventCompleted(ctx);
        } else {
            throw e;
        }
    }

    private void setTransactionEnd(ProxyEvent status) {
        // An end time already set is kept; only an unset one is filled with the current time.
        status.setTransactionEndIfUnset(new Date());
    }

    protected void readRequest(ProxyEvent event, HttpInputStream client) throws IOException {
        // Any leading newline is skipped before the header is read, tolerating a blank line
        // between kept-alive requests.
        client.expectSkipNewline();
        HttpFields header = client.readHeaders(true);
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Received request " + header.getFirstLine());
        }

        // The start time is the moment the header arrived, and it is set before listeners hear
        // that the event started.
        event.setStartTime(new Date(header.getReceiveTime()));

        handler.eventStarted(event);

        event.setRequestHeader(header);
        event.setRequestHeaderSize((int) header.getRawSize());
    }

    protected String readRequestLine(ProxyEvent event) throws HttpFieldsException {
        // The request header is expected to be HttpFields; a malformed request line raises
        // HttpFieldsException.
        event.setMethod(((HttpFields)event.getRequestHeader()).getRequestMethod());
        event.setProtocolVersion(((HttpFields)event.getRequestHeader()).getRequestProtocolVersion());
        return ((HttpFields)event.getRequestHeader()).getRequestString();
    }

    /**
     * Parses a url from the first line of the request. A relative URI is resolved
     * against the Host header when transparent proxying is allowed.
     */
    protected void parseRequestUrl(ProxyEvent event, String requestUrl) throws ProxyException {
        URL url;
        try {
            url = UrlUtil.toURL(requestUrl);
        } catch (MalformedURLException e) {
            // Only origin-form targets starting with "/" fall back to the Host header, and only in
            // verbose mode or when remote access is allowed.
            if (!requestUrl.startsWith("/")) {
                throw new ProxyException("Malformed request URL \"" + requestUrl + "\"");
            } else if (!handler.isVerbose() && !handler.isAllowRemote()) {
                throw new ProxyException("Malformed request URL \"" + requestUrl + "\". Consider enabling Transparent proxying.");
            }

            // fall back to getting the absolute URL from the host header
            Fields fields = event.getRequestHeader();
            String host = fields.getHost();
            String fullUrl = adjustProtocolForWebSocket("http", fields) + "://" + host + requestUrl;
            try {
                url = UrlUtil.toURL(fullUrl);
            } catch (MalformedURLException e1) {
                throw new ProxyException("Malformed request URL \"" + fullUrl + "\"");
            }
        }

        event.setProtocol(url.getProtocol());
        event.setHost(url.getHost());
        event.setPort(url.getPort());
        event.setFile(url.getFile());
        // The default port is the URL's explicit port when present, otherwise its scheme's
        // default.
        event.setDefaultPort(UrlUtil.getPortOrDefault(url));

        if (url.getFile().length() == 0) {
            event.setPath("/");
        }
    }

    /**
     * A no-op hook that subclasses override; it is called for both plain and tunnelled requests,
     * after the URL is parsed.
     */
    protected void onRequest(ProxyEvent event) {
    }

}
