package com.xk72.charles.gui.settings;

import com.renleto.CharlesContext;
import com.renleto.SystemProxySettings;
import com.xk72.charles.macos.MacOSManager;
import com.xk72.charles.mozilla.MozillaProxySettings;
import com.xk72.charles.win32.Win32ProxySettings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Groups the proxy settings tabs and acts as the shared item and action listener, so any toggle in
 * one tab refreshes the enabled state of every tab.
 */
public class ProxySettingsPanel implements ActionListener, ItemListener {
  // --- INSTANCE VARIABLES -----------------------------------

  //display elements

  final ProxySettingsPanel$ProxiesPanel proxiesPanel = new ProxySettingsPanel$ProxiesPanel(this);
  /**
   * Unlike the other panels this one holds no per-field enabled state, so it is never refreshed in
   * refreshPanels.
   */
  private final ProxySettingsPanel$OptionsPanel optionsPanel = new ProxySettingsPanel$OptionsPanel(this);
  final ProxySettingsPanel$WindowsPanel windowsPanel = new ProxySettingsPanel$WindowsPanel(this);
  final ProxySettingsPanel$MacOSXPanel macOSXPanel = new ProxySettingsPanel$MacOSXPanel(this);
  final ProxySettingsPanel$MozillaFirefoxPanel mozillaFirefoxPanel = new ProxySettingsPanel$MozillaFirefoxPanel(this);

  // --- CONSTRUCTORS -----------------------------------------

  public ProxySettingsPanel() {
    super();
    // Runs after all field initialisers have built the panels, so the first refresh sees every
    // sub-panel.
    refreshPanels();
  }

  // --- METHODS ----------------------------------------------

  public SettingsPanel[] getPanels() {
    // The proxies and options tabs are always shown; platform tabs appear only where their
    // integration is usable.
    List<SettingsPanel> list = new ArrayList<SettingsPanel>();
    list.add(proxiesPanel);
    list.add(optionsPanel);
    if (Win32ProxySettings.isAvailable()) {
      list.add(windowsPanel);
    }
    if (MacOSManager.isMacOSAvailable()) {
      list.add(macOSXPanel);
    }
    if (MozillaProxySettings.hasInstalledProfiles()) {
      list.add(mozillaFirefoxPanel);
    }

    return list.toArray(new SettingsPanel[list.size()]);
  }

  //-----------------------------------------------------------
  private void refreshPanels() {
    // The proxies panel goes first because the integration panels read its SOCKS checkbox when
    // deciding what to enable.
    proxiesPanel.updateForm();
    windowsPanel.updateForm();
    macOSXPanel.updateForm();
    mozillaFirefoxPanel.updateForm();
  }
  //-----------------------------------------------------------
  @Override
  public void itemStateChanged(ItemEvent ie) {
    refreshPanels();
  }
  //-----------------------------------------------------------
  @Override
  public void actionPerformed(ActionEvent ae) {
    refreshPanels();
  }
  //-----------------------------------------------------------
  protected boolean reconfigureProxy() {
    // Returns whether the proxy manager is running; integrations are re-applied only then, and
    // only if at least one listener has a port.
    boolean isRunning = CharlesContext.getInstance().getProxyManager().isRunning();
    if (isRunning) {
      int httpPort = CharlesContext.getInstance().getProxyManager().getHttpPort();
      int socksPort = CharlesContext.getInstance().getProxyManager().getSocksPort();
      // A port of -1 means that listener is not bound, so with both at -1 there is nothing to
      // point the system settings at.
      if (httpPort != -1 || socksPort != -1) {
        SystemProxySettings.enableWindowsProxy();
        SystemProxySettings.enableMacOSProxy();
        SystemProxySettings.enableMozillaProxy(false);
      }
    }
    return isRunning;
  }
}
