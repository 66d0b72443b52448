/*
 * Base for viewers that show a transaction's content in a scroll pane, built off the Swing thread.
 * setTransaction records a new load task as pendingLoad, clears the pane, and queues the load on
 * one single-thread executor and a delayed loading indicator on another. A task that no longer
 * matches pendingLoad is stale. showResult installs the main view and headers and replays any
 * search hit that showHit deferred while the load was pending. Scroll positions and tree expansion
 * are remembered per transaction.
 */
package com.xk72.charles.gui.transaction.viewers.lib;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.viewers.ContentAwareViewer;
import com.xk72.charles.lib.ConfiguredValueFormatter;
import com.xk72.charles.lib.ValueFormatter;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.ProxyEventStatus;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseListener;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

public abstract class AbstractScrollPaneTransactionViewer extends AbstractTransactionViewer implements ContentAwareViewer {
	private static final Logger logger = Logger.getLogger(AbstractScrollPaneTransactionViewer.class.getName());

	private final JScrollPane scrollPane;
	/**
	 * Weak keys let the positions of discarded transactions be collected.
	 */
	private final Map<Transaction, Point> viewPositions = new WeakHashMap<Transaction, Point>();
	private ExpansionStateCache treeState;
	private final ValueFormatter byteFormatter = new ConfiguredValueFormatter();

	/**
	 * Latest load task, compared by identity under loadLock by the delay task and showHit. A
	 * non-null value means a load is in progress.
	 */
	Runnable pendingLoad;
	final Object loadLock = new Object();

