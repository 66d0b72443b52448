/*
 * Runnable that asks the splash window of the shared context instance to show the registration
 * status.
 */
package com.xk72.charles.gui;

class RegistrationStatusDisplayer implements Runnable {
    final Main main;

    RegistrationStatusDisplayer (Main main) {
        this.main = main;
    }

    @Override
    public void run () {
        CharlesContext2.getInstance().getSplashWindow().showRegistrationStatus();
    }
}
