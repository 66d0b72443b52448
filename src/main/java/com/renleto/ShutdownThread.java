/*
 * Shutdown-hook thread that disables the system proxy settings for the given context when the JVM
 * terminates.
 */
package com.renleto;

class ShutdownThread extends Thread
{
	final CharlesContext context;

	ShutdownThread(CharlesContext context, String name)
	{
		super(name);
		this.context = context;
	}

	@Override
	public void run()
	{
		SystemProxySettings.disableSystemProxies(context);
	}
}
