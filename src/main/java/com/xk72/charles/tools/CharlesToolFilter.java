package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.proxy.OrderedProxyListener;

/**
 * The proxy listener a filter tool adds to the proxy while it is active. It is given the tool's
 * configuration on every update.
 */
public interface CharlesToolFilter extends OrderedProxyListener {

    void update(Configuration config);
}
