/*
 * Settings page for the proxy's own HTTP and SOCKS listeners: ports, dynamic-port choices, HTTP/2,
 * transparent HTTP proxying and the ports SOCKS clients may use for HTTP. loadConfiguration fills
 * the controls from the proxy configuration and from the ports the proxy manager has bound. The
 * owner calls updateForm on each relevant box change to set enabled states and to swap port text
 * between the bound and the configured port. preSave checks that the port texts parse, and save
 * writes every control back to the configuration, then asks the owner to rebind the proxy.
 */
package com.xk72.charles.gui.settings;

import com.renleto.CharlesContext;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.gui.lib.EnableAwareJLabel;
import com.xk72.charles.gui.lib.FormUtils;

import java.util.Arrays;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

//-----------------------------------------------------------
class ProxySettingsPanel$ProxiesPanel extends SettingsPanel {
  /**
   * Package visible because the integration pages read it to decide whether SOCKS may be chosen.
   */
  final JCheckBox enableSOCKSProxy = new JCheckBox("Enable SOCKS proxy");
  private final JCheckBox dynamicHTTPPort = new JCheckBox("Use a dynamic port");
  private final JCheckBox dynamicSOCKSPort = new JCheckBox("Use a dynamic port");
  private final JCheckBox socksTransparentHTTPProxying = new JCheckBox("Enable HTTP proxying over SOCKS");
  private final JCheckBox defaultSocksTransparentHTTPProxyPorts = new JCheckBox("Include default HTTP ports (80, 443, 8080, 8443)");
  private final JCheckBox transparentProxy = new JCheckBox("Enable transparent HTTP proxying");
  private final JCheckBox supportsH2 = new JCheckBox("Support HTTP/2");
  private final JTextField httpProxyPort = new JTextField(4);
  private final JTextField socksProxyPort = new JTextField(4);
  private final JTextField socksTransparentHTTPProxyPorts = new JTextField(20);
  /**
   * True while the port field holds the configured static port rather than the bound dynamic one;
   * it stops updateForm from overwriting a port the user is typing.
   */
  private boolean initedStaticHTTPPort;
  private boolean initedStaticSOCKSPort;
  final ProxySettingsPanel parent;

