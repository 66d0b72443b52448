/*
 * Declares the callbacks a listener receives for each proxied connection and transaction. These
 * cover connection open and close, the request and response stages with their body chunks,
 * WebSocket setup, messages and parse aborts, transaction outcomes, and the steps of reaching the
 * remote host. Only the request address, URL, header and complete-request stages and the
 * complete-response stage declare checked exceptions, so only those stages let a listener stop a
 * transaction. ProxyAdapter gives every method an empty body.
 */
package com.xk72.proxy;

import com.xk72.proxy.websocket.WebSocketMessage;

/**
 * Receives the events of the connections and transactions that pass through a proxy.
 */
public interface ProxyListener
{
	void connectionEstablished(Connection connection);

	void connectionTerminated(Connection connection);

	void transactionConnect(ProxyEvent event);

	void receivedRequestAddress(ProxyEvent event) throws ProxyException;

	void receivedRequestURL(ProxyEvent event) throws ProxyException;

	/**
	 * The header stage's narrower throws clause limits a listener to aborting the connection or
	 * denying the request.
	 */
	void receivedRequestHeader(ProxyEvent event) throws ProxyAbortException, ProxyDenyException;

	void receivingRequestBody(ProxyEvent event, byte[] data, int length);

	void receivedRequest(ProxyEvent event) throws ProxyException;

	void receivedResponseHeader(ProxyEvent event);

	void receivingResponseBody(ProxyEvent event, byte[] data, int length);

	void receivedResponse(ProxyEvent event) throws ProxyException;

	void webSocketEstablished(ProxyEvent event);

	void receivingRequestWebSocketMessage(ProxyEvent event, WebSocketMessage message);

	void receivingResponseWebSocketMessage(ProxyEvent event, WebSocketMessage message);

	void requestWebSocketMessageParsingAborted(ProxyEvent event);

	void responseWebSocketMessageParsingAborted(ProxyEvent event);

	void transactionComplete(ProxyEvent event);

	void transactionException(ProxyEvent event);

	void transactionBlocked(ProxyEvent event);

	void cancelTransaction(ProxyEvent event);

	void resolvingRemote(ProxyEvent event);

	void connectingToRemote(ProxyEvent event);

	void connectedToRemote(ProxyEvent event);
}
