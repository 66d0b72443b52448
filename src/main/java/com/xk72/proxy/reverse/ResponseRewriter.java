/*
 * Rewrites URL-bearing response headers so that a client reaching the server through the proxy is
 * sent back to the proxy rather than straight to the server. For each response header,
 * receivedResponseHeader first checks isRewriteEnabled and asks the subclass for a RewriteContext;
 * a null context stops the work. Redirect statuses send the Location, URI and Content-Location
 * headers through rewriteHeader, which swaps the target scheme, host, port, path prefix and query
 * text for the client-side values. Set-Cookie headers are rewritten for every status, with
 * rewriteCookie adjusting each cookie's path and domain in the same way.
 */
package com.xk72.proxy.reverse;

import com.xk72.charles.lib.cookies.SetCookie;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.http.HttpFields;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Rewrites redirect headers and Set-Cookie headers of responses so that they refer to the client side
 * of the proxy instead of the server side.
 */
public abstract class ResponseRewriter extends ProxyAdapter
{
  /**
   * Checked before anything else on every response header; when it returns false the response
   * passes through untouched.
   */
  protected abstract boolean isRewriteEnabled();

  /**
   * Returning null skips all rewriting for that event.
   */
  protected abstract RewriteContext createContext(ProxyEvent event);

  @Override
  public void receivedResponseHeader(ProxyEvent event)
  {
    if (!isRewriteEnabled())
      return;
    HttpFields responseHeader = (HttpFields) event.getResponseHeader();
    if (responseHeader != null)
    {
      RewriteContext context = createContext(event);
      if (context == null)
        return;
      int status = responseHeader.getResponseStatus();
      // Integer division picks the status class, so 302 gives 3 and only 3xx responses have their
      // URL headers rewritten.
      int type = status / 100;
      if (type == 3)
      {
        rewriteHeader(context, responseHeader, "Location");
        rewriteHeader(context, responseHeader, "URI");
        rewriteHeader(context, responseHeader, "Content-Location");
      }
      // Cookies are handled for every status, not just redirects.
      String[] setCookies = responseHeader.getFieldValues("Set-Cookie");
      if (setCookies != null)
      {
        // All Set-Cookie fields are removed first and each one is added back after rewriting, so
        // every cookie appears once and the original order is kept.
        responseHeader.removeField("Set-Cookie");
        for (String str : setCookies)
        {
          SetCookie cookie = SetCookie.parseSetCookie(str);
          rewriteCookie(context, cookie);
          responseHeader.addField("Set-Cookie", SetCookie.serialize(cookie));
        }
      }
    }
  }

  /**
   * Parses the header as a URI and rewrites it only when it points into the target location. The
   * header is changed only after the rebuilt URI parses, so a value that is not a valid URI, or a
   * rebuilt one that fails to parse, leaves the header as it was.
   */
  private void rewriteHeader(RewriteContext context, Fields headers, String header)
  {
    String value = headers.get(header);
    if (value != null)
      try
      {
        URI uri = new URI(value);

        Location targetLocation = context.getTargetLocation();

        // A blank target query counts as no query. Any other query is trimmed, so the later
        // contains, equals and replace calls compare trimmed text.
        String targetQuery = targetLocation.getQuery();
        if ((targetQuery != null) && 
          (targetQuery.trim().isEmpty()))
          targetQuery = null;
        else if (targetQuery != null)
          targetQuery = targetQuery.trim();
        // Each part matches when either side is null or the values agree: scheme ignoring case,
        // host exactly, URI path starting with the target path, and URI query containing the
        // target query.
        if (((uri.getScheme() == null) || (targetLocation.getProtocol() == null) || (uri.getScheme().equalsIgnoreCase(targetLocation.getProtocol()))) && ((uri.getHost() == null) || (targetLocation.getHost() == null) || (uri.getHost().equals(targetLocation.getHost()))) && ((targetLocation.getPath() == null) || (uri.getPath().startsWith(targetLocation.getPath()))) && ((targetQuery == null) || ((uri.getQuery() != null) && (uri.getQuery().contains(targetQuery)))))
        {
          String newScheme;
          // A relative URI stays without a scheme. When the target has no protocol the URI's own
          // scheme is kept; otherwise the context's scheme is used, and if that is null no scheme
          // is written.
          if (uri.getScheme() == null)
            newScheme = null;
          else if (targetLocation.getProtocol() == null)
            newScheme = uri.getScheme();
          else
            newScheme = context.getScheme();
          String newHost;
          int newPort;
          if (uri.getHost() == null)
          {
            newHost = null;
            newPort = -1;
          }
          else
          {
            // The client host is in Host-header form and is split at its first colon, so
            // "localhost:8080" gives host "localhost" and port 8080, while "localhost" gives port
            // -1 and no port is written.
            String defaultHost = context.getHost();
            int i = defaultHost.indexOf(':');
            if (targetLocation.getHost() == null)
              newHost = uri.getHost();
            else if (i < 0)
              newHost = defaultHost;
            else
              newHost = defaultHost.substring(0, i);
            if (targetLocation.getPort() == null)
              newPort = uri.getPort();
            else if (i < 0)
              newPort = -1;
            else
              newPort = Integer.parseInt(defaultHost.substring(i + 1));
          }
          String newPath;
          if (targetLocation.getPath() == null)
          {
            newPath = uri.getRawPath();
          }
          else
          {
            // The target path is cut off the front of the raw URI path, and the source prefix,
            // mapped against the context base path, goes in its place.
            Location sourceLocation = context.getSourceLocation();
            String basePath = LocationMatcher.pathPrefix(sourceLocation);
            basePath = LocationMatcher.mapPathWithPrefix(sourceLocation, basePath, context.getBasePath());
            newPath = basePath + uri.getRawPath().substring(targetLocation.getPath().length());
          }
          String newQuery;
          // When the source location has a query, the target query text is swapped for the context
          // query. For example, target "x=1", URI query "a=2&x=1" and context query "y=3" give
          // "a=2&y=3".
          if (context.getSourceLocation().getQuery() != null)
          {
            if (uri.getRawQuery() == null)
              newQuery = context.getQuery();
            else if (targetQuery == null)
            {
              if (context.getQuery() == null)
                newQuery = uri.getRawQuery();
              else
                newQuery = context.getQuery() + "&" + uri.getRawQuery();
            }
            else if (uri.getRawQuery().equals(targetQuery))
              newQuery = context.getQuery();
            else
            {
              if (context.getQuery() == null)
                newQuery = stripParam(uri.getRawQuery(), targetQuery);
              else
                newQuery = uri.getRawQuery().replace(targetQuery, context.getQuery());
            }
          }
          else if (uri.getRawQuery() == null)
          {
            newQuery = null;
          }
          else if (targetQuery == null)
          {
            newQuery = uri.getRawQuery();
          }
          else
          {
            if (uri.getRawQuery().equals(targetQuery))
              newQuery = null;
            else
              newQuery = stripParam(uri.getRawQuery(), targetQuery);
          }
          // Rebuilds the URI as scheme:, then //host[:port], then path, then ?query, leaving out
          // the null parts and a port of -1.
          StringBuilder sb = new StringBuilder();
          if (newScheme != null)
            sb.append(newScheme).append(':');
          if (newHost != null)
          {
            sb.append("//").append(newHost);
            if (newPort != -1)
              sb.append(':').append(newPort);
          }
          if (newPath != null)
            sb.append(newPath);
          if (newQuery != null)
            sb.append('?').append(newQuery);
          uri = new URI(sb.toString());
          // Replaces the header with the rebuilt value; the URI round trip above has already
          // checked that the value parses.
          headers.removeField(header);
          headers.addField(header, uri.toString());
        }
      }
      catch (URISyntaxException e)
      {
        // leave a header that is not a valid URI unchanged
      }
  }

