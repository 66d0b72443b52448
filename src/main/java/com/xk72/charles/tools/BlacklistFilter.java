/*
 * Proxy filter that blocks any request whose location the blacklist tool selects, acting once the
 * request header arrives. It tags the event with the tool's name, then throws a deny exception
 * when the configured action is 1, or an abort exception for any other action.
 */
package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.net.Location;
import com.xk72.proxy.ProxyAbortException;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyDenyException;
import com.xk72.proxy.ProxyEvent;

class BlacklistFilter extends ProxyAdapter implements CharlesToolFilter {

    final BlacklistTool tool;

    BlacklistFilter(BlacklistTool tool) {
        this.tool = tool;
    }

    @Override
    public void update(Configuration config) {
    }

    @Override
    public void receivedRequestHeader(ProxyEvent event) throws ProxyAbortException, ProxyDenyException {
        Location el = event.toLocation();
        // Unselected locations pass through unchanged and are not tagged.
        if (!tool.isSelectedLocation(el))
            return;
        event.addTag(tool.getName());
        int action = ((BlacklistTool.BlacklistConfiguration) tool.getConfiguration()).getAction();
        if (action == 1)
            throw new ProxyDenyException("Blocked " + event.toString() + " - returned error response");
        // any other action drops the connection
        throw new ProxyAbortException("Blocked " + event.toString() + " - connection dropped");
    }

    @Override
    public int getOrder() {
        return 50;
    }

}
