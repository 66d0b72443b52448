/*
 * Keeps the request and response tabs of a JTabbedPane in step with two interface settings:
 * whether headers and body share one pane, and whether request and response share one tab. All
 * five panes are built once; updateTabs only moves their views in and out of the tabbed pane and
 * records the pair now shown in primaryPanel and secondaryPanel. Setting changes arrive through
 * propertyChange, and each setter calls updateTabs only when the value really changes, with
 * afterTabsUpdated run at the end of every update.
 */
package com.xk72.charles.gui.transaction;

import com.renleto.CharlesContext;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer;
import com.xk72.lib.WeakDelegatingListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.JTabbedPane;

public abstract class ViewerTabs implements PropertyChangeListener {
	private final JTabbedPane tabbedPane;
	/**
	 * The panes shown for request and response; both are requestResponsePanel in joint mode, and
	 * both are null until the first updateTabs.
	 */
	private TransactionDetailPane primaryPanel;
	private TransactionDetailPane secondaryPanel;

	protected TransactionViewPanelBase requestSplitPanel;
	protected TransactionViewPanelBase responseSplitPanel;
	protected EditorPane requestCombinedPanel;
	protected EditorPane responseCombinedPanel;
	protected RequestResponsePanel requestResponsePanel;

	private boolean combineHeadersAndBody;
	private boolean combineRequestAndResponse;

	public ViewerTabs(final JTabbedPane tabbedPane) {
		this.tabbedPane = tabbedPane;

		final UserInterfaceConfiguration uiConfig = CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration();
		combineHeadersAndBody = uiConfig.isCombineHeadersAndBody();
		combineRequestAndResponse = uiConfig.isCombineRequestAndResponse();

		uiConfig.addPropertyChangeListener("combineHeadersAndBody", new WeakDelegatingListener(uiConfig, this));
		uiConfig.addPropertyChangeListener("combineRequestAndResponse", new WeakDelegatingListener(uiConfig, this));

		// Both run from the constructor, so overrides run before any subclass field initialisers;
		// createPanels must come first because updateTabs reads the panels.
		createPanels();
		updateTabs();
	}

	protected void createPanels() {
		requestSplitPanel = new RequestViewPanel(getRequestHeaderViewers(), getRequestBodyViewers(), false);
		responseSplitPanel = new ResponseViewPanel(getResponseHeaderViewers(), getResponseBodyViewers(), false);

		requestCombinedPanel = new TransactionEditorPane(getRequestHeaderViewers(), getRequestBodyViewers(), false);
		responseCombinedPanel = new TransactionEditPanel(getResponseHeaderViewers(), getResponseBodyViewers(), false);

		// The joint tab wraps the combined panes, so headers and bodies are merged there whatever
		// combineHeadersAndBody says.
		requestResponsePanel = new RequestResponsePanel(requestCombinedPanel, responseCombinedPanel);
	}

	protected List<TransactionViewer> getResponseBodyViewers() {
		return TransactionViewerFactory.createFullResponseViewers();
	}

	protected List<TransactionViewer> getResponseHeaderViewers() {
		return TransactionViewerFactory.createCompactRequestViewers();
	}

	protected List<TransactionViewer> getRequestBodyViewers() {
		return TransactionViewerFactory.createResponseViewers();
	}

	protected List<TransactionViewer> getRequestHeaderViewers() {
		return TransactionViewerFactory.createRequestViewers();
	}

	@Override
	public void propertyChange(final PropertyChangeEvent evt) {
		if (evt.getPropertyName().equals("combineHeadersAndBody")) {
			setCombineHeadersAndBody((Boolean) evt.getNewValue());
		} else if (evt.getPropertyName().equals("combineRequestAndResponse")) {
			setCombineRequestAndResponse((Boolean) evt.getNewValue());
		}
	}

	public void clearAll() {
		requestSplitPanel.reset();
		responseSplitPanel.reset();
		// requestResponsePanel resets the two combined panes, so all four single-side panes are
		// cleared.
		requestResponsePanel.reset();
	}

	public void setCombineHeadersAndBody(final boolean combineHeadersAndBody) {
		boolean changed = this.combineHeadersAndBody != combineHeadersAndBody;
		this.combineHeadersAndBody = combineHeadersAndBody;

		if (changed) {
			updateTabs();
		}
	}

