/*
 * Handles the registration submit button. It reads the trimmed name and key, asks LicenseState to
 * validate them, and either shows the returned error or confirms, stores the name and key in the
 * registration configuration and asks the application to exit.
 */
package com.xk72.charles.gui.frames;

import com.renleto.CharlesContext;
import com.renleto.LicenseState;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RegisterSubmitListener implements ActionListener {

    final RegisterFrame frame;

    RegisterSubmitListener(RegisterFrame frame) {
        this.frame = frame;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        String name = frame.tName.getText().trim();
        String key = frame.tSerial.getText().trim();
        // If the name or the key is blank after trimming, nothing happens and no message is shown.
        if ((name.length() > 0) && (key.length() > 0)) {
            // returns an error message, or null when the registration is valid
            String error = LicenseState.validate(name, key);
            if (error != null)
                ExtendedJOptionPane.showMessage(frame, error, "Charles Registration", 2);
            else {
                ExtendedJOptionPane.showMessage(frame, "Thank you for registering. Charles will now close. Please start Charles again to continue.", "Charles Registration", 1);
                // The name and key are stored in the configuration before exit is requested, after
                // the user has closed the confirmation message.
                CharlesContext charles = CharlesContext.getInstance();
                charles.getConfiguration().getRegistrationConfiguration().setName(name);
                charles.getConfiguration().getRegistrationConfiguration().setKey(key);
                charles.exit(0, true);
            }
        }
    }
}
