package com.xk72.proxy.websocket;

/**
 * A negotiated extension; it supplies frame processors for each direction.
 */
public interface WebSocketExtension {

  public WebSocketFrameProcessor createRequestFilter();

  public WebSocketFrameProcessor createResponseFilter();

  public WebSocketFrameProcessor createRequestCompressor();

  public WebSocketFrameProcessor createResponseCompressor();

}
