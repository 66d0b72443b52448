/*
 * Walks a model tree and starts a background search for each transaction it finds, either the node
 * itself or the source of a node that has one. An optional URL pattern built from beginURL filters
 * transactions first. Each accepted transaction registers a phase with the callback before its
 * task is queued, so the callback counts the phase before any hits for it can arrive.
 */
package com.xk72.charles.gui.find;

import com.xk72.charles.model.HasSource;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.NodeVisitor;
import com.xk72.charles.model.Transaction;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dispatches a search for every transaction contained in a model tree.
 */
class HitFinder extends NodeVisitor {
  private final Matcher matcher;
  final Pattern pattern;
  final int whereMask;
  final SearchCallback callback;

  public HitFinder(String beginURL, Pattern pattern, int whereMask, SearchCallback callback) {
    // Built once and reset for each transaction; null means no URL filter is applied.
    this.matcher = beginURL == null ? null : LocationMatcher.forLocation(Location.parseURL(beginURL)).matcher("");
    this.pattern = pattern;
    this.whereMask = whereMask;
    this.callback = callback;
  }

  public void start(ModelNode root) {
    visitTree(root);
  }

  private void matchTransaction(Transaction tx, ModelNode hostNode) {
    // Once the callback has finished, for example at the hit cap, no further transactions are
    // queued.
    if (callback.isFinished())
      return;
    if (this.matcher != null) {
      String canonicalURL = tx.toLocation().toCanoncialString();
      if (!this.matcher.reset(canonicalURL).matches())
        return;
    }
    this.callback.registerPhase();
    SearchTask.EXECUTOR.execute(new TransactionSearchTask(this, tx, hostNode));
  }

  @Override
  protected void visit(ModelNode node) {
    if (node instanceof Transaction)
      matchTransaction((Transaction)node, node);
    else if (node instanceof HasSource)
      matchTransaction(((HasSource)node).getSource(), node);
  }
}
