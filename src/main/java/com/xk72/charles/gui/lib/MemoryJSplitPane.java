package com.xk72.charles.gui.lib;

import com.renleto.CharlesContext;

import javax.swing.JSplitPane;

/**
 * A split pane whose divider location is kept in the user interface configuration under a key.
 */
public class MemoryJSplitPane extends JSplitPane {

	public MemoryJSplitPane(int orientation, String key, int defaultLocation) {
		super(orientation);
		// Read once at construction. The default applies when nothing is saved under the key.
		setDividerLocation(CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().getIntProperty(key, defaultLocation));
		UIUtils.configureDividerSize(this);
		// Every divider move goes to the saver under the same key, so the next pane with this key
		// starts there.
		addPropertyChangeListener(DIVIDER_LOCATION_PROPERTY, new IntPropertySaver(this, key));
	}
}
