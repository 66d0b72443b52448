package com.xk72.proxy;

import com.xk72.proxy.io.HttpInputStream;
import com.xk72.proxy.io.HttpOutputStream;

import java.io.IOException;

/*
	ServerConnection
	A connection from the proxy to a remote server
*/

public interface ServerConnection
{
	//public instance methods
	HttpInputStream getInput();

	HttpOutputStream getOutput();

	/**
	 * Used after a response to test whether the server has closed the connection. False means it
	 * has.
	 */
	boolean hasPendingData()
			throws IOException;

	boolean isConnected();

	boolean isForOtherTarget(ProxyEvent proxyEvent);

	boolean isPersistent();


	void connect(ProxyEvent proxyEvent)
			throws IOException;

	void reuse(ProxyEvent proxyEvent);

	void close()
			throws IOException;

	boolean isReady();


	void prepare();

	boolean isOpen();
}
