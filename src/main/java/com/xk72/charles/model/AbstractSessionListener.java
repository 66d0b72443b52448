/*
 * Turns proxy event callbacks into Transaction nodes in the current Session. Each event gets its
 * Transaction stored as an event attribute under TRANSACTION_KEY, and every later callback looks
 * it up through getTransaction and copies that stage's data into it through ProxyEventCopier. Test
 * events and request URLs create the transaction at once, while a CONNECT request gets one only
 * after a delayed DelayedEventTask runs. cancelTransaction leaves the NO_TRANSACTION marker, so
 * later lookups return null and creation is refused. Subclasses supply the target Session through
 * getSession.
 */
package com.xk72.charles.model;

import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyListener;
import com.xk72.proxy.websocket.WebSocketMessage;
import com.xk72.util.BackgroundExecutor;

public abstract class AbstractSessionListener implements ProxyListener {

    /**
     * Event attribute key under which an event's Transaction, or the NO_TRANSACTION marker, is
     * kept.
     */
    private static final String TRANSACTION_KEY = "com.xk72.charles.model.Transaction";

    /**
     * Marker stored after cancellation; being non-null it blocks createTransaction, and
     * getTransaction reports it as null.
     */
    private static final Object NO_TRANSACTION = new Object();

    /**
     * Wait before a CONNECT gets a transaction, in milliseconds; if receivedRequestURL creates one
     * first, the delayed createTransaction finds it and returns false.
     */
    private static final long CONNECT_DELAY_MS = 2500;

    /**
     * Returns the event's Transaction, or null if none exists or it was cancelled. For a tunnelled
     * event whose transaction lies under a different session, or under none after a clear, a fresh
     * Transaction replaces it in the event. The event gets a note that earlier body content was
     * not captured, and the new transaction is filed in the current session.
     */
    private Transaction getTransaction(ProxyEvent e) {
        Object t = e.getAttribute(TRANSACTION_KEY);
        if (t == NO_TRANSACTION) return null;
        Transaction result = (Transaction) t;
        if (result != null && e.isTunnel()) {
            Session requestSession = getSession();
            Session transactionSession = findSession(result);
            // Reference comparison; a detached transaction yields null from findSession, which
            // also counts as different when a session is present.
            if (requestSession != transactionSession) {
                String note;
                result = new Transaction(e.getConnection());
                e.setAttribute(TRANSACTION_KEY, result);
                if (transactionSession == null) {
                    note = "Transaction began prior to session being cleared, body content transmitted before the session clear has not been captured";
                } else {
                    note = "Transaction began in another session, body content transmitted prior to this session starting has not been captured";
                }
                e.addToListAttribute("com.xk72.charles.NOTES", note);
                ProxyEventCopier.copyInitial(result, e);
                requestSession.addToModel(result);
            }
        }
        return result;
    }

