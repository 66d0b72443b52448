/*
 * Handles client connections for a reverse proxy on the REVERSE route, with the server's host and
 * port given to the superclass. Before each request goes upstream, onRequest stores the Host the
 * client used as an event attribute, which ServerResponseRewriter later reads. Unless the server
 * preserves the host, onRequest also points Host at the target and rewrites a Referer that refers
 * to this proxy on the local machine.
 */
package com.xk72.proxy.reverse;

import com.xk72.charles.lib.UrlUtil;
import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.tunnel.SniProxyHandler;
import com.xk72.proxy.http.HttpUtils;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

public class ReverseProxyHandler extends SniProxyHandler
{
  /**
   * Same text as the literal used in onRequest and in ServerResponseRewriter.createContext; all
   * three must stay equal.
   */
  public static final String ORIGINAL_HOST_ATTRIBUTE = "ReverseProxyHandler.ORIGINAL_HOST";
  protected ReverseProxyServer server;

  public ReverseProxyHandler(ReverseProxyServer server)
  {
    // refresh() and refreshAll() supply the target host and port fields of the server.
    super(server, Connection.Route.REVERSE, null, server.refresh(), server.refreshAll());
    this.server = server;
  }

  @Override
  protected void onRequest(ProxyEvent evt)
  {
    // remember the Host the client asked for so responses can be rewritten back to it
    evt.setAttribute("ReverseProxyHandler.ORIGINAL_HOST", evt.getRequestHeader().getHost());
    if (!this.server.isPreserveHost())
    {
      // The target port is appended only when it is set (not -1) and HttpUtils.isDefaultPort
      // reports it as not the default for the event's protocol.
      evt.getRequestHeader().setHost(this.server.refresh() + ((this.server.refreshAll() == -1) || (HttpUtils.isDefaultPort(this.server.refreshAll(), evt.getProtocol())) ? "" : new StringBuilder().append(":").append(this.server.refreshAll()).toString()));

      String referrer = evt.getRequestHeader().getField("Referer");
      if (referrer != null)
        try
        {
          URL url = UrlUtil.toURL(referrer);
          // The Referer must name the port this proxy listens on; a Referer with no port matches
          // only when the proxy listens on 80.
          if ((url.getPort() == this.server.getPort()) || ((url.getPort() == -1) && (this.server.getPort() == 80)))
          {
            // only rewrite referrers that point at this proxy on the local machine
            boolean match = false;
            // A match needs both the Referer host and the client to be this machine's address, or
            // the Referer host to be link-local, or both to be loopback.
            InetAddress serverAddress = handler.getResolver().resolve(url.getHost());
            InetAddress localhostAddress = InetAddress.getLocalHost();
            if ((serverAddress.equals(localhostAddress)) && (evt.getClientAddress().equals(localhostAddress)))
              match = true;
            else
              try
              {
                if ((serverAddress.isLinkLocalAddress()) || ((serverAddress.isLoopbackAddress()) && (evt.getClientAddress().isLoopbackAddress())))
                  match = true;
              }
              catch (NoSuchMethodError e)
              {
                // address checks not available, treat as no match
              }
            if (match)
            {
              // Keeps the Referer's protocol and file (path plus query) and swaps in the target
              // host. Here the port is appended whenever it is not -1, with no default-port check.
              String newReferrer = url.getProtocol() + "://" + this.server.refresh() + (this.server.refreshAll() == -1 ? "" : new StringBuilder().append(":").append(this.server.refreshAll()).toString()) + url.getFile();

              evt.getRequestHeader().removeField("Referer");
              evt.getRequestHeader().addField("Referer", newReferrer);
            }
          }
        }
        catch (MalformedURLException e)
        {
          // leave an unparseable referrer unchanged
        }
        catch (UnknownHostException e)
        {
          // leave the referrer unchanged if its host cannot be resolved
        }
    }
  }
}
