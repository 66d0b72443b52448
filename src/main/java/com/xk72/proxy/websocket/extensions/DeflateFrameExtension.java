/*
 * Supplies a DeflateCodec as the per-frame filter in each direction, so the decoder inflates each
 * rsv-1 frame before fragments are joined.
 */
package com.xk72.proxy.websocket.extensions;

import com.xk72.proxy.websocket.FrameCodec;

import java.util.Map;

/**
 * A decoder for the deflate-frame extension, which inflates each frame.
 */
public class DeflateFrameExtension extends NullExtensionProvider {

    private boolean noContextTakeover;

	public DeflateFrameExtension(Map<String,String> parameters) {
	    // Only the parameter's presence matters; its value is ignored.
	    this.noContextTakeover = parameters.containsKey("no_context_takeover");
    }

	@Override
	public FrameCodec createRequestFilter() {
	    return new DeflateCodec(noContextTakeover);
	}

	@Override
	public FrameCodec createResponseFilter() {
        return new DeflateCodec(noContextTakeover);
	}
}
