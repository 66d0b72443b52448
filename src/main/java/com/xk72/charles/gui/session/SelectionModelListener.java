/*
 * Lets model code request a selection: a node added or changed with a non-null "Select" property
 * is selected in the frame, and the property is then removed. Removals are ignored.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.model.ModelDescendantListener;
import com.xk72.charles.model.ModelEvent;
import com.xk72.charles.model.ModelNode;

/**
 * Selects added or changed model nodes in the frame when they carry the
 * property "Select", then removes that property.
 */
class SelectionModelListener implements ModelDescendantListener {
    final AbstractSessionFrame frame;

    SelectionModelListener(AbstractSessionFrame frame) {
        this.frame = frame;
    }

    @Override
    public void modelDescendantRemoved(ModelEvent modelEvent) {
    }

    @Override
    public void modelDescendantAdded(ModelEvent modelEvent) {
        ModelNode mn = modelEvent.getSubject();
        if (mn.getProperty("Select") != null) {
            frame.select(mn);
            // Removing the property means later changes to the node do not select it again.
            mn.removeProperty("Select");
        }
    }

    @Override
    public void modelDescendantChanged(ModelEvent modelEvent) {
        // For a change event the node is the event source rather than the subject.
        ModelNode mn = (ModelNode) modelEvent.getSource();
        if (mn.getProperty("Select") != null) {
            frame.select(mn);
            mn.removeProperty("Select");
        }
    }
}
