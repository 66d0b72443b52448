package com.xk72.charles.tools;

import com.renleto.CharlesContext;
import com.xk72.charles.gui.lib.SortableModel;
import com.xk72.charles.gui.lib.UpDownTablePanel;
import com.xk72.charles.tools.gui.EnabledToolSettingsPanel;
import com.xk72.util.ObjectUtils;

/**
 * Table of local mappings. The rows are clones of the configured mappings until populate hands
 * them back.
 */
class MapLocalTool$MySettingsPanel extends EnabledToolSettingsPanel<MapLocalTool$MapLocalConfiguration> {
	private final MapLocalTool$MySettingsPanel$MapLocalMappingTableModel tableModel;

	final MapLocalTool tool;
	
	public MapLocalTool$MySettingsPanel(MapLocalTool tool, String name) {
		super(name, CharlesContext.getInstance().getBundle().getString("tools.MapLocal.blurb"));
		this.tool = tool;
		
		setHelp(ctx.getBundle().getString("tools.MapLocal.help"));

		this.tableModel = new MapLocalTool$MySettingsPanel$MapLocalMappingTableModel(this);
		
		UpDownTablePanel panel = new UpDownTablePanel(
				new SortableModel(tableModel),
				new MapLocalTableCustomizer(this, tool));
		panel.setRowEditor(new MapLocalTool$MapLocalFormPanel(this));
		panel.addTo(this);
		
		// The table is registered with the mode panel pMode.
		pMode.addDependent(panel);
	}

	@Override
	protected MapLocalTool$MapLocalConfiguration getConfiguration() {
		return (MapLocalTool$MapLocalConfiguration) tool.getConfiguration();
	}

	@Override
	protected MapLocalTool$MapLocalConfiguration newConfiguration() {
		return new MapLocalTool$MapLocalConfiguration();
	}

	@Override
	protected void configurationUpdated() {
		// The tool is updated after the configuration changes.
		tool.update();
	}

	@Override
	protected void populate(MapLocalTool$MapLocalConfiguration configuration) {
		// The table's own row list becomes the configuration's mappings list.
		configuration.setMappings(tableModel.getRows());
	}
	
	@Override
	protected void importConfiguration(MapLocalTool$MapLocalConfiguration configuration) {
		// Copies are loaded so that editing rows leaves the live mappings untouched until populate
		// runs. The copies are shallow, so Location objects are shared.
		tableModel.setRows(ObjectUtils.cloneAll(configuration.getMappings()));
	}
}
