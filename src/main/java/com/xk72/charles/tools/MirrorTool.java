package com.xk72.charles.tools;

import com.renleto.CharlesContext;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.tools.lib.SelectedHostsToolConfiguration;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.util.logging.Logger;

import javax.swing.KeyStroke;

public class MirrorTool extends AbstractFilterTool {
	static final Logger LOGGER = Logger.getLogger("com.xk72.charles.tools.MirrorTool");
	
	public MirrorTool() {
		super(CharlesContext.getInstance().getBundle().getString("tools.Mirror.name"));
	}

	public static final int SORT_ORDER = 200;

	@Override
	public KeyStroke getAccelerator() {
		return KeyStroke.getKeyStroke(KeyEvent.VK_I, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | KeyEvent.ALT_DOWN_MASK); 
	}

	/**
	 * Any non-null save path counts, including an empty string.
	 */
	@Override
	public boolean isActivatable() {
		return ((MirrorTool$MirrorConfiguration) getConfiguration()).getSavePath() != null;
	}
	
	@Override
	public SettingsPanel getSettingsPanel() {
		return new MirrorTool$MySettingsPanel(this, getName());
	}
	
	@Override
	public boolean hasSettingsPanel() {
		return true;
	}

	@Override
	protected CharlesToolFilter createFilter() {
		// The filter is given the tool itself, not just its name.
		return new MirrorFilter(this);
	}

	@Override
	public Class<? extends Configuration> getConfigurationClass() {
		return MirrorTool$MirrorConfiguration.class;
	}
	
	/** Returns true if no location filtering is desired, or if location is part of selection. */
	protected boolean isLocationSelected(Location location) {
		// This cast requires the mirror configuration to implement SelectedHostsToolConfiguration,
		// otherwise it throws ClassCastException.
		SelectedHostsToolConfiguration tc = (SelectedHostsToolConfiguration) getConfiguration();
		if(tc.isUseSelectedLocations()) {
			return LocationMatcher.matches(location, tc.getLocations().getLocationPatterns());
		} else {
			return true;
		}
	}
}
