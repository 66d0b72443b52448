/*
 * Re-applies the frame's structure filter on every change to the observed document, whether text
 * was inserted, removed or restyled.
 */
package com.xk72.charles.gui.session;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class FilterFieldListener implements DocumentListener {

    final AbstractSessionFrame frame;

    FilterFieldListener(AbstractSessionFrame frame) {
        this.frame = frame;
    }

    /**
     * Attribute-only changes also cause a refilter even though the text is unchanged.
     */
    @Override
    public void changedUpdate(DocumentEvent documentEvent) {
        frame.applyStructureFilter();
    }

    @Override
    public void insertUpdate(DocumentEvent documentEvent) {
        frame.applyStructureFilter();
    }

    @Override
    public void removeUpdate(DocumentEvent documentEvent) {
        frame.applyStructureFilter();
    }

}
