/*
 * Shows a given panel in a dialog owned by the main frame that closes on Escape, is disposed on
 * close, and is re-centred over its owner after each pack.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.lib.DialogUtils;
import com.xk72.charles.gui.lib.PackAwareJDialog;

import java.awt.Component;

public class InformationJDialog extends PackAwareJDialog {
  
  public InformationJDialog(String title, boolean modal, Component panel) {
    super(CharlesFrame.getMainFrame(), title, modal);
    getContentPane().add(panel);
    DialogUtils.bindEscapeKey(this);
    DialogUtils.disposeOnClose(this);
    setResizable(true);
    pack();
    setLocationRelativeTo(getOwner());
  }

  @Override
  protected void packed() {
    setLocationRelativeTo(getOwner());
  }

}
