/*
 * Supplies DeflateCodecs only as the compressor codecs, which the decoder applies once to the
 * assembled message rather than to each frame; the filter methods stay null as inherited from
 * NullExtensionProvider.
 */
package com.xk72.proxy.websocket.extensions;

import com.xk72.proxy.websocket.FrameCodec;

import java.util.Map;

/**
 * A decoder for the permessage-deflate extension, which inflates each assembled message.
 */
public class PerMessageDeflateExtension extends NullExtensionProvider {

    private boolean clientNoContextTakeover;
    private boolean serverNoContextTakeover;

	/**
	 * Each side's flag is read separately, so client and server inflaters reset independently
	 * after each message.
	 */
	public PerMessageDeflateExtension(Map<String,String> parameters) {
	    this.clientNoContextTakeover = parameters.containsKey("client_no_context_takeover");
	    this.serverNoContextTakeover = parameters.containsKey("server_no_context_takeover");
    }

	@Override
    public FrameCodec createRequestCompressor() {
        return new DeflateCodec(clientNoContextTakeover);
    }

    @Override
    public FrameCodec createResponseCompressor() {
        return new DeflateCodec(serverNoContextTakeover);
    }
}
