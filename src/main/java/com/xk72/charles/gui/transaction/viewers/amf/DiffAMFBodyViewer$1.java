package com.xk72.charles.gui.transaction.viewers.amf;

import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;
import com.xk72.charles.gui.transaction.diff.DiffJTreeTable;

/**
 * Diff tree table that uses the same column sizing as the AMF viewers: the first two columns
 * packed with a padding of 5 and the third stretched.
 */
class DiffAMFBodyViewer$1 extends DiffJTreeTable {
  final AMFDiffViewer this$0;

  DiffAMFBodyViewer$1(final AMFDiffViewer amfDiffViewer, final TreeTableModel treeTableModel) {
    this.this$0 = amfDiffViewer;
    super(treeTableModel);
  }

  @Override
  public void doLayout() {
    TableUtils.packColumn(this, 0, 5);
    TableUtils.packColumn(this, 1, 5);
    TableUtils.stretchColumn(this, 2);
    super.doLayout();
  }
}
