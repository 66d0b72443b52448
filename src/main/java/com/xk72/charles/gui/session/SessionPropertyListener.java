/*
 * Dispatches on the changed property's name and ignores other names. New values are cast straight
 * to Boolean or Integer, so each of these properties must carry that type.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.session.list.SessionNodeList;
import com.xk72.lib.WeakOwnerListener;

import java.beans.PropertyChangeEvent;

/**
 * Applies the sequence preferences (auto scroll, filter regex and maximum
 * transactions) to the frame.
 */
class SessionPropertyListener extends WeakOwnerListener<AbstractSessionFrame> {

    SessionPropertyListener(UserInterfaceConfiguration cfg, AbstractSessionFrame ses) {
        super(cfg, ses);
    }

    @Override
    public void onOwnerChange(AbstractSessionFrame abstractSessionFrame, PropertyChangeEvent propertyChangeEvent) {
        if (propertyChangeEvent.getPropertyName().equals("autoScroll")) {
            // Stored on the frame, to be read where the sequence view scrolls.
            abstractSessionFrame.autoScrollSequence = (Boolean) propertyChangeEvent.getNewValue();
        } else if (propertyChangeEvent.getPropertyName().equals("sequence.filterRegex")) {
            abstractSessionFrame.sequenceFilterRegex = (Boolean) propertyChangeEvent.getNewValue();
            // Both the sequence and structure views are refiltered so they reflect the new regex
            // setting at once.
            abstractSessionFrame.applySequenceFilter();
            abstractSessionFrame.applyStructureFilter();
        } else if (propertyChangeEvent.getPropertyName().equals("sequence.maxTransactions")) {
            ((SessionNodeList) abstractSessionFrame.sequenceNav.getModel()).setLimit((Integer) propertyChangeEvent.getNewValue());
        }
    }
}
