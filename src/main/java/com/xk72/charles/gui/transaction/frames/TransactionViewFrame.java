/*
 * Shows one Transaction across several tabs: overview, summary, chart and notes, the request and
 * response panes managed by viewerTabs, and a WebSocket tab present only for WebSocket
 * transactions. Loading a transaction stores it and adds or removes the WebSocket tab to match. It
 * then feeds the transaction as a one-node array to the selected tab. Menu actions and find hits
 * select tabs by component, and the stored transaction reaches the view-as-type menus through
 * FrameTransactionHolder.
 */
package com.xk72.charles.gui.transaction.frames;

import com.renleto.CharlesContext;
import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.lib.TreeUtils;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.gui.menus.ViewMenu;
import com.xk72.charles.gui.session.list.NodeSelector;
import com.xk72.charles.gui.transaction.NotesPane;
import com.xk72.charles.gui.transaction.ViewerTabs;
import com.xk72.charles.gui.transaction.TransactionDetailPane;
import com.xk72.charles.gui.transaction.actions.TransactionHolder;
import com.xk72.charles.gui.transaction.actions.ViewAsTypeMenu;
import com.xk72.charles.gui.transaction.general.GeneralPanel;
import com.xk72.charles.gui.transaction.general.GeneralSectionViewer;
import com.xk72.charles.gui.transaction.viewers.websocket.WebSocketPanel;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

public class TransactionViewFrame extends AbstractTabbedModelViewFrame {
	private WebSocketPanel websocketPane;
	NotesPane notesPane;
	final ViewerTabs viewerTabs;

	/**
	 * Written in loadContent and read by FrameTransactionHolder whenever a view-as-type menu needs
	 * the transaction.
	 */
	volatile Transaction transaction;

	private final AbstractAction notesAction = new AbstractAction("Notes") {
		@Override
		public void actionPerformed(ActionEvent e) {
			tabbedPane.setSelectedComponent(notesPane.getView());
		}
	};

	private final AbstractAction requestAction = new AbstractAction("Request") {
		@Override
		public void actionPerformed(ActionEvent e) {
			tabbedPane.setSelectedComponent(viewerTabs.getRequestPane().getView());
		}
	};

	private final AbstractAction responseAction = new AbstractAction("Response") {
		@Override
		public void actionPerformed(ActionEvent e) {
			tabbedPane.setSelectedComponent(viewerTabs.getResponsePane().getView());
		}
	};

	public TransactionViewFrame(NodeSelector session) {
		super(session);

		addOverviewTab(new GeneralSectionViewer());
		// The cast holds because addOverviewTab always builds a GeneralPanel; the predicate
		// matches the rows whose node name is SSL or WebSockets.
		TreeUtils.setExpanded(((GeneralPanel)generalPane).getTreeTable().getTree(), false, 1, path -> {
			String s = ((DefaultTreeTableNode)path.getLastPathComponent()).getName();
			return "SSL".equals(s) || "WebSockets".equals(s);
		});

		// viewerTabs shares tabbedPane and refreshes this frame whenever its tabs update. Its
		// request and response panes are the ones selected by the Request and Response actions and
		// by showHit.
		viewerTabs = new RefreshingTabbedPane(this, tabbedPane);
		addWebSocketTab();
		addSummaryTab();
		addChartTab();
		addNotesTab();
	}

	@Override
	public boolean accepts(Object o) {
		return o instanceof Transaction;
	}

	/**
	 * Mode 1 forces headers and body to be combined; any other mode follows the user interface
	 * configuration.
	 */
	public void setViewMode(int mode) {
		if (mode == 1)
			viewerTabs.setCombineHeadersAndBody(true);
		else
			viewerTabs.setCombineHeadersAndBody(CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().isCombineHeadersAndBody());
	}

	/**
	 * Only creates the pane; toggleWebSocketTab inserts it when a WebSocket transaction is loaded.
	 */
	private void addWebSocketTab() {
		this.websocketPane = new WebSocketPanel();
	}

	/**
	 * Does nothing when the tab's presence already matches add. When inserting, the tab takes the
	 * summary tab's index, so a summary at index j moves to j + 1 and the WebSocket tab sits just
	 * before it. summaryPane is set in the constructor, before any transaction can load.
	 */
	private void toggleWebSocketTab(boolean add) {
		int i = this.tabbedPane.indexOfComponent(this.websocketPane.getView());
		if (i < 0) {
			if (add) {
				int j = this.tabbedPane.indexOfComponent(this.summaryPane.getView());
				this.tabbedPane.add(this.websocketPane.getView(), this.websocketPane.getTitle(), j);
			}
		} else {
			if (!add)
				this.tabbedPane.remove(i);
		}
	}

	private void addNotesTab() {
		this.notesPane = new NotesPane();
		this.tabbedPane.add(this.notesPane.getView(), this.notesPane.getTitle());
	}

	public void showHit(ModelNodeHit hit) {
		TransactionDetailPane dp = null;
		switch (hit.getWhere()) {
		case 1:
		case 2:
		case 16:
			dp = viewerTabs.getRequestPane();
			break;
		case 4:
		case 8:
			dp = viewerTabs.getResponsePane();
			break;
		}
		// The tab is selected before the hit is passed on, so the pane is already visible when it
		// shows the hit.
		this.tabbedPane.setSelectedComponent(dp.getView());
		dp.showHit(hit);
	}

	@Override
	public void reset() {
		super.reset();

		// super.reset clears the current value first, which also detaches the model listeners,
		// before the panes are cleared.
		viewerTabs.clearAll();
		notesPane.reset();
		websocketPane.reset();
	}

	@Override
	public boolean canClose() {
		if (!super.canClose())
			return false;
		else {
			// Closing is allowed here whenever the base check passes, and the frame is reset as a
			// side effect, so a later show starts from an empty view.
			reset();
			return true;
		}
	}

	@Override
	protected void loadContent(Object newValue) {
		transaction = (Transaction)newValue;
		// Boolean.TRUE.equals treats a null flag as false, which removes the WebSocket tab. The
		// toggle runs before showNodes so the nodes go to whichever tab is selected after the tab
		// set changes.
		toggleWebSocketTab(Boolean.TRUE.equals(transaction.getWebSocket()));
		showNodes(new ModelNode[] { transaction });
	}

	@Override
	protected void addMenuItems(ViewMenu menu) {

		// Shortcuts 1 to 6 use the platform's menu modifier key.
		menu.add(overviewAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_1, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
		menu.add(requestAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_2, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
		menu.add(responseAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_3, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
		menu.add(summaryAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_4, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
		menu.add(chartAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_5, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
		menu.add(notesAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_6, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));

		menu.addSeparator();

		// The holder reads this frame's transaction field at use time, so the menus stay valid
		// across later loads.
		TransactionHolder th = new FrameTransactionHolder(this);
		menu.add(ViewAsTypeMenu.createRequestMenu(th));
		menu.add(ViewAsTypeMenu.createResponseMenu(th));
	}
}
