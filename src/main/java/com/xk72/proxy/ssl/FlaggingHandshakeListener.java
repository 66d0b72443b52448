/*
 * Parses handshake messages like its parent and also raises a seen flag on any message, alert,
 * reset, start, end, type or extension callback. Callers read the flag through isSeen. Nothing
 * here ever clears it once set.
 */
package com.xk72.proxy.ssl;

public class FlaggingHandshakeListener extends SSLHandshakeParser implements HandshakeSeenListener {

	protected boolean seen = false;
	
	@Override
	public boolean isSeen() {
		return seen;
	}
	
	@Override
	public void handleMessage(byte handshakeType, byte[] buff) {
		seen = true;
		super.handleMessage(handshakeType, buff);
	}

	@Override
	public void onReset() {
		seen = true;
	}

	@Override
	public void onHandshakeStart() {
		seen = true;
	}

	@Override
	public void onAlert(byte alertLevel, byte description) {
		seen = true;
	}

	@Override
	public void onHandshakeEnd() {
		seen = true;
	}

	@Override
	public void onHandshakeType(int handshakeType) {
		seen = true;
	}

	@Override
	public void onExtensionType(int extensionType) {
		seen = true;
	}
	
}
