/*
 * Settings page for the Windows system proxy integration: it starts from the current on/off state
 * in Win32ProxySettings and, on save, stores the common choices, then turns the Windows proxy on
 * or off to match the box, reporting success either way.
 */
package com.xk72.charles.gui.settings;

import com.renleto.CharlesContext;
import com.renleto.SystemProxySettings;
import com.xk72.charles.win32.Win32ProxySettings;

//-----------------------------------------------------------
class ProxySettingsPanel$WindowsPanel extends ProxySettingsPanel$AbstractIntegrationPanel {
  final ProxySettingsPanel parent;

  public ProxySettingsPanel$WindowsPanel(ProxySettingsPanel parent) {
    super(parent, CharlesContext.getInstance().getBundle().getString("settings.proxy.windows.name"));

    this.parent = parent;

    setHelp(ctx.getBundle().getString("settings.proxy.windows.help"));
    init(ctx.getConfiguration().getProxyConfiguration().getWindowsConfiguration(), Win32ProxySettings.isEnabled());
  }

  @Override
  public boolean save() {
    boolean enabled = save(ctx.getConfiguration().getProxyConfiguration().getWindowsConfiguration());

    if (enabled) {
      SystemProxySettings.enableWindowsProxy();
    }
    else {
      Win32ProxySettings.disable();
    }

    return true;
  }
}
