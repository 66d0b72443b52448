/*
 * Shared state for one repeat run: a throttled proxy dispatcher built from the application's
 * current settings, a ConnectionPool per host for HTTP/1 requests, and one Http2Session per
 * protocol, host and port. The closed flag and both maps are guarded by this object's monitor;
 * after close, acquireConnection throws and acquireHttp2Session returns null. close shuts every
 * pool and session before disposing the proxy.
 */
package com.xk72.charles.repeat;

import com.renleto.CharlesContext;
import com.renleto.ProxyManager;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyEventListeners;
import com.xk72.proxy.http.CertificateInfo;
import com.xk72.proxy.http.HttpRemoteConnection;
import com.xk72.proxy.server.DummyProxyServer;
import com.xk72.proxy.server.ThrottledProxy;
import com.xk72.proxy.ssl.SSLRemoteConnection;
import com.xk72.throttle.ThrottleController;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class RepeatContext {
    /**
     * Five minutes in milliseconds (300000), used as the socket read timeout for pooled and HTTP/2
     * connections.
     */
    static final int SOCKET_TIMEOUT = 5 * 60 * 1000;

    /**
     * Builds the dummy proxy used as connector for every outgoing connection, applying server
     * settings, the throttling configuration, the current throttling on/off state and the external
     * proxy configuration.
     */
    private static ThrottledProxy createProxy() {
        DummyProxyServer proxyServer = new DummyProxyServer();
        configureProxy(proxyServer);
        ProxyManager.applyThrottling(new ThrottleController(null), proxyServer, CharlesContext.getInstance().getConfiguration().getThrottlingConfiguration());
        proxyServer.setThrottling(CharlesContext.getInstance().getProxyManager().isThrottling());
        ProxyManager.configureExternalProxy(proxyServer, CharlesContext.getInstance().getConfiguration().getExternalProxyConfiguration());
        return proxyServer;
    }

    private static void configureProxy(ProxyEventListeners proxyServer) {
        proxyServer.addListener(CharlesContext.getInstance().getProxyManager().getServerSettings());
    }

    private final ThrottledProxy proxy;
    private final boolean singleTransaction;

    private boolean closed = false;
    private final Map<String, ConnectionPool> hostConnections = new HashMap<String, ConnectionPool>();
    private final Map<String, Http2Session> http2Sessions = new HashMap<String, Http2Session>();

    public RepeatContext(boolean singleTransaction) {
        this.proxy = createProxy();
        this.singleTransaction = singleTransaction;
    }

    /**
     * Pools and sessions are closed under the lock; the proxy is disposed after the lock is
     * released.
     */
    public void close() {
        synchronized (this) {
            closed = true;

            for (ConnectionPool pool : hostConnections.values()) {
                pool.close();
            }
            hostConnections.clear();

            for (Http2Session session : http2Sessions.values()) {
                try {
                    session.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            http2Sessions.clear();
        }
        proxy.dispose();
    }

    public ThrottledProxy getProxy() {
        return proxy;
    }

    public boolean isSingleTransaction() {
        return singleTransaction;
    }

    public PooledConnection acquireConnection(ProxyEvent e) throws IOException {
        ConnectionPool pool = getConnectionPool(e.getHost());
        if (pool == null) {
            throw new RuntimeException("Repeat context closed");
        }
        HttpRemoteConnection conn = pool.acquire(e);
        return new PooledConnection(pool, conn);
    }

    /**
     * Pools are keyed by host name alone, so different ports or schemes of one host share a pool
     * of at most 4 connections. Returns null once closed.
     */
    private ConnectionPool getConnectionPool(String host) {
        synchronized (this) {
            if (closed) {
                return null;
            } else {
                ConnectionPool pool = hostConnections.get(host);
                if (pool == null) {
                    pool = new ConnectionPool(proxy, SOCKET_TIMEOUT, 4);
                    hostConnections.put(host, pool);
                }
                return pool;
            }
        }
    }

    public void release(PooledConnection conn, boolean reusable) {
        conn.getPool().release(conn.getConnection(), reusable);
    }

    public Http2Session acquireHttp2Session(ProxyEvent e) throws IOException {
        String key = e.getProtocol() + "://" + e.getHost() + ':' + e.getPortOrDefault();
        synchronized (this) {
            if (closed) {
                return null;
            } else {
                Http2Session session = http2Sessions.get(key);
                if (session != null && session.isConnected()) {
                    e.setKeptAlive(true);
                    e.setClientKeptAlive(true);
                } else {
                    session = createHttp2Session(e);
                    http2Sessions.put(key, session);
                }
                return session;
            }
        }
    }

    public void releaseHttp2Session(Http2Session session) {
    }

    /**
     * Opens a TLS connection through the proxy, sets the socket timeout, attaches certificate info
     * whose subject-alt-name list holds only "h2", and leaves the HTTP/2 handshake to the
     * Http2Session constructor.
     */
    private Http2Session createHttp2Session(ProxyEvent e) throws IOException {
        SSLRemoteConnection conn = new SSLRemoteConnection(proxy);
        conn.connect(e);
        conn.getSocket().setSoTimeout(SOCKET_TIMEOUT);
        CertificateInfo certificateInfo = new CertificateInfo();
        certificateInfo.setSubjectAltNames(Arrays.asList("h2"));
        conn.attachCertificateInfo(e, certificateInfo);
        return new Http2Session(conn, e);
    }
}
