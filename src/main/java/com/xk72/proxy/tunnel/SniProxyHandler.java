/*
 * Turns a forwarded connection into HTTP requests for a fixed target. When the client sends no
 * request line, as with a TLS handshake, it synthesizes a CONNECT. The CONNECT host comes from
 * configuration, from localhost for loopback, or from the TLS server name, falling back to the
 * address's host name. For plain requests it rebuilds the URI as an absolute URL before the
 * superclass parses it. That URL's host comes from configuration, the Host header or the address.
 */
package com.xk72.proxy.tunnel;

import com.xk72.charles.lib.UrlUtil;
import com.xk72.proxy.Connection.Route;
import com.xk72.proxy.ConnectionStreams;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http.HttpFieldsException;
import com.xk72.proxy.http.HttpUtils;
import com.xk72.proxy.server.SocketProxyServer;
import com.xk72.proxy.ssl.SSLExtension;
import com.xk72.proxy.ssl.SSLHttpProxyHandler;
import com.xk72.proxy.ssl.SSLSnooper;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Forwarded Proxy handler which sends SSL Server Name in CONNECT request.
 */
public class SniProxyHandler extends SSLHttpProxyHandler {

    private final String host;

    private final InetAddress address;

    private final int port;

    public SniProxyHandler(SocketProxyServer server, Route route, InetAddress address, String host, int port) {
        super(server, route);
        this.address = address;
        this.host = host;
        this.port = port;
    }

    @Override
    protected String readRequestLine(ProxyEvent event) throws HttpFieldsException {
        // Recorded before the first line is read, so the event carries the target address in both
        // branches.
        if (this.address != null) {
            event.setRemoteAddress(this.address);
            event.setRemotePort(this.port);
        }

        HttpFields fields = (HttpFields) event.getRequestHeader();
        String firstLine = fields.getFirstLine();

        if (firstLine == null) {
            // no request line yet: build a CONNECT line for the target host

            String host = null;
            if (this.host != null) {
                // use the forced hostname from configuration
                host = this.host;
            } else if (this.address.isLoopbackAddress()) {
                host = "localhost";
            } else {
                // take the host name from the TLS server name extension
                host = extractSniHost(event.getConnection().getStreams());
            }

            if (host != null) {
                // The synthesized CONNECT then passes through super.readRequestLine like one sent
                // by a client, always with the configured port.
                fields.setConnect(host, this.port, "HTTP/1.0");
            } else {
                // fall back to the address's host name
                fields.setConnect(this.address.getHostName(), this.port, "HTTP/1.0");

                // mark the host name as being the raw host name
                event.setAttribute("HttpProxyHandler.HOST_NAME_IS_RAW", Boolean.TRUE);
            }
        }

        return super.readRequestLine(event);
    }

    /**
     * Returns the first host_name in the client hello's server name extension, or null when there
     * is none or the hello cannot be read.
     */
    private String extractSniHost(ConnectionStreams streams) {
        try {
            for (SSLExtension extension : SSLSnooper.readClientHello(streams.getInput()).getExtensions()) {
                // extension type 0 is server_name
                if (extension.getType() == 0) {
                    byte[] data = extension.getData();

                    if (data.length > 0) {
                        int pos = 0;
                        // A two-byte big-endian list length comes first; bytes 0x00 0x0E give 14,
                        // so entries span positions 2 to 15.
                        int listLength = ((data[pos++] & 0xFF) << 8) + (data[pos++] & 0xFF);
                        int listEnd = pos + listLength;

                        while (pos < listEnd) {
                            // Each entry is a type byte and a two-byte length; type 0 is
                            // host_name, and other types are skipped by their length at the loop's
                            // end.
                            int nameType = data[pos++];
                            int nameLength = ((data[pos++] & 0xFF) << 8) + (data[pos++] & 0xFF);

                            if (nameType == 0) {
                                // host_name entry
                                return new String(data, pos, nameLength, StandardCharsets.US_ASCII);
                            }
                            pos += nameLength;
                        }
                    }
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void parseRequestUrl(ProxyEvent event, String uri) throws ProxyException {
        String scheme = "http";
        String file = uri;

        // A path such as "/a?b" keeps scheme http and is used as is; an absolute URI supplies both
        // its scheme and its path with query.
        if (!uri.startsWith("/")) {
            try {
                URL url = UrlUtil.toURL(uri);
                scheme = url.getProtocol();
                file = url.getFile();
            } catch (MalformedURLException e) {
                // Should never happen
                throw new IllegalStateException("Fully qualified URLs should always parse");
            }
        }

        String host;
        if (this.host != null) {
            // With host "svc", port 8080 gives "svc:8080" unless isDefaultPort reports 8080 as the
            // scheme's default, and port -1 gives just "svc".
            if (this.port == -1 || ((HttpUtils.isDefaultPort(this.port, scheme)))) {
                host = this.host;
            } else {
                host = this.host + ":" + this.port;
            }
        } else {
            String headerHost = event.getRequestHeader().getHost();
            if (headerHost != null) {
                host = headerHost;
            } else {
                // With neither a configured host nor a Host header, the address's name is used,
                // plus ":port" unless the port is -1.
                host = this.address.getHostName() + (this.port != -1 ? ":" + this.port : "");
            }
        }

        uri = adjustProtocolForWebSocket(scheme, event.getRequestHeader()) + "://" + host + file;

        super.parseRequestUrl(event, uri);

    }
}
