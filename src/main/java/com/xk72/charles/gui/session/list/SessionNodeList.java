/*
 * Keeps a sorted, optionally filtered and size-limited list of a session's sized nodes, and
 * reports inserts, removals and changes to subclasses through abstract fire methods. The
 * constructor registers as a descendant listener and then walks the whole session tree. Later
 * model events become small Runnable tasks on the Swing event thread that call back into update,
 * removeNode or fireNodeChanged. Methods that read or change the list are synchronized on this
 * object, and the nodes are kept in NodeComparator order.
 */
package com.xk72.charles.gui.session.list;

import com.xk72.charles.gui.navigator.NavigatorTreeModelBase;
import com.xk72.charles.lib.SortedArrayList;
import com.xk72.charles.model.ModelDescendantListener;
import com.xk72.charles.model.ModelEvent;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.NodeFilter;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.SizedNode;

import javax.swing.SwingUtilities;

public abstract class SessionNodeList extends NavigatorTreeModelBase<ModelNode> implements ModelDescendantListener {
    protected SortedArrayList<ModelNode> nodes;
    private final NodeSelector selector;
    private NodeFilter filter;
    private final Session session;
    /**
     * Zero or below means no limit; when positive, inserts trim the entries at the lowest indexes
     * until the list is this size.
     */
    private int limit;
    /**
     * Set for the whole of update, including the fire callbacks and the selector call it triggers;
     * isAdding exposes it.
     */
    private boolean adding;

    public SessionNodeList(Session session, NodeSelector selector) {
        this.session = session;
        this.selector = selector;

        this.nodes = new SortedArrayList<ModelNode>(new NodeComparator());
        session.addModelDescendantListener(this);

        // init runs before the first scan, so subclass state it sets up exists before
        // fireNodeInserted is called; subclass field initializers have not run yet at this point.
        init();

        addDescendants(session);
    }

    protected abstract void init();

    public Session getSession() {
        return session;
    }

    /**
     * Recursion stops at the first accepted node on each branch, so children of an accepted node
     * are never visited. Each node's children are iterated while holding that node's lock.
     */
    private void addDescendants(ModelNode node) {
        if (accepts(node))
            update(node);
        else
            synchronized (node) {
                for (ModelNode child : node.getChildren())
                    addDescendants(child);
            }
    }

    protected boolean accepts(ModelNode node) {
        return node instanceof SizedNode;
    }

    /**
     * A node the filter rejects is removed rather than skipped, so running this again after a
     * filter change drops nodes that no longer match and inserts ones that now do.
     */
    final synchronized void update(ModelNode node) {
        adding = true;
        if (filter != null && !filter.accept(node))
            removeNode(node);
        else
            insertNode(node);
        adding = false;
    }

    public boolean isAdding() {
        return adding;
    }

    private synchronized void insertNode(ModelNode node) {
        // A negative result counts as not added, so a node already present fires no insert and is
        // not selected again.
        int removeIndex = nodes.addSortedIfAbsent(node);
        if (removeIndex >= 0) {
            fireNodeInserted(node, removeIndex);

            // drop the oldest entries beyond the limit
            if (limit > 0 && nodes.size() > limit)
                while (nodes.size() > limit)
                    removeAt(0);

            if (selector != null)
                selector.select(node);

            notifyAdded(node);
        }
    }

    protected abstract void fireNodeInserted(ModelNode node, int index);

    final synchronized void removeNode(ModelNode node) {
        // A node not in the list yields a negative index, and then no event or notification is
        // sent.
        int index = nodes.removeSorted(node);
        if (index >= 0) {
            fireNodeRemoved(node, index);
            notifyRemoved(node);
        }
    }

    public synchronized int indexOfNode(ModelNode node) {
        return nodes.indexOf(node);
    }

    public synchronized int size() {
        return nodes.size();
    }

    protected abstract void fireNodeRemoved(ModelNode node, int index);

    private synchronized void removeAt(int index) {
        ModelNode node = nodes.remove(index);
        if (node != null)
            fireNodeRemoved(node, index);
    }

    public synchronized ModelNode getNode(int i) {
        return nodes.get(i);
    }

    @Override
    public void modelDescendantAdded(ModelEvent event) {
        final ModelNode node = event.getSubject();
        if (accepts(node))
            SwingUtilities.invokeLater(new NodeUpdateTask(this, node));
    }

    @Override
    public void modelDescendantRemoved(ModelEvent event) {
        final ModelNode node = event.getSubject();
        if (accepts(node))
            SwingUtilities.invokeLater(new NodeRemoveTask(this, node));
    }

    @Override
    public void modelDescendantChanged(ModelEvent event) {
        // Unlike the added and removed handlers, this uses the event's source rather than its
        // subject.
        if (accepts((ModelNode) event.getSource()))
            SwingUtilities.invokeLater(new NodeChangedTask(this, (ModelNode) event.getSource()));
    }

    protected abstract void fireNodeChanged(ModelNode node, int index);

    public synchronized void setFilter(NodeFilter filter) {
        // Re-scans the whole session: nodes already present that the new filter rejects are
        // removed, and newly matching ones are inserted.
        this.filter = filter;
        addDescendants(session);
    }

    public synchronized void setLimit(int limit) {
        // raising or removing the limit re-adds nodes that were trimmed before
        boolean flush = this.limit > 0 && (limit <= 0 || limit > this.limit);
        this.limit = limit;
        if (flush)
            addDescendants(session);
        else if (this.limit > 0 && nodes.size() > this.limit)
            while (nodes.size() > this.limit)
                removeAt(0);
    }

}
