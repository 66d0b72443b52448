package com.xk72.charles.gui.find;

import java.util.List;

/**
 * Interface for receiving callbacks from the find thread.
 */
public interface SearchCallback {
  /**
   * start begins a search. finish ends it at once, whatever phases are still open.
   */
  void start(FindOptions options);

  void finish();

  boolean isFinished();

  /**
   * Increase the number of expected tasks by one.
   */
  void registerPhase();

  /**
   * In DialogSearchCallback, each call counts as one completed phase.
   */
  void addHits(List<ModelNodeHit> hits);

  /**
   * Signal that no more phases will be registered.
   */
  void completePhase();
}
