package com.xk72.charles.gui.lib;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.plaf.UIResource;

// Work out whether components are opaque from the background colour.
class OpaqueComponentFixer implements ContainerListener {
	
	/**
	 * Only containers were registered with this listener, so only they need it removed; removal
	 * does not undo the opacity already applied.
	 */
	public void componentRemoved(ContainerEvent e) {
		Component child = e.getChild();
		if(child instanceof Container)
			((Container)child).removeContainerListener(this);
	}
	
	public void componentAdded(ContainerEvent e) {
		applyOpaque(e.getChild());
	}

	private void applyOpaque(Component ch) {
		if((ch instanceof JPanel) || (ch instanceof JSplitPane) || (ch instanceof JTabbedPane)) {
			JComponent pan = (JComponent)ch;
			Boolean saved = (Boolean)pan.getClientProperty("Charles.opaque");
			Color bg = ch.getBackground();
			// Only panels without an explicitly set background colour are changed
			if(bg == null || (bg instanceof UIResource)) {
				// A saved "Charles.opaque" client property wins; without it the panel becomes
				// transparent so its parent shows through.
				if(saved != null)
					pan.setOpaque(saved.booleanValue());
				else
					pan.setOpaque(false);
			}
			// Check children as well.
			Container cont = (Container)ch; 
			// Make sure that new children get the same treatment.
			cont.addContainerListener(this);
			// Recursion stops at any child that is not a panel, split pane or tabbed pane, so
			// their descendants are left alone.
			Component[] children = cont.getComponents();
			for(Component child : children)
				applyOpaque(child);
		}
	}
	
}
