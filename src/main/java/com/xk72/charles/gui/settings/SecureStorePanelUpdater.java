/*
 * Switches the secure store settings view between a locked panel and the unlocked content as the
 * store's state changes. The locked panel carries an explanatory text area and three buttons,
 * whose enabled flags depend on why the store is unavailable.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.ssl.SSLCertificateStore.State;
import com.xk72.charles.ssl.StateListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;

class SecureStorePanelUpdater implements StateListener {
    final JTextArea area;
    final JPanel lockedPanel;
    final JComponent unlockedComponent;
    final JButton unlockButton;
    final JButton exportButton;
    final JButton createButton;

    SecureStorePanelUpdater(final JTextArea area, final JPanel lockedPanel, final JComponent unlockedComponent, final JButton unlockButton, final JButton exportButton, final JButton createButton) {
        this.area = area;
        this.lockedPanel = lockedPanel;
        this.unlockedComponent = unlockedComponent;
        this.unlockButton = unlockButton;
        this.exportButton = exportButton;
        this.createButton = createButton;
    }

    @Override
    public void stateChanged(final State state) {
        switch (state) {
            // Locked: the store exists, so unlock and export are enabled and create is disabled.
            case LOCKED: {
                this.area.setText("The Charles Secure Store is locked, you must unlock it for Charles to access your private SSL Certificates.");
                this.lockedPanel.setVisible(true);
                this.unlockedComponent.setVisible(false);
                this.unlockButton.setEnabled(true);
                this.exportButton.setEnabled(true);
                this.createButton.setEnabled(false);
                break;
            }
            // Uninitialised: nothing exists yet to unlock or export, so only create is enabled.
            case UNINITIALISED: {
                this.area.setText("You must create a Charles Secure Store to import private SSL Certificates into Charles.");
                this.lockedPanel.setVisible(true);
                this.unlockedComponent.setVisible(false);
                this.unlockButton.setEnabled(false);
                this.exportButton.setEnabled(false);
                this.createButton.setEnabled(true);
                break;
            }
            // Only visibility changes here; the text and button states from the previous state
            // remain, hidden along with the locked panel.
            case UNLOCKED: {
                this.lockedPanel.setVisible(false);
                this.unlockedComponent.setVisible(true);
                break;
            }
        }
    }
}
