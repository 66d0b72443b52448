/*
 * Tracks a single search for the advanced find dialog and hands its results to the Swing event
 * thread. HitFinder registers one phase per queued transaction, each addHits call counts one
 * completed phase, and completePhase closes registration. The search ends when registration is
 * closed and all registered phases have reported, when the hit cap is reached, or when finish is
 * called. Each of these ends by posting a SearchFinishedTask.
 */
package com.xk72.charles.gui.find;

import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Receives callbacks from the find thread and updates the advanced find dialog.
 */
class DialogSearchCallback implements SearchCallback {
  private FindOptions options;
  private int expectedPhases, completedPhases, totalHits;
  private boolean finished;
  private boolean phasesComplete;
  final AdvancedFindDialog dialog;

  DialogSearchCallback(AdvancedFindDialog dialog) {
    this.dialog = dialog;
    this.expectedPhases = 0;
    this.completedPhases = 0;
    this.totalHits = 0;
    // Starts out finished so the first start call is accepted; start throws while a search is
    // still running.
    this.finished = true;
  }

  @Override
  public synchronized void start(FindOptions options) {
    if (!finished)
      throw new IllegalStateException("Already searching.");
    this.options = options;
    this.expectedPhases = 0;
    this.completedPhases = 0;
    this.totalHits = 0;
    this.finished = false;
    this.phasesComplete = false;
  }

  @Override
  public synchronized void finish() {
    finished = true;
    phasesComplete = true;
    notifyFinished();
  }

  @Override
  public synchronized boolean isFinished() {
    return finished;
  }

  @Override
  public synchronized void completePhase() {
    if (phasesComplete)
      throw new IllegalStateException("Search phases already complete");
    phasesComplete = true;
    // If every batch has already arrived, for example 3 registered and 3 reported, no later
    // addHits call will end the search, so it ends here.
    if (completedPhases == expectedPhases) {
      finished = true;
      notifyFinished();
    }
  }

  @Override
  public synchronized void registerPhase() {
    if (phasesComplete)
      throw new IllegalStateException("Search phases already complete");
    ++expectedPhases;
  }

  @Override
  public synchronized void addHits(List<ModelNodeHit> hits) {
    if (finished)
      return;
    // The cap is checked before the batch is added, so the total can pass it: 99990 plus a batch
    // of 50 gives 100040, and the next call ends the search without posting its hits.
    if (totalHits < SearchTask.MAX_RESULTS) {
      totalHits += hits.size();
      SwingUtilities.invokeLater(new HitsUpdater(this, hits));
      ++completedPhases;
      if (phasesComplete && completedPhases == expectedPhases)
        finished = true;
    } else {
      finished = true;
    }
    if (finished)
      notifyFinished();
  }

  private void notifyFinished() {
    final FindOptions options = this.options;
    final int hitCount = this.totalHits;
    SwingUtilities.invokeLater(new SearchFinishedTask(this, options, hitCount));
  }
}
