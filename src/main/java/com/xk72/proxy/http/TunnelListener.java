package com.xk72.proxy.http;

import java.io.IOException;
import java.net.Socket;

/**
 * Callback for the lifetime events of a tunnel.
 */
public interface TunnelListener
{
    /**
     * Called when the tunnel has been established.
     */
    void onConnected(Socket socket)
        throws IOException;

    /**
     * Called when the tunnel has finished.
     */
    void onFinished()
        throws IOException;
}
