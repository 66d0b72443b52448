package com.xk72.charles.model;

import java.util.EventListener;

/**
 * Told about changes anywhere below the node it listens to.
 */
public interface ModelDescendantListener extends EventListener {
    /**
     * Called for changes at any depth below the listened node, not just for its direct children.
     */
    void modelDescendantAdded(ModelEvent e);
    void modelDescendantRemoved(ModelEvent e);
    void modelDescendantChanged(ModelEvent e);
}
