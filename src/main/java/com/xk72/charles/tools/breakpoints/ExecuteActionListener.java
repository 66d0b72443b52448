package com.xk72.charles.tools.breakpoints;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ExecuteActionListener implements ActionListener {
    final BreakpointsTabPane owner;

    ExecuteActionListener(BreakpointsTabPane owner) {
        this.owner = owner;
    }

    /**
     * All release conditions live in BreakpointsTabPane.execute, which may return without
     * releasing the hit.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        owner.execute();
    }
}
