/*
 * Runnable that focuses the text viewer's component and selects a find hit's start-to-end range;
 * ProtobufTextViewer queues it with invokeLater.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.xk72.charles.gui.find.ModelNodeHit;

class HitSelectionTask implements Runnable {
	final ModelNodeHit hit;
	final ProtobufTextViewer viewer;

	HitSelectionTask(ProtobufTextViewer viewer, ModelNodeHit hit) {
		this.viewer = viewer;
		this.hit = hit;
	}

	@Override
	public void run() {
		viewer.textViewer.getTextComponent().grabFocus();
		viewer.textViewer.getTextComponent().select(hit.getStart(), hit.getEnd());
	}
}
