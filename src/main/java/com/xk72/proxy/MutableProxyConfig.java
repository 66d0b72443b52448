/*
 * Extends AuthScheme with a setter for every value it reads except getMutable, so these settings
 * can be edited.
 */
package com.xk72.proxy;

public interface MutableProxyConfig extends AuthScheme {
  void setActive(boolean active);

  void setHost(String host);

  void setPassword(String password);

  void setPort(int port);

  void setRequiresAuthentication(boolean requiresAuthentication);

  void setUsername(String username);

  void setDomain(String domain);
}