  public ProxySettingsPanel$ProxiesPanel(ProxySettingsPanel parent) {
    super(CharlesContext.getInstance().getBundle().getString("settings.proxy.proxies.name"));

    this.parent = parent;

    setHelp(CharlesContext.getInstance().getBundle().getString("settings.proxy.proxies.help"));

    loadConfiguration(ctx.getConfiguration().getProxyConfiguration());

    // Toggling these boxes makes the owner refresh the enabled state of every page.
    enableSOCKSProxy.addItemListener(parent);
    socksTransparentHTTPProxying.addItemListener(parent);

    final JButton restoreDefaults = new JButton("Restore Defaults");
    final JButton httpProxyMode = new JButton("HTTP Proxy Mode");
    final JButton socksProxyMode = new JButton("SOCKS Proxy Mode");

    restoreDefaults.addActionListener(new RestoreDefaultsListener(this, parent));
    httpProxyMode.addActionListener(new HttpProxyModeListener(this, parent));
    socksProxyMode.addActionListener(new SocksEnableListener(this, parent));

    final JPanel httpPanel = new JPanel(FormUtils.createFormLayout());
    FormUtils.setTitledBorder(httpPanel, "HTTP Proxy");
    httpPanel.add(new EnableAwareJLabel("Port:", httpProxyPort), "label, grow 0, split 3");
    httpPanel.add(httpProxyPort);
    httpPanel.add(dynamicHTTPPort, "grow 0");
    httpPanel.add(supportsH2, "grow 0, split 2");
    httpPanel.add(transparentProxy, "span");
    add(httpPanel);

    final JPanel socksPanel = new JPanel(FormUtils.createFormLayout());
    FormUtils.setTitledBorder(socksPanel, "SOCKS Proxy");
    socksPanel.add(enableSOCKSProxy);
    socksPanel.add(new EnableAwareJLabel("Port:", socksProxyPort), "label, grow 0, split 3");
    socksPanel.add(socksProxyPort);
    socksPanel.add(dynamicSOCKSPort, "grow 0");
    socksPanel.add(socksTransparentHTTPProxying);
    socksPanel.add(defaultSocksTransparentHTTPProxyPorts, "gap i");
    socksPanel.add(new EnableAwareJLabel("Ports:", socksTransparentHTTPProxyPorts), "gap i, label, grow 0, split 2");
    socksPanel.add(socksTransparentHTTPProxyPorts);
    add(socksPanel);

    final JPanel buttonsPanel = new JPanel(new MigLayout("center, ins 0"));
    buttonsPanel.add(restoreDefaults, "grow 0, split 3, wmin button");
    buttonsPanel.add(httpProxyMode, "grow 0, wmin button");
    buttonsPanel.add(socksProxyMode, "grow 0, wmin button");
    add(buttonsPanel);
  }
  //-----------------------------------------------------------
  void loadConfiguration(ProxyConfiguration proxyConfig) {
    transparentProxy.setSelected(proxyConfig.isTransparentProxy());
    supportsH2.setSelected(proxyConfig.isSupportsH2());
    enableSOCKSProxy.setSelected(proxyConfig.isEnableSOCKSProxy());
    // The configured port is the static fallback, while the proxy manager gives the port now
    // bound, -1 when there is none.
    initedStaticHTTPPort = initPortField(httpProxyPort, proxyConfig.getPort(), ctx.getProxyManager().getHttpPort(), dynamicHTTPPort, proxyConfig.isDynamicHTTPPort());
    initedStaticSOCKSPort = initPortField(socksProxyPort, proxyConfig.getSOCKSPort(), ctx.getProxyManager().getSocksPort(), dynamicSOCKSPort, proxyConfig.isDynamicSOCKSPort());
    socksTransparentHTTPProxying.setSelected(proxyConfig.isEnableSOCKSTransparentHTTPProxying());
    defaultSocksTransparentHTTPProxyPorts.setSelected(proxyConfig.isDefaultSOCKSTransparentHTTPProxyPorts());
    // Single ports come first, then ranges, comma separated; e.g. ports [80, 443] and ranges
    // [8000, 8100] give '80, 443, 8000-8100', the form parsePorts reads back.
    StringBuilder buffer = new StringBuilder();
    if (proxyConfig.getSocksTransparentHTTPProxyPorts() != null) {
      for (final int port: proxyConfig.getSocksTransparentHTTPProxyPorts()) {
        if (buffer.length() > 0) {
          buffer.append(", ");
        }
        buffer.append(port);
      }
    }
    if (proxyConfig.getSocksTransparentHTTPProxyPortRanges() != null) {
      final int[] ints = proxyConfig.getSocksTransparentHTTPProxyPortRanges();
      // Ranges are stored flat as start, end pairs; index points at each end, so an unpaired last
      // value is skipped.
      for (int index = 1; index < ints.length; index += 2) {
        if (buffer.length() > 0) {
          buffer.append(", ");
        }
        buffer.append(ints[index - 1]);
        buffer.append("-");
        buffer.append(ints[index]);
      }
    }
    socksTransparentHTTPProxyPorts.setText(buffer.toString());
  }
  //-----------------------------------------------------------
  void setHttpProxyMode(ProxySettingsPanel$AbstractIntegrationPanel mozilla) {
    mozilla.useHTTPProxy.setSelected(true);
    mozilla.useSOCKSProxy.setSelected(false);
  }
  //-----------------------------------------------------------
  final void setSocksProxyMode(ProxySettingsPanel$AbstractIntegrationPanel mozilla) {
    mozilla.useHTTPProxy.setSelected(false);
    mozilla.useSOCKSProxy.setSelected(true);
  }
  //-----------------------------------------------------------
  public void updateForm() {
    // SOCKS controls follow enableSOCKSProxy, the port list controls also follow the SOCKS HTTP
    // box, and a port field is editable only while its dynamic box is clear.
    httpProxyPort.setEnabled(!dynamicHTTPPort.isSelected());
    dynamicSOCKSPort.setEnabled(enableSOCKSProxy.isSelected());
    socksProxyPort.setEnabled(enableSOCKSProxy.isSelected() && !dynamicSOCKSPort.isSelected());
    socksTransparentHTTPProxying.setEnabled(enableSOCKSProxy.isSelected());
    defaultSocksTransparentHTTPProxyPorts.setEnabled(enableSOCKSProxy.isSelected() &&
                                                     socksTransparentHTTPProxying.isSelected());
    socksTransparentHTTPProxyPorts.setEnabled(enableSOCKSProxy.isSelected() &&
                                              socksTransparentHTTPProxying.isSelected());

    ProxyConfiguration proxyConfig = ctx.getConfiguration().getProxyConfiguration();
    // The returned flags are kept so the next refresh knows whether the static port has already
    // been put in the field.
    initedStaticHTTPPort = updatePortField(httpProxyPort, proxyConfig.getPort(), ctx.getProxyManager().getHttpPort(), dynamicHTTPPort, initedStaticHTTPPort);
    initedStaticSOCKSPort = updatePortField(socksProxyPort, proxyConfig.getSOCKSPort(), ctx.getProxyManager().getSocksPort(), dynamicSOCKSPort, initedStaticSOCKSPort);
  }
  //-----------------------------------------------------------
  private boolean initPortField(JTextField portElement, int defaultPort, int port, JCheckBox dynamicElement, boolean dynamicPort) {
    dynamicElement.setSelected(dynamicPort);
    dynamicElement.addActionListener(parent);
    if (dynamicPort) {
      if (port != -1) {
        portElement.setText("" + port);
      }
      return false;
    }
    else {
      portElement.setText("" + defaultPort);
      return true;
    }
  }
  //-----------------------------------------------------------
  private boolean updatePortField(JTextField portElement, int defaultPort, int port, JCheckBox dynamicElement, boolean initedStaticPort) {
    if (dynamicElement.isSelected()) {
      if (port != -1) {
        portElement.setText("" + port);
      }
      return false;
    }
    else if (!initedStaticPort) {
      portElement.setText("" + defaultPort);
      return true;
    }
    return true;
  }
  //-----------------------------------------------------------
  @Override
  public boolean preSave() throws SettingsException {
    prefToInt("HTTP Proxy Port", httpProxyPort.getText());
    prefToInt("SOCKS Proxy Port", socksProxyPort.getText());
    // The port list is parsed here only to reject bad input early; a NumberFormatException becomes
    // a SettingsException quoting the parser's message.
    try {
      parsePorts(socksTransparentHTTPProxyPorts.getText());
    }
    catch (NumberFormatException ex) {
      throw new SettingsException("SOCKS Transparent HTTP proxying ports",
                                  "Please check the list of ports, one of them is invalid:\n" + ex.getMessage());
    }
    return true;
  }
  //-----------------------------------------------------------
  @Override
  public boolean save() {
    ProxyConfiguration proxyConfig = ctx.getConfiguration().getProxyConfiguration();
    proxyConfig.setTransparentProxy(transparentProxy.isSelected());
    proxyConfig.setSupportsH2(supportsH2.isSelected());
    proxyConfig.setEnableSOCKSProxy(enableSOCKSProxy.isSelected());
    proxyConfig.setDynamicHTTPPort(dynamicHTTPPort.isSelected());
    proxyConfig.setDynamicSOCKSPort(dynamicSOCKSPort.isSelected());
    proxyConfig.setPort(prefToIntSafe(httpProxyPort.getText()));
    proxyConfig.setSOCKSPort(prefToIntSafe(socksProxyPort.getText()));
    proxyConfig.setEnableSOCKSTransparentHTTPProxying(socksTransparentHTTPProxying.isSelected());
    proxyConfig.setDefaultSOCKSTransparentHTTPProxyPorts(defaultSocksTransparentHTTPProxyPorts.isSelected());
    // Row 0 holds the single ports and row 1 the flattened ranges.
    int[][] array = parsePorts(socksTransparentHTTPProxyPorts.getText());
    proxyConfig.setSocksTransparentHTTPProxyPorts(array[0]);
    proxyConfig.setSocksTransparentHTTPProxyPortRanges(array[1]);
    // The page's result is whether the proxy is running after the rebind.
    return parent.reconfigureProxy();
  }
  //-----------------------------------------------------------
  private int[][] parsePorts(String portsList) {
    StringTokenizer st = new StringTokenizer(portsList.replaceAll("\\s*\\-\\s*", "-"), ", \t\r\n");
    int[] cache = new int[st.countTokens()];
    int[] ranges = new int[cache.length * 2];
    int cacheIndex = 0;
    int rangeIndex = 0;
    while (st.hasMoreTokens()) {
      final String port = st.nextToken();
      final int index = port.indexOf('-');
      if (index < 0) {
        cache[cacheIndex++] = Integer.parseInt(port);
      }
      else {
        int start = Integer.parseInt(port.substring(0, index));
        int end = Integer.parseInt(port.substring(index + 1));
        ranges[rangeIndex++] = Math.min(start, end);
        ranges[rangeIndex++] = Math.max(start, end);
      }
    }
    return new int[][]{Arrays.copyOf(cache, cacheIndex), Arrays.copyOf(ranges, rangeIndex)};
  }
}
