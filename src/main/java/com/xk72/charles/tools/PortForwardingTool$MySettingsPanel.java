package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.SortableModel;
import com.xk72.charles.gui.lib.ValueBinding;
import com.xk72.charles.gui.settings.AbstractImportExportSettingsPanel;
import com.xk72.charles.tools.gui.ToolModePanel;
import com.xk72.util.ObjectUtils;

public class PortForwardingTool$MySettingsPanel extends AbstractImportExportSettingsPanel<PortForwardingTool$PortForwardingConfiguration> {
  final PortForwardingTool tool;
  
  private final ToolModePanel modePanel;
  private final PortForwardingTool$MySettingsPanel$PortForwardingTableModel tableModel;
  
  public PortForwardingTool$MySettingsPanel(PortForwardingTool tool, String title) {
    super(title);
    this.tool = tool;
    
    setHelp(ctx.getBundle().getString("tools.PortForwarding.help"));

    // The mode panel holds the on/off switch. getPanelConfiguration reads it back as the active
    // flag.
    modePanel = new ToolModePanel(getTitle(), 1);
    tableModel = new PortForwardingTool$MySettingsPanel$PortForwardingTableModel(this);

    ValueBinding enabledBinding = new ValueBinding(
        new SortableModel(tableModel),
        new PortForwardingTableCustomizer(this, tool)
    );
    // This panel is passed as the editor's parent component, and it also receives the editor's
    // callbacks.
    enabledBinding.setRowEditor(new PortForwardingTool$MySettingsPanel$PortForwardingFormPanel(this, this));
    
    add(FormUtils.createBlurb(ctx.getBundle().getString("tools.PortForwarding.blurb")));
    add(modePanel.getPanel());
    enabledBinding.addTo(this);
    modePanel.bindEnabled(enabledBinding);
  }
  
  @Override
  protected PortForwardingTool$PortForwardingConfiguration getConfiguration() {
    return tool.getPortForwardingConfiguration();
  }
  
  @Override
  protected PortForwardingTool$PortForwardingConfiguration newConfiguration() {
    return new PortForwardingTool$PortForwardingConfiguration();
  }

  @Override
  protected void getPanelConfiguration(PortForwardingTool$PortForwardingConfiguration configuration) {
    configuration.setActive(modePanel.isToolEnabled());
    // The table's rows replace the whole forwarding list, including the order and enabled flags.
    configuration.setPortForwardings(tableModel.getRows());
  }

  @Override
  protected void setPanelConfiguration(PortForwardingTool$PortForwardingConfiguration configuration) {
    modePanel.setToolEnabled(configuration.isActive());
    // The table receives the result of cloneAll, not the configured list itself.
    tableModel.setRows(ObjectUtils.cloneAll(configuration.getPortForwardings()));
  }

  @Override
  protected void configurationUpdated() {
    // Saving goes through tool.update(), which restarts or stops the forwarder. New settings
    // therefore take effect right away.
    tool.update();
  }
  
}
