/*
 * Reacts to selection changes in the breakpoints frame's navigator: exactly one selected hit is
 * shown for editing, and zero or several clear the editor. When the selection is null while hits
 * are still pending in the builder, the first pending hit is selected so one stays in view.
 */
package com.xk72.charles.tools.breakpoints;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class BreakpointsFrameSelectionListener implements ChangeListener {
    final BreakpointsFrame frame;

    BreakpointsFrameSelectionListener(BreakpointsFrame frame) {
        this.frame = frame;
    }

    public void stateChanged(ChangeEvent e) {
        final BreakpointHit[] nodes = frame.sequenceNav.getSelectedNodes();
        if (nodes != null) {
            if (nodes.length == 1) {
                final BreakpointHit selectedElement = nodes[0];
                frame.showBreakpoint(selectedElement);
            } else { // 0 or 2+ selected
                frame.clear();
            }
        } else { // nothing selected
            frame.clear();
            if (!frame.builder.isEmpty()) {
                // if breakpoints are still pending,
                frame.sequenceNav.selectItem(frame.builder.getFirstBreakpoint());
                // ... then select the first one
            }
        }
    }

}