	private void setCombineRequestAndResponse(final boolean combineRequestAndResponse) {
		boolean changed = this.combineRequestAndResponse != combineRequestAndResponse;
		this.combineRequestAndResponse = combineRequestAndResponse;

		if (changed) {
			updateTabs();
		}
	}

	protected void updateTabs() {
		// Read before any change so the selection can be moved back after removals shift the
		// indices.
		final int selectedTab = tabbedPane.getSelectedIndex();

		if (combineRequestAndResponse && requestResponsePanel != null) {
			if (tabbedPane.indexOfComponent(requestResponsePanel.getView()) == -1) {
				final int requestIndex = primaryPanel != null ? tabbedPane.indexOfComponent(primaryPanel.getView()) : -1;
				final int responseIndex = secondaryPanel != null ? tabbedPane.indexOfComponent(secondaryPanel.getView()) : -1;
				// With both old tabs present, they are removed and the joint tab takes the request
				// tab's position: request at 2, response at 3 and 3 selected gives the joint tab
				// at 2, selected.
				if (requestIndex != -1 && responseIndex != -1) {
					tabbedPane.remove(primaryPanel.getView());
					tabbedPane.remove(secondaryPanel.getView());
					// The panes' views leave the tabbed pane before setupSplit puts them into the
					// split.
					requestResponsePanel.setupSplit();
					tabbedPane.insertTab(requestResponsePanel.getTitle(), null, requestResponsePanel.getView(), null, requestIndex);
					if (selectedTab == requestIndex || selectedTab == responseIndex) {
						tabbedPane.setSelectedIndex(requestIndex);
					}
				} else {
					// Otherwise, as on a first call, the joint tab is appended at the end.
					requestResponsePanel.setupSplit();
					tabbedPane.add(requestResponsePanel.getView(), requestResponsePanel.getTitle());
				}
			}
			primaryPanel = secondaryPanel = requestResponsePanel;
		} else {
			// Indices are read before primaryPanel and secondaryPanel are reassigned, since they
			// locate the panes shown until now.
			final int combinedIndex = requestResponsePanel != null ? tabbedPane.indexOfComponent(requestResponsePanel.getView()) : -1;
			final int requestIndex = primaryPanel != null ? tabbedPane.indexOfComponent(primaryPanel.getView()) : -1;
			final int responseIndex = secondaryPanel != null ? tabbedPane.indexOfComponent(secondaryPanel.getView()) : -1;

			primaryPanel = combineHeadersAndBody ? requestCombinedPanel : requestSplitPanel;
			secondaryPanel = combineHeadersAndBody ? responseCombinedPanel : responseSplitPanel;

			if (combinedIndex != -1) {
				tabbedPane.removeTabAt(combinedIndex);
				// The split gives up the views before they are inserted as separate tabs.
				if (requestResponsePanel != null) {
					requestResponsePanel.clearSplit();
				}
				tabbedPane.insertTab(primaryPanel.getTitle(), null, primaryPanel.getView(), null, combinedIndex);
				// The pair replaces the joint tab in place: a joint tab at 2 gives request at 2
				// and response at 3.
				tabbedPane.insertTab(secondaryPanel.getTitle(), null, secondaryPanel.getView(), null, combinedIndex + 1);
				if (selectedTab == combinedIndex) {
					tabbedPane.setSelectedIndex(combinedIndex);
				}
			} else if (requestIndex == -1 || responseIndex == -1) {
				if (primaryPanel != null) {
					tabbedPane.add(primaryPanel.getView(), primaryPanel.getTitle());
				}

				if (secondaryPanel != null) {
					tabbedPane.add(secondaryPanel.getView(), secondaryPanel.getTitle());
				}
			} else {
				// Swaps the components in place, keeping tab positions, titles and the selected
				// index.
				tabbedPane.setComponentAt(requestIndex, primaryPanel.getView());
				tabbedPane.setComponentAt(responseIndex, secondaryPanel.getView());
			}
		}

		afterTabsUpdated();
	}

	protected abstract void afterTabsUpdated();

	/**
	 * Null before the first updateTabs; in joint mode this is requestResponsePanel, the same
	 * object getResponsePane returns.
	 */
	public TransactionDetailPane getRequestPane() {
		return primaryPanel;
	}

	public TransactionDetailPane getResponsePane() {
		return secondaryPanel;
	}
}
