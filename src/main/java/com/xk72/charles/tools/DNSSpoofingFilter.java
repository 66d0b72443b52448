/*
 * Redirects requests whose location matches an enabled DNS spoof to the address the spoof names.
 * update rebuilds the active list from the configuration, keeping only enabled spoofs with a
 * non-empty name and address. The request callbacks read that list, so update must run before
 * requests arrive. For a match, the spoof's host is resolved first through the event's connection
 * and otherwise through the proxy manager's resolver. The resolver's time is recorded as the
 * event's DNS duration. The same work runs when the request address is known and again when the
 * URL is known.
 */
package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.net.LocationMatcher;
import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.http2.Http2ProxyHandler;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

class DNSSpoofingFilter extends ProxyAdapter implements CharlesToolFilter {

    final DNSSpoofingTool tool;

    private List<DNSSpoofingTool.DNSSpoofingConfiguration.DNSSpoof> spoofs;

    public DNSSpoofingFilter(DNSSpoofingTool tool) {
        this.tool = tool;
    }

    @Override
    public void update(Configuration config) {
        spoofs = new ArrayList<DNSSpoofingTool.DNSSpoofingConfiguration.DNSSpoof>();
        for (DNSSpoofingTool.DNSSpoofingConfiguration.DNSSpoof spoof : ((DNSSpoofingTool.DNSSpoofingConfiguration) config).getSpoofs()) {
            if (!spoof.isEnabled())
                continue;
            if (spoof.getName() == null || spoof.getName().length() == 0)
                continue;
            if (spoof.getAddress() == null || spoof.getAddress().length() == 0)
                continue;
            spoofs.add(spoof);
        }
    }

    @Override
    public void receivedRequestAddress(ProxyEvent event) throws ProxyException {
        // Disables HTTP/2 push promises for events matching any active spoof, with the given
        // message; this runs before the match lookup below.
        Http2ProxyHandler.markPushPromiseDisabled(event, spoofs,
                "Push promise disabled due to matching DNS Spoofing locations.");
        DNSSpoofingTool.DNSSpoofingConfiguration.DNSSpoof spoof = LocationMatcher.findMatch(event.toLocation(), spoofs);
        if (spoof != null) {
            try {
                String host = spoof.getAddress();
                InetAddress resolved;
                if (event.getRemoteAddress() != null && host.equals(event.getRemoteAddress().getHostName()))
                    // already pointing at the spoofed address
                    return;
                // let the connection resolve the address first
                Connection connection = event.getConnection();
                if (connection != null && (resolved = connection.lookupAddress(host)) != null) {
                    event.setRemoteAddress(resolved);
                    event.addTag(tool.getName());
                    return;
                }
                // otherwise perform the DNS lookup via the proxy manager
                long startTime = System.currentTimeMillis();
                try {
                    resolved = tool.context.getProxyManager().getResolver().resolve(host);
                    event.setRemoteAddress(resolved);
                } finally {
                    // Set in finally so the DNS duration is recorded even when resolution throws;
                    // e.g. a lookup taking 40 ms records 40.
                    event.setDnsDuration(System.currentTimeMillis() - startTime);
                }
                event.addTag(tool.getName());
            } catch (Exception e) {
                // Any failure, including one from the resolver, is rethrown wrapped in
                // ProxyException.
                throw new ProxyException(e);
            }
        }
    }

    @Override
    public void receivedRequestURL(ProxyEvent event) throws ProxyException {
        // apply the spoof again once the URL is known
        receivedRequestAddress(event);
    }

    @Override
    public int getOrder() {
        return 70;
    }

}
