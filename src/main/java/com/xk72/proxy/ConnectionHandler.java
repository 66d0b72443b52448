package com.xk72.proxy;

import java.io.IOException;

/**
 * Abstraction for an object that knows how to handle a TCP connection
 * via the given streams.
 */
public interface ConnectionHandler
{
    /**
     * Handles <code>connection</code>, representing TCP connection streams.
     *
     * @param connection the connection to handle
     * @throws ProxyException if the connection could not be handled
     * @throws IOException if an error occurred reading data from the connection
     */
    void handle(ConnectionStreams connection)
            throws ProxyException, IOException;
}
