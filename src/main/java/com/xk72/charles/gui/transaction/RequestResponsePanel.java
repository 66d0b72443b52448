/*
 * Stacks the request and response panes in one vertical split and forwards node changes, resets
 * and close checks to both. The split stays empty until setupSplit adds the panes' views, and
 * clearSplit takes them out again, so the same views can be shown in separate tabs instead.
 */
package com.xk72.charles.gui.transaction;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.lib.MemoryJSplitPane;
import com.xk72.charles.model.ModelNode;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JSplitPane;

public class RequestResponsePanel extends TransactionPanelBase implements TransactionDetailPane {
	private static final String dividerKey = "RequestResponsePanel.DIVIDER_LOCATON";

	private final JSplitPane splitPane;
	private final TransactionDetailPane requestPanel;
	private final TransactionDetailPane responsePanel;

	public RequestResponsePanel(TransactionDetailPane requestPanel, TransactionDetailPane responsePanel) {
		this.title = "Contents";
		this.requestPanel = requestPanel;
		this.responsePanel = responsePanel;

		this.splitPane = new MemoryJSplitPane(JSplitPane.VERTICAL_SPLIT, dividerKey, 150);
		this.splitPane.putClientProperty("myClientProperty", this);
	}

	public void setupSplit() {
		splitPane.setTopComponent(requestPanel.getView());
		splitPane.setBottomComponent(responsePanel.getView());
	}

	public void clearSplit() {
		splitPane.removeAll();
	}

	@Override
	public void reset() {
		requestPanel.reset();
		responsePanel.reset();
	}

	@Override
	public Component getView() {
		if (header != null) {
			final JPanel top = new JPanel(new BorderLayout());
			top.add(header, BorderLayout.NORTH);
			top.add(splitPane, BorderLayout.CENTER);
			top.putClientProperty("myClientProperty", this);
			return top;
		} else {
			// Without a header the split is returned as is; its client property was set in the
			// constructor.
			return splitPane;
		}
	}

	@Override
	public void setNodes(ModelNode[] nodes) {
		requestPanel.setNodes(nodes);
		responsePanel.setNodes(nodes);
	}

	@Override
	public void showHit(ModelNodeHit hit) {
		// There is no default branch, so a hit with any other location code is ignored.
		switch (hit.getWhere()) {
			// hit locations shown by the request panel
			case 1:
			case 2:
			case 16:
				requestPanel.showHit(hit);
				break;
			// hit locations shown by the response panel
			case 4:
			case 8:
				responsePanel.showHit(hit);
				break;
		}
	}

	@Override
	public boolean canClose() {
		// Both panes must agree to close; the response pane is not asked when the request pane
		// refuses.
		if (!requestPanel.canClose()) {
			return false;
		}

		if (!responsePanel.canClose()) {
			return false;
		}

		return true;
	}
}
