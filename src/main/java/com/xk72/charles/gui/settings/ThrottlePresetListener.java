/*
 * Applies a chosen throttle preset through the controller, then refreshes the controller on every
 * item event.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ThrottlingConfiguration.ThrottlePreset;
import com.xk72.charles.config.ThrottlingConfiguration.ThrottleSetting;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ThrottlePresetListener implements ItemListener {
    final ThrottleSettingsPanel panel;
    final ThrottleSettingsController controller;

    ThrottlePresetListener(ThrottleSettingsController controller, ThrottleSettingsPanel panel) {
        this.controller = controller;
        this.panel = panel;
    }

    public void itemStateChanged(final ItemEvent e) {
        // Only selection events are acted on, and none while controller.updating is true; items
        // that are not a ThrottlePreset are passed over.
        if (e.getStateChange() == ItemEvent.SELECTED && !controller.updating) {
            final Object item = e.getItem();
            if (item instanceof ThrottlePreset)
                controller.applySetting((ThrottleSetting)item);
        }

        // refresh runs for every event, including deselections and the events skipped above.
        controller.refresh();
    }
}
