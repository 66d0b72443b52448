/*
 * Answers a client's CONNECT once the tunnel to the target is up: it writes a 200 "Connection
 * established" status line to the client's output stream and records that line as the event's
 * response header. No reply is written when the owning handler is in verbose mode, and the end of
 * the tunnel needs no action.
 */
package com.xk72.proxy.http;

import com.xk72.proxy.ConnectionStreams;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.io.HttpOutputStream;

import java.io.IOException;
import java.net.Socket;

class ConnectEstablishedResponder
    implements TunnelListener
{
    final ProxyEvent event;
    final ConnectState state;
    final HttpProxyHandler owner;

    ConnectEstablishedResponder(HttpProxyHandler owner, ProxyEvent event, ConnectState state)
    {
        this.owner = owner;
        this.event = event;
        this.state = state;
    }

    @Override
    public void onFinished()
    {
    }

    @Override
    public void onConnected(Socket socket)
        throws IOException
    {
        if (!owner.handler.isVerbose())
        {
            HttpFields header = new HttpFields();
            header.setResponseStatus(event.getProtocolVersion(), HttpConstants.STATUS_OK, "Connection established");

            final ConnectionStreams streams = state.handler;
            HttpOutputStream hos = streams.getOutput();
            hos.writeFields(header, false);
            hos.flush();
            event.setResponseHeader(header);
        }
    }
}
