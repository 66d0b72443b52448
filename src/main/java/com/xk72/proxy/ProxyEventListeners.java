package com.xk72.proxy;

import com.xk72.dns.HostResolver;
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
     * Starts listening on the given port.
     *
     * @param port the port to listen on
     * @throws IOException if the port could not be bound
     */
    void listen(int port)
        throws IOException;

    /**
     * Shuts the server down.
     *
     * @throws IOException if the server cannot be shut down
     */
    void shutdown()
        throws IOException;

    /**
     * Returns whether or not the server is bound to a port.
     */
    boolean isBound();

    /**
     * Releases the resources of the server.
     */
    void dispose();

    /**
     * Returns the port the server listens on.
     */
    int getPort();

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
    void setProxySettings(ProxySettings handler);

    /**
     * Returns the ProxySettings of the server.
     */
    ProxySettings getProxySettings();

    /**
     * Returns the host resolver used by this proxy.
     */
    HostResolver getResolver();

    /**
     * Sets the host resolver used by this proxy.
     *
     * @param connectionMap the host resolver to use
     */
    void setDNSResolver(HostResolver connectionMap);

    /*
     * The following methods notify registered proxyListeners of specified server events.
     */

    void addConnection(Connection connection);

    /**
     * There is one fire method per ProxyListener callback. Each one notifies the registered
     * listeners of that event.
     */
    void removeConnection(Connection connection);

    void eventCompleted(ProxyEvent trans);

    /**
     * The request, address, URL and response notifications declare ProxyException, so a listener
     * can fail them. Callers of these must handle it.
     */
    void fireReceivedRequest(ProxyEvent trans)
	    throws ProxyException;

    void eventHostSet(ProxyEvent trans)
	    throws ProxyException;

    /**
     * Header notification narrows the failure to an abort or a deny.
     */
    void fireReceivedRequestHeader(ProxyEvent trans)
	    throws ProxyAbortException, ProxyDenyException;

    void eventRequestParsed(ProxyEvent trans)
	    throws ProxyException;

    /**
     * Body notifications pass a byte array together with a length rather than a trimmed copy.
     */
    void fireRequestData(ProxyEvent trans, byte[] data, int length)
        throws ProxyException;

    void eventResponseStarted(ProxyEvent trans);

    void fireResponseData(ProxyEvent trans, byte[] data, int length)
        throws ProxyException;

    void eventResponseFinished(ProxyEvent trans)
	    throws ProxyException;

	void eventResponseHeaderSent(ProxyEvent proxyEvent);
  
    void fireReceivingRequestWebSocketMessage(ProxyEvent proxyEvent, WebSocketMessage webSocketMessage)
        throws ProxyException;

    void fireReceivingResponseWebSocketMessage(ProxyEvent proxyEvent, WebSocketMessage webSocketMessage)
        throws ProxyException;

	void fireRequestWebSocketMessageParsingAborted(ProxyEvent proxyEvent)
	    throws ProxyException;

	void fireResponseWebSocketMessageParsingAborted(ProxyEvent proxyEvent)
	    throws ProxyException;

	/**
	 * The remaining notifications declare no checked exception.
	 */
	void fireTransactionException(ProxyEvent trans);

    void fireTransactionBlocked(ProxyEvent trans);

    void fireResolvingRemote(ProxyEvent trans);

    void fireConnectingToRemote(ProxyEvent trans);

    void fireConnectedToRemote(ProxyEvent trans);

    void eventEnded(ProxyEvent proxyEvent);

    void eventStarted(ProxyEvent proxyEvent);
}
