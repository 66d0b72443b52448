/*
 * Item listener for the sequence view's "Focused" check box that saves its state in the
 * configuration and then refilters the sequence view.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.config.UserInterfaceConfiguration;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * The sequence "Focused" check box: remembers its state and refilters the sequence view.
 */
class FocusFilterListener implements ItemListener {

    final AbstractSessionFrame frame;
    final UserInterfaceConfiguration configuration;

    FocusFilterListener(AbstractSessionFrame frame, UserInterfaceConfiguration configuration) {
        this.frame = frame;
        this.configuration = configuration;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // Only SELECTED stores true, and DESELECTED stores false.
        configuration.setSequenceFocused(e.getStateChange() == ItemEvent.SELECTED);
        // The configuration is saved first, so the refilter runs after the new state is recorded.
        frame.applySequenceFilter();
    }
}
