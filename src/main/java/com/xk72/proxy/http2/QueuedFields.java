package com.xk72.proxy.http2;

/**
 * Immutable pair of a header block and its end-of-stream flag, queued
 * for an Http2InputStream.
 */
public class QueuedFields {

  private final Http2Fields fields;
  private final boolean endStream;

  public QueuedFields(Http2Fields fields, boolean endStream) {
    this.fields = fields;
    this.endStream = endStream;
  }

  public Http2Fields getFields() {
    return this.fields;
  }

  public boolean isEndStream() {
    return endStream;
  }
}
