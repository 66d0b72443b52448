/*
 * Pairs an original Transaction with an editable working copy: the one-argument constructor clones
 * the source and adopts the clone through setTransaction, which sets the copy's parent to this
 * node. Start time, end time and location are read from the source. Sizes, duration and the
 * earliest and latest times come from the working copy, so edits to the copy change those figures
 * but not the timing. After standard deserialisation, readObject sets the copy's parent field back
 * to this wrapper.
 */
package com.xk72.charles.model;

import com.xk72.net.Location;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Date;

public class EditableTransaction extends ModelNode implements HasSource, SizedNode {

    private static final long serialVersionUID = 1L;

    private Transaction source;
    private Transaction transaction;

    public EditableTransaction() {
        // default constructor
    }

    public EditableTransaction(Transaction source) {
        this.source = source;
        // Cloning keeps edits off the source; the no-argument constructor leaves both fields null,
        // so the delegating getters need them set first.
        this.setTransaction((Transaction) source.clone());
    }

    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        if (this.transaction != null)
            this.transaction.parent = this;
    }

    @Override
    public Transaction getSource() {
        return source;
    }

    public void setSource(final Transaction source) {
        this.source = source;
    }

    public Transaction getTransaction() {
        return transaction;
    }

    public void setTransaction(final Transaction transaction) {
        // The outgoing copy is detached first, and the incoming one has any existing parent
        // cleared before it is attached here.
        if (this.transaction != null)
            this.transaction.setParent(null);

        this.transaction = transaction;
        if (this.transaction != null) {
            this.transaction.setParent(null);
            this.transaction.setParent(this);
        }
    }

    @Override
    public Date getEndTime() {
        return source.getEndTime();
    }

    @Override
    public Date getStartTime() {
        return source.getStartTime();
    }

    @Override
    public String toString() {
        if (transaction != null)
            return transaction.toString();
        else
            return null;
    }

    @Override
    public Location toLocation() {
        return getSource().toLocation();
    }

    @Override
    public Date getEarliestStartTime() {
        return getTransaction().getEarliestStartTime();
    }

    @Override
    public Date getLatestTime() {
        return getTransaction().getLatestTime();
    }

    @Override
    public long getTotalRequestSize() {
        return getTransaction().getTotalRequestSize();
    }

    @Override
    public long getTotalResponseSize() {
        return getTransaction().getTotalResponseSize();
    }

    @Override
    public long getTotalSize() {
        return getTransaction().getTotalSize();
    }

    @Override
    public long getHandshakeSize() {
        return getTransaction().getHandshakeSize();
    }

    @Override
    public long getDuration() {
        return getTransaction().getDuration();
    }
}
