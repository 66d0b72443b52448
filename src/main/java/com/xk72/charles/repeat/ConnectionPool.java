/*
 * Keeps a bounded set of outgoing HTTP connections, handing out idle ones that match a request's
 * target and opening new ones while under the limit. acquire, release and close guard
 * idleConnections, activeCount and closed with the idleConnections monitor, which is also the
 * wait/notify signal for callers blocked at the limit. activeCount covers every connection in use
 * or idle; apart from a failed connect, only closeConnection lowers it. Each acquired connection
 * is expected to come back through release once.
 */
package com.xk72.charles.repeat;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.http.CertificateInfo;
import com.xk72.proxy.http.HttpRemoteConnection;
import com.xk72.proxy.http.HttpUtils;
import com.xk72.proxy.server.AbstractProxyDispatcher;
import com.xk72.proxy.ssl.SSLRemoteConnection;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ConnectionPool {
    private final AbstractProxyDispatcher connector;
    private final int socketTimeout;
    private final int maxConnections;

    private final List<HttpRemoteConnection> idleConnections = new LinkedList<HttpRemoteConnection>();
    /**
     * Counts open connections, both in use and idle; a waiting acquire is woken when it drops.
     */
    private int activeCount = 0;
    private boolean closed = false;

    public ConnectionPool(AbstractProxyDispatcher connector, int socketTimeout, int maxConnections) {
        this.connector = connector;
        this.socketTimeout = socketTimeout;
        this.maxConnections = maxConnections;
    }

    /**
     * Only idle connections are closed here; connections still in use are closed instead of pooled
     * when they are released, because closed is now set.
     */
    public void close() {
        synchronized (idleConnections) {
            closed = true;
            for (HttpRemoteConnection conn : idleConnections) {
                closeConnection(conn);
            }
            idleConnections.clear();
        }
    }

    public HttpRemoteConnection acquire(ProxyEvent e) throws IOException {
        boolean connect = false;
        // Loops because after a wait the idle list and the count must be checked again from the
        // start.
        while (!connect) {
            synchronized (idleConnections) {
                // Take an idle connection for the same target out of the pool
                Iterator<HttpRemoteConnection> it = idleConnections.iterator();
                while (it.hasNext()) {
                    HttpRemoteConnection conn = it.next();
                    if (!conn.isForOtherTarget(e)) {
                        it.remove();
                        if (conn.hasPendingData()) {
                            // Still alive, reuse it
                            e.setKeptAlive(true);
                            e.setClientKeptAlive(true);
                            conn.reuse(e);
                            return conn;
                        } else {
                            // No longer alive
                            closeConnection(conn);
                        }
                    }
                }
                // Open a new connection while under the limit, else reconnect an idle one or wait
                if (maxConnections == 0 || activeCount < maxConnections) {
                    connect = true;
                    activeCount++;
                } else if (!idleConnections.isEmpty()) {
                    // Any idle connection still listed here is for another target, since matching
                    // ones were removed by the loop above; it is reconnected to the new target and
                    // keeps its counted slot.
                    HttpRemoteConnection conn = idleConnections.remove(0);
                    e.setKeptAlive(false);
                    e.setClientKeptAlive(false);
                    conn.reconnect(e);
                    return conn;
                } else {
                    try {
                        // Woken by notifyAll when a counted connection is closed or a connect
                        // fails; the loop then rescans.
                        idleConnections.wait();
                    } catch (InterruptedException ex) {
                        throw new InterruptedIOException();
                    }
                }
            }
        }
        // If connecting fails, the slot reserved above is given back.
        try {
            return connect(e);
        } catch (SocketException | RuntimeException ex) {
            synchronized (idleConnections) {
                activeCount--;
                idleConnections.notifyAll();
            }
            throw ex;
        }
    }

    /**
     * Opens a fresh connection, over TLS when the event's protocol is an https scheme and plain
     * otherwise. Either way the event is marked not kept alive, and a positive socketTimeout
     * becomes the socket read timeout in milliseconds.
     */
    private HttpRemoteConnection connect(ProxyEvent e) throws SocketException {
        if (e.getProtocol() != null && HttpUtils.isHttpsScheme(e.getProtocol())) {
            SSLRemoteConnection connection = new SSLRemoteConnection(connector);
            e.setKeptAlive(false);
            e.setClientKeptAlive(false);
            connection.connect(e);
            Socket socket = connection.getSocket();
            if (socketTimeout > 0) {
                socket.setSoTimeout(socketTimeout);
            }
            connection.attachCertificateInfo(e, new CertificateInfo());
            return connection;
        } else {
            HttpRemoteConnection connection = new HttpRemoteConnection(connector);
            e.setKeptAlive(false);
            e.setClientKeptAlive(false);
            connection.connect(e);
            Socket socket = connection.getSocket();
            if (socketTimeout > 0) {
                socket.setSoTimeout(socketTimeout);
            }
            return connection;
        }
    }

    /**
     * Frees the connection's counted slot even when close throws, then wakes waiting acquirers. It
     * runs both with and without the monitor held, which is fine because Java monitors are
     * reentrant.
     */
    private void closeConnection(HttpRemoteConnection conn) {
        try {
            conn.close();
        } catch (IOException ex) {
            // ignore
        } finally {
            synchronized (idleConnections) {
                activeCount--;
                idleConnections.notifyAll();
            }
        }
    }

    /**
     * Non-reusable connections, and any connection released after close, are closed and their slot
     * freed; otherwise the connection joins the idle list.
     */
    public void release(HttpRemoteConnection conn, boolean reusable) {
        if (reusable) {
            synchronized (idleConnections) {
                if (closed) {
                    reusable = false;
                } else {
                    idleConnections.add(conn);
                    return;
                }
            }
        }
        closeConnection(conn);
    }
}
