package com.xk72.charles.tools.breakpoints;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AbortActionListener implements ActionListener {
    final BreakpointsTabPane owner;

    AbortActionListener(BreakpointsTabPane owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        BreakpointHit hit = (BreakpointHit) owner.getCurrent();
        if (hit != null) {
            // aborted is set before released, so the listener fired by setReleased and any woken
            // waiter already see it.
            synchronized (hit) {
                hit.setAborted(true);
                hit.setReleased(true);
                hit.notifyAll();
            }
        }
    }
}
