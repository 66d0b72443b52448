package com.xk72.charles.tools;

import com.renleto.CharlesContext;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.KeyStroke;

/**
 * Tool whose rules pair a source location with a destination location. MapRemoteFilter applies
 * them.
 */
public class MapTool extends AbstractFilterTool implements LocationUsingTool {
	static final Logger LOGGER = Logger.getLogger("com.xk72.charles.tools.MapTool");

	public static final int SORT_ORDER = 10;

	public MapTool() {
		super(CharlesContext.getInstance().getBundle().getString("tools.Map.name"));
	}

	@Override
	public KeyStroke getAccelerator() {
		// The shortcut is the platform menu key plus Alt plus M.
		return KeyStroke.getKeyStroke(KeyEvent.VK_M, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | KeyEvent.ALT_DOWN_MASK); 
	}
	
	@Override
	public SettingsPanel getSettingsPanel() {
		return new MapTool$MySettingsPanel(this, getName());
	}
	
	@Override
	public boolean hasSettingsPanel() {
		return true;
	}
	
	@Override
	public Class<? extends Configuration> getConfigurationClass() {
		return MapTool$MapConfiguration.class;
	}
	
	@Override
	protected CharlesToolFilter createFilter() {
		return new MapRemoteFilter(getName());
	}

	@Override
	public void useLocation(Location location) {
		final MapTool$MapConfiguration config = (MapTool$MapConfiguration) getConfiguration();
		final List<MapTool$MapConfiguration$MapMapping> mappings = config.getMappings();
		final MapTool$MapConfiguration$MapMapping mapping = (MapTool$MapConfiguration$MapMapping) LocationMatcher.findMatch(location, mappings, false);

		// The form has no parent component here because it is opened from a location.
		final MapTool$MapFormPanel panel = new MapTool$MapFormPanel(null);
		
		if(mapping != null) {
			// The row is the matched mapping's index in the live list, which the replace callback
			// receives.
			final int row = mappings.indexOf(mapping);
			panel.editDirect(mapping, new ReplaceMappingCallback(this, mappings, row, config));
		} else {
			// No rule matches, so a new mapping is seeded with this location. The add callback
			// receives the live list.
			final MapTool$MapConfiguration$MapMapping mapping2 = new MapTool$MapConfiguration$MapMapping();
			mapping2.setSourceLocation(location);
			panel.editDirect(mapping2, new AddMappingCallback(this, mappings, config));
		}
	}

	@Override
	public boolean isUsingLocation(Location location) {
		List locations = ((MapTool$MapConfiguration) getConfiguration()).getMappings();
		return LocationMatcher.matches(location, locations);
	}
}
