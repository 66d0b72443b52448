package com.xk72.charles.lib;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * A handler that lets a URL of any scheme be parsed; it can't open connections.
 */
class DummyHandler extends URLStreamHandler {
  @Override
  protected URLConnection openConnection(URL u) throws IOException {
    // Every attempt to connect fails at once, whatever the URL's scheme; only parsing is
    // supported.
    throw new UnsupportedOperationException("Cannot open a connection to " + u);
  }
}
