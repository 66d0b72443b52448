/*
 * Opens or reuses a connection to the upstream proxy and, for CONNECT requests or mapped https/wss
 * events, sends a CONNECT through it before anything else. negotiateExternalProxy builds the
 * CONNECT from selected request headers, sends it through an HttpProxyRelay that writes into a
 * byte buffer, and reads the reply. A 200, or a successful proxy-authentication round, marks the
 * tunnel connected. Any other outcome throws ExternalProxyNegotiationException, which carries the
 * buffered exchange. The connected flag links negotiation to isOpen.
 */
package com.xk72.proxy.http;

import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.io.HttpOutputStream;
import com.xk72.proxy.server.AbstractProxyDispatcher;
import lombok.SneakyThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ConnectRemoteConnection
    extends HttpRemoteConnection
{
    /**
     * While this flag is set, any connect call made during negotiation returns without starting a
     * second negotiation.
     */
    protected boolean negotiating;
    /**
     * True only after the upstream proxy has accepted the CONNECT; isOpen reads it.
     */
    private boolean connected;
    /**
     * When set, the CONNECT is built from this event and reported against it, instead of the event
     * passed to connect.
     */
    private ProxyEvent mappedEvent;
    private CertificateInfo certificateInfo;

    public ConnectRemoteConnection(AbstractProxyDispatcher proxyManager)
    {
        super(proxyManager);
    }

    public void usesHttpRoute(ProxyEvent mappedEvent)
    {
        this.mappedEvent = mappedEvent;
    }

    public CertificateInfo socketIdentity()
    {
        return certificateInfo;
    }

    @Override
    public void reconnect(ProxyEvent event)
        throws IOException
    {
        super.reconnect(event);
        attachCertificateInfo(event, socketIdentity());
    }
    @Override
    public void connect(ProxyEvent event)
    {
        // An open socket is reused; a closed socket, or one already tunnelled (see isOpen), is
        // connected afresh.
        if (!isOpen())
            super.connect(event);
        else
            reuse(event);
        // Nested calls return here and leave negotiation to the outer call. The finally block
        // clears the flag even when negotiation throws.
        if (negotiating)
            return;
        negotiating = true;
        try
        {
            negotiateExternalProxy(event);
        } finally
        {
            negotiating = false;
        }
    }
    public void attachCertificateInfo(ProxyEvent event, CertificateInfo socketIdentity)
        throws IOException
    {
        certificateInfo = socketIdentity;
    }
    protected boolean isConnectRequest(ProxyEvent event)
    {
        if (event.isMapped())
            return HttpUtils.isHttpsScheme(event.getProtocol());
        else
            return event.getMethod().equalsIgnoreCase("CONNECT");
    }
    @Override
    public boolean isOpen()
    {
        // Reports false once a tunnel is established, so the next connect opens a new socket
        // instead of reusing this one.
        return super.isOpen() && !connected;
    }
    /**
     * SneakyThrows lets the IOExceptions thrown below escape through connect, which declares no
     * checked exceptions.
     */
    @SneakyThrows
    private void negotiateExternalProxy(ProxyEvent event)
    {
        // Cleared first, so a negotiation that fails or is skipped leaves isOpen reporting the
        // plain socket state.
        connected = false;
        if (!isConnectRequest(event) || !super.isOpen())
            return;

        final ProxyEvent proxyEvent = mappedEvent == null ?
                event : mappedEvent;
        String toHost = event.getHost();
        // A resolved remote address takes precedence over the host name, both in the CONNECT
        // target and in the Host header.
        if (event.getRemoteAddress() != null)
            toHost = event.getRemoteAddress().getHostAddress();

        // Collects the CONNECT exchange with the upstream proxy, so that it can be passed on if negotiation fails.
        final ByteArrayOutputStream tmpOutput = new ByteArrayOutputStream();

        HttpProxyRelay relay = new HttpProxyRelay(proxyManager, proxyEvent, null, new HttpOutputStream(tmpOutput), this, true, true);
        final HttpFields requestHeader = buildConnectHeaders(proxyEvent);
        requestHeader.setConnect(toHost, event.getPortOrDefault(), event.getProtocolVersion());
        requestHeader.setHost(toHost);
        relay.writeRequest(requestHeader, true, false);

        HttpFields responseHeader = relay.readResponseHeader(true);
        int status = responseHeader.getResponseStatus();
        if (status == HttpConstants.STATUS_OK)
        {
            connected = true;
            return;
        }
        // getResponseStatus yields -1 when the reply has no parsable status line, for example when
        // the proxy closed before answering.
        if (status == -1)
        {
            throw new IOException(
                "External proxy closed the connection before a response was received");
        }
        boolean proxyConnectionHeader = responseHeader.get(
            HttpConstants.PROXY_CONNECTION) != null;
        final boolean hasNtlmHeader = NtlmAuthHelper.hasNtlmAuthorization(requestHeader);
        // A 407 counts as an authentication round only when the request carries no NTLM
        // authorization; otherwise it is treated as a refusal like any other status.
        boolean proxyAuth =
            status == HttpConstants.STATUS_PROXY_AUTH_REQUIRED && !hasNtlmHeader;
        boolean close = false;
        if (!proxyAuth)
        {
            proxyManager.fireReceivedRequestHeader(proxyEvent);
            proxyManager.fireReceivedRequest(proxyEvent);
            proxyEvent.setResponseHeader(responseHeader);
            // When relayResponse returns true, the socket is closed before the exception is
            // thrown.
            if (relay.relayResponse(requestHeader, responseHeader, false, proxyConnectionHeader, false))
            {
                close();
            }
            ExternalProxyNegotiationException externalProxyNegotiationException = new ExternalProxyNegotiationException(tmpOutput.toByteArray());
            throw externalProxyNegotiationException;
        }
        // Proxy-Connection decides when it is present, and any value other than keep-alive closes.
        // Without it, only an explicit Connection: close closes.
        if (proxyConnectionHeader)
            close = !responseHeader.get(HttpConstants.PROXY_CONNECTION)
                .equalsIgnoreCase(HttpConstants.KEEP_ALIVE);
        else
            close = responseHeader.get(HttpConstants.CONNECTION) != null &&
                responseHeader.get(HttpConstants.CONNECTION).equalsIgnoreCase(
                HttpConstants.CLOSE);
        // A false result means authentication did not succeed. If handleProxyAuth left a response
        // on the event, that response replaces the 407 before it is relayed.
        if (!relay.handleProxyAuth(requestHeader, close, proxyConnectionHeader, responseHeader))
        {
            if (proxyEvent.getResponseHeader() != null)
                responseHeader = (HttpFields) proxyEvent.getResponseHeader();

            proxyManager.fireReceivedRequestHeader(proxyEvent);
            proxyManager.fireReceivedRequest(proxyEvent);

            proxyEvent.setResponseHeader(responseHeader);
            if (relay.relayResponse(requestHeader, responseHeader, false, proxyConnectionHeader, false))
            {
                close();
            }

            throw new ExternalProxyNegotiationException(tmpOutput.toByteArray());
        }
        connected = true;
    }

    /**
     * Creates the header fields for the CONNECT request to the upstream proxy from selected request headers.
     */
    private HttpFields buildConnectHeaders(ProxyEvent event)
    {
        // A null header set yields an empty field set. Only the listed names are copied; all other
        // request headers are left out.
        final Fields headers = event.getRequestHeader();
        final HttpFields result = new HttpFields();
        copyHeader(headers, result, HttpConstants.HOST);
        copyHeader(headers, result, HttpConstants.USER_AGENT);
        copyHeader(headers, result, HttpConstants.CONNECTION);
        copyHeader(headers, result, HttpConstants.PROXY_CONNECTION);
        copyHeader(headers, result, HttpConstants.PROXY_AUTHORIZATION);
        copyHeader(headers, result, "Pragma");
        copyHeader(headers, result, "Cache-Control");

        return result;
    }

    /**
     * Copies a header only when it is present, so absent names are never added as empty fields.
     */
    private void copyHeader(Fields headers, HttpFields result, String name)
    {
        if (headers != null)
        {
            final String proxyConnection = headers.getField(name);
            if (proxyConnection != null)
                result.setField(name, proxyConnection);
        }
    }

    /**
     * The upstream proxy refused the CONNECT; the buffer holds its response as it is to be relayed
     * to the client.
     */
    public static class ExternalProxyNegotiationException
        extends IOException
    {
        private final byte[] buffer;

        public ExternalProxyNegotiationException(byte[] buffer)
        {
            super("External proxy refused the connection");
            this.buffer = buffer;
        }

        public byte[] getBuffer()
        {
            return buffer;
        }
    }
}
