/*
 * On each highlight change, walks the frame's whole session tree depth-first, recomputing every
 * node's highlight with the frame's manager, parent before children.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.model.ModelNode;

class HighlightRefreshListener implements HighlightListener {

    final AbstractSessionFrame frame;

    HighlightRefreshListener(AbstractSessionFrame frame) {
        this.frame = frame;
    }

    @Override
    public void highlightsChanged() {
        highlightTree(frame.highlightManager, frame.session);
    }

    /**
     * Recursion goes as deep as the tree, visiting each node once per call.
     */
    private void highlightTree(HighlightManager highlightManager, ModelNode node) {
        highlightManager.updateHighlight(node);

        for (ModelNode child : node.getChildren()) {
            highlightTree(highlightManager, child);
        }
    }

}
