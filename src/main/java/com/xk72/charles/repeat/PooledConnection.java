/*
 * Pairs a connection with the pool it came from, so RepeatContext.release can hand it back to that
 * same pool.
 */
package com.xk72.charles.repeat;

import com.xk72.proxy.http.HttpRemoteConnection;

public class PooledConnection {
    private ConnectionPool pool;
    private HttpRemoteConnection connection;

    public PooledConnection(ConnectionPool pool, HttpRemoteConnection connection) {
        this.pool = pool;
        this.connection = connection;
    }

    public ConnectionPool getPool() {
        return pool;
    }

    public HttpRemoteConnection getConnection() {
        return connection;
    }
}
