package com.xk72.throttle;

import java.io.IOException;

/**
 * Thrown when a throttled transfer is dropped to simulate an unreliable connection.
 */
public class ProxyAbortIOException extends IOException
{
	/**
	 * An IOException, so stream code handles the drop like a real network failure.
	 */
	public ProxyAbortIOException()
	{
		super("Connection dropped by throttling");
	}
}
