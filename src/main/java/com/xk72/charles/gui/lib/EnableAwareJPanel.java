package com.xk72.charles.gui.lib;

import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * A panel whose children are enabled and disabled with it.
 */
public class EnableAwareJPanel extends JPanel {

	public EnableAwareJPanel(LayoutManager layout) {
		super(layout);
		// Fires on changes only, so children are not touched at construction.
		addPropertyChangeListener("enabled", new EnabledStatePropagator(this));
	}
}
