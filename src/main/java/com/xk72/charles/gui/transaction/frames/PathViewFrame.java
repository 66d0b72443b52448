/*
 * Accepts Path values and supplies a DefaultGeneralViewer for the overview tab through
 * createPathViewer, an overridable hook called during the superclass constructor. Its return type
 * means DefaultGeneralViewer is a ListGeneralViewer.
 */
package com.xk72.charles.gui.transaction.frames;

import com.xk72.charles.gui.session.list.NodeSelector;
import com.xk72.charles.gui.transaction.general.DefaultGeneralViewer;
import com.xk72.charles.gui.transaction.general.GeneralViewerSpec;
import com.xk72.charles.gui.transaction.general.ListGeneralViewer;
import com.xk72.charles.model.Path;

public class PathViewFrame extends GeneralViewFrame {

	public PathViewFrame(NodeSelector session) {
		super(session);
	}

	@Override
	public boolean accepts(Object o) {
		return o instanceof Path;
	}

	protected ListGeneralViewer createPathViewer() {
		return new DefaultGeneralViewer();
	}

	@Override
	protected GeneralViewerSpec createViewer() {
		return createPathViewer();
	}
}
