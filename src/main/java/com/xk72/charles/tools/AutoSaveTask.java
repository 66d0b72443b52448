/*
 * Timer task that calls the tool's autoSave each time the timer fires it.
 */
package com.xk72.charles.tools;

import java.util.TimerTask;

class AutoSaveTask extends TimerTask {

    final AutoSaveTool tool;

    AutoSaveTask(AutoSaveTool tool) {
        this.tool = tool;
    }

    @Override
    public void run() {
        this.tool.autoSave();
    }

}
