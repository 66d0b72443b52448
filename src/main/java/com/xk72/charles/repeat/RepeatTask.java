/*
 * Replays a captured transaction as a fresh proxy event, over HTTP/2 when the request header is an
 * HTTP/2 header and over HTTP/1 otherwise. Each path creates and prepares the event, firing the
 * same listener events a live request would, then relays the stored request through a pooled
 * connection or an HTTP/2 stream. Socket and I/O errors whose message shows a reset connection or
 * broken pipe end the event and fire an exception event; other failures mark it blocked. In both
 * cases the exception is rethrown. Subclasses can hook in before each event is announced.
 */
package com.xk72.charles.repeat;

import com.xk72.charles.model.ProxyEventCopier;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionProperty;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyEventListeners;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.http.HttpProxyRelay;
import com.xk72.proxy.http.HttpRemoteConnection;
import com.xk72.proxy.http.HttpUtils;
import com.xk72.proxy.http.RemoteServerClosedConnectionException;
import com.xk72.proxy.http2.Http2Fields;
import com.xk72.proxy.io.HttpInputStream;
import com.xk72.proxy.io.HttpOutputStream;
import com.xk72.proxy.io.NullOutputStream;
import com.xk72.proxy.server.ThrottledProxy;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.util.Date;

public abstract class RepeatTask {
    /**
     * Hook called first in prepareEvent, before listeners hear of the event; does nothing here.
     */
    protected void onBeforeRepeat(Transaction transaction, ProxyEventListeners listeners, final ProxyEvent proxyEvent) {
    }

    protected ProxyEvent sendRequest(Transaction transaction, RepeatContext context) throws ProxyException, IOException {
        // A null header fails the instanceof test and goes over HTTP/1.
        if (transaction.getRequestHeader() instanceof Http2Fields) {
            return repeatHttp2(transaction, context);
        } else {
            return repeatHttp1(transaction, context);
        }
    }

    protected ProxyEvent repeatHttp1(Transaction t, RepeatContext context) throws com.xk72.proxy.ProxyException, IOException {
        // Loops only to retry: when the server closes a kept-alive connection, a new event and
        // connection are made and the request is sent again.
        while (true) {
            final ThrottledProxy throttledProxy = context.getProxy();
            final ProxyEvent proxyEvent = createEvent(t, throttledProxy, context.isSingleTransaction());

            try {
                prepareEvent(proxyEvent, t, throttledProxy);

                final PooledConnection pooledConnection = context.acquireConnection(proxyEvent);
                final HttpRemoteConnection relayToURLConnection = pooledConnection.getConnection();

                // Passed to context.release; true only when forwardRequest returns 1, and false if
                // it throws.
                boolean release = false;
                try {
                    final InputStream requestInputStream = t.getRequestBodyStream();
                    // A missing request body is passed as null, and the relay's output goes to a
                    // NullOutputStream.
                    final HttpProxyRelay httpProxyRelay = new HttpProxyRelay(
                            throttledProxy, proxyEvent,
                            requestInputStream != null ? new HttpInputStream(requestInputStream) : null,
                            new HttpOutputStream(new NullOutputStream()),
                            relayToURLConnection,
                            throttledProxy.shouldUseProxy(proxyEvent.getHost(), proxyEvent.getRemoteAddress(), proxyEvent.getProtocol()), false);
                    release = httpProxyRelay.forwardRequest() == 1;
                } catch (RemoteServerClosedConnectionException cause) {
                    // A closed connection that was kept alive is retried by the loop; otherwise
                    // the exception is rethrown.
                    if (!proxyEvent.isKeptAlive()) {
                        throw cause;
                    } else {
                        continue;
                    }
                } finally {
                    // Runs before the retry or the return, so the connection is handed back to the
                    // context each time.
                    context.release(pooledConnection, release);
                }
                return proxyEvent;
            } catch (SocketException e) {
                // A reset connection ends the event and fires an exception event; any other socket
                // error is recorded as blocked. Either way the original exception is rethrown.
                try {
                    handleSocketError(throttledProxy, proxyEvent, e);
                } catch (SocketException socketException) {
                    recordFailure(throttledProxy, proxyEvent, socketException);
                }
                throw e;
            } catch (IOException e) {
                try {
                    // A broken pipe or reset by peer fires an exception event; other I/O errors
                    // are recorded as blocked.
                    handleIoError(throttledProxy, proxyEvent, e);
                } catch (IOException ioException) {
                    recordFailure(throttledProxy, proxyEvent, e);
                }
                throw e;
            } catch (ProxyException e) {
                recordFailure(throttledProxy, proxyEvent, e);
                throw e;
            }
        }
    }

