package com.xk72.charles.gui.session;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.session.list.NodeSelector;
import com.xk72.charles.model.ModelNode;

/**
 * Follows new nodes in the sequence view: a new node is selected only while auto scroll is on and
 * the last node is the one selected.
 */
class SequenceNodeListener implements NodeSelector {

    final AbstractSessionFrame frame;

    SequenceNodeListener(AbstractSessionFrame frame) {
        this.frame = frame;
    }

    @Override
    public boolean select(ModelNode node) {
        // Returns false without selecting when auto scroll is off, the navigator is not yet set,
        // or it reports itself not navigable.
        if (frame.autoScrollSequence && frame.sequenceNav != null && frame.sequenceNav.isNavigable()) {
            return frame.sequenceNav.selectItem(node);
        }
        return false;
    }

    @Override
    public void select(ModelNodeHit hit) {
        // Find hits go straight to the frame, whatever the auto scroll setting.
        frame.select(hit);
    }
}
