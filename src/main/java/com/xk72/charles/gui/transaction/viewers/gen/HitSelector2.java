/*
 * A Runnable that gives the text area of a TextViewer focus and then selects the characters from
 * the hit's start offset to its end offset.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.find.ModelNodeHit;

class HitSelector2 implements Runnable {

    final ModelNodeHit hit;
    final TextViewer viewer;

    HitSelector2(TextViewer viewer, ModelNodeHit hit) {
        this.viewer = viewer;
        this.hit = hit;
    }

    @Override
    public void run() {
        viewer.textArea.grabFocus();
        viewer.textArea.select(hit.getStart(), hit.getEnd());
    }

}
