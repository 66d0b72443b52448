/*
 * Settings page for the macOS system proxy integration: it reads its starting on/off state from
 * MacOSManager and, on save, stores the common choices and switches the system proxy on or off.
 */
package com.xk72.charles.gui.settings;

import com.renleto.CharlesContext;
import com.renleto.SystemProxySettings;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.macos.MacOSManager;

//-----------------------------------------------------------
class ProxySettingsPanel$MacOSXPanel extends ProxySettingsPanel$AbstractIntegrationPanel {
  public ProxySettingsPanel$MacOSXPanel(ProxySettingsPanel parent) {
    super(parent, CharlesContext.getInstance().getBundle().getString("settings.proxy.macosx.name"));
    // Where macOS support is unavailable the box starts unticked.
    init(ctx.getConfiguration().getProxyConfiguration().getMacOSXConfiguration(),
         MacOSManager.isMacOSAvailable() ?
         MacOSManager.getInstance().isEnabled() :
         false);
  }

  @Override
  public boolean save() {
    final ProxyConfiguration proxyConfiguration = ctx.getConfiguration().getProxyConfiguration();
    setHelp(ctx.getBundle().getString("settings.proxy.macosx.help"));
    final boolean enabled = save(proxyConfiguration.getMacOSXConfiguration());

    // Without macOS support the choices are still stored but the system proxy is left untouched;
    // save reports success either way.
    if (MacOSManager.isMacOSAvailable()) {
      if (enabled) {
        SystemProxySettings.enableMacOSProxy();
      }
      else {
        MacOSManager.getInstance().disable();
      }
    }

    return true;
  }
}
