/*
 * Fans every ProxyListener callback out to each registered listener, in list order. addListener
 * and removeListener never change the current list; they build a changed copy under the object's
 * lock and then swap the field to it. Each dispatch method reads the field once, when its loop
 * starts, and walks that list. A listener added or removed during a dispatch therefore only
 * affects later events. SortedProxyListeners extends this by sorting the list after each add.
 */
package com.xk72.proxy;

import com.xk72.proxy.websocket.WebSocketMessage;

import java.util.ArrayList;
import java.util.List;

/*

	CompositeProxyListener
	Dispatches proxy events to a list of listeners.

*/

public class CompositeProxyListener implements ProxyListener
{
	//instance variables
	protected List<ProxyListener> listeners;

	//class methods
	public CompositeProxyListener()
	{
		// Starts empty, so every dispatch method is a no-op until a listener is added.
		listeners = new ArrayList<ProxyListener>();
	}

	//public instance methods
	// the list is replaced rather than modified so dispatch can iterate without locking
	public synchronized void addListener(ProxyListener listener)
	{
		// Copying before adding means a loop already walking the old list never sees it change.
		// Nothing rejects duplicates, so a listener added twice receives each event twice.
		List<ProxyListener> updatedListeners = new ArrayList<ProxyListener>(listeners);
		updatedListeners.add(listener);
		listeners = updatedListeners;
	}

	public synchronized void removeListener(ProxyListener listener)
	{
		// ArrayList.remove(Object) drops only the first equal entry. A listener added twice needs
		// two removals, and removing an absent listener just swaps in an identical copy.
		List<ProxyListener> updatedListeners = new ArrayList<ProxyListener>(listeners);
		updatedListeners.remove(listener);
		listeners = updatedListeners;
	}

	public boolean hasListener(ProxyListener listener)
	{
		// Not synchronized; it checks whichever list the field refers to at that moment, comparing
		// with equals.
		return listeners.contains(listener);
	}

	//public instance methods (fulfilling ProxyListener)
	@Override
	public void connectionEstablished(Connection connection)
	{
		// The enhanced for obtains its iterator once, so a concurrent addListener swapping the
		// field does not disturb this loop.
		for (ProxyListener listener : listeners)
		{
			listener.connectionEstablished(connection);
		}
	}

	@Override
	public void connectionTerminated(Connection connection)
	{
		for (ProxyListener listener : listeners)
		{
			listener.connectionTerminated(connection);
		}
	}

	@Override
	public void transactionComplete(ProxyEvent trans)
	{
		for (ProxyListener listener : listeners)
		{
			listener.transactionComplete(trans);
		}
	}

	@Override
	public void transactionConnect(ProxyEvent trans)
	{
		for (ProxyListener listener : listeners)
		{
			listener.transactionConnect(trans);
		}
	}

	@Override
	public void cancelTransaction(ProxyEvent proxyEvent)
	{
		for (ProxyListener listener : listeners)
		{
			listener.cancelTransaction(proxyEvent);
		}
	}

	@Override
	public void receivedRequest(ProxyEvent trans) throws ProxyException
	{
		for (ProxyListener listener : listeners)
		{
			// A ProxyException thrown by one listener ends the loop and propagates to the caller,
			// so listeners later in the list never see this request.
			listener.receivedRequest(trans);
		}
	}

	@Override
	public void receivedRequestAddress(ProxyEvent trans) throws ProxyException
	{
		for (ProxyListener listener : listeners)
		{
			listener.receivedRequestAddress(trans);
		}
	}

	@Override
	public void receivedRequestHeader(ProxyEvent trans)
	    throws ProxyAbortException, ProxyDenyException
	{
		for (ProxyListener listener : listeners)
		{
			// An abort or deny from one listener likewise stops dispatch at that listener.
			listener.receivedRequestHeader(trans);
		}
	}

	@Override
	public void receivedRequestURL(ProxyEvent trans) throws ProxyException
	{
		for (ProxyListener listener : listeners)
		{
			listener.receivedRequestURL(trans);
		}
	}

	@Override
	public void receivedResponse(ProxyEvent trans) throws ProxyException
	{
		for (ProxyListener listener : listeners)
		{
			listener.receivedResponse(trans);
		}
	}

	@Override
	public void receivedResponseHeader(ProxyEvent trans)
	{
		for (ProxyListener listener : listeners)
		{
			listener.receivedResponseHeader(trans);
		}
	}

	@Override
	public void receivingRequestBody(ProxyEvent trans, byte[] data, int length)
	{
		for (ProxyListener listener : listeners)
		{
			// Every listener gets the same array reference and length. A listener that changes the
			// bytes changes what later listeners see.
			listener.receivingRequestBody(trans, data, length);
		}
	}

	@Override
	public void receivingResponseBody(ProxyEvent trans, byte[] data, int length)
	{
		for (ProxyListener listener : listeners)
		{
			listener.receivingResponseBody(trans, data, length);
		}
	}

    @Override
    public void webSocketEstablished(ProxyEvent proxyEvent)
    {
        for (ProxyListener listener : listeners)
        {
            listener.webSocketEstablished(proxyEvent);
        }
    }

    @Override
    public void receivingRequestWebSocketMessage(ProxyEvent proxyEvent, WebSocketMessage webSocketMessage)
    {
        for (ProxyListener listener : listeners)
        {
            listener.receivingRequestWebSocketMessage(proxyEvent, webSocketMessage);
        }
    }

    @Override
    public void receivingResponseWebSocketMessage(ProxyEvent proxyEvent, WebSocketMessage webSocketMessage)
    {
        for (ProxyListener listener : listeners)
        {
            listener.receivingResponseWebSocketMessage(proxyEvent, webSocketMessage);
        }
    }

    @Override
    public void requestWebSocketMessageParsingAborted(ProxyEvent proxyEvent)
    {
        for (ProxyListener listener : listeners)
        {
            listener.requestWebSocketMessageParsingAborted(proxyEvent);
        }
    }

    @Override
    public void responseWebSocketMessageParsingAborted(ProxyEvent proxyEvent)
    {
        for (ProxyListener listener : listeners)
        {
            listener.responseWebSocketMessageParsingAborted(proxyEvent);
        }
    }

    @Override
    public void transactionException(ProxyEvent trans)
	{
		for (ProxyListener listener : listeners)
		{
			listener.transactionException(trans);
		}
	}

	@Override
	public void transactionBlocked(ProxyEvent trans)
	{
		for (ProxyListener listener : listeners)
		{
			listener.transactionBlocked(trans);
		}
	}

	@Override
	public void resolvingRemote(ProxyEvent trans)
	{
		for (ProxyListener listener : listeners)
		{
			listener.resolvingRemote(trans);
		}
	}

	@Override
	public void connectingToRemote(ProxyEvent trans)
	{
		for (ProxyListener listener : listeners)
		{
			listener.connectingToRemote(trans);
		}
	}

	@Override
	public void connectedToRemote(ProxyEvent trans)
	{
		for (ProxyListener listener : listeners)
		{
			listener.connectedToRemote(trans);
		}
	}

}
