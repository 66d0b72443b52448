package com.xk72.charles.model;

import java.util.EventListener;

/**
 * Told about changes to one node and its direct children.
 */
public interface ModelListener extends EventListener {
    /**
     * Only the node and its direct children are reported; ModelDescendantListener covers deeper
     * changes.
     */
    void modelChildAdded(ModelEvent e);
    void modelChildRemoved(ModelEvent e);
    void modelChanged(ModelEvent e);
}
