/*
 * Caps the number of transactions kept in a session by removing entries from the front of its own
 * list of them. The list is rebuilt from the whole session and sorted with NodeComparator when the
 * limit turns on; after that, model events append new transactions and drop removed ones. Each
 * addition or limit change schedules a background trim. The trim skips nodes marked with
 * DONT_EXPIRE_PROPERTY. The limit follows the recording configuration's maxTransactions until
 * disable is called.
 */
package com.xk72.charles.gui;

import com.renleto.CharlesContext;
import com.xk72.charles.config.RecordingConfiguration;
import com.xk72.charles.gui.session.list.NodeComparator;
import com.xk72.charles.model.ModelDescendantListener;
import com.xk72.charles.model.ModelEvent;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.lib.WeakDelegatingListener;
import com.xk72.util.BackgroundExecutor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecordingLimiter implements ModelDescendantListener, PropertyChangeListener {
    /**
     * A transaction holding any non-null value under this key is never trimmed.
     */
    public static final String DONT_EXPIRE_PROPERTY = "RecordingLimitListener.DontExpire";

    /**
     * Guarded by its own monitor, separate from the limiter's lock, because the trim runs on a
     * background thread without holding the limiter lock.
     */
    private final List<Transaction> transactions = new ArrayList<Transaction>();

    /**
     * 0 means disabled; negative configured values are stored as 0.
     */
    private int limit;
    private final Session session;
    private final WeakDelegatingListener configurationListener;

    public RecordingLimiter (Session session) {
        this.session = session;

        RecordingConfiguration recordingConfiguration = CharlesContext.getInstance().getConfiguration().getRecordingConfiguration();
        setLimit(recordingConfiguration.getMaxTransactions());
        configurationListener = new WeakDelegatingListener(recordingConfiguration, this);
        recordingConfiguration.addPropertyChangeListener("maxTransactions", configurationListener);
    }

    public synchronized void disable () {
        CharlesContext.getInstance().getConfiguration().getRecordingConfiguration().removePropertyChangeListener("maxTransactions", configurationListener);
        setLimit(0);
    }

    private synchronized void setLimit (int newLimit) {
        int oldLimit = limit;
        limit = newLimit > 0 ? newLimit : 0;
        // A positive limit enables or adjusts trimming. Zero or a negative value unregisters from
        // the session and clears the list.
        if (newLimit > 0) {
            // Going from disabled to enabled rebuilds the list from the whole session, since no
            // events were tracked while disabled. The walk, sort, trim scheduling and listener
            // registration all happen under the session's lock.
            if (oldLimit == 0) {
                // was 0 - now must rebuild list
                synchronized (transactions) {
                    transactions.clear();
                }
                synchronized (session) {
                    addTransactionsUnder(session);
                    Collections.sort(transactions, new NodeComparator());
                    scheduleTrim();
                    session.addModelDescendantListener(this);
                }
            } else {
                // The limit changed between two positive values, so the list is already current
                // and only a trim is needed. For example, lowering 1000 to 500 with 1000 held
                // removes 500 unprotected entries.
                scheduleTrim();
            }
        } else {
            // disabled
            session.removeModelDescendantListener(this);
            synchronized (transactions) {
                transactions.clear();
            }
        }
    }

    private void scheduleTrim () {
        BackgroundExecutor.execute(new LimitTrimTask(this));
    }

    /* pkg */ final void trimToLimit () {
        // Removes entries one at a time until the size is at or below the limit. For example,
        // limit 3 with five entries whose first is protected removes the second and third.
        // nextRemovableNode takes each entry out of the list before its node is removed, so the
        // loop makes progress even without a removal event.
        if (limit > 0) {
            while (transactions.size() > limit) {
                ModelNode toRemove = nextRemovableNode();
                if (toRemove == null) {
                    // every remaining transaction is protected from expiry
                    return;
                }
                toRemove.remove();
            }
        }
    }

    /**
     * Scans from the front, so the first unprotected entry goes first. Returns null when every
     * remaining entry is protected.
     */
    private ModelNode nextRemovableNode () {
        synchronized (transactions) {
            for (int i = 0; i < transactions.size(); i++) {
                ModelNode modelNode = (ModelNode) transactions.get(i);
                if (modelNode.getProperty(DONT_EXPIRE_PROPERTY) != null) {
                    continue;
                }
                transactions.remove(i);
                return modelNode;
            }
        }
        return null;
    }

    private void addTransaction (Transaction transaction) {
        synchronized (transactions) {
            transactions.add(transaction);
        }
    }

    private void removeTransaction (Transaction transaction) {
        synchronized (transactions) {
            transactions.remove(transaction);
        }
    }

    /**
     * Depth-first walk that locks each non-transaction node while iterating its children. A
     * transaction is added as is, and its own children are not visited.
     */
    private void addTransactionsUnder (ModelNode node) {
        if (node instanceof Transaction) {
            addTransaction(((Transaction) node));
        } else {
            synchronized (node) {
                for (ModelNode child : node.getChildren()) {
                    addTransactionsUnder(child);
                }
            }
        }
    }

    /**
     * Only Transaction subjects are counted; other added descendants are ignored.
     */
    public synchronized void modelDescendantAdded (ModelEvent event) {
        if (event.getSubject() instanceof Transaction) {
            addTransaction(((Transaction) event.getSubject()));
            scheduleTrim();
        }
    }

    /**
     * Changes don't alter the count, so nothing is done.
     */
    public void modelDescendantChanged (ModelEvent event) {
    }

    public synchronized void modelDescendantRemoved (ModelEvent event) {
        if (event.getSubject() instanceof Transaction) {
            removeTransaction(((Transaction) event.getSubject()));
        }
    }

    /**
     * Expects an Integer as the new maxTransactions value.
     */
    public void propertyChange (PropertyChangeEvent evt) {
        setLimit(((Integer) evt.getNewValue()).intValue());
    }

}
