/*
 * Forwards every action event it receives, such as activating the tray icon, to the frame so that
 * the frame is brought to the front.
 */
package com.xk72.charles.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class BringToFrontListener implements ActionListener {
    final CharlesFrame frame;

    BringToFrontListener(CharlesFrame frame) {
        this.frame = frame;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        frame.bringToFront();
    }
}
