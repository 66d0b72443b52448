package com.xk72.charles.gui.menus;

import com.renleto.CharlesContext;

import javax.swing.JToggleButton;

/**
 * Check box model that shows whether the web interface is enabled in the configuration; clicks only run the
 * item's action.
 */
class RemoteControlItemModel extends JToggleButton.ToggleButtonModel {
    final CharlesContext context;
    final ProxyMenu menu;

    RemoteControlItemModel(ProxyMenu menu, CharlesContext context) {
        this.menu = menu;
        this.context = context;
    }

    @Override
    public boolean isSelected() {
        // Read on every call, so the check mark tracks the configuration without the model holding
        // any state.
        return context.getConfiguration().getRemoteControlConfiguration().isEnabled();
    }
}
