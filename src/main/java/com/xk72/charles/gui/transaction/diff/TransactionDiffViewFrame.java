/*
 * Window that compares two transactions. It adds a general panel built from two general section
 * viewers, then DiffTabs for the request and response diff viewers, and binds menu shortcuts to
 * the overview, request and response actions. loadContent takes a two-element array, clones the
 * left transaction, attaches the right one to the clone under DIFF_PROPERTY, and shows only the
 * clone, so viewers reach both sides through that one node. Closing resets the frame and clears
 * every viewer tab.
 */
package com.xk72.charles.gui.transaction.diff;

import com.renleto.CharlesContext;
import com.xk72.charles.gui.menus.ViewMenu;
import com.xk72.charles.gui.session.list.NodeSelector;
import com.xk72.charles.gui.transaction.ViewerTabs;
import com.xk72.charles.gui.transaction.diff.viewers.DiffGeneralPanel;
import com.xk72.charles.gui.transaction.frames.AbstractTabbedModelViewFrame;
import com.xk72.charles.gui.transaction.general.GeneralSectionViewer;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

public class TransactionDiffViewFrame extends AbstractTabbedModelViewFrame {

	/**
	 * Property key under which the right transaction travels on the cloned left one.
	 */
	public static final String DIFF_PROPERTY = "Transaction.Diff";

	ViewerTabs diffViewer;

	private final AbstractAction requestAction = new DiffRequestTabAction(this, "Request");

	private final AbstractAction responseAction = new DiffResponseTabAction(this, "Response");

	public TransactionDiffViewFrame(NodeSelector nodeSelector) {
		super(nodeSelector);
		this.generalPane = new DiffGeneralPanel(new GeneralSectionViewer(), new GeneralSectionViewer());
		this.tabbedPane.add(generalPane.getView(), generalPane.getTitle());

		// DiffTabs calls refresh on this frame whenever its tabs are rebuilt.
		this.diffViewer = new DiffTabs(this, tabbedPane);
	}

	@Override
	public boolean accepts(Object node) {
		return node instanceof Transaction;
	}

	public void setPartMode(int partMode) {
		// Mode 1 always combines headers and body; any other value follows the user's interface
		// setting.
		if (partMode == 1) {
			diffViewer.setCombineHeadersAndBody(true);
		} else {
			boolean combine = CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().isCombineHeadersAndBody();
			diffViewer.setCombineHeadersAndBody(combine);
		}
	}

	@Override
	public void reset() {
		super.reset();

		diffViewer.clearAll();
	}

	@Override
	public boolean canClose() {
		if (!super.canClose()) {
			return false;
		}

		// Viewers are cleared only after the superclass allows closing; if it refuses, nothing is
		// reset.
		reset();

		return true;
	}

	@Override
	protected void loadContent(Object model) {
		// Expects an array of at least two transactions; any elements beyond the second are
		// ignored.
		ModelNode[] transactions = (ModelNode[]) model;
		Transaction lhs = (Transaction) transactions[0];
		Transaction rhs = (Transaction) transactions[1];

		// The right transaction is stored as DIFF_PROPERTY on the clone of the left one, and only
		// that single node is shown.
		lhs = (Transaction) lhs.clone();
		lhs.putProperty(DIFF_PROPERTY, rhs);

		showNodes(new ModelNode[] { lhs });
	}

	@Override
	protected void addMenuItems(ViewMenu form) {
		// Keys 1, 2 and 3 with the platform menu modifier are bound to the overview, request and
		// response actions.
		form.add(overviewAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_1, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
		form.add(requestAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_2, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
		form.add(responseAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_3, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
	}

}