    protected ProxyEvent repeatHttp2(Transaction t,
			RepeatContext context) throws com.xk72.proxy.ProxyException,
			IOException {
    	
        final ThrottledProxy throttledProxy = context.getProxy();
        final ProxyEvent proxyEvent = createEvent(t, throttledProxy,
				context.isSingleTransaction());

		try {
			prepareEvent(proxyEvent, t, throttledProxy);
			final Http2Session http2Session = context.acquireHttp2Session(proxyEvent);
			try {
                // The stream is opened on a session acquired for this event, and the session is
                // released in the outer finally.
                final RepeatStream repeatStream = http2Session.openStream(throttledProxy, t);
                try {
                    // The stream's handler is bound to this event and prepared before the relay
                    // uses it as the remote side.
                    repeatStream.getHandler().reuse(proxyEvent);
                    repeatStream.getHandler().prepare();

		            // The stream's data stream is passed as the request body only when the
		            // transaction has one.
		            final HttpProxyRelay httpProxyRelay = new HttpProxyRelay(
		                    throttledProxy, proxyEvent,
		                    t.hasRequestBody() ? repeatStream.getDataStream() : null,
		                    repeatStream.getOutputStream(),
		                    repeatStream.getHandler(),
		                    false, false);
		            httpProxyRelay.forwardRequest();
			        } finally {
			            // The stream is closed before the session is released, even when
			            // forwarding fails.
			            repeatStream.close();
			        }
		    } finally {
		            context.releaseHttp2Session(http2Session);
		    }
		} catch (SocketException e) {
			try {
				handleSocketError(throttledProxy, proxyEvent, e);
			} catch (SocketException socketException) {
				recordFailure(throttledProxy, proxyEvent, socketException);
			}
			throw e;
		} catch (IOException e) {
			try {
				handleIoError(throttledProxy, proxyEvent, e);
			} catch (IOException ioException) {
				recordFailure(throttledProxy, proxyEvent, e);
			}
			throw e;
		} catch (ProxyException e) {
			recordFailure(throttledProxy, proxyEvent, e);
			throw e;
		}
        return proxyEvent;
	}

	protected void handleIoError(ProxyEventListeners listeners,
			final ProxyEvent event, IOException e) throws IOException {
		String msg = e.getMessage();
		// Matches on message text: a reset by peer or a broken pipe ends the event and fires an
		// exception event; anything else, including a null message, is rethrown.
		if (msg != null && msg.indexOf("Connection reset by peer") != -1) {
			markEnded(event);
			listeners.fireTransactionException(event);
		} else if (msg != null && msg.indexOf("Broken pipe") != -1) {
			markEnded(event);
			listeners.fireTransactionException(event);
		} else {
			throw e;
		}
	}

	/**
	 * Same as handleIoError for socket errors, except that any message containing "Connection
	 * reset" counts as a reset.
	 */
	protected void handleSocketError(ProxyEventListeners listeners,
			final ProxyEvent event, SocketException e) throws SocketException {
		String msg = e.getMessage();
		if (msg != null && msg.indexOf("Connection reset by peer") != -1) {
			markEnded(event);
			listeners.fireTransactionException(event);
		} else if (msg != null && msg.indexOf("Connection reset") != -1) {
			markEnded(event);
			listeners.fireTransactionException(event);
		} else {
			throw e;
		}
	}

	private void recordFailure(ProxyEventListeners listeners, final ProxyEvent event, Exception e) {
		// Events without a start time are not reported.
		if (event.getStartTime() == null) {
            return;
        }

		markEnded(event);

		// Stores the cause on the event and fires a blocked event rather than an exception event.
		event.setException(e);
		listeners.fireTransactionBlocked(event);
	}

	private void markEnded(final ProxyEvent event) {
		// An end time that is already set is kept, so a later failure does not move it.
		event.setTransactionEndIfUnset(new Date());
	}

	protected ProxyEvent createEvent(Transaction t, ProxyEventListeners listeners, boolean isSingleTransaction) {
		final ProxyEvent proxyEvent = new ProxyEvent(listeners);

		// The start time is set at creation, so recordFailure can still report a failure during
		// preparation.
		proxyEvent.setStartTime(new Date());


        if (isSingleTransaction) {
            // mark the event as selected
        	TransactionProperty selectTP = new TransactionProperty("Select", Boolean.TRUE);
            proxyEvent.addToListAttribute(ProxyEventCopier.transactionPropertiesKey, selectTP);
        }

		return proxyEvent;
	}

	protected void prepareEvent(ProxyEvent proxyEvent, Transaction t, ProxyEventListeners listeners) throws com.xk72.proxy.ProxyException {
        // The hook runs before eventStarted, so attributes it sets, such as a recording session,
        // are in place when listeners first see the event.
        onBeforeRepeat(t, listeners, proxyEvent);

        listeners.eventStarted(proxyEvent);
		proxyEvent.setMethod(t.getMethod());
		proxyEvent.setProtocol(t.getProtocol());
		proxyEvent.setHost(t.getHost());
		proxyEvent.setPort(t.getPort());
		proxyEvent.setFile(t.getFile());
		proxyEvent.setProtocolVersion(t.getProtocolVersion());
		proxyEvent.setRequestHeader(t.getRequestHeader() != null ? t.getRequestHeader().clone() : null);

        int defaultPort;
        try {
            // An unsupported protocol gives a default port of -1 instead of failing the repeat.
            defaultPort = HttpUtils.getDefaultPort(t.getProtocol());
        } catch (HttpUtils.UnsupportedProtocolException e) {
            defaultPort = -1;
        }
        proxyEvent.setDefaultPort(defaultPort);

        // Listeners hear of the request, its host and its header in that order, after every field
        // is filled in.
        listeners.fireReceivedRequest(proxyEvent);
        listeners.eventHostSet(proxyEvent);
        listeners.fireReceivedRequestHeader(proxyEvent);
	}
}
