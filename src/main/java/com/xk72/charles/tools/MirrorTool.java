package com.xk72.charles.tools;

import com.renleto.CharlesContext;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.lib.EnableAwareJPanel;
import com.xk72.charles.gui.settings.SettingsException;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.tools.gui.SelectedHostsToolSettingsPanel;
import com.xk72.charles.tools.lib.SelectedHostsToolConfiguration;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

public class MirrorTool extends AbstractFilterTool {
	static final Logger logger = Logger.getLogger("com.xk72.charles.tools.MirrorTool");
	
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
		return ((MirrorTool.MirrorConfiguration) getConfiguration()).getSavePath() != null;
	}
	
	@Override
	public SettingsPanel getSettingsPanel() {
		return new MirrorTool.MySettingsPanel(this, getName());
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
		return MirrorTool.MirrorConfiguration.class;
	}
	
	/** Returns true if no location filtering is desired, or if location is part of selection. */
	protected boolean isMirrored(Location location) {
		// This cast requires the mirror configuration to implement SelectedHostsToolConfiguration,
		// otherwise it throws ClassCastException.
		SelectedHostsToolConfiguration tc = (SelectedHostsToolConfiguration) getConfiguration();
		if(tc.isUseSelectedLocations()) {
			return LocationMatcher.matches(location, tc.getLocations().getLocationPatterns());
		} else {
			return true;
		}
	}

	static class MySettingsPanel extends SelectedHostsToolSettingsPanel<MirrorTool.MirrorConfiguration> {
		/**
		 * Assigned in afterModePanel and deliberately has no initializer. If afterModePanel runs
		 * during the superclass constructor, an initializer would reset the field afterwards.
		 */
		JTextField tfPath;
		
		final MirrorTool tool;
		
		public MySettingsPanel(MirrorTool tool, String name) {
			super(name, CharlesContext.getInstance().getBundle().getString("tools.Mirror.blurb"));
			this.tool = tool;

			setHelp(ctx.getBundle().getString("tools.Mirror.help"));		
			// init runs after tool is set. getConfiguration dereferences tool, so init must not move
			// above that assignment.
			init();
		}
		
		@Override
		protected MirrorTool.MirrorConfiguration getConfiguration() {
			return (MirrorTool.MirrorConfiguration) tool.getConfiguration();
		}

		@Override
		protected MirrorTool.MirrorConfiguration newConfiguration() {
			return new MirrorTool.MirrorConfiguration();
		}
		
		@Override
		public boolean preSave() throws SettingsException {
			// The path is only checked while the tool is enabled, so a disabled tool can save an empty
			// or missing directory.
			if(pMode.isToolEnabled()) {
				// The text is not trimmed, so whitespace passes this check and fails the existence
				// check instead.
				if(tfPath.getText() == null || tfPath.getText().length() == 0) {
					throw new SettingsException(null, "Please choose a directory to save to before enabling the Mirror tool.");
				}
				
				final File dir = new File(tfPath.getText());
				if(!dir.exists()) {
					throw new SettingsException(null, "The chosen save directory does not exist.");
				}
				
				if(!dir.isDirectory()) {
					throw new SettingsException(null, "The chosen save directory exists but is not a directory.");
				}
			}
			
			return super.preSave();
		}
		
		@Override
		protected void afterModePanel() {
			// MigLayout with three columns: label, a growing text field, then the browse button.
			final JPanel pFolders = new EnableAwareJPanel(new MigLayout("wrap,fill,ins 0", "[label][fill,grow][]"));
			pFolders.add(new JLabel("Save to:"));
			tfPath = new JTextField();
			pFolders.add(tfPath);
			JButton bBrowse = new JButton("Choose\u2026");
			bBrowse.addActionListener(new MirrorBrowseListener(this));
			pFolders.add(bBrowse);
			pMode.bindComponentEnabled(pFolders, false);
			add(pFolders);
		}

		@Override
		protected void configurationUpdated() {
			tool.update();
		}
		
		@Override
		protected void getPanelConfiguration(MirrorTool.MirrorConfiguration configuration) {
			// The superclass values are stored first, then the path. Empty text is stored as an empty
			// string, not null.
			super.getPanelConfiguration(configuration);
			configuration.setSavePath(tfPath.getText());
		}
		
		@Override
		protected void setPanelConfiguration(MirrorTool.MirrorConfiguration configuration) {
			super.setPanelConfiguration(configuration);
			// A null save path clears the field, because Swing's setText treats null as empty.
			tfPath.setText(configuration.getSavePath());
		}
	}

	/**
	 * Mirror settings: the selected hosts and the folder the responses are saved under.
	 */
	public static class MirrorConfiguration extends SelectedHostsToolConfiguration {
		private String savePath;

		public String getSavePath() {
			return savePath;
		}

		public void setSavePath(String savePath) {
			this.savePath = savePath;
		}
	}
}
