/*
 * Accepts List values and supplies a ListGeneralViewer for the overview tab through
 * createListViewer. That hook can be overridden and is invoked during the superclass constructor.
 */
package com.xk72.charles.gui.transaction.frames;

import com.xk72.charles.gui.session.list.NodeSelector;
import com.xk72.charles.gui.transaction.general.GeneralViewerSpec;
import com.xk72.charles.gui.transaction.general.ListGeneralViewer;

import java.util.List;

public class ListViewFrame extends GeneralViewFrame {

	public ListViewFrame(NodeSelector session) {
		super(session);
	}

	@Override
	public boolean accepts(Object o) {
		return o instanceof List;
	}

	protected ListGeneralViewer createListViewer() {
		return new ListGeneralViewer();
	}

	@Override
	protected GeneralViewerSpec createViewer() {
		return createListViewer();
	}
}
