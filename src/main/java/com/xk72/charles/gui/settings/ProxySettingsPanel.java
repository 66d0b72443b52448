/*
 * Owner of the proxy settings pages: it builds the proxies and options pages and the Windows,
 * macOS and Firefox integration pages, and listens to their boxes. Any item or action event
 * refreshes the enabled state of every page, since the integration pages depend on the SOCKS box
 * of the proxies page. getPanels picks which pages appear on this platform. reconfigureProxy is
 * the shared step after a save: it rebinds the proxy and points the active integrations at its
 * ports.
 */
package com.xk72.charles.gui.settings;

import com.renleto.CharlesContext;
import com.renleto.SystemProxySettings;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.macos.MacOSManager;
import com.xk72.charles.mozilla.MozillaProxySettings;
import com.xk72.charles.win32.Win32ProxySettings;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTextField;

public class ProxySettingsPanel implements ActionListener, ItemListener {
  // --- INSTANCE VARIABLES -----------------------------------

  //display elements

  final ProxySettingsPanel$ProxiesPanel proxiesPanel = new ProxySettingsPanel$ProxiesPanel(this);
  /**
   * Each page constructor registers this owner as a listener only after setting its starting
   * values, so no refresh reaches a page field that is still null.
   */
  private final ProxySettingsPanel$OptionsPanel optionsPanel = new ProxySettingsPanel$OptionsPanel(this);
  final ProxySettingsPanel$WindowsPanel windowsPanel = new ProxySettingsPanel$WindowsPanel(this);
  final ProxySettingsPanel$MacOSXPanel macOSXPanel = new ProxySettingsPanel$MacOSXPanel(this);
  final ProxySettingsPanel.MozillaFirefoxPanel mozillaFirefoxPanel = new ProxySettingsPanel.MozillaFirefoxPanel(this);

  // --- CONSTRUCTORS -----------------------------------------

  public ProxySettingsPanel() {
    super();
    // Runs after every page field is assigned, so the first refresh sees all pages.
    refreshPanels();
  }

  // --- METHODS ----------------------------------------------

  public SettingsPanel[] getPanels() {
    // Proxies and options are always listed; each integration page is added only where its
    // platform or installed profiles are found. Pages left out are still built and refreshed.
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
    // All four pages with enable rules are refreshed, including any that getPanels leaves out.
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
    // Clicks on the dynamic port boxes and the profile chooser arrive here, and box changes arrive
    // at itemStateChanged; both just refresh.
    refreshPanels();
  }
  //-----------------------------------------------------------
  protected boolean reconfigureProxy() {
    // Rebinds the proxy with the saved settings and returns whether it runs; integrations are
    // re-applied only then, and only if at least one listener has a port.
    boolean isRunning = CharlesContext.getInstance().getProxyManager().applyProxyConfiguration();
    if (isRunning) {
      int httpPort = CharlesContext.getInstance().getProxyManager().getHttpPort();
      int socksPort = CharlesContext.getInstance().getProxyManager().getSocksPort();
      if (httpPort != -1 || socksPort != -1) {
        // Only the system proxies that are switched on are pointed at the new ports.
        if (windowsPanel.proxyEnabled.isSelected())
          SystemProxySettings.enableWindowsProxy();
        if (macOSXPanel.proxyEnabled.isSelected())
          SystemProxySettings.enableMacOSProxy();
        if (mozillaFirefoxPanel.proxyEnabled.isSelected())
          SystemProxySettings.enableMozillaProxy(false);
      }
    }
    return isRunning;
  }

    /**
     * Firefox integration page: besides the common boxes it lets the user pick a profile folder,
     * which is stored only while the manual box is ticked and is shown red when it holds no
     * profiles.
     */
    static class MozillaFirefoxPanel extends ProxySettingsPanel$AbstractIntegrationPanel {
      private final JCheckBox manualProfile = new JCheckBox("Manually choose profile path");
      final JTextField profilePath = new JTextField();
      private final JButton chooseProfilePath = new JButton("Choose\u2026");
      /**
       * Background captured before any red is applied, used to restore the field.
       */
      private final Color profilePathBackground;
      final ProxySettingsPanel parent;

      public MozillaFirefoxPanel(ProxySettingsPanel parent) {
        super(parent, CharlesContext.getInstance().getBundle().getString("settings.proxy.mozilla.name"));

        this.parent = parent;

        setHelp(ctx.getBundle().getString("settings.proxy.mozilla.help"));

        ProxyConfiguration proxyConfiguration = ctx.getConfiguration().getProxyConfiguration();

        profilePathBackground = profilePath.getBackground();
        if (proxyConfiguration.getFirefoxProfilePath() != null) {
          manualProfile.setSelected(true);
          profilePath.setText(proxyConfiguration.getFirefoxProfilePath());
        }
        else {
          manualProfile.setSelected(false);
        }
        // Listeners are attached after the stored path is shown, so loading it sends no refresh to
        // the owner during construction.
        manualProfile.addItemListener(parent);
        chooseProfilePath.addActionListener(new ChooseProfilePathListener(this, parent));
        profilePath.getDocument().addDocumentListener(new ProfilePathDocumentListener(this, parent));

        init(proxyConfiguration.getMozillaFirefoxConfiguration(),
             MozillaProxySettings.isEnabled());

        add(manualProfile, "gapy u");
        add(profilePath, "split 2");
        add(chooseProfilePath, "grow 0");
      }

      @Override
      public boolean save() {
        ProxyConfiguration proxyConfiguration = ctx.getConfiguration().getProxyConfiguration();

        boolean enabled = save(proxyConfiguration.getMozillaFirefoxConfiguration());

        // A null path is stored when the manual box is clear, which leaves a typed path out of the
        // configuration.
        if (!manualProfile.isSelected()) {
          proxyConfiguration.setFirefoxProfilePath(null);
        }
        else {
          proxyConfiguration.setFirefoxProfilePath(profilePath.getText());
        }

        if (enabled) {
          SystemProxySettings.enableMozillaProxy(false);
        }
        else {
          MozillaProxySettings.disable();
        }

        return true;
      }

      //-----------------------------------------------------------
      final void updateProfilePathColor() {
        // Red marks a manual path in which MozillaProxySettings finds no profiles; with manual off
        // the normal background returns.
        if (manualProfile.isSelected()) {
          if (profilePath.getText() != null) {
            if (MozillaProxySettings.containsProfiles(
                new File(profilePath.getText()))) {
              profilePath.setBackground(profilePathBackground);
            }
            else {
              profilePath.setBackground(Color.red);
            }
          }
          else {
            profilePath.setBackground(Color.red);
          }
        }
        else {
          profilePath.setBackground(profilePathBackground);
        }
      }
      //-----------------------------------------------------------
      @Override
      public void updateForm() {
        super.updateForm();
        if (manualProfile.isSelected()) {
          profilePath.setEnabled(true);
          chooseProfilePath.setEnabled(true);
        }
        else {
          // Clearing the manual box also empties the path, so a typed path is lost on the next
          // refresh.
          profilePath.setText(null);
          profilePath.setEnabled(false);
          chooseProfilePath.setEnabled(false);
        }

        // The colour is set last, once the path and enabled state are settled.
        updateProfilePathColor();
      }
    }
}
