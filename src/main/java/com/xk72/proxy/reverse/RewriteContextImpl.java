/*
 * Fixed RewriteContext built by ServerResponseRewriter for each response. The host is the Host
 * header the client originally sent, the base path is always "/", and the scheme and query are
 * always null.
 */
package com.xk72.proxy.reverse;

import com.xk72.net.Location;

class RewriteContextImpl
  implements RewriteContext
{
  final ServerResponseRewriter owner;
  final String originalHost;
  final Location sourceLocation;
  final Location targetLocation;

  RewriteContextImpl(ServerResponseRewriter owner, String originalHost, Location sourceLocation, Location targetLocation)
  {
    this.owner = owner;
    this.originalHost = originalHost;
    this.sourceLocation = sourceLocation;
    this.targetLocation = targetLocation;
  }

  @Override
  public String getBasePath()
  {
    return "/";
  }

  @Override
  public String getHost()
  {
    return this.originalHost;
  }

  @Override
  public String getQuery()
  {
    // A null query means the target query text is removed rather than replaced.
    return null;
  }

  @Override
  public String getScheme()
  {
    // With a null scheme, a URI whose scheme would be replaced is written without one, as
    // "//host/path".
    return null;
  }

  @Override
  public Location getSourceLocation()
  {
    return this.sourceLocation;
  }

  @Override
  public Location getTargetLocation()
  {
    return this.targetLocation;
  }
}
