/*
 * Registers the Rewrite tool: its bundle-supplied name, menu action, keyboard shortcut, settings
 * panel, configuration class and the RewriteFilter that does the rewriting. It also gives the
 * settings UI a file chooser for XML files, and it reads and writes arrays of RewriteSet through
 * XmlUtils for import and export.
 */
package com.xk72.charles.tools.rewrite;

import com.renleto.CharlesContext;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.lib.FileChooserFactory;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.lib.CompositeFileFilter;
import com.xk72.charles.tools.AbstractFilterTool;
import com.xk72.charles.tools.CharlesToolFilter;
import com.xk72.charles.tools.lib.ToolSettingsPanelAction;
import com.xk72.util.XmlUtils;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.KeyStroke;

public class RewriteTool extends AbstractFilterTool{
  final static Logger logger = Logger.getLogger("com.xk72.charles.tools.rewrite.RewriteTool");
  
  public RewriteTool() {
    super(CharlesContext.getInstance().getBundle().getString("tools.Rewrite.name"));
  }
  
  @Override
  public Action getAction() {
    // The action is created on the first request and reused afterwards.
    if(settingsPanelAction == null) {
      settingsPanelAction = new ToolSettingsPanelAction(this, true);
    }
    return settingsPanelAction;
  }
  
  @Override
  public KeyStroke getAccelerator() {
    // The shortcut is R with the platform's menu shortcut modifier plus Alt.
    return KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.ALT_DOWN_MASK);
  }
  
  @Override
  public SettingsPanel getSettingsPanel() {
    // A new panel is built on every call, so each opening reads the configuration afresh.
    return new RewriteTool$MySettingsPanel(this, getName());
  }
  
  @Override
  public boolean hasSettingsPanel() {
    return true;
  }
  
  @Override
  public Class<? extends Configuration> getConfigurationClass() {
    return RewriteConfiguration.class;
  }
    
  @Override
  protected CharlesToolFilter createFilter() {
    return new RewriteFilter(getName());
  }
  
  final JFileChooser createFileChooser() {
    JFileChooser fileChooser = FileChooserFactory.createFileChooser();
    CompositeFileFilter filter = new CompositeFileFilter();
    filter.addExtension("xml");
    filter.setDescription("Rewrite Set XML Files");
    fileChooser.addChoosableFileFilter(filter);
    return fileChooser;
  }
  
  RewriteSet[] readSets(File file) {
    try {
      // A file holding anything other than a RewriteSet array fails this cast. Like any other read
      // error, it is logged and null is returned, so callers must check for null.
      return (RewriteSet[]) XmlUtils.readFile(file);
    }
    catch (Exception e) {
      logger.log(Level.WARNING, e.toString(), e);
    }
    return null;
  }
  
  /**
   * Returns true once written, or false after logging if writing throws.
   */
  final boolean writeSets(RewriteSet[] sets, File file) {
    try {
      XmlUtils.writeToFile(file, sets);
      return true;
    }
    catch (Exception e) {
      logger.log(Level.WARNING, e.toString(), e);
    }
    return false;
  }
}
