package com.xk72.amf;

import java.io.IOException;

/**
 * The data is not AMF.
 */
public class NotAMFException extends IOException {
	/**
	 * An IOException, so callers that already catch I/O failures catch this too.
	 */
	public NotAMFException(String message) {
		super(message);
	}
}
