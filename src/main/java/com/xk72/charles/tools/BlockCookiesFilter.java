/*
 * Strips cookies from traffic the tool matches: requests lose their Cookie header and responses
 * their Set-Cookie header, and the event is tagged with the tool's name even when no such header
 * was present.
 */
package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;

public class BlockCookiesFilter extends ProxyAdapter implements CharlesToolFilter {

    final BlockCookiesTool tool;

    public BlockCookiesFilter(BlockCookiesTool tool) {
        this.tool = tool;
    }

    @Override
    public void update(Configuration config) {
    }

    @Override
    public void receivedRequestHeader(ProxyEvent event) {
        // Unmatched events and tunnelled events are left unchanged and untagged.
        if (!tool.matchesEvent(event) || event.isTunnel())
            return;
        Fields f = event.getRequestHeader();
        f.removeField("Cookie");
        event.addTag(tool.getName());
    }

    @Override
    public void receivedResponseHeader(ProxyEvent event) {
        if (!tool.matchesEvent(event) || event.isTunnel())
            return;
        Fields f = event.getResponseHeader();
        f.removeField("Set-Cookie");
        event.addTag(tool.getName());
    }

    @Override
    public int getOrder() {
        return 100;
    }

}
