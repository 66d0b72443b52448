/*
 * Opens one server-side connection for proxied events and describes it, choosing an external
 * HTTP-style proxy, a SOCKS proxy or a direct socket from the dispatcher's shouldUseProxy answers.
 * connect records the chosen route in proxyProtocol, address, port and the SOCKS host and port. It
 * also fills timings, addresses and attributes into the event and fires the dispatcher's
 * connecting and connected notifications. isForOtherTarget reads that same state to decide whether
 * a kept-alive connection can serve a later event, and reuse copies the state back into that
 * event. Checked failures from connecting leave connect unchecked through sneakyThrow.
 */
package com.xk72.proxy.http;

import com.xk72.proxy.Connection;
import com.xk72.proxy.Connection.Route;
import com.xk72.proxy.KeepAliveConnection;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.io.HttpInputStream;
import com.xk72.proxy.io.HttpOutputStream;
import com.xk72.proxy.server.AbstractProxyDispatcher;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HttpRemoteConnection extends KeepAliveConnection {
    private static final Logger LOG = Logger.getLogger(HttpRemoteConnection.class.getName());

    /**
     * Protocol of the external proxy in use, "socks" for SOCKS, or null for a direct connection;
     * isOpen, reuse and the proxy attribute all read it.
     */
    protected String proxyProtocol;
    protected AbstractProxyDispatcher proxyManager;
    /**
     * Target host and port of the SOCKS tunnel, set only on the SOCKS route; isForOtherTarget
     * compares against them because that route clears address and port.
     */
    private String socksHost;
    private int socksPort;

    public HttpRemoteConnection(AbstractProxyDispatcher proxyManager) {
        this.proxyManager = proxyManager;
    }

    /**
     * True only for a connection through an HTTP-style external proxy; both direct (null) and
     * SOCKS connections give false.
     */
    @Override
    public boolean isOpen() {
        return proxyProtocol != null && !"socks".equals(proxyProtocol);
    }

    @Override
    public boolean isReady() {
        return false;
    }

    /**
     * Each route takes its start time just before its own connect call, so the connect duration
     * leaves out DNS resolution, which is timed on its own.
     */
    @Override
    public void connect(ProxyEvent event) {
        try {
            boolean shouldProxy;
            long startConnect;
            // Routes are tried in this order: the external proxy for the event's protocol
            // (HTTP-style routes only), then SOCKS, then a direct connection. isForOtherTarget follows
            // the same order, so the two must change together.
            if (usesHttpRoute(event)) {
                shouldProxy = proxyManager.shouldUseProxy(event.getHost(), event.getRemoteAddress(), event.getProtocol());
            } else {
                shouldProxy = false;
            }
            if (shouldProxy) {
                boolean fine = LOG.isLoggable(Level.FINE);
                if (fine) {
                    LOG.fine("Establishing " + event.getProtocol() + " proxy connection");
                }
                proxyProtocol = event.getProtocol();
                // Clearing address and port means a later direct event fails isForOtherTarget's port
                // check against this proxied connection.
                address = null;
                port = 0;
                event.setExternalProxyProtocol(proxyProtocol);

                proxyManager.fireConnectingToRemote(event);

                startConnect = System.currentTimeMillis();
                transport = proxyManager.connectViaExternalProxy(event.getProtocol(), event.getHost(), event.getPortOrDefault());
                // The event gets the proxy's socket address and port, not those of the final
                // target.
                event.setProxyAddress(transport.getInetAddress());
                event.setProxyPort(transport.getPort());
            } else {
                // Asked only when no HTTP-style proxy applies, which includes every SOCKS and
                // FORWARD route.
                boolean socks = proxyManager.shouldUseProxy(event.getHost(), event.getRemoteAddress(), "socks");
                if (!socks) {
                    proxyProtocol = null;

                    InetAddress addresses[];
                    // DNS runs only when the event has no address yet; an address already set on
                    // the event is the only candidate, and no DNS time is recorded for it.
                    if (event.getRemoteAddress() == null) {
                        proxyManager.fireResolvingRemote(event);
                        long start = System.currentTimeMillis();
                        try {
                            addresses = proxyManager.getResolver().resolveAll(event.getHost());
                        } finally {
                            event.setDnsDuration(System.currentTimeMillis() - start);
                        }
                    } else {
                        addresses = new InetAddress[]{event.getRemoteAddress()};
                    }

                    port = event.getRemotePort();
                    // A remote port of 0 means unset; the protocol default takes its place and is
                    // written back to the event.
                    if (port == 0) {
                        port = event.getPortOrDefault();
                        event.setRemotePort(port);
                    }

                    proxyManager.fireConnectingToRemote(event);

                    startConnect = System.currentTimeMillis();

                    IOException error = null;
                    // Addresses are tried in resolver order and the first socket that opens wins;
                    // address and the event's remote address are left on the last address tried.
                    for (InetAddress potential : addresses) {
                        try {
                            address = potential;
                            event.setRemoteAddress(potential);
                            transport = proxyManager.createConnection(event.getProtocol(), potential, event.getHost(), port);
                            error = null;
                            break;
                        } catch (IOException ioe) {
                            // Only the first failure is kept, so when every address fails, the
                            // first exception is the one thrown.
                            if (error == null) {
                                error = ioe;
                            }
                            LOG.fine("Error connecting to IP address " + potential + ": " + ioe.getMessage());
                        }
                    }
                    if (error != null) {
                        throw error;
                    }
                } else {
                    if (LOG.isLoggable(Level.FINE)) {
                        LOG.fine("Establishing SOCKS proxy connection");
                    }
                    proxyProtocol = "socks";
                    address = null;
                    port = 0;
                    event.setExternalProxyProtocol(proxyProtocol);

                    proxyManager.fireConnectingToRemote(event);

                    startConnect = System.currentTimeMillis();
                    transport = proxyManager.connectViaSocks(event.getProtocol(), event.getRemoteAddress(), event.getHost(), event.getPortOrDefault());

                    // These are saved because address and port were cleared for this route, and
                    // isForOtherTarget needs them to match later events to this tunnel.
                    socksHost = event.getHost();
                    socksPort = event.getPortOrDefault();
                    event.setProxyAddress(transport.getInetAddress());
                    event.setProxyPort(transport.getPort());
                }
            }

            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Established connection to " + transport.getRemoteSocketAddress());
            }
            socket = transport;
            addConnectionAttributes(event);
            event.setRemoteLocalPort(socket.getLocalPort());
            event.setKeptAlive(false);
            outputStream = transport.getOutputStream();
            inputStream = transport.getInputStream();
            event.setConnectDuration(System.currentTimeMillis() - startConnect);

            proxyManager.fireConnectedToRemote(event);

            output = new HttpOutputStream(outputStream);
            input = new HttpInputStream(inputStream);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * A null connection counts as HTTP-style; SOCKS and FORWARD routes skip the external-proxy
     * check, and any other enum value throws.
     */
    private boolean usesHttpRoute(ProxyEvent event) {
        Connection connection = event.getConnection();
        if (connection == null) {
            return true;
        }
        Route route = connection.getRoute();
        switch (route) {
            case HTTP:
            case REVERSE:
            case SOCKS_HTTP:
            case FORWARD_HTTP:
                return true;
            case SOCKS:
            case FORWARD:
                return false;
            default:
                throw new IllegalArgumentException("Unrecognised route " + route);
        }
    }

    // returns true when this connection cannot serve the event
    @Override
    public boolean isForOtherTarget(ProxyEvent event) {
        boolean route;
        if (usesHttpRoute(event)) {
            route = proxyManager.shouldUseProxy(event.getHost(), event.getRemoteAddress(), event.getProtocol());
        } else {
            route = false;
        }
        // An HTTP-style proxy connection serves any host with the same proxy protocol, since the
        // proxy does the routing for each request.
        if (route) {
            if (!equalsNullSafe(proxyProtocol, event.getProtocol())) {
                return true; // not right type of connection
            }
            return false;
        } else {
            route = proxyManager.shouldUseProxy(event.getHost(), event.getRemoteAddress(), "socks");
            if (route) {
                if (!equalsNullSafe(proxyProtocol, "socks")) {
                    return true; // not right type of connection
                }
                // A SOCKS tunnel is bound to one target: host "a" on port 443 cannot reuse a
                // tunnel opened to "a" on port 80.
                boolean reuse = event.getHost().equals(socksHost) && (event.getPortOrDefault() == socksPort);
                return !reuse;
            }
        }

        // Direct connection: 0 is filled in here exactly as in connect, so ports compare
        // alike.
        int remotePort = event.getRemotePort();
        if (remotePort == 0) {
            remotePort = event.getPortOrDefault();
        }
        // For example, an event for port 8080 never reuses a direct connection opened on port 80.
        if (remotePort != port) {
            return true; // Port not the same
        }

        if (event.getRemoteAddress() != null) {
            // forward request is coming with fixed IP address
            boolean canReuse = equalsNullSafe(event.getRemoteAddress(), address);
            if (!canReuse) {
                return true;
            }
            // For plain HTTP a matching IP is enough; for HTTPS the event's host must also equal
            // the address's host name, and getHostName may do a reverse DNS lookup.
            String addressHost = address == null ? null : address.getHostName();

            // for HTTPS the host must match as well
            return HttpUtils.isHttpsScheme(event.getProtocol())
                    && !equalsNullSafe(event.getHost(), addressHost);
        }

        String addressHost = address == null ? null : address.getHostName();
        // Comparing names first avoids DNS when the event names the same host the connection was
        // resolved for.
        boolean sameHost = equalsNullSafe(event.getHost(), addressHost);
        if (sameHost) {
            return false;
        }

        // the host is not the same, and the event is not forced to point at a specific IP address
        // for HTTP, check whether the host resolves to the connected address
        if (HttpUtils.isHttpsScheme(event.getProtocol())) {
            return true;
        }

        // Any lookup failure other than an unknown host propagates; the finally writes the DNS
        // time in every case, replacing any earlier duration on the event.
        long start = System.currentTimeMillis();
        try {
            InetAddress[] addresses = proxyManager.getResolver().resolveAll(event.getHost());
            for (InetAddress ip : addresses) {
                if (equalsNullSafe(ip, address)) {
                    // The event is pinned to the matching IP without a new connection, and
                    // reuse keeps it.
                    event.setRemoteAddress(ip);
                    return false;
                }
            }
            return true;
        } catch (UnknownHostException uhe) {
            return true;
        } finally {
            event.setDnsDuration(System.currentTimeMillis() - start);
        }
    }

    @Override
    public void reuse(ProxyEvent event) {
        // Fills in only what the event lacks: on a proxied connection address is null and port is
        // 0, so those stay unset; proxy details are copied only when a proxy protocol is set.
        if (event.getRemoteAddress() == null) {
            event.setRemoteAddress(address);
        }
        if (event.getRemotePort() == 0) {
            event.setRemotePort(port);
        }
        if (socket != null && event.getRemoteLocalPort() == 0) {
            event.setRemoteLocalPort(socket.getLocalPort());
        }
        if (proxyProtocol != null) {
            event.setExternalProxyProtocol(proxyProtocol);
            if (transport != null) {
                event.setProxyAddress(transport.getInetAddress());
                event.setProxyPort(transport.getPort());
            }
        }
        addConnectionAttributes(event);
    }

    /**
     * The "Server Connection" label comes from the transport's identity hash, so events that share
     * a connection show the same number; nothing is added before a transport exists.
     */
    protected void addConnectionAttributes(ProxyEvent event) {
        if (transport != null) {
            event.setConnectionAttribute("Server Connection", "#" + socketIdentity());
            if (proxyProtocol != null) {
                event.setConnectionAttribute(proxyProtocol + " proxy", transport.getInetAddress().toString() + ":" + transport.getPort());
            }
        }
    }

    /**
     * Identity hash of the transport rather than of this object; it serves as a label and is not
     * guaranteed to be unique.
     */
    private int socketIdentity() {
        return System.identityHashCode(transport);
    }

    /**
     * Gives, for example, "#12345" without an address, or "#12345 [host]" with its host name.
     */
    public String getName() {
        InetAddress addr = this.getAddress();
        if (addr == null) {
            return "#" + socketIdentity();
        } else {
            return "#" + socketIdentity() + " [" + addr.getHostName() + "]";
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the throwable passes through unchanged; the RuntimeException
        // return type lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
