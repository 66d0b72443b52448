/*
 * Posted with invokeLater by DialogSearchCallback.addHits; appends one batch of hits to the
 * dialog's hit tree model.
 */
package com.xk72.charles.gui.find;

import java.util.List;

class HitsUpdater implements Runnable {
  final List hits;
  final DialogSearchCallback owner;

  HitsUpdater(DialogSearchCallback owner, List hits) {
    this.owner = owner;
    this.hits = hits;
  }

  @Override
  public void run() {
    this.owner.dialog.hitsTreeModel.addHits(hits);
  }
}
