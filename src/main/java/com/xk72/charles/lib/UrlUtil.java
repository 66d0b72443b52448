/*
 * Builds URL objects with one shared DummyHandler, so no protocol handler has to be registered for
 * the scheme. Also works out default ports for URLs.
 */
package com.xk72.charles.lib;

import com.xk72.proxy.http.HttpUtils;
import com.xk72.proxy.http.HttpUtils.UnsupportedProtocolException;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLStreamHandler;

public class UrlUtil {
  private static final URLStreamHandler DUMMY_HANDLER = new DummyHandler();

  public static URL toURL(String url) throws MalformedURLException {
    try {
      // Checked exceptions, including MalformedURLException, escape unchanged through rethrow.
      return new URL(null, url, DUMMY_HANDLER);
    } catch (Throwable ex) {
      throw rethrow(ex);
    }
  }

  public static URL buildURL(String protocol, String host, int port, String file) {
    URL url;
    try {
      url = new URL(protocol, host, port, file, DUMMY_HANDLER);
    } catch (MalformedURLException e) {
      // Malformed input is wrapped in RuntimeException, as this method declares no checked
      // exceptions.
      throw new RuntimeException(e);
    }
    return url;
  }

  public static URL toURL(URI uri) throws MalformedURLException {
    // A relative URI has no scheme to build a URL from, so it is rejected before parsing.
    if (!uri.isAbsolute()) {
      throw new IllegalArgumentException("URI is not absolute");
    }
    return toURL(uri.toString());
  }

  /**
   * HttpUtils' default port for the protocol comes first. Otherwise the URL's handler is asked,
   * and -1 is the result when that handler throws UnsupportedOperationException.
   */
  public static int getPortOrDefault(URL url) {
    int toPort;
    try {
      toPort = HttpUtils.getDefaultPort(url.getProtocol());
    } catch (UnsupportedProtocolException e) {
      try {
        toPort = url.getDefaultPort();
      } catch (UnsupportedOperationException e2) {
        toPort = -1;
      }
    }
    return toPort;
  }

  // rethrows any throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
