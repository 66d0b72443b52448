/*
 * Forwards content-frame property changes to the tabbed pane, reporting a frame that becomes
 * closed to frameClosed and one that becomes selected to frameSelected.
 */
package com.xk72.charles.gui.lib;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class TabPropertyListener implements PropertyChangeListener{

		TabPropertyListener(TabbedDesktopPane tabs) {
			this.tabs=tabs;
		}
		final TabbedDesktopPane tabs;
		@Override
		public void propertyChange(PropertyChangeEvent pce) {
			if (pce.getPropertyName().equals("closed")) {
				// Only true values are reported; the event source must be a ContentFrame and the
				// new value a non-null Boolean.
				if ((Boolean) pce.getNewValue())
					tabs.frameClosed((ContentFrame) pce.getSource());
			} else if (pce.getPropertyName().equals("selected")) {
				if ((Boolean) pce.getNewValue())
					tabs.frameSelected((ContentFrame) pce.getSource());
			}
		}

	}
