/*
 * Wraps a given socket and streams as a SocketRemoteConnection with fixed answers: connect, reuse
 * and prepare do nothing, and it always reports itself connected, ready and holding pending data,
 * but never open and never meant for another target.
 */
package com.xk72.proxy;

import com.xk72.proxy.io.HttpInputStream;
import com.xk72.proxy.io.HttpOutputStream;

import java.io.IOException;
import java.net.Socket;

public class PlainSocketConnection extends SocketRemoteConnection {
  /**
   * Hands the socket and streams unchanged to SocketRemoteConnection; any IOException from there
   * propagates to the caller.
   */
  public PlainSocketConnection(Socket socket, DirectSocket directSocket, HttpInputStream http2Input, HttpOutputStream http2Output) throws IOException {
    super(socket, directSocket, http2Input, http2Output);
  }

  @Override
  public boolean isOpen() {
    return false;
  }

  @Override
  public boolean isConnected() {
    return true;
  }

  @Override
  public boolean isForOtherTarget(ProxyEvent event) {
    return false;
  }

  @Override
  public void connect(ProxyEvent event) {
  }

  @Override
  public void reuse(ProxyEvent event) {
  }

  @Override
  public boolean isReady() {
    return true;
  }

  @Override
  public void prepare() {
  }

  @Override
  public boolean hasPendingData() {
    return true;
  }
}
