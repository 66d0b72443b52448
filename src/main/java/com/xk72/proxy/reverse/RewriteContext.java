/*
 * Supplies the client-side scheme, host, base path and query, plus the source and target
 * locations, that ResponseRewriter substitutes.
 */
package com.xk72.proxy.reverse;

import com.xk72.net.Location;

public abstract interface RewriteContext
{
  public abstract String getScheme();

  public abstract String getHost();

  public abstract String getBasePath();

  public abstract String getQuery();

  public abstract Location getSourceLocation();

  public abstract Location getTargetLocation();
}
