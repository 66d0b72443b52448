/*
 * Abstract socket-backed connection to a remote server. It holds an outer socket, a DirectSocket
 * transport that may be that same object, HTTP streams supplied by the caller, and the transport's
 * raw streams. close releases the streams first and then the sockets. hasPendingData checks
 * whether a kept-alive connection is still usable after a response without losing any bytes it
 * reads. Concrete subclasses supply the remaining ServerConnection methods, such as connect and
 * reuse.
 */
package com.xk72.proxy;

import com.xk72.proxy.io.HttpInputStream;
import com.xk72.proxy.io.HttpOutputStream;
import com.xk72.throttle.ThrottledSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class SocketRemoteConnection implements ServerConnection
{
    private static final Logger logger = Logger.getLogger("com.xk72.proxy.SocketRemoteConnection");

    //instance variables
    protected Socket socket;
    /**
     * Either the same object as socket, as the three-argument constructor passes it, or a separate
     * underlying socket. close and toString treat the two cases differently.
     */
    protected DirectSocket transport;
    protected HttpInputStream input;
    protected HttpOutputStream output;
    public InputStream inputStream;
    protected OutputStream outputStream;

    /**
     * Leaves every field null, so hasPendingData returns false and close does nothing until a
     * subclass fills them in.
     */
    protected SocketRemoteConnection()
    {
        super();
    }

    public SocketRemoteConnection(DirectSocket socket, HttpInputStream input, HttpOutputStream output) throws IOException
    {
        this(socket, socket, input, output);
    }

    public SocketRemoteConnection(Socket socket, DirectSocket transport, HttpInputStream input, HttpOutputStream output) throws IOException
    {
        this.socket = socket;
        this.transport = transport;
        this.input = input;
        this.output = output;
        // The raw streams come from the transport, not from socket; a null transport leaves both
        // null.
        this.inputStream = transport != null ? transport.getInputStream() : null;
        this.outputStream = transport != null ? transport.getOutputStream() : null;
    }

    @Override
    public boolean isPersistent()
    {
        return true;
    }

    @Override
    public void close()
            throws IOException
    {
        // Each resource is closed in turn even when an earlier close throws, so a failing input
        // stream does not leave the sockets open.
        IOException lastException = null;
        if (input != null)
        {
            try
            {
                input.close();
            }
            catch (IOException ioe)
            {
                lastException = ioe;
            }
            this.input = null;
        }
        if (output != null)
        {
            try
            {
                output.close();
            }
            catch (IOException ioe)
            {
                if (lastException == null)
                {
                    lastException = ioe;
                }
            }
            this.output = null;
        }
        if (socket != null)
        {
            if (logger.isLoggable(Level.FINE))
            {
                logger.fine("Disconnecting from " + socket.getRemoteSocketAddress());
            }
            try
            {
                socket.close();
            }
            catch (IOException ioe)
            {
                if (lastException == null)
                {
                    lastException = ioe;
                }
            }
            // The transport is closed separately only when it is a different object from socket,
            // so a shared socket is not closed twice.
            if (transport != null && transport != socket)
            {
                try
                {
                    transport.close();
                }
                catch (IOException ioe)
                {
                    if (lastException == null)
                    {
                        lastException = ioe;
                    }
                }
            }
            // With socket null, later hasPendingData calls return false and a repeated close skips
            // the socket steps.
            this.socket = null;
        }
    }

    public Socket getSocket()
    {
        return socket;
    }


    @Override
    public HttpInputStream getInput()
    {
        return input;
    }

    @Override
    public HttpOutputStream getOutput()
    {
        return output;
    }

    /**
     * Called after a response to check that the connection is still open.
     * Returns false if the remote end has closed the connection.
     */
    @Override
    public boolean hasPendingData() throws IOException
    {
        if (socket == null) return false;

        // For a ThrottledSocket transport the answer is its isUnthrottled() value, and no probe
        // read is made.
        if (transport instanceof ThrottledSocket)
        {
            return ((ThrottledSocket)transport).isUnthrottled();
        }
        else try
        {
            int oldTimeout = socket.getSoTimeout();
            try
            {
                // The original timeout is restored in the finally block, whichever return is
                // taken.
                socket.setSoTimeout(1); // short timeout so the peek read does not block
                byte[] bytes = null;
                int available = input.available();
                // Example: 10000 bytes available returns true at once without buffering. 300 bytes
                // are read into an array, then one more byte is peeked.
                if (available > 8192)
                {
                    if (logger.isLoggable(Level.FINER))
                    {
                        logger.finer("Available too large to buffer " + available);
                    }

                    return true;
                }
                else if (available > 0)
                {
                    if (logger.isLoggable(Level.FINER))
                    {
                        logger.finer("Buffering available " + available);
                    }
                    bytes = new byte[available];
                    try
                    {
                        input.read(bytes);
                    }
                    catch (SocketTimeoutException ste)
                    {
                        if (logger.isLoggable(Level.FINER))
                        {
                            logger.finer("Timeout during available buffering");
                        }
                        return true; // still open
                    }
                }
                int peek;
                try
                {
                    // A timeout here means nothing more has arrived but the peer has not closed.
                    // Any buffered bytes are pushed back so the next response read still sees
                    // them.
                    peek = input.read();
                }
                catch (SocketTimeoutException ste)
                {
                    if (bytes != null) input.unread(bytes);
                    return true; // no data yet, still open
                }
                if (peek == -1)
                { // closed
                    if (bytes != null)
                        input.unread(bytes); // unlikely - there should be no data to buffer
                    return false;
                }
                else
                {
                    // The peeked byte is pushed back before the earlier-read bytes, because the
                    // earlier bytes were read first and must come out first again.
                    input.unread(peek);
                    if (bytes != null) input.unread(bytes);
                    return true;
                }
            }
            finally
            {
                try
                {
                    socket.setSoTimeout(oldTimeout);
                }
                catch (SocketException ioex)
                {
                    // Nothing to do here
                }
            }
        }
        catch (SocketException e)
        {
            // A SocketException from setting the timeout or from reading counts as a closed
            // connection.
            return false;
        }
    }

    @Override
    public void prepare()
    {
        // nothing to do
    }

    @Override
    public String toString()
    {
        // Reports the transport's remote address rather than socket's; a null transport prints
        // DISCONNECTED.
        Socket socket = transport;
        if (socket == null)
        {
            return "Remote connection - DISCONNECTED";
        }
        return "Remote connection " + socket.getRemoteSocketAddress();
    }
}
