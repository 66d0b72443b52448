/*
 * Sets the proxy manager's throttling flag to the negation of its current value on each click. The
 * label is updated by the separately registered ThrottlingPropertyListener.
 */
package com.xk72.charles.gui.menus;

import com.renleto.CharlesContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ThrottlingToggleListener implements ActionListener {

    final CharlesContext context;
    final ProxyMenu menu;

    ThrottlingToggleListener(ProxyMenu proxyMenu, CharlesContext charlesContext) {
        this.menu = proxyMenu;
        this.context = charlesContext;
    }

    public void actionPerformed(ActionEvent e) {
        context.getProxyManager().setThrottling(!context.getProxyManager().isThrottling());
    }
}
