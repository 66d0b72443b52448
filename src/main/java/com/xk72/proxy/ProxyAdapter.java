/*
 * Implements every ProxyListener callback with an empty body, so a subclass overrides only the
 * events it handles and does nothing on the rest. None of these bodies throws. A listener built on
 * this class therefore aborts, denies or fails a transaction only through an override that throws.
 */
package com.xk72.proxy;

import com.xk72.proxy.websocket.WebSocketMessage;

/**
 * A ProxyListener that ignores every event; subclasses override the events they need.
 */
public class ProxyAdapter implements ProxyListener
{
	@Override
	public void connectionEstablished(Connection connection)
	{
	}

	@Override
	public void connectionTerminated(Connection connection)
	{
	}

	@Override
	public void transactionConnect(ProxyEvent event)
	{
	}

	/**
	 * An override of this stage, of the URL stage, or of the request and response completion
	 * stages may throw any ProxyException.
	 */
	@Override
	public void receivedRequestAddress(ProxyEvent event) throws ProxyException
	{
	}

	@Override
	public void receivedRequestURL(ProxyEvent event) throws ProxyException
	{
	}

	/**
	 * An override here can throw only ProxyAbortException, which drops the connection, or
	 * ProxyDenyException, which answers with the deny page.
	 */
	@Override
	public void receivedRequestHeader(ProxyEvent event) throws ProxyAbortException, ProxyDenyException
	{
	}

	@Override
	public void receivingRequestBody(ProxyEvent event, byte[] data, int length)
	{
	}

	@Override
	public void receivedRequest(ProxyEvent event) throws ProxyException
	{
	}

	@Override
	public void receivedResponseHeader(ProxyEvent event)
	{
	}

	@Override
	public void receivingResponseBody(ProxyEvent event, byte[] data, int length)
	{
	}

	@Override
	public void receivedResponse(ProxyEvent event) throws ProxyException
	{
	}

	@Override
	public void webSocketEstablished(ProxyEvent event)
	{
	}

	@Override
	public void receivingRequestWebSocketMessage(ProxyEvent event, WebSocketMessage message)
	{
	}

	@Override
	public void receivingResponseWebSocketMessage(ProxyEvent event, WebSocketMessage message)
	{
	}

	@Override
	public void requestWebSocketMessageParsingAborted(ProxyEvent event)
	{
	}

	@Override
	public void responseWebSocketMessageParsingAborted(ProxyEvent event)
	{
	}

	@Override
	public void transactionComplete(ProxyEvent event)
	{
	}

	@Override
	public void transactionException(ProxyEvent event)
	{
	}

	@Override
	public void transactionBlocked(ProxyEvent event)
	{
	}

	@Override
	public void cancelTransaction(ProxyEvent event)
	{
	}

	@Override
	public void resolvingRemote(ProxyEvent event)
	{
	}

	@Override
	public void connectingToRemote(ProxyEvent event)
	{
	}

	@Override
	public void connectedToRemote(ProxyEvent event)
	{
	}
}
