/*
 * Adapts ResponseRewriter to a ReverseProxyServer. Rewriting follows the server's
 * rewrite-responses flag, and each context maps the target host and port back to the listening
 * port, both rooted at "/", using the Host that ReverseProxyHandler stored on the event.
 */
package com.xk72.proxy.reverse;

import com.xk72.net.Location;
import com.xk72.proxy.ProxyEvent;

class ServerResponseRewriter extends ResponseRewriter
{
  final ReverseProxyServer server;

  ServerResponseRewriter(ReverseProxyServer server)
  {
    this.server = server;
  }

  @Override
  protected boolean isRewriteEnabled()
  {
    return this.server.isRewriteResponses();
  }

  @Override
  protected RewriteContext createContext(ProxyEvent event)
  {
    String originalRequestHost = (String) event.getAttribute("ReverseProxyHandler.ORIGINAL_HOST");
    // A null result turns rewriting off when the server preserves Host, because responses then
    // already name the client-side host, or when no original Host was recorded.
    if ((this.server.isPreserveHost()) || (originalRequestHost == null))
      return null;
    final String basePath = "/";
    final Location sourceLocation = new Location(null, null, this.server.getPort(), basePath);
    final Location targetLocation = new Location(null, this.server.refresh(), this.server.refreshAll(), basePath);
    return new RewriteContextImpl(this, originalRequestHost, sourceLocation, targetLocation);
  }
}
