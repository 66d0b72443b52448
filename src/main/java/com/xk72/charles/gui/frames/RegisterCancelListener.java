/*
 * Closes the registration frame, without saving anything, when its cancel button fires.
 */
package com.xk72.charles.gui.frames;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RegisterCancelListener implements ActionListener {

    final RegisterFrame frame;

    RegisterCancelListener(RegisterFrame frame) {
        this.frame = frame;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        frame.dispose();
    }
}