    /**
     * Walks up the parent chain to the nearest Session ancestor; null when the transaction is
     * detached or has no Session above it.
     */
    private Session findSession(Transaction result) {
        for (ModelNode parent = result.getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof Session) {
                return (Session) parent;
            }
        }
        return null;
    }

    protected abstract Session getSession();

    /**
     * Creates and files a transaction at most once per event. The check and the set happen under
     * the event's monitor, the same lock cancelTransaction uses, so a delayed CONNECT task and a
     * listener callback cannot both create one. Returns true only when a new transaction was
     * added; it returns false with no session, an existing transaction or a cancelled event.
     */
    final boolean createTransaction(ProxyEvent e) {
        Session session = getSession();
        if (session != null) {
            Transaction transaction;
            synchronized (e) {
                if (e.getAttribute(TRANSACTION_KEY) != null) {
                    return false;
                }
                transaction = new Transaction(e.getConnection());
                e.setAttribute(TRANSACTION_KEY, transaction);
                ProxyEventCopier.copyInitial(transaction, e);
                session.addToModel(transaction);
            }
            return true;
        }
        return false;
    }

    // ProxyListener interface
    
    public void connectionEstablished(Connection connection) {
    }

    public void connectionTerminated(Connection connection) {
    }

    public void transactionConnect(ProxyEvent e) {
    }

    public void receivedRequestAddress(ProxyEvent e) {
        // Events carrying the SSLHttpProxyHandler.TEST_EVENT attribute get a transaction
        // immediately; plain CONNECT requests wait CONNECT_DELAY_MS, and other methods wait for
        // receivedRequestURL.
        boolean eagerlyCreate = e.getAttribute("SSLHttpProxyHandler.TEST_EVENT") != null;
        if (eagerlyCreate) {
            createTransaction(e);
        } else if ("CONNECT".equals(e.getMethod())) {
            // create transaction after a short delay
            BackgroundExecutor.schedule(new DelayedEventTask(this, e), CONNECT_DELAY_MS);
        }
    }
    
    public void receivedRequestURL(ProxyEvent e) {
        createTransaction(e);
    }

    public void receivedRequestHeader(ProxyEvent e) {
        Transaction t = getTransaction(e);
        if (t != null) {
            ProxyEventCopier.copyRequestHeader(t, e);
            Session session = getSession();
            // Registers this transaction's URL so that later requests whose Referer header points
            // to it can be attached to it as referees.
            session.addAsReferer(t);
        }
    }

    public void resolvingRemote(ProxyEvent e) {
        Transaction t = getTransaction(e);
        if (t != null) {
            ProxyEventCopier.copyResolvingRemote(t, e);
        }
    }

    public void connectingToRemote(ProxyEvent e) {
        Transaction t = getTransaction(e);
        if (t != null) {
            ProxyEventCopier.copyConnectingToRemote(t, e);
        }
    }

    public void connectedToRemote(ProxyEvent e) {
        Transaction t = getTransaction(e);
        if (t != null) {
            ProxyEventCopier.copyConnectedToRemote(t, e);
        }
    }

    public void receivingRequestBody(ProxyEvent e, byte[] buffer, int bytes) {
        Transaction t = getTransaction(e);
        if (t != null) {
            ProxyEventCopier.copyRequestBody(t, e, buffer, bytes);
        }
    }

    public void receivedRequest(ProxyEvent e) {
        Transaction t = getTransaction(e);
        if (t != null) {
            ProxyEventCopier.copyReceivedRequest(t, e);
            Session session = getSession();
            // Once the full request is in, its Referer header is matched against earlier
            // transactions, and a match adopts this one as a referee.
            Transaction referer = session.findReferer(t);
            if (referer != null) {
                session.addToReferer(t, referer);
            }
        }
    }

    public void receivedResponseHeader(ProxyEvent e) {
        Transaction t = getTransaction(e);
        if (t != null) {
            Session session = getSession();
            session.maybeRemoveFromReferer(t);
            ProxyEventCopier.copyResponseHeader(t, e);
        }
    }

    public void receivingResponseBody(ProxyEvent e, byte[] buffer, int bytes) {
        Transaction t = getTransaction(e);
        // Response body can arrive before any transaction exists, for example while a CONNECT is
        // still inside its delay, so one is created on demand instead of dropping the data.
        if (t == null) {
            createTransaction(e);
            t = getTransaction(e);
        }
        ProxyEventCopier.copyResponseBody(t, e, buffer, bytes);
    }

    public void receivedResponse(ProxyEvent e) {
        Transaction t = getTransaction(e);
        if (t != null) {
            ProxyEventCopier.copyReceivedResponse(t, e);
        }
    }

    public void webSocketEstablished(ProxyEvent e) {
        Transaction t = getTransaction(e);
        if (t != null) {
            ProxyEventCopier.copyWebSocketEstablished(t, e);
        }
    }

    public void receivingRequestWebSocketMessage(ProxyEvent e, WebSocketMessage message) {
        Transaction t = getTransaction(e);
        if (t != null) {
            ProxyEventCopier.copyRequestWebSocketMessage(t, e, message);
        }
    }

    public void receivingResponseWebSocketMessage(ProxyEvent e, WebSocketMessage message) {
        Transaction t = getTransaction(e);
        if (t != null) {
            ProxyEventCopier.copyResponseWebSocketMessage(t, e, message);
        }
    }

    public void requestWebSocketMessageParsingAborted(ProxyEvent e) {
        Transaction t = getTransaction(e);
        if (t != null) {
            ProxyEventCopier.copyRequestWebSocketParsingAborted(t, e);
        }
    }

    public void responseWebSocketMessageParsingAborted(ProxyEvent e) {
        Transaction t = getTransaction(e);
        if (t != null) {
            ProxyEventCopier.copyResponseWebSocketParsingAborted(t, e);
        }
    }

    public void transactionComplete(ProxyEvent e) {
        Transaction t = getTransaction(e);
        if (t != null) {
            ProxyEventCopier.copyTransactionComplete(t, e);
            Session session = getSession();
            // By now the response header has been copied, so an HTML response is taken off its
            // referer's referee list here.
            session.maybeRemoveFromReferer(t);
        }
    }

    public void transactionException(ProxyEvent e) {
        // Only when this call created the transaction does receivedResponse copy the outcome
        // first; an existing transaction just goes through transactionComplete.
        if (createTransaction(e)) {
            receivedResponse(e);
        }
        transactionComplete(e);
    }

    public void transactionBlocked(ProxyEvent e) {
        // Blocked transactions are recorded exactly like failed ones.
        transactionException(e);
    }

    public void cancelTransaction(ProxyEvent e) {
        // Uses the same monitor as createTransaction. With no transaction yet, it marks the event
        // so that no later creation happens, including a pending delayed CONNECT task. With one
        // already, it marks the event and removes the transaction from the model. A repeated
        // cancel does nothing.
        synchronized (e) {
            Object t = e.getAttribute(TRANSACTION_KEY);
            if (t == null) {
                e.setAttribute(TRANSACTION_KEY, NO_TRANSACTION);
                return;
            }
            if (t == NO_TRANSACTION) return;
            Transaction transaction = (Transaction) t;
            e.setAttribute(TRANSACTION_KEY, NO_TRANSACTION);
            transaction.remove();
        }
    }
 
}
