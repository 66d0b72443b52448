package com.xk72.proxy;

import com.xk72.proxy.io.HttpInputStream;
import com.xk72.proxy.io.HttpOutputStream;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * Encapsulates an incoming client connection
 */
public interface ConnectionStreams
{
    /**
     * Sets the time-out for reads on the client-side of the connection.
     *
     * @param timeOut how long a client-side connection can block waiting for data
     *                (in milliseconds)
     * @throws java.net.SocketException if an error occurs
     */
    void setReadLimit(int timeOut)
            throws SocketException;

    /**
     * Retrieves how long a client-side connection can block waiting for data
     * (in milliseconds)
     *
     * @return the time-out value
     * @throws java.net.SocketException if an error occurs
     */
    int getReadLimit()
            throws SocketException;

    /**
     * Returns the input stream for reading data from a client.
     */
    HttpInputStream getInput();

    /**
     * Returns the output stream for writing data to a client.
     */
    HttpOutputStream getOutput();

    /**
     * Returns the local IP address.
     */
    InetAddress getLocalAddress();

    /**
     * Returns the local port.
     */
    int getLocalPort();

    /**
     * Returns the address of the client.
     */
    InetAddress getRemoteAddress();

    /**
     * Returns the remote port of the client.
     */
    int getRemotePort();

    /**
     * Closes this connection
     *
     * @throws java.io.IOException if an error occurs
     */
    void close()
            throws IOException;

    /**
     * A short description of the client.
     */
    String getDescription();


    /**
     * Reports a failure for the given event back to the client of this connection, using an HTTP
     * status code, a message and the exception. The flags pick HTTP/1.0 and out-of-process
     * handling.
     */
    void reportError(ProxyEvent event, int code, String msg, Exception e, boolean http10, boolean outOfProcess);


    /**
     * Builds this connection's extension through the given factory. The factory receives the
     * connection streams, so the extension belongs to this one connection.
     */
    ConnectionExtension openChannel(ExtensionFactory extensionFactory);
}
