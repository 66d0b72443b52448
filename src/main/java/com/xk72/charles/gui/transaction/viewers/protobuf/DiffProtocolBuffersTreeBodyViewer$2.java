/*
 * Second diff tree table for protobuf bodies, with the same column sizing: two packed columns and
 * a third that fills the rest.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;
import com.xk72.charles.gui.transaction.diff.DiffJTreeTable;

class DiffProtocolBuffersTreeBodyViewer$2 extends DiffJTreeTable
{
	final DiffProtocolBuffersTreeBodyViewer viewer;

	DiffProtocolBuffersTreeBodyViewer$2(DiffProtocolBuffersTreeBodyViewer viewer, TreeTableModel model)
	{
		super(model);
		this.viewer = viewer;
	}

	@Override
	public void doLayout()
	{
		// The sizing must come before super.doLayout, or the table would be laid out with the old
		// column widths.
		TableUtils.packColumn(this, 0, 5);
		TableUtils.packColumn(this, 1, 5);
		TableUtils.fillColumn(this, 2);
		super.doLayout();
	}
}
