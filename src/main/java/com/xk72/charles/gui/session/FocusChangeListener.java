package com.xk72.charles.gui.session;

/**
 * A change of the focused hosts refilters the sequence view when it shows focused hosts only.
 */
class FocusChangeListener implements LocationPatternListener {

    final AbstractSessionFrame frame;

    FocusChangeListener(AbstractSessionFrame frame) {
        this.frame = frame;
    }

    @Override
    public void locationPatternsChanged() {
        // With the Focused filter off, the view does not depend on focused hosts, so no refilter
        // is needed.
        if (frame.sequenceFocusFilter.isSelected()) {
            frame.applySequenceFilter();
        }
    }
}
