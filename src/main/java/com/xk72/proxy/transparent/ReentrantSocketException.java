package com.xk72.proxy.transparent;

/**
 * A connection came back to the proxy from one of its own outbound sockets.
 */
public class ReentrantSocketException extends Exception {

  /**
   * The message is fixed, and no cause is carried.
   */
  public ReentrantSocketException() {
    super("The proxy was asked to connect to itself");
  }
}
