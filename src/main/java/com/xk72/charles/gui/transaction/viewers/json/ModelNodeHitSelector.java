/*
 * Runnable that focuses the owning viewer's text component and selects the range from the hit's
 * start to its end. Focus is taken first so that the selection can be seen.
 */
package com.xk72.charles.gui.transaction.viewers.json;

import com.xk72.charles.gui.find.ModelNodeHit;

class ModelNodeHitSelector implements Runnable {
    final ModelNodeHit hit;
    final JSONTextViewer owner;

    ModelNodeHitSelector(JSONTextViewer owner, ModelNodeHit hit) {
        this.owner = owner;
        this.hit = hit;
    }

    @Override
    public void run() {
        owner.viewer.getTextComponent().grabFocus();
        owner.viewer.getTextComponent().select(hit.getStart(), hit.getEnd());
    }
}
