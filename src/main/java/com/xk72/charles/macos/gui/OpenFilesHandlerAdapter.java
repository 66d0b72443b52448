/*
 * Opens files handed over by the system as sessions through the file manager, and reports a
 * failure in an error dialog.
 */
package com.xk72.charles.macos.gui;

import com.renleto.CharlesContext;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.gui.lib.ActiveWindowFinder;
import com.xk72.charles.lib.DomainListCodec;

import java.awt.desktop.OpenFilesEvent;
import java.awt.desktop.OpenFilesHandler;
import java.util.logging.Level;

import javax.swing.JOptionPane;

class OpenFilesHandlerAdapter implements OpenFilesHandler {
    final MacOSGUIImpl owner;

    OpenFilesHandlerAdapter(MacOSGUIImpl owner) {
        this.owner = owner;
    }

    @Override
    public void openFiles(OpenFilesEvent openFilesEvent) {
        // All files go to one loadSessions call. Any Exception produces one warning log entry and
        // a single error dialog over the active window, with text from DomainListCodec.getMessage.
        try {
            CharlesContext.getInstance().getFileManager().loadSessions(openFilesEvent.getFiles());
        } catch (Exception ex2) {
            MacOSGUIImpl.LOGGER.log(Level.WARNING, ex2.toString(), ex2);
            ExtendedJOptionPane.showMessage(ActiveWindowFinder.getActiveWindow2(), "Charles could not open this file due to the following error: " + DomainListCodec.getMessage(ex2),
                    "Open Failed", JOptionPane.ERROR_MESSAGE);
        }
    }
}
