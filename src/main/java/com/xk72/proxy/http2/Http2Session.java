/*
 * Presents one HTTP/2 stream as a ConnectionStreams: input and output come from the stream pair,
 * while address, port and channel calls go to the wrapped connection. close closes the input
 * before the output.
 */
package com.xk72.proxy.http2;

import com.xk72.proxy.ConnectionExtension;
import com.xk72.proxy.ConnectionStreams;
import com.xk72.proxy.ExtensionFactory;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.io.HttpInputStream;
import com.xk72.proxy.io.HttpOutputStream;

import java.net.InetAddress;

public class Http2Session implements ConnectionStreams {

  private final ConnectionStreams delegate;
  private final Http2InputStream stream;
  private final Http2OutputStream output;

  public Http2Session(ConnectionStreams delegate, Http2InputStream stream, Http2OutputStream output) {
    this.delegate = delegate;
    this.stream = stream;
    this.output = output;
  }

  /**
   * Read limits do not apply: the setter is ignored and the limit always reads as 0.
   */
  @Override public void setReadLimit(int timeout) {}

  @Override public int getReadLimit() {
    return 0;
  }

  public Http2InputStream getStream() {
    return stream;
  }

  public Http2OutputStream getOutput() {
    return output;
  }

  @Override public InetAddress getLocalAddress() {
    return delegate.getLocalAddress();
  }

  @Override public int getLocalPort() {
    return delegate.getLocalPort();
  }

  @Override public InetAddress getRemoteAddress() {
    return delegate.getRemoteAddress();
  }

  @Override public int getRemotePort() {
    return delegate.getRemotePort();
  }

  @Override public void close() {
    stream.close();
    output.close();
  }

  @Override public String getDescription() {
    return "http/1.1";
  }

  /**
   * Whatever the arguments, this resets the input with code 2 unless it has already finished, so
   * header reads, and body reads after the buffered data, fail with INTERNAL_ERROR.
   */
  @Override public void reportError(ProxyEvent event, int structureId, String text, Exception cause, boolean byServer, boolean atHead) {
    this.stream.reset2(2, null); //INTERNAL_ERROR
  }

  @Override public ConnectionExtension openChannel(ExtensionFactory factory) {
    return delegate.openChannel(factory);
  }

  @Override public HttpInputStream getInput() {
    return getStream();
  }

}
