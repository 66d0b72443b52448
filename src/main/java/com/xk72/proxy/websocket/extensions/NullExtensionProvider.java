package com.xk72.proxy.websocket.extensions;

import com.xk72.proxy.websocket.FrameCodec;
import com.xk72.proxy.websocket.WebSocketExtension;

/**
 * The NullExtensionProvider is an object which produces no FrameCodec
 * objects. It denotes an extension without effect.
 */
public class NullExtensionProvider implements WebSocketExtension {

    public NullExtensionProvider() {
    }

    /**
     * Every factory returns null, which the decoder replaces with FrameCodec.NONE. Subclasses
     * override only the codecs they supply.
     */
    @Override
    public FrameCodec createRequestFilter() {
        return null;
    }

    @Override
    public FrameCodec createResponseFilter() {
        return null;
    }

    @Override
    public FrameCodec createRequestCompressor() {
        return null;
    }

    @Override
    public FrameCodec createResponseCompressor() {
        return null;
    }

}
