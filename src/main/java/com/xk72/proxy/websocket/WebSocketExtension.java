/*
 * Supplies the frame codecs for one negotiated extension, a filter and a compressor for each
 * direction, request and response.
 */
package com.xk72.proxy.websocket;

public interface WebSocketExtension {

  public FrameCodec createRequestFilter();

  public FrameCodec createResponseFilter();

  public FrameCodec createRequestCompressor();

  public FrameCodec createResponseCompressor();

}
