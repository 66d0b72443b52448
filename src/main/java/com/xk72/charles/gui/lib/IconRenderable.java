package com.xk72.charles.gui.lib;

import javax.swing.JComponent;

/**
 * A tree node that chooses its own icon when a CharlesTreeCellRenderer paints it.
 */
public interface IconRenderable {

	/**
	 * Called with the component the renderer is about to paint.
	 */
	public void renderIcon(CharlesTreeCellRenderer renderer, JComponent component);
}
