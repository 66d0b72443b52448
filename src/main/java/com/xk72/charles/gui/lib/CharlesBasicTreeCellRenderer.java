package com.xk72.charles.gui.lib;

import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * A tree cell renderer without the default folder and leaf icons, drawing text with LCD hints.
 */
public class CharlesBasicTreeCellRenderer extends DefaultTreeCellRenderer {

	public CharlesBasicTreeCellRenderer() {
		// With null icons no icon space is left, so node text starts right at the indent.
		setLeafIcon(null);
		setOpenIcon(null);
		setClosedIcon(null);
		UIUtils.enableLcdText(this);
	}
}
