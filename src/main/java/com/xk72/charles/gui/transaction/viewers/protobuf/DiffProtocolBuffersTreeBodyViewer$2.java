package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;
import com.xk72.charles.gui.transaction.diff.DiffJTreeTable;

class DiffProtocolBuffersTreeBodyViewer$2 extends DiffJTreeTable
{
	final DiffProtobufTreeBodyViewer viewer;

	DiffProtocolBuffersTreeBodyViewer$2(DiffProtobufTreeBodyViewer viewer, TreeTableModel model)
	{
		super(model);
		this.viewer = viewer;
	}

	@Override
	public void doLayout()
	{
		TableUtils.sizeColumnToFit(this, 0, 5);
		TableUtils.sizeColumnToFit(this, 1, 5);
		TableUtils.sizeColumnToFill(this, 2);
		super.doLayout();
	}
}
