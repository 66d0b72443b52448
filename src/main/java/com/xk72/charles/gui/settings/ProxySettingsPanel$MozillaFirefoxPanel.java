package com.xk72.charles.gui.settings;

import com.renleto.CharlesContext;
import com.renleto.SystemProxySettings;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.mozilla.MozillaProxySettings;

import java.awt.Color;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTextField;

//-----------------------------------------------------------
class ProxySettingsPanel$MozillaFirefoxPanel extends ProxySettingsPanel$AbstractIntegrationPanel {
  private final JCheckBox manualProfile = new JCheckBox("Manually choose profile path");
  final JTextField profilePath = new JTextField();
  private final JButton chooseProfilePath = new JButton("Choose\u2026");
  /**
   * The field's starting background is kept to restore it once a path checks out.
   */
  private final Color profilePathBackground;
  final ProxySettingsPanel parent;

  public ProxySettingsPanel$MozillaFirefoxPanel(ProxySettingsPanel parent) {
    super(parent, CharlesContext.getInstance().getBundle().getString("settings.proxy.mozilla.name"));

    this.parent = parent;

    setHelp(ctx.getBundle().getString("settings.proxy.mozilla.help"));

    ProxyConfiguration proxyConfiguration = ctx.getConfiguration().getProxyConfiguration();

    profilePathBackground = profilePath.getBackground();
    // A stored profile path means the user chose one by hand, so the manual option starts
    // selected.
    if (proxyConfiguration.getFirefoxProfilePath() != null) {
      manualProfile.setSelected(true);
      profilePath.setText(proxyConfiguration.getFirefoxProfilePath());
    }
    else {
      manualProfile.setSelected(false);
    }
    manualProfile.addItemListener(parent);
    chooseProfilePath.addActionListener(new ChooseProfilePathListener(this, parent));
    profilePath.getDocument().addDocumentListener(new ProfilePathDocumentListener(this, parent));

    // init runs after the fields are filled, so their listeners see a complete form.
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

    // A cleared manual option stores null, which is what selects automatic profile lookup on the
    // next load.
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
      // Turning off manual mode also clears the path, so the path field is empty whenever it is
      // disabled.
      profilePath.setText(null);
      profilePath.setEnabled(false);
      chooseProfilePath.setEnabled(false);
    }

    updateProfilePathColor();
  }
}
