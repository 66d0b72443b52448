package com.xk72.charles.tools;

import com.renleto.CharlesContext;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.lib.Switchable;
import com.xk72.charles.tools.lib.LocationUsingToolConfiguration;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;
import com.xk72.net.LocationRule;
import com.xk72.util.MemberAnnotation;
import com.xk72.util.TypeAnnotation;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.KeyStroke;

/**
 * Tool whose rules pair a source location with a destination location. MapRemoteFilter applies
 * them.
 */
public class MapTool extends AbstractFilterTool implements LocationUsingTool {
	static final Logger logger = Logger.getLogger("com.xk72.charles.tools.MapTool");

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
		return MapTool.MapConfiguration.class;
	}
	
	@Override
	protected CharlesToolFilter createFilter() {
		return new MapRemoteFilter(getName());
	}

	@Override
	public void useLocation(Location location) {
		final MapTool.MapConfiguration config = (MapTool.MapConfiguration) getConfiguration();
		final List<MapTool.MapConfiguration.MapMapping> mappings = config.getMappings();
		final MapTool.MapConfiguration.MapMapping mapping = (MapTool.MapConfiguration.MapMapping) LocationMatcher.findMatch(location, mappings, false);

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
			final MapTool.MapConfiguration.MapMapping mapping2 = new MapTool.MapConfiguration.MapMapping();
			mapping2.setSourceLocation(location);
			panel.editDirect(mapping2, new AddMappingCallback(this, mappings, config));
		}
	}

	@Override
	public boolean isUsingLocation(Location location) {
		List locations = ((MapTool.MapConfiguration) getConfiguration()).getMappings();
		return LocationMatcher.matches(location, locations);
	}

	/**
	 * XStream stores this type under the alias map.
	 */
	@XStreamAlias("map")
	public static class MapConfiguration extends AbstractEnabledToolConfiguration implements LocationUsingToolConfiguration {
		private List<MapTool.MapConfiguration.MapMapping> mappings = new ArrayList<MapTool.MapConfiguration.MapMapping>();
		
		public List<MapTool.MapConfiguration.MapMapping> getMappings() {
			// Returns the live list. Callers that edit it change the configuration.
			return mappings;
		}
		
		public void setMappings(List<MapTool.MapConfiguration.MapMapping> mappings) {
			this.mappings = mappings;
		}

		@Override
		public Collection<? extends LocationRule> getUsedLocations() {
			// All mappings are reported, enabled or not.
			return getMappings();
		}

		/**
		 * XStream alias for saved settings. New mappings start enabled, with preserveHostHeader off.
		 */
		@XStreamAlias("mapMapping")
		@MemberAnnotation
		@TypeAnnotation
		public static class MapMapping implements Switchable, LocationRule, Cloneable {
			private Location sourceLocation;
			private Location destLocation;
			private boolean preserveHostHeader = false;
			private boolean enabled = true;
			
			public MapMapping() {
				// nothing here
			}
			
			public MapMapping(Location sourceLocation, Location destLocation) {
				this.sourceLocation = sourceLocation;
				this.destLocation = destLocation;
			}

			/**
			 * Legacy constructor. The source goes through the Location constructor, while the destination
			 * is parsed as a URL with parseURL.
			 */
			@Deprecated
			public MapMapping(String source, String dest) {
				this.sourceLocation = new Location(source);
				this.destLocation = Location.parseURL(dest);
			}
			
			@Override
			public MapMapping clone() {
				// The shallow copy shares both Location objects. Cloneable is implemented, so null is
				// never returned.
				try {
					return (MapMapping) super.clone();
				} catch (CloneNotSupportedException e) {
					return null;
				}
			}

			public Location getDestLocation() {
				return destLocation;
			}
			
			public void setDestLocation(Location destLocation) {
				this.destLocation = destLocation;
			}
			
			public Location getSourceLocation() {
				return sourceLocation;
			}
			
			public void setSourceLocation(Location sourceLocation) {
				this.sourceLocation = sourceLocation;
			}
			
			public boolean isPreserveHostHeader() {
				return preserveHostHeader;
			}
			
			public void setPreserveHostHeader(boolean preserveHostHeader) {
				this.preserveHostHeader = preserveHostHeader;
			}

			@Override
			public boolean isEnabled() {
				return enabled;
			}

			@Override
			public void setEnabled(boolean enabled) {
				this.enabled = enabled;
			}
			
			@Override
			public Location getLocation() {
				// The source location is what rules match against.
				return getSourceLocation();
			}

			/**
			 * Legacy string accessors. The getters always return null, and a non-null source is turned
			 * into sourceLocation.
			 */
			@Deprecated
			public String getSource() {
				return null;
			}
			
			@Deprecated
			public void setSource(String source) {
				if(source != null) {
					sourceLocation = new Location(source);
				}
			}

			@Deprecated
			public String getDest() {
				return null;
			}
			
			@Deprecated
			public void setDest(String dest) {
				// A non-null destination is parsed as a URL. Null keeps the current destLocation.
				if(dest != null) {
					destLocation = Location.parseURL(dest);
				}
			}
		}
	}
}
