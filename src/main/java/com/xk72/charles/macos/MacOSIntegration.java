/*
 * Contract for platform integration: turning system proxy settings on and off with change
 * notification, full-screen window support, and registering application hide events.
 */
package com.xk72.charles.macos;

import com.xk72.charles.config.StartupConfiguration;

import java.awt.Window;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.Action;

public interface MacOSIntegration {
    boolean isMacOS();

    void enable(int httpPort,
                       int httpsPort,
                       List<String> bypassProxyForDomains);

    // disable proxies.
    void disable();
    boolean isEnabled();
    void addListener(PropertyChangeListener listener);
    void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);
    void enableFullScreen(Window frame, StartupConfiguration startupConfiguration);
    Action createFullScreenAction(Window frame);
    /**
     * Returns the token that must be passed to removeListener to undo this registration.
     */
    AppEventRegistration addListener(AppEventHandler handler);
    void removeListener(AppEventRegistration registration);
}
