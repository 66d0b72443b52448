/*
 * Holds one raw header name, value and sensitive flag, plus the ASCII bytes of the HTTP/2
 * pseudo-header names and of host and cookie.
 */
package com.xk72.proxy.http2;

import java.nio.charset.Charset;

public class HeaderEntry {
  public static final Charset ASCII_CHARSET = Charset.forName("US-ASCII");

  public static final byte[] METHOD_HEADER = ":method".getBytes(ASCII_CHARSET);
  public static final byte[] SCHEME_HEADER = ":scheme".getBytes(ASCII_CHARSET);
  public static final byte[] AUTHORITY_HEADER = ":authority".getBytes(ASCII_CHARSET);
  public static final byte[] PATH_HEADER = ":path".getBytes(ASCII_CHARSET);
  public static final byte[] STATUS_HEADER = ":status".getBytes(ASCII_CHARSET);

  public static final byte[] HOST_HEADER = "host".getBytes(ASCII_CHARSET);
  public static final byte[] COOKIE_HEADER = "cookie".getBytes(ASCII_CHARSET);

  /**
   * Public and mutable; the constructor keeps the given arrays as passed, without copying.
   */
  public byte[] name;
  public byte[] value;
  public boolean sensitive;

  public HeaderEntry(byte[] name, byte[] value, boolean sensitive) {
    this.name = name;
    this.value = value;
    this.sensitive = sensitive;
  }
}
