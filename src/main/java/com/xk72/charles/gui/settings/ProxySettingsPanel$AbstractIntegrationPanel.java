/*
 * Base for the settings pages that point an outside proxy integration at this proxy. Each page has
 * an on/off box and HTTP, SOCKS and on-launch boxes, copies them from one integration
 * configuration and back, and hands the on/off state to its subclass's save. The owning
 * ProxySettingsPanel listens to the on/off box and calls updateForm on each change, and whether
 * SOCKS can be chosen depends on that owner's proxies page.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ProxyConfiguration;

import javax.swing.JCheckBox;

//-----------------------------------------------------------
abstract class ProxySettingsPanel$AbstractIntegrationPanel extends SettingsPanel {
  protected JCheckBox proxyEnabled;
  protected JCheckBox useHTTPProxy;
  protected JCheckBox useSOCKSProxy;
  protected JCheckBox enableProxyAtStartup;
  final ProxySettingsPanel parent;
  //-----------------------------------------------------------
  public ProxySettingsPanel$AbstractIntegrationPanel(ProxySettingsPanel parent, String name) {
    super(name);

    this.parent = parent;

    proxyEnabled = new JCheckBox("Enable " + name + " proxy");
    useHTTPProxy = new JCheckBox("Use HTTP proxy");
    useSOCKSProxy = new JCheckBox("Use SOCKS proxy");
    enableProxyAtStartup = new JCheckBox("Enable " + name + " proxy on launch");
  }
  //-----------------------------------------------------------
  protected void init(ProxyConfiguration.IntegrationConfiguration config, boolean selected) {
    // Initial values are set before the owner is registered as listener, so no item event reaches
    // it while the owner is still building its pages.
    configure(config, selected);

    proxyEnabled.addItemListener(parent);

    add(proxyEnabled);
    add(useHTTPProxy, "gap i");
    add(useSOCKSProxy, "gap i");
    add(enableProxyAtStartup);
  }
  //-----------------------------------------------------------
  protected void configure(ProxyConfiguration.IntegrationConfiguration config, boolean selected) {
    proxyEnabled.setSelected(selected);
    useHTTPProxy.setSelected(config.isUseHTTP());
    useSOCKSProxy.setSelected(config.isUseSOCKS());
    enableProxyAtStartup.setSelected(config.isEnableAtStartup());
  }
  //-----------------------------------------------------------
  protected boolean save(ProxyConfiguration.IntegrationConfiguration config) {
    config.setUseHTTP(useHTTPProxy.isSelected());
    config.setUseSOCKS(useSOCKSProxy.isSelected());
    // SOCKS is kept only while the SOCKS listener is enabled; otherwise HTTP is stored instead,
    // e.g. SOCKS ticked with SOCKS disabled saves useSOCKS false and useHTTP true.
    if (!parent.proxiesPanel.enableSOCKSProxy.isSelected() && config.isUseSOCKS()) {
      config.setUseSOCKS(false);
      config.setUseHTTP(true);
    }
    config.setEnableAtStartup(enableProxyAtStartup.isSelected());
    // The on/off state is returned, not stored; the subclass turns the integration on or off from
    // it.
    return proxyEnabled.isSelected();
  }
  //-----------------------------------------------------------
  public void updateForm() {
    useHTTPProxy.setEnabled(proxyEnabled.isSelected());
    useSOCKSProxy.setEnabled(proxyEnabled.isSelected() &&
                             parent.proxiesPanel.enableSOCKSProxy.isSelected());
  }
}
