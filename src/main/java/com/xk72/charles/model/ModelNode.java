/*
 * Base tree node for the session model: each node has one parent and an ordered child list, and
 * the aggregate getters for times, sizes, duration and count recurse over the children. Adding,
 * removing or changing a child notifies this node's ModelListeners, then bubbles up the parent
 * chain as descendant events to each ancestor's ModelDescendantListeners. Listener lists are
 * copy-on-write snapshots replaced under a separate lock, so dispatch reads them without locking
 * the node. Parents, listeners and properties are transient, and readObject rebuilds the parent
 * links from the serialized children.
 */
package com.xk72.charles.model;

import com.xk72.lib.DefaultEventNotifier;
import com.xk72.lib.EventNotifier;
import com.xk72.lib.ListenerInvoker;
import com.xk72.net.Location;
import com.xk72.util.ListUtils;
import com.xk72.util.ObjectUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An object which may have a parent and/or children, will do 
 * for modelling a session.
 */
public abstract class ModelNode implements Serializable {
    private static final long serialVersionUID = -4687613433043344656L;
    /**
     * Guards only listener-list replacement and is separate from the node's monitor, so tree
     * changes and listener registration never wait on each other; it is transient and recreated in
     * readObject.
     */
    private transient Object lock = new Object();
    
    /**
     * Null until the first child is added; every reader treats null as empty.
     */
    protected List<ModelNode> children;
    /**
     * Volatile because event bubbling and getParent read it without holding the node's monitor.
     */
    protected transient volatile ModelNode parent;
    /**
     * Immutable snapshots that are replaced whole on every change; null means no listeners.
     */
    private transient volatile List<ModelListener> modelListeners;
    private transient volatile List<ModelDescendantListener> descendantListeners;

    private static EventNotifier eventDispatcher = new DefaultEventNotifier();
    private transient Map<String, Object> properties;

    /**
     * Stateless invokers shared by all nodes, each routing a generic dispatch to one listener
     * method.
     */
    private static ListenerInvoker childAddedDispatcher = new ChildAddedDispatcher();
    private static ListenerInvoker childRemovedDispatcher = new ChildRemovedDispatcher();
    private static ListenerInvoker modelChangedDispatcher = new ModelChangedDispatcher();
    private static ListenerInvoker descendantAddedDispatcher = new DescendantAddedDispatcher();
    private static ListenerInvoker descendantRemovedDispatcher = new DescendantRemovedDispatcher();
    private static ListenerInvoker descendantChangedDispatcher = new DescendantChangedDispatcher();

    /**
     * Gives this node its own child list and property map holding the same entries, so later
     * additions do not touch another node's containers. The child nodes themselves are not copied,
     * and the listeners are dropped.
     */
    protected void deepClone() {
        if (children != null) {
            children = new ArrayList<ModelNode>(children);
        }
        if (properties != null) {
            properties = new HashMap<String, Object>(properties);
        }
        modelListeners = null;
        descendantListeners = null;
    }

    protected synchronized void setParent(ModelNode parent) {
        // Attaching a node that already has a parent throws, while passing null always detaches,
        // so a child must leave its old parent before another addChild.
        if (parent != null && this.parent != null) throw new IllegalStateException("ModelNode may only have one parent");
        this.parent = parent;
    }

    public synchronized void addChild(ModelNode child) {
        if (children == null) {
            children = new ArrayList<ModelNode>(1);
        }
        // Duplicate adds are ignored and fire no event; notification is called while this node's
        // monitor is held.
        if (!children.contains(child)) {
            children.add(child);
            child.setParent(this);
            fireModelListenerModelChildAdded(new ModelEvent(this, child));
        }
    }

    public synchronized boolean removeChild(ModelNode child) {
        boolean removed = false;
        if (children != null) {
            removed = children.remove(child);
            if (removed) {
                child.setParent(null);
                fireModelListenerModelChildRemoved(new ModelEvent(this, child));
            }
        }
        return removed;
    }
    
    /**
     * Empties the subtree depth first. The lock is held only to pick the next child and inside
     * each removeChild, not across the child's recursive clear. Each removal fires a child-removed
     * event.
     */
    public void clear() {
        while (true) {
            ModelNode child;
            synchronized (this) {
                child = children == null || children.isEmpty() ? null : children.get(0);
            }
            if (child == null) {
                break;
            }
            child.clear();
            removeChild(child);
        }
    }

