/*
 * Read-only host, port, activity and credential settings; getMutable returns a MutableProxyConfig,
 * which adds setters.
 */
package com.xk72.proxy;

public interface AuthScheme {
  String SCHEME_HTTP = "http";
  String SCHEME_HTTPS = "https";
  String SCHEME_SOCKS = "socks";

  boolean isActive();

  String getHost();

  String getPassword();

  int getPort();

  boolean isRequiresAuthentication();

  String getDomain();

  String getUsername();

  MutableProxyConfig getMutable();
}
