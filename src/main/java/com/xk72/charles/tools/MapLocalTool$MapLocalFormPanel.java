package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.AbstractSettingsFormPanel;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.LocationPanel;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.settings.SettingsException;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Edits one mapping in place. setValue loads the fields, and save writes them back into that same
 * object.
 */
class MapLocalTool$MapLocalFormPanel extends AbstractSettingsFormPanel<MapLocalTool$MapLocalConfiguration$MapLocalMapping> {
	private final LocationPanel source;
	final JTextField localPath;
	private final JCheckBox caseSensitive;
	
	private MapLocalTool$MapLocalConfiguration$MapLocalMapping value;

	public MapLocalTool$MapLocalFormPanel(Component parentComponent) {
		super("Edit Mapping", parentComponent);
		
		setHelp(ctx.getBundle().getString("tools.MapLocal.editor.help"));
		
		source = new LocationPanel("Map From");
		add(source.getPanel());
		
		this.localPath = new JTextField(10);
		final JButton browse = new JButton("Choose");
		
		caseSensitive = new JCheckBox("Case-sensitive");

		JPanel p2 = new JPanel(FormUtils.createFormLayout("ins " + UIUtils.getPanelLayout()));
		p2.add(new JLabel("Local path:"));
		p2.add(localPath, "split 2");
		p2.add(browse, "growx 0, wmin button");
		p2.add(caseSensitive, "skip, span");
	
		FormUtils.setTitledBorder(p2, "Map To");
		add(p2);
		
		final String blurb = ctx.getBundle().getString("tools.MapLocal.editor.blurb");

		// The blurb panel is added only when the bundle text is non-empty.
		if(blurb != null && blurb.length() > 0) {
			final JPanel panel = new JPanel(FormUtils.createFormLayout());
			final JComponent label = FormUtils.createBlurb(blurb);
			// The trailing "!" fixes the width, so long blurb text wraps instead of widening the
			// dialog.
			panel.add(label, "width 400lp!, left");
			add(panel);
		}
		
		browse.addActionListener(new MapLocalBrowseListener(this));
	}

	@Override
	public void setValue(MapLocalTool$MapLocalConfiguration$MapLocalMapping value) {
		// The value must be non-null, because its fields are read straight away.
		this.value = value;

		source.setLocation(value.getSourceLocation());
		localPath.setText(value.getDest());
		caseSensitive.setSelected(value.isCaseSensitive());
	}
	
	@Override
	public MapLocalTool$MapLocalConfiguration$MapLocalMapping getValue() {
		return value;
	}
	
	@Override
	public boolean preSave() throws SettingsException {
		// A blank or whitespace-only path is rejected. An accepted path is stored untrimmed by
		// save.
		if(localPath.getText() == null || localPath.getText().trim().length() == 0) {
			throw new SettingsException("Local Path", "You must choose a valid local path to map to.");
		}
		
		return super.preSave();
	}
	
	@Override
	public boolean save() {
		// Source, path and case flag are written over the existing mapping, with no copy made.
		value.setSourceLocation(source.getLocation());
		value.setDest(localPath.getText());
		value.setCaseSensitive(caseSensitive.isSelected());
		return true;
	}
}
