package com.xk72.proxy.ssl;

import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyEvent;

/**
 * Filter which allows for the explicit control of SSL interception for a host(s).
 */
public interface SslInterceptFilter {

  /**
   * Registers a connection and checks whether it should be intercepted
   * 
   * @param event
   *          Event creating the connection
   * @param connection
   *          Connection being intercepted
   * @return boolean True if the connection should be intercepted, false otherwise.
   */
  boolean beginSslProxying(final ProxyEvent event, final Connection connection);

  /**
   * Callback when the connection registered by beginSslProxying is finished with.
   * 
   * @param event       The intercepting event associated with the connection.
   * @param connection  The intercepted connection
   */
  void endSslProxying(final ProxyEvent event, final Connection connection);
}
