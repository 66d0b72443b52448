/*
 * Shows one side of a transaction as two tab groups, with header viewers above body viewers in a
 * vertical split. Subclasses supply the side index, the split's key and the popup menu.
 * showTransaction sends the same transaction and side to both groups. Search hits go to one group,
 * while resets, mouse listeners and close checks go to both.
 */
package com.xk72.charles.gui.transaction;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.lib.MemoryJSplitPane;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.transaction.popups.TransactionViewerPopupMenu;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseListener;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JSplitPane;

public abstract class TransactionViewPanelBase extends TransactionPanelBase implements TransactionDetailPane {
	private final JSplitPane splitPane;
	private final TabbedViewerPanel headerGroup;
	private final TabbedViewerPanel bodyGroup;
	/**
	 * The transaction last passed to showTransaction; reset clears the viewers but leaves this
	 * field set.
	 */
	Transaction transaction;

	public TransactionViewPanelBase(final String title, final List<TransactionViewer> headerViewers, final List<TransactionViewer> bodyViewers, boolean headerLinkSeparators) {
		this.title = title;

		// getDividerLocationKey is abstract and called from this constructor, so implementations must not
		// rely on subclass instance fields, which are not yet set.
		splitPane = new MemoryJSplitPane(JSplitPane.VERTICAL_SPLIT, getDividerLocationKey(), 100);
		UIUtils.configureDividerSize(splitPane);
		splitPane.putClientProperty("myClientProperty", this);

		headerGroup = new TabbedViewerPanel(headerViewers, headerLinkSeparators);
		bodyGroup = new TabbedViewerPanel(bodyViewers, headerLinkSeparators);

		// JSplitPane fills its top slot first, so the header group goes on top and the body group
		// below.
		splitPane.add(headerGroup.getComponent());
		splitPane.add(bodyGroup.getComponent());

		final PopupTriggerListener listener = new PopupTriggerListener(this);
		// Only body viewers get the popup trigger listener; header viewers get only what
		// addMouseListener adds.
		bodyGroup.addMouseListenerToViewers(listener);
	}

	@Override
	public Component getView() {
		// With a header, a new wrapper panel carrying the client property is made on each call;
		// without one, the split tagged in the constructor is returned.
		if (header != null) {
			final JPanel top = new JPanel(new BorderLayout());
			top.add(header, BorderLayout.NORTH);
			top.add(splitPane, BorderLayout.CENTER);
			top.putClientProperty("myClientProperty", this);
			return top;
		} else {
			return splitPane;
		}
	}

	@Override
	public void setNodes(ModelNode[] nodes) {
		// Only the first node is used, and it must be a Transaction. getSplitPaneIndex is
		// passed as the side.
		showTransaction((Transaction) nodes[0], getSplitPaneIndex());
	}

	protected abstract int getSplitPaneIndex();

	public void showTransaction(Transaction transaction, int side) {
		this.transaction = transaction;
		headerGroup.showTransaction(transaction, side);
		bodyGroup.showTransaction(transaction, side);
	}

	@Override
	public void showHit(ModelNodeHit hit) {
		// these hit locations belong to the header viewers, all others to the body viewers
		if (hit.getWhere() == 1 || hit.getWhere() == 16 || hit.getWhere() == 4) {
			headerGroup.selectViewerForHit(hit);
		} else {
			bodyGroup.selectViewerForHit(hit);
		}
	}

	@Override
	public void reset() {
		headerGroup.clearViewers();
		bodyGroup.clearViewers();
	}

	public void addMouseListener(MouseListener listener) {
		headerGroup.addMouseListenerToViewers(listener);
		bodyGroup.addMouseListenerToViewers(listener);
	}

	@Override
	public boolean canClose() {
		// The body group is asked only when the header group agrees to close.
		if (!headerGroup.canClose()) {
			return false;
		}

		if (!bodyGroup.canClose()) {
			return false;
		}

		return true;
	}

	public int getFallbackIndex() {
		return 0;
	}

	protected abstract TransactionViewerPopupMenu createPopupMenu(Transaction transaction);

	protected abstract String getDividerLocationKey();
}
