/*
 * Settings page for the list of hosts and domains that bypass the proxy. The list is shown as text
 * through DomainListCodec; preSave checks and tidies each entry, then save parses the text again,
 * stores it in the proxy configuration and asks the owner to rebind the proxy.
 */
package com.xk72.charles.gui.settings;

import com.renleto.CharlesContext;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.lib.DomainListCodec;

import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

//-----------------------------------------------------------
class ProxySettingsPanel$OptionsPanel extends SettingsPanel {
  private final JTextArea bypassDomains = new JTextArea(3, 20);
  final ProxySettingsPanel parent;

  public ProxySettingsPanel$OptionsPanel(ProxySettingsPanel parent) {
    super(CharlesContext.getInstance().getBundle().getString("settings.proxy.options.name"));

    this.parent = parent;

    setHelp(CharlesContext.getInstance().getBundle().getString("settings.proxy.options.help"));

    loadBypassDomains(ctx.getConfiguration().getProxyConfiguration());

    add(new JLabel("Bypass Charles for these Hosts & Domains:"));
    add(bypassDomains);
    add(FormUtils.createHelpLabel("Configures the browser or OS bypass proxy settings."));
  }
  //-----------------------------------------------------------
  private void loadBypassDomains(ProxyConfiguration config) {
    bypassDomains.setText(DomainListCodec.format(config.getBypassDomains()));
  }
  //-----------------------------------------------------------
  @Override
  public boolean preSave() throws SettingsException {
    // Validation runs first; when it throws or returns false, the superclass check is skipped.
    return validateBypassDomains() && super.preSave();
  }

  private boolean validateBypassDomains() throws SettingsException {
    boolean rc = true;

    List<String> bd = DomainListCodec.parse(bypassDomains.getText());
    // A null list from the codec is treated as nothing to check.
    if (bd != null) {
      for (int i = 0; i < bd.size(); i++) {
        String domainStr = bd.get(i);
        String origDomainStr = domainStr;
        int ix = domainStr.indexOf("://");
        if (ix != -1) {
          domainStr = domainStr.substring(ix + 3);
        }
        ix = domainStr.indexOf(':');
        if (ix != -1) {
          domainStr = domainStr.substring(0, ix);
        }
        ix = domainStr.indexOf('/');
        if (ix != -1) {
          domainStr = domainStr.substring(0, ix);
        }

        for (int j = 0; j < domainStr.length(); j++) {
          char ch = domainStr.charAt(j);
          if (!Character.isLetter(ch) &&
              !Character.isDigit(ch) &&
              (ch != '.') &&
              (ch != '*') &&
              (ch != '-')) {
            throw new SettingsException("Invalid domain value '" +
                                        origDomainStr +
                                        "'.");
          }
        }

        if (!domainStr.equals(origDomainStr)) {
          if (domainStr.length() == 0) {
            throw new SettingsException("Invalid domain value '" +
                                        origDomainStr +
                                        "'.");
          }
          else {
            bd.set(i, domainStr);
            rc = false;
          }
        }
      }
    }

    if (!rc) {
      ExtendedJOptionPane.showMessage(this,
                            "One or more of the bypass values you supplied " +
                            "included unnecessary information such as a " +
                            "protocol or port number.  Charles has " +
                            "automatically corrected these values.",
                            getTitle() +
                            " Warning",
                            JOptionPane.WARNING_MESSAGE);
      // The corrected list replaces the text and false is returned, so this pre-save check does
      // not pass with the original entries.
      bypassDomains.setText(DomainListCodec.format(bd));
      return false;
    }

    return true;
  }

  //-----------------------------------------------------------
  @Override
  public boolean save() {
    // The text is parsed again here rather than reusing the list from validation; the owner's
    // rebind result becomes this save's result.
    ctx.getConfiguration()
        .getProxyConfiguration()
        .setBypassDomains(DomainListCodec.parse(bypassDomains.getText()));
    return parent.reconfigureProxy();
  }
}
