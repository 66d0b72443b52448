/*
 * Runs as a low-priority daemon thread, started by MozillaProxySettings.startMonitor, and polls
 * once a second. The list of port files is captured when the monitor is constructed, so profiles
 * found later are not watched. The thread exits when interrupted and clears the shared monitor
 * reference, so a later enable can start a fresh monitor.
 */
package com.xk72.charles.mozilla;

import java.io.File;

/**
 * Watches the port files written into the Firefox profiles and marks the
 * settings as disabled once none of them exists any more.
 */
public class MozillaProxyMonitor extends Thread {

    private final File[] profileFiles;

    public MozillaProxyMonitor() {
        super("MozillaProxySettings Monitor");
        setPriority(Thread.MIN_PRIORITY);
        setDaemon(true);
        profileFiles = MozillaProxySettings.getExtensionFiles();
    }

    @Override
    public void run() {
        try {
            while (true) {
                if (MozillaProxySettings.isEnabled()) {
                    boolean gone = true;
                    // A single surviving file keeps the setting on; for example, with two profiles
                    // and one port file deleted, the setting stays enabled.
                    for (File f : profileFiles) {
                        if (f.exists()) {
                            gone = false;
                            break;
                        }
                    }
                    if (gone) {
                        MozillaProxySettings.enabled = false;
                        MozillaProxySettings.changeSupport.firePropertyChange("enabled", true, false);
                    }
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    return;
                }
            }
        } finally {
            // Clearing the reference in finally covers both an interrupt and an unexpected
            // exception, so startMonitor creates a new thread the next time it runs.
            MozillaProxySettings.stopMonitor();
        }
    }
}
