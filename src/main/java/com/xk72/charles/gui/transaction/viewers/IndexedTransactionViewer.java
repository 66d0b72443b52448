/*
 * Decorator that pairs a transaction viewer with a fixed index. Every viewer and content-aware
 * call is forwarded to the wrapped viewer, and only getIndex answers from the wrapper itself. The
 * view-state save and restore calls reach the delegate only when it is itself content-aware, so
 * wrapping a plain viewer turns them into no-ops.
 */
package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.transaction.popups.TransactionViewerPopupMenu;
import com.xk72.charles.model.Transaction;

import java.awt.event.MouseListener;

import javax.swing.JComponent;

/**
 * Wraps another TransactionViewer with a fixed index.
 */
public class IndexedTransactionViewer implements TransactionViewer, ContentAwareViewer {
  private final TransactionViewer delegate;
  /**
   * Fixed at construction and returned by getIndex. It is never passed on to the delegate, and
   * setTransaction forwards its own index argument instead.
   */
  private final int index;

  public IndexedTransactionViewer(TransactionViewer delegate, int index) {
    this.delegate = delegate;
    this.index = index;
  }

  public ViewerContentType getContentType() {
    return delegate.getContentType();
  }

  public void addMouseListener(MouseListener l) {
    delegate.addMouseListener(l);
  }

  public TransactionViewerPopupMenu createPopupMenu(Transaction transaction) {
    return delegate.createPopupMenu(transaction);
  }

  /**
   * Delegates with the caller's part index i, not with the wrapper's fixed index.
   */
  public boolean canView(Transaction transaction, int i) {
    return delegate.canView(transaction, i);
  }

  public Integer getHitScore(ModelNodeHit hit) {
    return delegate.getHitScore(hit);
  }

  public void clear() {
    delegate.clear();
  }

  public JComponent getComponent() {
    return delegate.getComponent();
  }

  public int getIndex() {
    return index;
  }

  public String getTitle() {
    return delegate.getTitle();
  }

  public int getPriority() {
    return delegate.getPriority();
  }

  public void setTransaction(Transaction transaction, int index) {
    delegate.setTransaction(transaction, index);
  }

  public void showHit(ModelNodeHit hit) {
    delegate.showHit(hit);
  }

  public void restoreViewState(Transaction transaction) {
    // Plain viewers keep no view state, so the call is dropped rather than cast, since a cast
    // would throw ClassCastException.
    if(delegate instanceof ContentAwareViewer) {
      ((ContentAwareViewer)delegate).restoreViewState(transaction);
    }
  }

  public void saveViewState(Transaction transaction) {
    if(delegate instanceof ContentAwareViewer) {
      ((ContentAwareViewer)delegate).saveViewState(transaction);
    }
  }

  @Override
  public boolean prepare(boolean threaded) {
    return delegate.prepare(threaded);
  }

  public int getViewerType() {
    return delegate.getViewerType();
  }

  public boolean save(boolean errorsAsWarnings) {
    return delegate.save(errorsAsWarnings);
  }

  public int getPreferredWidth() {
    return delegate.getPreferredWidth();
  }

  public int getPreferredHeight() {
    return delegate.getPreferredHeight();
  }
}