  /** Removes the given parameter text from a query string. */
  private String stripParam(String query, String param)
  {
    // The "&param" and "param&" forms are removed before the bare one, so no stray "&" is left
    // over: "a=1&p=2&b=3" with "p=2" gives "a=1&b=3".
    String newQuery = query.replace("&" + param, "");
    newQuery = newQuery.replace(param + "&", "");
    newQuery = newQuery.replace(param, "");
    return newQuery;
  }

  /**
   * A cookie path equal to the server path, which defaults to "/", becomes the mapped client path.
   * When the server path ends in '/', a cookie path under its parent has that parent swapped: with
   * server path "/app/" and a mapped client path of "/shop/", the path "/app/x" becomes "/shop/x".
   */
  private void rewriteCookie(RewriteContext context, SetCookie cookie)
  {
    String path = cookie.getPath();
    if (path != null)
    {
      String serverPath = context.getTargetLocation().getPath();
      if (serverPath == null)
        serverPath = "/";
      String clientPath = context.getBasePath();
      clientPath = LocationMatcher.mapPath(context.getSourceLocation(), clientPath);
      if (path.equals(serverPath))
      {
        cookie.setPath(clientPath);
      }
      else if (serverPath.endsWith("/"))
      {
        String serverParentPath = parentPath(serverPath);
        if (path.startsWith(serverParentPath))
        {
          String clientParentPath = parentPath(clientPath);
          cookie.setPath(clientParentPath + path.substring(serverParentPath.length()));
        }
      }
    }
    // The leading dot is dropped before comparing. A server host that is a subdomain of the cookie
    // domain, or equals it, moves the cookie to the client host, unless the client host is already
    // under that domain. For example, "api.example.com" with domain ".example.com" and client
    // "localhost:8080" gives "localhost".
    String domain = stripLeadingDot(cookie.getDomain());
    if (domain != null)
    {
      String clientHost = context.getHost();
      // The port is stripped, because a cookie domain holds no port.
      int i = clientHost.indexOf(':');
      if (i >= 0)
        clientHost = clientHost.substring(0, i);
      String serverHost = context.getTargetLocation().getHost();
      if (serverHost != null)
        if (serverHost.endsWith("." + domain))
        {
          if (!clientHost.endsWith("." + domain))
            cookie.setDomain(clientHost);
        }
        else if (serverHost.equals(domain))
        {
          cookie.setDomain(clientHost);
        }
    }
  }

  private String stripLeadingDot(String string)
  {
    if ((string != null) && (string.startsWith(".")))
      return string.substring(1);
    return string;
  }

  /**
   * Returns the text before the last '/': "/a/b" gives "/a", "/a" gives "/", and a path with no
   * slash gives "".
   */
  private String parentPath(String path)
  {
    int i = path.lastIndexOf('/');
    if (i > 0)
      return path.substring(0, i);
    if (i == 0)
      return "/";
    return "";
  }
}
