/*
 * Stores the values restored at start as a bean. Only the logging level setter notifies listeners
 * through firePropertyChange; every other setter just assigns the value, so no listener hears of
 * those changes. Every field starts as null or false until it is set.
 */
package com.xk72.charles.config;

import java.util.Date;
import java.util.logging.Level;

/**
 * What is restored at start: logging level, update checks, throttling, profile and window state.
 */
public class StartupConfiguration extends AbstractConfiguration {

    private Level loggingLevel;
    private Date lastCheckUpdates;
    private boolean checkUpdates;
    private boolean throttling;
    private String currentProfile;
    private boolean fullscreen;
    private boolean maximised;
    private Rectangle mainWindow;
    private String currentDirectory;

    public Level getLoggingLevel() {
        return loggingLevel;
    }

    public void setLoggingLevel(Level loggingLevel) {
        // The old level is read first so that listeners get both values. A null level is stored as
        // given.
        Level old = this.loggingLevel;
        this.loggingLevel = loggingLevel;
        firePropertyChange("loggingLevel", old, loggingLevel);
    }

    public Date getLastCheckUpdates() {
        return lastCheckUpdates;
    }

    public void setLastCheckUpdates(Date lastCheckUpdates) {
        // The Date is kept by reference, not copied, so changing the passed object later also
        // changes the stored time.
        this.lastCheckUpdates = lastCheckUpdates;
    }

    public boolean isCheckUpdates() {
        return checkUpdates;
    }

    public void setCheckUpdates(boolean checkUpdates) {
        this.checkUpdates = checkUpdates;
    }

    public boolean isThrottling() {
        return throttling;
    }

    public void setThrottling(boolean throttling) {
        this.throttling = throttling;
    }

    public String getCurrentProfile() {
        return currentProfile;
    }

    public void setCurrentProfile(String currentProfile) {
        this.currentProfile = currentProfile;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    public boolean isMaximised() {
        return maximised;
    }

    public void setMaximised(boolean maximised) {
        this.maximised = maximised;
    }

    public Rectangle getMainWindow() {
        return mainWindow;
    }

    public void setMainWindow(Rectangle mainWindow) {
        // The rectangle is kept by reference, so a caller that keeps changing it after this call
        // also changes the saved window state.
        this.mainWindow = mainWindow;
    }

    public String getCurrentDirectory() {
        return currentDirectory;
    }

    public void setCurrentDirectory(String currentDirectory) {
        this.currentDirectory = currentDirectory;
    }
}
