/*
 * Shows one side of a transaction in a single tab group that holds the header viewers followed by
 * the body viewers. Subclasses choose the side through getSideIndex, which setNodes passes along
 * with the transaction it resolves from the first node. The shown transaction is kept in
 * transaction, which each viewer's ViewerPopupListener reads when it builds a context menu.
 */
package com.xk72.charles.gui.transaction;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer;
import com.xk72.charles.model.HasSource;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class EditorPane extends TransactionPanelBase implements TransactionDetailPane {
	private final TabbedViewerPanel viewerGroup;
	Transaction transaction;

	public EditorPane(final String title, final List<TransactionViewer> headerViewers, final List<TransactionViewer> bodyViewers, final boolean headerLinkSeparators) {
		// Default viewer is the first body viewer, else the first header viewer, else none; with
		// no body viewers and headers [A, B], A is chosen.
		this(title, headerViewers, bodyViewers, !bodyViewers.isEmpty() ? bodyViewers.get(0) : !headerViewers.isEmpty() ? headerViewers.get(0) : null, headerLinkSeparators);
	}

	public EditorPane(final String title, final List<TransactionViewer> headerViewers, final List<TransactionViewer> bodyViewers, final TransactionViewer defaultViewer, final boolean headerLinkSeparators) {
		this.title = title;

		// Headers come first, then bodies, so tab indices below headerViewers.size() belong to
		// header viewers.
		final List<TransactionViewer> allViewers = new ArrayList<TransactionViewer>(headerViewers.size() + bodyViewers.size());
		allViewers.addAll(headerViewers);
		allViewers.addAll(bodyViewers);

		viewerGroup = new TabbedViewerPanel(allViewers, headerLinkSeparators);

		if (defaultViewer != null) {
			final int index = headerViewers.indexOf(defaultViewer);
			if (index != -1) {
				viewerGroup.setDefaultTabIndex(index);
			} else {
				final int index2 = bodyViewers.indexOf(defaultViewer);
				if (index2 != -1) {
					// Body viewers sit after the headers: with 2 headers and the default at body
					// index 1, tab 3 becomes the default.
					viewerGroup.setDefaultTabIndex(index2 + headerViewers.size());
				}
			}
		}

		for (final TransactionViewer viewer : allViewers) {
			viewer.addMouseListener(new ViewerPopupListener(this, viewer));
		}
	}

	public void addMouseListener(final MouseListener listener) {
		viewerGroup.addMouseListenerToViewers(listener);
	}

	@Override
	public void reset() {
		viewerGroup.clearViewers();
	}

	@Override
	public Component getView() {
		final JComponent viewerComponent = viewerGroup.getComponent();
		// A new wrapper panel is made on each call when a header is set; the client property
		// always goes on the outermost component returned and points back to this pane.
		if (header != null) {
			final JPanel top = new JPanel(new BorderLayout());
			top.add(header, BorderLayout.NORTH);
			top.add(viewerComponent, BorderLayout.CENTER);
			top.putClientProperty("myClientProperty", this);
			return top;
		} else {
			viewerComponent.putClientProperty("myClientProperty", this);
			return viewerComponent;
		}
	}

	public int getDefaultViewerIndex() {
		return 0;
	}

	@Override
	public void setNodes(ModelNode[] nodes) {
		// Only the first node counts: a Transaction is shown as is, a HasSource node through its
		// source, and anything else throws.
		if (nodes[0] instanceof Transaction) {
			showTransaction((Transaction) nodes[0], getSideIndex());
		} else if (nodes[0] instanceof HasSource) {
			showTransaction(((HasSource) nodes[0]).getSource(), getSideIndex());
		} else {
			throw new IllegalArgumentException("TransactionCombinedPanel received incompatible node: " + nodes[0].getClass().getName());
		}
	}

	protected abstract int getSideIndex();

	public void showTransaction(Transaction transaction, int side) {
		viewerGroup.showTransaction(transaction, side);
		this.transaction = transaction;
	}

	@Override
	public void showHit(ModelNodeHit hit) {
		viewerGroup.selectViewerForHit(hit);
	}

	@Override
	public boolean canClose() {
		return viewerGroup.canClose();
	}
}
