/*
 * A timer task that the frame schedules repeatedly to prune expired completed rows. It does
 * nothing until makeTable has created the model.
 */
package com.xk72.charles.gui.frames;

import java.util.TimerTask;

class TrimTask extends TimerTask {

    final ActiveConnectionsFrame frame;

    TrimTask(ActiveConnectionsFrame frame) {
        this.frame = frame;
    }

    @Override
    public void run() {
        if (frame.activeTableModel != null)
            frame.activeTableModel.trim();
    }
}
