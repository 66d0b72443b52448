/*
 * Document listener that refilters the sequence view on every kind of edit to the filter field.
 */
package com.xk72.charles.gui.session;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Any edit to the sequence filter field refilters the sequence view (debounced).
 */
class SequenceFilterListener implements DocumentListener {

    final AbstractSessionFrame frame;

    SequenceFilterListener(AbstractSessionFrame frame) {
        this.frame = frame;
    }

    @Override
    public void changedUpdate(DocumentEvent documentEvent) {
        // Attribute changes do not alter the text, but they are still passed on, so every event
        // type leads to a refilter.
        frame.applySequenceFilter();
    }

    @Override
    public void insertUpdate(DocumentEvent documentEvent) {
        frame.applySequenceFilter();
    }

    @Override
    public void removeUpdate(DocumentEvent documentEvent) {
        frame.applySequenceFilter();
    }
}
