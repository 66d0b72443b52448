/*
 * Builds a form panel for editing a location's protocol, host, port, path and query, and converts
 * between it and a Location. The mode chosen at construction decides which optional fields exist;
 * fields not shown stay null, and setLocation and getLocation skip them. Subclasses hook in
 * through configurePanel before any rows are added and addExtraComponents after the standard rows.
 * The host field's focus listener splits a full URL typed into it across the other fields.
 */
package com.xk72.charles.gui.lib;

import com.xk72.net.Location;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class LocationPanel {

  private final JPanel panel;
  JComboBox<String> protocolBox;
  JTextField hostField, portField, pathField, queryField;

  public LocationPanel() {
    // Builds the panel with no titled border.
    this(null);
  }

  public LocationPanel(String constraints) {
    this(constraints, LocationsTableHelper.DEFAULT_MODE);
  }

  public LocationPanel(String constraints, LocationsTableHelper.Mode mode) {
    boolean protocol = mode.isShowProtocol();
    boolean port = mode.isShowPort();
    boolean path = mode.isShowPath();

    panel = new JPanel(FormUtils.createFormLayout("ins " + UIUtils.getPanelLayout()));
    configurePanel(panel);

    if (protocol) {
      protocolBox = new JComboBox<>();
    }

    hostField = new JTextField(20);

    if (port) {
      portField = new JTextField(6);
    }

    if (path) {
      pathField = new JTextField(20);
      queryField = new JTextField(20);
    }

    if (protocol) {
      protocolBox.setEditable(true);
      // A null first item lets the protocol be left unset; the box is editable so other protocols
      // can be typed.
      protocolBox.addItem(null);
      protocolBox.addItem("http");
      protocolBox.addItem("https");

      panel.add(new JLabel("Protocol:"), "label");
      panel.add(protocolBox, "grow 0");
    }

    panel.add(new JLabel("Host:"), "label");
    panel.add(hostField);

    if (port) {
      panel.add(new JLabel("Port:"), "label");
      panel.add(portField, "grow 0");
    }

    if (path) {
      panel.add(new JLabel("Path:"), "label");
      panel.add(pathField);

      panel.add(new JLabel("Query:"), "label");
      panel.add(queryField);
    }

    addExtraComponents(panel);

    // constraints is passed to FormUtils.setTitledBorder; null skips the border.
    if (constraints != null) {
      FormUtils.setTitledBorder(panel, constraints);
    }

    // The listener gets the same flags, so it never writes to fields that were not created.
    hostField.addFocusListener(new LocationFocusListener(this, protocol, port, path));
  }

  protected void configurePanel(JPanel panel) {
    // extending classes can override this method
  }

  protected void addExtraComponents(JPanel panel) {
    // extending classes can override this method
  }

  public JPanel getPanel() {
    return panel;
  }

  public void setLocation(Location location) {
    // A null location is replaced by a new default Location before the fields are filled.
    if (location == null) {
      location = new Location();
    }
    if (protocolBox != null) {
      protocolBox.setSelectedItem(location.getProtocol());
    }
    hostField.setText(location.getHost());
    if (portField != null) {
      portField.setText(location.getPort());
    }
    if (pathField != null) {
      pathField.setText(location.getPath());
    }
    if (queryField != null) {
      queryField.setText(location.getQuery());
    }
  }

  public Location getLocation() {
    // Each empty text field becomes null; the protocol is whatever the editable box holds, which
    // may be typed text or the null first item.
    return new Location(
        protocolBox != null ? (String) protocolBox.getSelectedItem() : null,
        hostField.getText().length() > 0 ? hostField.getText() : null,
        portField != null && portField.getText().length() > 0 ? portField.getText() : null,
        pathField != null && pathField.getText().length() > 0 ? pathField.getText() : null,
        queryField != null && queryField.getText().length() > 0 ? queryField.getText() : null
    );
  }
}
