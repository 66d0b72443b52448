/*
 * Switches throttling on the proxy manager from a toggle: selection turns throttling on and any
 * other state change turns it off.
 */
package com.xk72.charles.gui;

import com.renleto.ProxyManager;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ToolActivationListener implements ItemListener {
    final ProxyManager tool;
    final ToolBarFactory toolBar;

    ToolActivationListener(ToolBarFactory toolBar, ProxyManager proxymanager) {
        this.toolBar = toolBar;
        tool = proxymanager;
    }

    public void itemStateChanged(ItemEvent itemevent) {
        if (itemevent.getStateChange() == 1) {
            // The check keeps throttling that is already active from being set again.
            if (!tool.isThrottling()) {
                tool.setThrottling(true);
            }
        } else {
            tool.setThrottling(false);
        }
    }
}
