package com.xk72.charles.gui.menus;

import com.renleto.CharlesContext;

import javax.swing.JToggleButton;

/**
 * Check box model that shows whether the external DNS resolver is enabled in the configuration; clicks only run the
 * item's action.
 */
class ExternalDnsItemModel extends JToggleButton.ToggleButtonModel {
    final CharlesContext context;
    final ProxyMenu menu;

    ExternalDnsItemModel(ProxyMenu menu, CharlesContext context) {
        this.menu = menu;
        this.context = context;
    }

    @Override
    public boolean isSelected() {
        return context.getConfiguration().getExternalDNSResolverConfiguration().isEnabled();
    }
}
