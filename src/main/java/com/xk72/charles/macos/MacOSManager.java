/*
 * Lazily creates and caches a single MacOSIntegration. It prefers the GUI subclass and falls back
 * to the base class when the subclass cannot be created.
 */
package com.xk72.charles.macos;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MacOSManager {
    private static final Logger LOGGER = Logger.getLogger("com.xk72.charles.macos.MacOSManager");

    private static MacOSIntegration instance;

    /**
     * Returns false instead of throwing when the base class is missing, creation fails or the
     * platform check throws.
     */
    public static boolean isMacOSAvailable() {
        try {
            Class.forName("com.xk72.charles.macos.MacOSImpl");
            return getInstance().isMacOS();
        } catch (Throwable th) {
            return false;
        }
    }

    /**
     * Synchronized, so only one instance is cached. A GUI failure is logged at FINE. If the
     * fallback also fails, a RuntimeException with that message is thrown and the cache stays null
     * for the next call.
     */
    public synchronized static MacOSIntegration getInstance() {
        if (instance == null) {
            try {
                instance = (MacOSIntegration) Class.forName("com.xk72.charles.macos.gui.MacOSGUIImpl").getDeclaredConstructor().newInstance();
            } catch (Throwable th) {
                LOGGER.log(Level.FINE, "Failed to load macOS GUI support", th);
            }
            if (instance == null) {
                try {
                    instance = (MacOSIntegration) Class.forName("com.xk72.charles.macos.MacOSImpl").getDeclaredConstructor().newInstance();
                } catch (Throwable th) {
                    throw new RuntimeException(th.getMessage());
                }
            }
        }
        return instance;
    }
}
