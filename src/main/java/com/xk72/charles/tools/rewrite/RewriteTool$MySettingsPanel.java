/*
 * Builds the Rewrite settings page. The left column holds a blurb, the tool mode panel with its
 * debug checkbox, and the sets table; the right column shows an editor for the selected set.
 * SetSelectionListener and ToolModeChangeListener swap the right panel through setRightPanel,
 * which first saves the outgoing editor back into its set. save copies the mode, the debug flag
 * and the set rows into the tool's configuration and then calls tool.update.
 */
package com.xk72.charles.tools.rewrite;

import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.ValueBinding;
import com.xk72.charles.gui.settings.SettingsException;
import com.xk72.charles.gui.settings.SettingsPanel;

import java.util.logging.Level;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

class RewriteTool$MySettingsPanel extends SettingsPanel {
  private static final long serialVersionUID = 1L;

  DebugSettingsPanel pMode;
  RewriteTool$MySettingsPanel$RewriteSetsTableModel setsTableModel;
  
  private JPanel rightPanel;
  
  final RewriteTool tool;
  
  public RewriteTool$MySettingsPanel(final RewriteTool tool, String title) {
    super(title);
    this.tool = tool;
    setHelp(ctx.getBundle().getString("tools.Rewrite.help"));
    
    // The constructor seeds the mode panel and the sets table from the current configuration, and
    // nothing is written back until save.
    RewriteConfiguration configuration = (RewriteConfiguration)tool.getConfiguration();
    
    pMode = new DebugSettingsPanel(this);
    pMode.setToolEnabled(configuration.isToolEnabled());
    pMode.setDebugging(configuration.isDebugging());
    
    setsTableModel = new RewriteTool$MySettingsPanel$RewriteSetsTableModel(this, configuration.getSets());
    final ValueBinding<RewriteSet> setsTable = new RewriteSetsTableHelper(this, setsTableModel, tool);
    setsTable.setPreferredWidth(234);
    setsTable.getTable().setTableHeader(null);
    setsTable.getTable().setRowSelectionAllowed(true);
    setsTable.getTable().setShowGrid(false);
    setsTable.getTable().getColumnModel().getColumn(0).setMaxWidth(30);
    setsTable.setSelectionMode(1);

    pMode.bindEnabled(setsTable);
    
    JPanel left = new JPanel(FormUtils.createPanelLayout());
    left.add(FormUtils.createBlurb(ctx.getBundle().getString("tools.Rewrite.blurb")));
    left.add(pMode.getPanel());
    setsTable.addTo(left);
    
    rightPanel = new JPanel(FormUtils.createPanelLayout());
    
    // Two growing columns sized 200lp and 400lp, filled by the left panel first and then the right
    // panel.
    setLayout(new MigLayout("wrap,fill,ins 0", "[200lp,fill,grow]u[400lp,fill,grow]", "[fill,grow]"));
    add(left);
    add(rightPanel);
    
    setsTable.getTable().getSelectionModel().addListSelectionListener(new SetSelectionListener(this, tool, setsTable));
    
    pMode.addChangeListener(new ToolModeChangeListener(this, tool));
  }
  
  final boolean saveRightPanel() throws SettingsException {
    // Only a RewriteSetPanel is saved; the plain placeholder panel, shown at first and when the
    // tool is disabled, just returns true.
    if(rightPanel instanceof RewriteSetPanel) {
      ((RewriteSetPanel)rightPanel).preSave();
      return ((RewriteSetPanel)rightPanel).save();
    }
    return true;
  }
  
  /**
   * validate and repaint follow the child swap so that Swing lays out and draws the new panel.
   */
  final void setRightPanel(JPanel panel) {
    try {
      saveRightPanel();
    }
    catch (SettingsException e) {
      RewriteTool.logger.log(Level.WARNING, e.toString(), e);
    }
    remove(rightPanel);
    rightPanel = panel;
    add(rightPanel);
    validate();
    repaint();
  }
  
  @Override
  public boolean preSave() throws SettingsException {
    saveRightPanel();
    return super.preSave();
  }
  
  @Override
  public boolean save() {
    try {
      // A false from the set editor stops the save before the configuration is touched.
      boolean s = saveRightPanel();
      if(!s) return false;
    }
    catch (SettingsException e) {
      // save declares no checked exception, so a SettingsException is rethrown as an unchecked
      // IllegalStateException.
      throw new IllegalStateException("Save editor should not have thrown an exception", e);
    }
    
    RewriteConfiguration configuration = (RewriteConfiguration)tool.getConfiguration();
    configuration.setToolEnabled(pMode.isToolEnabled());
    configuration.setDebugging(pMode.isDebugging());
    configuration.setSets(setsTableModel.getRows());
    tool.update();
    
    return true;
  }
}
