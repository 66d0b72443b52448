package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.AbstractSettingsFormPanel;
import com.xk72.charles.gui.lib.EnableAwareJLabel;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.settings.SettingsException;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Edits a single forwarding. setValue keeps the object it is given, and save() writes the form
 * fields straight back into that object.
 */
class PortForwardingTool$MySettingsPanel$PortForwardingFormPanel extends AbstractSettingsFormPanel<PortForwardingTool$PortForwardingConfiguration$PortForwarding> {
  private final JComboBox<String> type = new JComboBox<String>();
  private final JTextField sourcePort, endPort;
  private final JTextField destHost, destPort;
  final JTextField sourceAddress;
  final JCheckBox sourceAddressEnabled;
  
  final PortForwardingTool$MySettingsPanel settingsPanel;
  private PortForwardingTool$PortForwardingConfiguration$PortForwarding portForwarding;
  
  public PortForwardingTool$MySettingsPanel$PortForwardingFormPanel(PortForwardingTool$MySettingsPanel settingsPanel, Component parent) {
    super("Edit Port Forwarding", parent);
    this.settingsPanel = settingsPanel;

    type.addItem(PortForwardingTool$PortForwardingConfiguration$PortForwarding.TCP);
    type.addItem(PortForwardingTool$PortForwardingConfiguration$PortForwarding.UDP);

    sourcePort = new JTextField(6);
    endPort = new JTextField(6);
    destPort = new JTextField(6);
    destHost = new JTextField(20);
    
    sourceAddressEnabled = new JCheckBox("Listen on a specific address:");
    sourceAddress = new JTextField(20);
    // The field starts disabled. setValue ticks the checkbox whenever an address is stored.
    sourceAddress.setEnabled(false);  // disabled by default
    
    sourceAddressEnabled.addItemListener(
        new SourceAddressToggleListener(this, settingsPanel)
    );

    
    JPanel contents = new JPanel(FormUtils.createFormLayout());
    contents.add(new JLabel("Protocol:"));
    contents.add(type, "grow 0");

    contents.add(new JLabel("Start port:"));
    contents.add(sourcePort, "split 3");
    contents.add(new JLabel("End port:"), "label");
    contents.add(endPort);
    contents.add(new JLabel("Remote host:"));
    contents.add(destHost);
    contents.add(new JLabel("Remote port:"));
    contents.add(destPort, "grow 0");

    contents.add(sourceAddressEnabled, "skip");
    contents.add(new EnableAwareJLabel("Local address:", sourceAddress), "gapx indent");
    contents.add(sourceAddress);
    
    add(contents);
    
    setHelp(
        ctx.getBundle()
          .getString("tools.PortForwarding.editor.help")
    );
  }
  
  @Override
  public void setValue(PortForwardingTool$PortForwardingConfiguration$PortForwarding portForwarding) {
    this.portForwarding = portForwarding;
    
    type.setSelectedItem(portForwarding.getType());
    // A null port is shown as an empty field.
    sourcePort.setText((portForwarding.getSourcePort() != null) ? portForwarding.getSourcePort().toString() : null);
    endPort.setText((portForwarding.getEndPort() != null) ? portForwarding.getEndPort().toString() : null);
    destHost.setText(portForwarding.getDestHost());
    destPort.setText((portForwarding.getDestPort() != null) ? portForwarding.getDestPort().toString() : null);

    sourceAddress.setText(portForwarding.getSourceAddress());
    // The checkbox reflects whether an address is stored, so an entry with no address opens
    // unticked.
    sourceAddressEnabled.setSelected(portForwarding.getSourceAddress() != null);
  }

  @Override
  public PortForwardingTool$PortForwardingConfiguration$PortForwarding getValue() {
    return portForwarding;
  }
  
  @Override
  public boolean preSave() throws SettingsException {
    // save() calls Integer.valueOf without catching, so every port must parse here first. Only
    // parsing is checked: "0" or "99999" passes, and an empty start port fails.
    try {
      Integer.parseInt(sourcePort.getText());
    } catch (Exception ex) {
      throw new SettingsException("Start Port", ex.getMessage());
    }

    // The end port is optional. An empty field skips the check, and save() stores null for it.
    if (endPort.getText().length() > 0) {
      try {
        Integer.parseInt(endPort.getText());
      } catch (Exception ex) {
        throw new SettingsException("End Port", ex.getMessage());
      }
    }

    // The remote host is only checked for being non-empty. It is not resolved or validated here.
    if (destHost.getText().length() == 0) {
      throw new SettingsException("Remote Host", "A remote host is required");
    }

    try {
      Integer.parseInt(destPort.getText());
    } catch (Exception ex) {
      throw new SettingsException("Remote Port", ex.getMessage());
    }

    return super.preSave();
  }

  @Override
  public boolean save() {
    portForwarding.setType((String)type.getSelectedItem());
    portForwarding.setSourcePort(Integer.valueOf(sourcePort.getText()));
    
    if (endPort.getText().length() > 0) {
      portForwarding.setEndPort(Integer.valueOf(endPort.getText()));
    } else {
      portForwarding.setEndPort(null);
    }

    portForwarding.setDestHost(destHost.getText());
    portForwarding.setDestPort(Integer.valueOf(destPort.getText()));

    // An unticked box or an empty address both store null. Text typed while the box is unticked is
    // discarded.
    String sa = sourceAddressEnabled.isSelected() ? sourceAddress.getText() : null;
    if (sa != null && sa.length() > 0) {
      portForwarding.setSourceAddress(sa);
    } else {
      portForwarding.setSourceAddress(null);
    }
    
    return true;
  }
}
