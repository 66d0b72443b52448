package com.xk72.proxy.http2;

public class PushPromiseOutputStream extends Http2OutputStream {

  private final int promisedStreamId;
  private final Http2InputStream stream;
  private final Http2ProxyHandler.Http2EndPoint endPoint2;

  public PushPromiseOutputStream(StreamTracker streamTracker, int streamId, int promisedStreamId,
                                 Http2InputStream input, Http2ProxyHandler.Http2EndPoint endPoint,
                                 Http2InputStream stream, Http2ProxyHandler.Http2EndPoint endPoint2) {
    super(streamTracker, streamId, input, endPoint);
    this.promisedStreamId = promisedStreamId;
    this.stream = stream;
    this.endPoint2 = endPoint2;
  }

  /**
   * Push promises stay allowed after a reset with an error code, even once the stream is closed
   * and drained.
   */
  @Override protected boolean isAllowed() {
    //allowed while the stream is not closed and drained, or once it was reset with an error code
    return !stream.isClosedAndDrained() || stream.getErrorCode() > 0;
  }

  @Override protected Frame.Type getHeaderFrameType() {
    return Frame.Type.PUSH_PROMISE;
  }

  @Override protected int getFrameStreamId() {
    return promisedStreamId;
  }

  @Override protected Http2ProxyHandler.Http2EndPoint getEndPointField() {
    return endPoint2;
  }

  /**
   * A PUSH_PROMISE payload is a 4-byte id followed by the header block, so the block grows by 4
   * bytes.
   */
  @Override protected byte[] transformHeaderBlock(byte[] hb) {
    byte[] newBlock = new byte[hb.length + 4];

    //the payload starts with this stream's id, followed by the header block
    Frame.writeInt(newBlock, 0, getStreamId());

    System.arraycopy(hb, 0, newBlock, 4, hb.length);
    return newBlock;
  }

  /**
   * Every body write throws, even with a length of zero.
   */
  @Override public void write(byte[] b, int off, int len) {
    throw new IllegalStateException("Push promise requests can't have bodies");
  }
}
