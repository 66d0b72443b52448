package com.xk72.proxy.websocket.extensions;

import com.xk72.proxy.websocket.ExtensionToken;

/**
 * The GenericExtension is any extension which is not understood at decoding time.
 */
public class GenericExtension extends NullExtensionProvider {

    private final ExtensionToken offer;

	/**
	 * Only the offered token is kept; all codecs stay null, so payloads pass unchanged.
	 */
	public GenericExtension(ExtensionToken offer) {
	    this.offer = offer;
    }
}
