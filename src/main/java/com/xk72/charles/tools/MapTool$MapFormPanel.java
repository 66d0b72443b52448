package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.AbstractSettingsFormPanel;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.LocationPanel;
import com.xk72.charles.gui.settings.SettingsException;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Edits one mapping in place. save writes the source, destination and host flag back into the
 * object given to setValue.
 */
class MapTool$MapFormPanel extends AbstractSettingsFormPanel<MapTool.MapConfiguration.MapMapping> {
	private final LocationPanel source;
	private final LocationPanel dest;
	private final JCheckBox preserveHostHeader;
	
	private MapTool.MapConfiguration.MapMapping value;

	public MapTool$MapFormPanel(Component parentComponent) {
		super("Edit Mapping", parentComponent);
		
		setHelp(ctx.getBundle().getString("tools.Map.editor.help"));
		
		source = new LocationPanel("Map From");
		add(source.getPanel());
		
		this.dest = new LocationPanel("Map To");
		add(dest.getPanel());
		
		// The host-header checkbox and the optional blurb share this one panel.
		final JPanel misc = new JPanel(FormUtils.createFormLayout());
		preserveHostHeader = new JCheckBox("Preserve host in header fields");
		misc.add(preserveHostHeader);
		
		final String blurb = ctx.getBundle().getString("tools.Map.editor.blurb");

		// The blurb label is added only when the bundle text is non-empty.
		if(blurb != null && blurb.length() > 0) {
			final JComponent label = FormUtils.createBlurb(blurb);
			misc.add(label, "left");
		}
		
		add(misc);
	}

	@Override
	public void setValue(MapTool.MapConfiguration.MapMapping value) {
		this.value = value;

		source.setLocation(value.getSourceLocation());
		dest.setLocation(value.getDestLocation());
		preserveHostHeader.setSelected(value.isPreserveHostHeader());
	}
	
	@Override
	public MapTool.MapConfiguration.MapMapping getValue() {
		return value;
	}
	
	@Override
	public boolean preSave() throws SettingsException {
		// Adds no checks of its own to the superclass validation.
		return super.preSave();
	}
	
	@Override
	public boolean save() {
		// Writes into the existing mapping, with no copy made.
		value.setSourceLocation(source.getLocation());
		value.setDestLocation(dest.getLocation());
		value.setPreserveHostHeader(preserveHostHeader.isSelected());
		return true;
	}
}