	protected boolean initialized = false;
	/**
	 * Hit waiting for the load to finish. It is written under loadLock but read in showResult
	 * without the lock, hence volatile.
	 */
	private volatile ModelNodeHit pendingHit;
	/**
	 * Core size 0, at most one thread and an unbounded queue, so tasks run one at a time in
	 * submission order and the idle thread exits after 60 seconds.
	 */
	private final ExecutorService loadExecutor = new ThreadPoolExecutor(0, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	/**
	 * Kept apart from loadExecutor so the indicator's wait never delays a load.
	 */
	private final ExecutorService delayExecutor = new ThreadPoolExecutor(0, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	/**
	 * Stops showLoadingIndicator from building the panel more than once per load; showResult
	 * resets it.
	 */
	private boolean loadingShown = false;

	public AbstractScrollPaneTransactionViewer() {
		scrollPane = new JScrollPane() {
			@Override
			public boolean isOptimizedDrawingEnabled() {
				// Under the Aqua look and feel this reports that children may overlap, so Swing
				// paints through the whole component tree.
				if (UIUtils.isAqua()) return false;
				return super.isOptimizedDrawingEnabled();
			}
		};
		UIUtils.removeScrollBorder(scrollPane);

		// This is set at the end of construction, so calls made before it completes take the
		// synchronous path in setTransaction and showHit.
		this.initialized = true;
	}

	@Override
	protected void finalize() throws Throwable {
		// Shuts down both executors; tasks already queued still run.
		delayExecutor.shutdown();
		loadExecutor.shutdown();
		super.finalize();
	}

	/**
	 * The viewport border copies the component's own border, or is empty for non-Swing components,
	 * and the view scrolls back to the top-left.
	 */
	protected void setContent(Component component) {
		scrollPane.setViewportView(component);
		if (component instanceof JComponent) {
			scrollPane.setViewportBorder(((JComponent) component).getBorder());
		} else {
			scrollPane.setViewportBorder(BorderFactory.createEmptyBorder());
		}
		resetViewport();
	}

	private void setRowHeader(Component component) {
		scrollPane.setRowHeaderView(component);
	}

	private void setColumnHeader(Component component) {
		scrollPane.setColumnHeaderView(component);
	}

	private void resetViewport() {
		scrollPane.getViewport().setViewPosition(new Point(0, 0));
	}

	@Override
	public void clear() {
		// The column header is left as it is; showResult and showLoadingIndicator set it
		// separately.
		scrollPane.setViewportView(null);
		scrollPane.setRowHeaderView(null);
	}

	@Override
	public void addMouseListener(MouseListener listener) {
		scrollPane.addMouseListener(listener);
	}

	@Override
	public JComponent getComponent() {
		return scrollPane;
	}

	@Override
	public final void setTransaction(Transaction transaction, int what) {
		if (this.initialized) {
			startAsyncLoad(transaction, what);
		} else {
			ViewerContent content = loadContent(transaction, what);
			showResult(transaction, what, content);
		}
	}

	@Override
	public final void showHit(ModelNodeHit hit) {
		if (this.initialized) {
			// A hit arriving while a load is pending replaces any earlier one and waits for
			// showResult.
			synchronized (loadLock) {
				if (pendingLoad != null) {
					this.pendingHit = hit;
					return;
				}
			}
		}
		onNodeHit(hit);
	}

	protected void onNodeHit(ModelNodeHit hit) {
		// default implementation does nothing
	}

	/**
	 * Any exception from createContent becomes an error view, so a load always yields content to
	 * show.
	 */
	ViewerContent loadContent(Transaction transaction, int what) {
		try {
			return createContent(transaction, what);
		} catch (Exception e) {
			return createErrorView(transaction, what, e);
		}
	}

	private void startAsyncLoad(Transaction transaction, int what) {
		// Holding the lock means that once a delay task can read pendingLoad it sees this new
		// task, so a delay task from an earlier load finds itself stale.
		synchronized (loadLock) {
			ViewerLoadTask loadTask = new ViewerLoadTask(this, transaction, what);
			DelayedShowTask delayTask = new DelayedShowTask(this, loadTask);
			this.pendingLoad = loadTask;
			clear();
			loadExecutor.execute(loadTask);
			delayExecutor.execute(delayTask);
		}
	}

	protected void showResult(Transaction transaction, int what, ViewerContent content) {
		loadingShown = false;
		if (content != null) {
			content.onDisplay();
			setContent(content.getMainView());
			setRowHeader(content.getRowHeader());
			setColumnHeader(content.getColumnHeader());
			content.onHide();

			// The hit is replayed only when its node is this same transaction object.
			if (this.pendingHit != null && pendingHit.getNode() == transaction) {
				onNodeHit(pendingHit);
				this.pendingHit = null;
			}
		} else {
			clear();
		}
	}

	protected void showLoadingIndicator() {
		if (!loadingShown) {
			loadingShown = true;
			JPanel loadingPanel = new JPanel(new MigLayout("wrap,align center", "[]"));
			loadingPanel.setBackground(Color.white);
			JProgressBar progressBar = new JProgressBar();
			progressBar.setIndeterminate(true);
			loadingPanel.add(progressBar);
			setContent(loadingPanel);
			setRowHeader((Component) null);
			setColumnHeader((Component) null);
		}
	}

	protected abstract ViewerContent createContent(Transaction transaction, int what);

	/**
	 * An EOFException with fewer bytes than the response Content-Length means the body is cut
	 * short. While a body is still being received the message shows progress; otherwise it points
	 * to the recording limits. Example: Content-Length 2048, 1024 received, status
	 * RECEIVING_RESPONSE_BODY gives the wait message. Without a response header, contentLength
	 * stays 0, so the error is logged and shown as a parse failure.
	 */
	protected ViewerContent createErrorView(Transaction transaction, int what, Throwable throwable) {
		long contentLength = 0;
		if (transaction.getResponseHeader() != null) contentLength = transaction.getResponseHeader().getLongField("Content-Length");
		long responseSize = transaction.getResponseSize();
		if (throwable instanceof java.io.EOFException && responseSize < contentLength) {
			if (transaction.getStatus() == ProxyEventStatus.RECEIVING_REQUEST_BODY || transaction.getStatus() == ProxyEventStatus.RECEIVING_RESPONSE_BODY) {
				return createLabelContent("Please wait\u2026 Downloaded "
						+ byteFormatter.formatSize(responseSize)
						+ " of "
						+ byteFormatter.formatSize(contentLength) + ".");

			} else {
				return createLabelContent("Data is incomplete ("
						+ byteFormatter.formatSize(responseSize)
						+ " of "
						+ byteFormatter.formatSize(contentLength)
						+ "). Please check the recording limits in the Recording Settings.");
			}
		}
		logger.log(Level.WARNING, throwable.toString(), throwable);
		return createLabelContent("Failed to parse data (" + throwable+ ")");
	}

	protected ViewerContent createLabelContent(String text) {
		return new ViewerContent(new JLabel(text));
	}

	@Override
	public void restoreViewState(Transaction transaction) {
		Point position = viewPositions.get(transaction);
		if (position != null) {
			if (scrollPane.getViewport() != null) {
				scrollPane.getViewport().setViewPosition(position);

				Component view = scrollPane.getViewport().getView();
				if (view != null && view instanceof JTreeTable) {
					if (treeState != null) treeState.restoreExpansion(transaction, (JTreeTable) view);
				}
			}
		}
	}

	@Override
	public void saveViewState(Transaction transaction) {
		if (scrollPane.getViewport() != null) {
			Point position = scrollPane.getViewport().getViewPosition();
			viewPositions.put(transaction, position);

			Component view = scrollPane.getViewport().getView();
			if (view != null && view instanceof JTreeTable) {
				// The expansion cache is created on the first save of a tree-table view.
				if (treeState == null) treeState = new ExpansionStateCache();
				treeState.saveExpansion(transaction, (JTreeTable) view);
			}
		}
	}
}
