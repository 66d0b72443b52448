package com.xk72.proxy.ssl;

import java.io.IOException;

/**
 * A record other than a handshake record came where a hello message was expected; the record's
 * content type and data are kept.
 */
public class NotHelloRecordException extends IOException {

  private final int contentType;
  /**
   * The array is kept as given, not copied, and getData returns that same array.
   */
  private final byte[] data;

  public NotHelloRecordException(int contentType, byte[] data) {
    super("Expected a handshake record but found content type " + contentType);
    this.contentType = contentType;
    this.data = data;
  }

  public int getContentType() {
    return contentType;
  }

  public byte[] getData() {
    return data;
  }
}