    public void remove() {
        clear();
        // Read once into a local because removeChild sets the field to null and another thread may
        // detach this node between the check and the call.
        ModelNode parent = this.parent;
        if (parent != null) parent.removeChild(this);
        setParent(null);
    }

    public synchronized int size() {
        return children == null ? 0 : children.size();
    }

    public synchronized boolean isEmpty() {
        return children == null ? true : children.isEmpty();
    }

    // abstract methods
    
    @Override
    public abstract String toString();
    
    public abstract Location toLocation();
    
    // getters
    
    public synchronized List<ModelNode> getChildren() {
        // A read-only view rather than a copy, so it reflects later changes; callers that modify
        // the tree while iterating copy it first, as Session.addTransactionsFrom does.
        return children == null ? Collections.EMPTY_LIST : Collections.unmodifiableList(children);
    }

    public ModelNode getParent() {
        return parent;
    }

    /**
     * Builds a new list instead of mutating, so a dispatch running over the old snapshot is
     * unaffected; the first listener gets a singletonList.
     */
    private <T> List<T> appendListener(List<T> listeners, T listener) {
        if (listeners == null) {
            return Collections.singletonList(listener);
        }
        return ListUtils.copyWith(listeners, listener);
    }
    
    /**
     * Returns the same list when the listener is absent, and null when the last listener is
     * removed.
     */
    private <T> List<T> removeListener(List<T> listeners, T listener) {
        if (listeners == null) {
            return null;
        }
        int i = listeners.indexOf(listener);
        if (i < 0) {
           return listeners;
        }
        if (listeners.size() == 1) {
            return null;
        }
        return ListUtils.copyWithout(listeners, listener);
    }
    
    // listeners

    public void addModelListener(ModelListener listener) {
        synchronized (lock) {
            // The read-modify-write happens under the lock so that two concurrent adds cannot both
            // copy the old list and lose one listener.
            modelListeners = appendListener(modelListeners, listener);
        }
    }
    
    public void removeModelListener(ModelListener listener) {
        synchronized (lock) {
            modelListeners = removeListener(modelListeners, listener);
        }
    }

    public void addModelDescendantListener(ModelDescendantListener listener) {
        synchronized (lock) {
            descendantListeners = appendListener(descendantListeners, listener);
        }
    }

    public void removeModelDescendantListener(ModelDescendantListener listener) {
        synchronized (lock) {
            descendantListeners = removeListener(descendantListeners, listener);
        }
    }

    // listener dispatchers
    
    protected void fireModelListenerModelChildAdded(ModelEvent event) {
        // Goes to this node's own listeners first, then bubbles as descendant-added events to
        // every ancestor, not to this node's own descendant listeners. For example, adding to a
        // Path under a Host under a Session notifies the Path's model listeners and the Host's and
        // Session's descendant listeners.
        eventDispatcher.notifyListeners(event, childAddedDispatcher, modelListeners);
        ModelNode parent = this.parent;
        if (parent != null) {
            parent.fireDescendantAdded(event);
        }
    }

    protected void fireModelListenerModelChildRemoved(ModelEvent event) {
        eventDispatcher.notifyListeners(event, childRemovedDispatcher, modelListeners);
        ModelNode parent = this.parent;
        if (parent != null) {
            parent.fireDescendantRemoved(event);
        }
    }

    protected void fireModelListenerModelChanged(ModelEvent event) {
        eventDispatcher.notifyListeners(event, modelChangedDispatcher, modelListeners);
        ModelNode parent = this.parent;
        if (parent != null) {
            parent.fireDescendantChanged(event);
        }
    }

    private void fireDescendantAdded(ModelEvent event) {
        eventDispatcher.notifyListeners(event, descendantAddedDispatcher, descendantListeners);
        ModelNode parent = this.parent;
        if (parent != null) {
            parent.fireDescendantAdded(event);
        }
    }

    private void fireDescendantRemoved(ModelEvent event) {
            eventDispatcher.notifyListeners(event, descendantRemovedDispatcher, descendantListeners);
            ModelNode parent = this.parent;
            if (parent != null) {
                parent.fireDescendantRemoved(event);
            }
        }

