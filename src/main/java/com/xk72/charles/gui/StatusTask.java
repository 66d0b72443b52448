/*
 * Routes a status line to the first sink available: the splash screen while it exists, otherwise
 * the main frame's status area, and standard output when neither is present.
 */
package com.xk72.charles.gui;

class StatusTask implements Runnable {

    final CharlesContext2 controller;
    final String status;

    StatusTask(CharlesContext2 controller, String status) {
        this.controller = controller;
        this.status = status;
    }

    @Override
    public void run() {
        if (controller.splash != null) {
            controller.splash.showStatus(status);
        } else {
            CharlesFrame frame = CharlesFrame.getInstance();
            if (frame != null) {
                frame.status(status);
            } else {
                System.out.println(status);
            }
        }
    }
}
