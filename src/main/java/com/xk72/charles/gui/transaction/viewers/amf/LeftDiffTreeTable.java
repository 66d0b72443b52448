/*
 * Left-hand tree table of the AMF diff viewer, which keeps a reference to that viewer.
 */
package com.xk72.charles.gui.transaction.viewers.amf;

import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;
import com.xk72.charles.gui.transaction.diff.DiffJTreeTable;

class LeftDiffTreeTable extends DiffJTreeTable {
  final DiffAMFBodyViewer viewer;

  LeftDiffTreeTable(final DiffAMFBodyViewer amfDiffViewer, final TreeTableModel treeTableModel) {
    super(treeTableModel);
    this.viewer = amfDiffViewer;
  }

  @Override
  public void doLayout() {
    // On each layout, columns 0 and 1 are packed with a padding of 5 and column 2 takes the
    // remaining width.
    TableUtils.packColumn(this, 0, 5);
    TableUtils.packColumn(this, 1, 5);
    TableUtils.fillColumn(this, 2);
    super.doLayout();
  }
}
