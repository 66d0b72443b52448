package com.xk72.proxy;

import com.xk72.resolver.HostResolver;
import com.xk72.proxy.websocket.WebSocketMessage;

import java.io.IOException;

/**
 * This object administers the state of a proxy, including the listeners
 * that are notified of specific states of communication with the proxy.
 */
public interface ProxyEventListeners
{

    /**
     * Returns whether or not the proxy is running.
     */
    boolean isRunning();

    /**
     * Sets the timeout in milliseconds after which waiting for data on server connections will time-out.
     *
     * @param timeout the timeout to set
     * @throws IOException if the timeout could not be set
     */
    void setTimeout(int timeout)
        throws IOException;

    /**
     * Shuts the server down.
     *
     * @throws IOException if the server cannot be shut down
     */
    void shutdown()
        throws IOException;

    /**
     * Returns whether or not the server is paused.
     */
    boolean isPaused();

    /**
     * Reset the server
     */
    void reset();

    /**
     * Returns the currently configured time-out value in milliseconds.
     */
    int getTimeout();

    /**
     * Adds the specified proxyListener to the current list of proxyListeners.
     *
     * @param proxyListener the proxyListener to add.
     */
    void addListener(ProxyListener proxyListener);

    /**
     * Removes the specified proxyListener from the current list of proxyListeners.
     *
     * @param proxyListener the proxyListener to remove.
     */
    void removeListener(ProxyListener proxyListener);

    /**
     * Sets the ProxySettings of the server.
     */
    void setHandler(ProxySettings handler);

    /**
     * Returns the ProxySettings of the server.
     */
    ProxySettings getHandler();

    /**
     * Returns the host resolver used by this proxy.
     */
    HostResolver getRecorder();

    /**
     * Sets the host resolver used by this proxy.
     *
     * @param connectionMap the host resolver to use
     */
    void setRecorder(HostResolver connectionMap);

    /*
     * The following methods notify registered proxyListeners of specified server events.
     */

    void fireConnectionEstablished(Connection connection);

    /**
     * There is one fire method per ProxyListener callback. Each one notifies the registered
     * listeners of that event.
     */
    void fireConnectionTerminated(Connection connection);

    void fireTransactionComplete(ProxyEvent trans);

    /**
     * The request, address, URL and response notifications declare ProxyException, so a listener
     * can fail them. Callers of these must handle it.
     */
    void fireReceivedRequest(ProxyEvent trans)
	    throws ProxyException;

    void fireReceivedRequestAddress(ProxyEvent trans)
	    throws ProxyException;

    /**
     * Header notification narrows the failure to an abort or a deny.
     */
    void fireReceivedRequestHeader(ProxyEvent trans)
	    throws ProxyAbortException, ProxyDenyException;

    void fireReceivedRequestURL(ProxyEvent trans)
	    throws ProxyException;

    /**
     * Body notifications pass a byte array together with a length rather than a trimmed copy.
     */
    void fireReceivingRequestBody(ProxyEvent trans, byte[] data, int length);

    void fireReceivedResponseHeader(ProxyEvent trans);

    void fireReceivingResponseBody(ProxyEvent trans, byte[] data, int length);

    void fireReceivedResponse(ProxyEvent trans)
	    throws ProxyException;

	void fireWebSocketEstablished(ProxyEvent proxyEvent);
  
    void fireReceivingRequestWebSocketMessage(ProxyEvent proxyEvent, WebSocketMessage webSocketMessage);

    void fireReceivingResponseWebSocketMessage(ProxyEvent proxyEvent, WebSocketMessage webSocketMessage);

	/**
	 * These names drop the word Message used by the matching ProxyListener callbacks,
	 * requestWebSocketMessageParsingAborted and responseWebSocketMessageParsingAborted.
	 */
	void fireRequestWebSocketParsingAborted(ProxyEvent proxyEvent);

	void fireResponseWebSocketParsingAborted(ProxyEvent proxyEvent);

	/**
	 * The remaining notifications declare no checked exception.
	 */
	void fireTransactionException(ProxyEvent trans);

    void fireTransactionBlocked(ProxyEvent trans);

    void fireResolvingRemote(ProxyEvent trans);

    void fireConnectingToRemote(ProxyEvent trans);

    void fireConnectedToRemote(ProxyEvent trans);

    void fireCancelTransaction(ProxyEvent proxyEvent);

    void fireTransactionConnect(ProxyEvent proxyEvent);
}
