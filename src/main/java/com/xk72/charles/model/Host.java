package com.xk72.charles.model;

import com.xk72.net.Location;
import com.xk72.proxy.http.HttpUtils;

/**
 * The top of a host's part of the session tree: one protocol, host name and port.
 */
public class Host extends Path {
    private static final long serialVersionUID = 1L;

    private String protocol;
    private String hostName;
    /**
     * -1 means no port was named, or none is known yet. key falls back from actualPort to port and
     * then to the scheme's default.
     */
    private int port = -1;
    private int actualPort = -1;
    private Boolean tunnel;
    private Boolean http2;

    /**
     * Hosts are told apart by protocol, host name and the port actually connected to.
     */
    public static String keyOf(Host host) {
        return key(host.getProtocol(), host.getHostName(), host.getPort(), host.getActualPort());
    }

    public static String keyFor(Transaction t) {
        return key(t.getProtocol(), t.getHost(), t.getPort(), t.getActualPort());
    }

    private static String key(String protocol, String hostName, int port, int actualPort) {
        // A draft that was never sent has no actual port yet: it will connect to the port it
        // names, or else to the scheme's default.
        if (actualPort == -1) {
            actualPort = port;
        }
        if (actualPort == -1) {
            try {
                actualPort = HttpUtils.getDefaultPort(protocol);
            } catch (HttpUtils.UnsupportedProtocolException e) {
                // Unknown protocol: no default port
            }
        }
        // With an unknown protocol and no ports, the key ends in ":-1".
        return protocol + "://" + hostName + ":" + actualPort;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    /**
     * The port the requests named, or -1 when they named none.
     */
    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getActualPort() {
        return actualPort;
    }

    public void setActualPort(int actualPort) {
        this.actualPort = actualPort;
    }

    public Boolean getTunnel() {
        return tunnel;
    }

    public void setTunnel(Boolean tunnel) {
        this.tunnel = tunnel;
    }

    public Boolean getHttp2() {
        return http2;
    }

    /**
     * Fires a change so views can show the host as HTTP/2.
     */
    public void setHttp2(Boolean http2) {
        // Only a real change fires an event, so setting the same value twice notifies only once.
        if (!java.util.Objects.equals(this.http2, http2)) {
            this.http2 = http2;
            fireModelListenerModelChanged(new ModelEvent(this));
        }
    }

    @Override
    public String getFullPathName() {
        // A host is the root of its own path tree.
        return "/";
    }

    @Override
    public Location toLocation() {
        // Uses the port actually connected to, whereas toString shows the port the requests named.
        return new Location(protocol, hostName, actualPort);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (protocol != null) {
            sb.append(protocol).append("://");
        }
        sb.append(hostName);
        // The port appears only when the requests named one. A null protocol leaves out the
        // scheme.
        if (port != -1) {
            sb.append(':').append(port);
        }
        return sb.toString();
    }
}
