/*
 * When the host field loses focus, parses its text as a URL and spreads the parts into the owning
 * panel's fields, writing only the protocol, port and path/query fields its flags enable. Text
 * that does not parse is left as typed.
 */
package com.xk72.charles.gui.lib;

import com.xk72.charles.lib.UrlUtil;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.net.MalformedURLException;
import java.net.URL;

class LocationFocusListener implements FocusListener {

  final boolean showProtocol;
  final boolean showPort;
  final boolean showPath;

  final LocationPanel owner;

  LocationFocusListener(LocationPanel ui, boolean showProtocol, boolean showPort, boolean showPath) {
    this.owner = ui;
    this.showProtocol = showProtocol;
    this.showPort = showPort;
    this.showPath = showPath;
  }

  @Override
  public void focusGained(FocusEvent e) {
    // do nothing
  }

  @Override
  public void focusLost(FocusEvent e) {
    String address = owner.hostField.getText();
    try {
      URL url = UrlUtil.toURL(address);

      if (showProtocol) {
        owner.protocolBox.setSelectedItem(url.getProtocol());
      }
      // The host field is overwritten with just the host, so a full URL typed there shrinks to its
      // host part.
      owner.hostField.setText(url.getHost());
      if (showPort) {
        owner.portField.setText(url.getPort() != -1 ? "" + url.getPort(): null);
      }
      if (showPath) {
        owner.pathField.setText(url.getPath());
        owner.queryField.setText(url.getQuery());
      }
    } catch (MalformedURLException ex) {
      // ignore
    }
  }
}
