/*
 * Holds the settings for one reverse-proxy mapping: the target host and port, and flags for
 * preserving Host and rewriting responses. The constructor registers a ServerResponseRewriter as a
 * listener, and createHandler gives each connection a ReverseProxyHandler, so both read the
 * settings from this shared object. main starts one server per command-line mapping.
 */
package com.xk72.proxy.reverse;

import com.xk72.proxy.ConnectionHandler;
import com.xk72.proxy.ssl.rules.SslInterceptionManager;

import java.io.IOException;
import java.util.StringTokenizer;

public class ReverseProxyServer extends SslInterceptionManager
{
  private String host;
  /**
   * -1 means no target port, so the handler leaves the port out of Host and Referer.
   */
  private int port = -1;
  /**
   * Read by ServerResponseRewriter.isRewriteEnabled; defaults to false.
   */
  private boolean rewriteResponses;
  /**
   * When true, the handler leaves Host and Referer alone and no response rewrite context is
   * created.
   */
  private boolean preserveHost;

  public ReverseProxyServer()
  {
    setVerbose(true);
    addListener(new ServerResponseRewriter(this));
  }

  @Override
  protected ConnectionHandler createHandler()
  {
    return new ReverseProxyHandler(this);
  }

  public String refresh()
  {
    return this.host;
  }

  /** Each argument is a mapping of the form localPort:host:port. */
  public static void main(String[] args) throws IOException
  {
    for (String mapping : args)
    {
      StringTokenizer st = new StringTokenizer(mapping, ":");
      // StringTokenizer skips empty tokens, so exactly three non-empty parts are required:
      // "8080:example.com:80" listens on 8080 and forwards to example.com port 80.
      if (st.countTokens() != 3)
        throw new IllegalArgumentException(mapping);
      int localPort = Integer.parseInt(st.nextToken());
      String hostname = st.nextToken();
      int port = Integer.parseInt(st.nextToken());
      ReverseProxyServer server = new ReverseProxyServer();
      server.setHost(hostname);
      server.setPort(port);
      server.listen(localPort);
      System.out.println("Started reverse proxy from " + localPort + " to " + hostname + ":" + port);
    }
  }

  public void setHost(String host)
  {
    this.host = host;
  }

  public int refreshAll()
  {
    return this.port;
  }

  public void setPort(int port)
  {
    this.port = port;
  }

  public boolean isPreserveHost()
  {
    return this.preserveHost;
  }

  public void setPreserveHost(boolean preserveHost)
  {
    this.preserveHost = preserveHost;
  }

  public boolean isRewriteResponses()
  {
    return this.rewriteResponses;
  }

  public void setRewriteResponses(boolean rewriteResponses)
  {
    this.rewriteResponses = rewriteResponses;
  }
}
