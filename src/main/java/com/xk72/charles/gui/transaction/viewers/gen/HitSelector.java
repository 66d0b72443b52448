/*
 * Runnable that moves focus to an AbstractGenViewer's host text component and selects the hit's
 * start-to-end range there. Focus is taken first, then the selection is applied.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.find.ModelNodeHit;

class HitSelector implements Runnable {
	final ModelNodeHit hit;

	final AbstractGenViewer viewer;

	HitSelector(AbstractGenViewer viewer, ModelNodeHit hit) {
		this.viewer = viewer;
		this.hit = hit;
	}

	@Override
	public void run() {
		viewer.host.getTextComponent().grabFocus();
		viewer.host.getTextComponent().select(hit.getStart(), hit.getEnd());
	}
}
