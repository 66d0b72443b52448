/*
 * Rewrites a frame's payload and reserved bits; NONE leaves both unchanged.
 */
package com.xk72.proxy.websocket;

public interface FrameCodec {
    static final FrameCodec NONE = new NoOpFrameCodec();
    byte[] transform(boolean rsv1, boolean rsv2, boolean rsv3, byte[] input);
    int transformRsv(int rsv);
}
