/*
 * Identity codec used as FrameCodec.NONE wherever an extension supplies no codec; input comes back
 * unchanged.
 */
package com.xk72.proxy.websocket;

class NoOpFrameCodec implements FrameCodec {
    @Override
    public byte[] transform(boolean rsv1, boolean rsv2, boolean rsv3, byte[] input) {
        return input;
    }

    @Override
    public int transformRsv(int rsv) {
        return rsv;
    }
}
