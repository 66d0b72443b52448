package com.xk72.charles.tools.breakpoints;

import com.xk72.charles.model.Transaction;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * A paused transaction. Flag setters are called while holding this hit's monitor and followed by
 * notifyAll, so a thread waiting on this object wakes to consistent flags.
 */
public class BreakpointHit {
    /**
     * Callers treat any type other than REQUEST_TYPE as a response.
     */
    public static final int REQUEST_TYPE = 1;
    public static final int RESPONSE_TYPE = 2;
    /**
     * Both are transient. The list is only created when the first listener is added.
     */
    private transient EventListenerList listenerList;
    private transient ChangeEvent changeEvent;

    private Transaction transaction;
    private boolean released;
    private boolean cancelled;
    private boolean aborted;
    private int type;

    public BreakpointHit(Transaction transaction, int type) {
        this.type = type;
        this.transaction = transaction;
    }

    public synchronized void addChangeListener(ChangeListener listener) {
        if (listenerList == null) {
            listenerList = new EventListenerList();
        }
        listenerList.add(ChangeListener.class, listener);
    }

    public synchronized void removeChangeListener(ChangeListener listener) {
        if (listenerList != null) {
            listenerList.remove(ChangeListener.class, listener);
        }
    }

    private void fireStateChanged() {
        // A hit released with no frame (headless) has no listeners.
        if (listenerList == null) {
            return;
        }
        Object[] listeners = listenerList.getListenerList();
        // EventListenerList stores (class, listener) pairs, so this steps by two from the end.
        // Listeners added later are notified first.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ChangeListener.class) {
                // One event is built on first need and reused, since it only carries this hit as
                // its source.
                if (changeEvent == null) {
                    changeEvent = new ChangeEvent(this);
                }
                ((ChangeListener) listeners[i + 1]).stateChanged(changeEvent);
            }
        }
    }

    @Override
    public String toString() {
        if (transaction != null) {
            return transaction.toString();
        } else {
            return "Unknown";
        }
    }

    public boolean isReleased() {
        return released;
    }

    /**
     * This is the only place that fires a change, and it fires even if the value is unchanged.
     */
    public void setReleased(boolean released) {
        this.released = released;
        fireStateChanged();
    }

    public Transaction getTransaction() {
        return transaction;
    }

    public void setTransaction(Transaction transaction) {
        this.transaction = transaction;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public boolean isAborted() {
        return aborted;
    }

    public void setAborted(boolean aborted) {
        this.aborted = aborted;
    }
}
