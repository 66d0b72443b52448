/*
 * Listener for repeated requests that stores the received response bytes on the event, where
 * ValidationTask reads them back under RESPONSE_BODY_KEY.
 */
package com.xk72.charles.validator;

import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;

class ResponseBodyCollector extends ProxyAdapter {
	final ValidationTask owner;

	ResponseBodyCollector(ValidationTask owner) {
		this.owner = owner;
	}

	@Override
	public void receivedResponse(ProxyEvent proxyEvent) {
		final byte[] receivingBuffer = proxyEvent.getReceivingBuffer();
		final int receivingBufferLength = proxyEvent.getReceivingBufferLength();
		// Copies only the filled length, not the whole buffer.
		final byte[] array = new byte[receivingBufferLength];
		System.arraycopy(receivingBuffer, 0, array, 0, receivingBufferLength);
		proxyEvent.setAttribute(ValidationTask.RESPONSE_BODY_KEY, array);
	}
}
