/*
 * Lets a handler take requests that name only a path by building an absolute http URL from the
 * request's Host header before the inherited parsing runs.
 */
package com.xk72.proxy.transparent;

import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.ssl.SSLHttpProxyHandler;

public class TransparentConnection extends SSLHttpProxyHandler {

  protected TransparentProxyServer server;

  public TransparentConnection(TransparentProxyServer server, Connection.Route route) {
    super(server, route);
    this.server = server;
  }


  @Override
  protected void parseRequestUrl(final ProxyEvent evt, String pattern) throws ProxyException {
    super.parseRequestUrl(evt, "http://" + evt.getRequestHeader().getHost() + pattern);
  }


}
