/*
 * Opens a URL or a file with the desktop's default handler. Each open method tries
 * java.awt.Desktop first when the matching action is supported: BROWSE for URLs, OPEN for files.
 * Otherwise it calls openWithCommand, which picks a launcher by the os.name prefix. Any exception,
 * including a malformed URI, is logged as a warning and not rethrown.
 */
package com.xk72.util;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Opens a URL in the browser, or a file with its application: through java.awt.Desktop where it
 * can, otherwise with the desktop's open command (xdg-open). A failure is logged.
 */
public class BrowserLauncher {

    private static final Logger LOG = Logger.getLogger("com.xk72.util.BrowserLauncher");

    private BrowserLauncher() {
    }

    public static void open(String url) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                // new URI throws URISyntaxException on a malformed string, which the catch below
                // logs.
                Desktop.getDesktop().browse(new URI(url));
            } else {
                openWithCommand(url);
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Failed to open " + url + ": " + e, e);
        }
    }

    public static void open(File file) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                Desktop.getDesktop().open(file);
            } else {
                openWithCommand(file.getAbsolutePath());
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Failed to open " + file + ": " + e, e);
        }
    }

    private static void openWithCommand(String target) throws IOException {
        // When os.name is unset it defaults to an empty string, which matches no prefix and
        // selects xdg-open.
        String os = System.getProperty("os.name", "").toLowerCase();
        ProcessBuilder builder;
        if (os.startsWith("windows")) {
            // Example: "Windows 11" lowercases to "windows 11", which takes this branch.
            builder = new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", target);
        } else if (os.startsWith("mac")) {
            builder = new ProcessBuilder("open", target);
        } else {
            builder = new ProcessBuilder("xdg-open", target);
        }
        // The process is started but not waited on, so a launcher that fails after starting is not
        // reported.
        builder.start();
    }
}
