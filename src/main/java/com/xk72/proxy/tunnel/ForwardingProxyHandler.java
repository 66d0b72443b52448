package com.xk72.proxy.tunnel;

import com.xk72.proxy.Connection;
import com.xk72.proxy.Connection.Route;
import com.xk72.proxy.ConnectionStreams;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.http.CertificateInfo;
import com.xk72.proxy.http.ConnectRemoteConnection;
import com.xk72.proxy.http.ConnectState;
import com.xk72.proxy.http.TunnelListener;
import com.xk72.proxy.server.SocketProxyServer;
import com.xk72.proxy.ssl.SSLHttpProxyHandler;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles one forwarded socket as a CONNECT-style tunnel to a fixed host and port, recording it as
 * a proxy event.
 */
public class ForwardingProxyHandler extends SSLHttpProxyHandler {

    private static final Logger logger = Logger.getLogger("com.xk72.proxy.tunnel.ForwardingProxyHandler");

    private static final int SNOOP_LIMIT = 256;

    private final Route route;
    private final String host;
    private final InetAddress address;
    private final int port;
    private final TunnelListener tunnelListener;

    public ForwardingProxyHandler(SocketProxyServer server, Route route, TunnelListener handler,
                                  InetAddress address, String host, int port) {
        super(server, route);
        this.route = route;
        this.tunnelListener = handler;
        this.address = address;
        this.host = host;
        this.port = port;
    }

    @Override
    public void handle(ConnectionStreams streams) {
        // Each connection gets a fresh state and event; nothing is shared between connections.
        ConnectState s = new ConnectState(new Connection(handler, null, streams, this.route, null));
        s.handler = streams;
        s.event = new ProxyEvent(handler);

        this.handler.addConnection(s.connection);

        try {
            // set up the event
            s.event.initWithClientConnection(s.connection, streams);

            s.event.setStartTime(new Date());

            handler.eventStarted(s.event);

            // just say CONNECT
            s.event.setMethod("CONNECT");
            s.event.setProtocol("socket");
            s.event.setPort(this.port);

            if (this.host != null) {
                // load the host name into the event
                s.event.setHost(this.host);
            } else {
                // Reached only when host is null, so address must then be non-null or this throws
                // before the event is set up.
                if (this.address.isLoopbackAddress()) {
                    // loopback addresses are shown as localhost
                    s.event.setHost("localhost");
                } else {
                    // mark the host name as being the raw host name
                    s.event.setAttribute("HttpProxyHandler.HOST_NAME_IS_RAW", Boolean.TRUE);

                    // load the host name into the event
                    s.event.setHost(this.address.getHostName());
                }
            }

            // Checked after the host branch, which has already dereferenced address whenever host
            // was null.
            if (this.address != null) {
                s.event.setRemoteAddress(this.address);
            }

            // Failures in the relay are recorded on the event and completed here rather than
            // thrown, so the finally block still runs cleanup.
            try {
                applyWithSslPolicy(s, this::relay);
            } catch (Exception e) {
                // Keeps an end time already set by the relay; only fills it when the failure came
                // first.
                s.event.setTransactionEndIfUnset(new Date());

                // record the exception on the event
                s.event.setException(e);

                handler.eventCompleted(s.event);
            }
        } finally {
            // Client streams are closed before the connection is unregistered, whether or not the
            // relay succeeded.
            try {
                streams.close();
            } catch (IOException ignored) {
            }

            s.connection.markUnused();

            handler.removeConnection(s.connection);
        }
    }

    private Void relay(ConnectState s) throws ProxyException, IOException {
        // connect to remote host
        ConnectRemoteConnection r = connectRemote(s, this.tunnelListener);
        // A null result means no remote connection was made, so there is nothing to tunnel or
        // close.
        if (r != null) {
            try {
                tunnel(r, s);
            } finally {
                try {
                    s.connection.closeAll();
                } catch (SocketException e) {
                    // A remote already closed by the other side throws this message; it is
                    // expected and not logged.
                    if (!"Socket is closed".equals(e.getMessage())) {
                        logger.log(Level.WARNING, "HttpProxyHandler: failed to close remote connection: " + e, e);
                    }
                } catch (IOException e) {
                    logger.log(Level.WARNING, "HttpProxyHandler: failed to close remote connection: " + e, e);
                }
            }
        }
        return null;
    }

    @Override
    public CertificateInfo snoopClientHello(ProxyEvent event, ConnectionStreams streams) throws EOFException, SocketException {
        // The previous read timeout is restored in finally so later reads of the tunnel are not cut
        // short after 256 ms.
        int p = streams.getReadLimit();
        try {
            // limit blocking reads to 256 ms while the client hello is snooped
            streams.setReadLimit(SNOOP_LIMIT);
            return super.snoopClientHello(event, streams);
        } finally {
            streams.setReadLimit(p);
        }
    }

}