    private void fireDescendantChanged(ModelEvent event) {
        eventDispatcher.notifyListeners(event, descendantChangedDispatcher, descendantListeners);
        ModelNode parent = this.parent;
        if (parent != null) {
            parent.fireDescendantChanged(event);
        }
    }
    
    // properties

    public void putProperty(String name, Object value) {
        putProperty(name, value, false);
    }
    
    /**
     * Stores only when the value differs (null-safe), so setting the same value again never fires;
     * with fireChange, the change reaches this node's listeners and bubbles to its ancestors.
     */
    public void putProperty(String name, Object value, boolean fireChange) {
        if (properties == null) {
            properties = new HashMap<String, Object>();
        }
        if (!ObjectUtils.equalsNullSafe(properties.get(name), value)) {
            properties.put(name, value);
            if (fireChange) {
                fireModelListenerModelChanged(new ModelEvent(this));
            }
        }
    }

    public Object getProperty(String name) {
        return properties != null ? properties.get(name) : null;
    }

    public void removeProperty(String name) {
        if (properties != null) properties.remove(name);
    }

    public Map<String, Object> getProperties() {
        // Read-only view, or an empty map if no property was ever set.
        return properties != null ? Collections.unmodifiableMap(properties) : Collections.EMPTY_MAP;
    }
    
    // times
    
    public synchronized Date getEarliestStartTime() {
        Date minDate = null;
        for (ModelNode child : getChildren()) {
            Date childDate = child.getEarliestStartTime();
            if (childDate != null && (minDate == null || childDate.before(minDate))) {
                minDate = childDate;
            }
        }
        return minDate;
    }

    /**
     * Maximum over the children, found recursively, with null times skipped; for example, children
     * reporting null, 5 and 3 give 5.
     */
    public synchronized Date getLatestTime() {
        Date maxDate = null;
        for (ModelNode child : getChildren()) {
            Date childDate = child.getLatestTime();
            if (childDate != null && (maxDate == null || childDate.after(maxDate))) {
                maxDate = childDate;
            }
        }
        return maxDate;
    }

    /**
     * Sorts the actual child list in place by earliest start time; with deep, each child sorts its
     * own list under its own monitor while this node's monitor is still held.
     */
    public synchronized void sortChildren(boolean deep) {
        if (children != null) {
            Collections.sort(children, new EarliestStartTimeComparator());
            if (deep) {
                for (ModelNode child : getChildren()) {
                    child.sortChildren(deep);
                }
            }
        }
    }

    // sizes

    public synchronized long getTotalRequestSize() {
        // Sum of the children's request sizes; a node with no children gives 0 here, and the three
        // size getters below follow the same pattern.
        long result = 0;
        for (ModelNode child : getChildren()) {
            result += child.getTotalRequestSize();
        }
        return result;
    }

    public synchronized long getTotalResponseSize() {
        long result = 0;
        for (ModelNode child : getChildren()) {
            result += child.getTotalResponseSize();
        }
        return result;
    }

    public synchronized long getTotalSize() {
        long result = 0;
        for (ModelNode child : getChildren()) {
            result += child.getTotalSize();
        }
        return result;
    }

    public synchronized long getHandshakeSize() {
        long result = 0;
        for (ModelNode child : getChildren()) {
            result += child.getHandshakeSize();
        }
        return result;
    }

    // duration

    public synchronized long getDuration() {
        // Sum of the children's durations rather than a wall-clock span, so overlapping children
        // are counted in full.
        long result = 0;
        for (ModelNode child : getChildren()) {
            result += child.getDuration();
        }
        return result;
    }

    // count
    
    public synchronized long getCount() {
        // Starts at 1 so this node is counted, for example a node with two childless children
        // gives 3.
        long result = 1;
        for (ModelNode child : getChildren()) {
            result += child.getCount();
        }
        return result;
    }

     // serialization
    
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Writes under the node's monitor so that the child list cannot change mid-write; each
        // child is then serialized the same way, locking itself.
        synchronized (this) {
            out.defaultWriteObject();
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Field initializers do not run on deserialization, so the transient parent links are
        // restored from the child list and the lock is recreated. The listener lists and
        // properties stay null.
        in.defaultReadObject();
        if (children != null) {
            for (Iterator i = children.iterator(); i.hasNext();) {
                ((ModelNode)i.next()).parent = this;
            }
        }
        lock = new Object();
    }

}
