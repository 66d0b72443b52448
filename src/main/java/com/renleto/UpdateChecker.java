/*
 * Runs version checks on a background executor and posts the resulting notices to the Swing event
 * thread. All server addresses are built from one base read from a system property.
 */
package com.renleto;

import com.xk72.util.BackgroundExecutor;

import java.util.logging.Logger;

import javax.swing.SwingUtilities;

public class UpdateChecker {

    /**
     * The logger keeps its own dotted name, which is independent of this class's package.
     */
    static final Logger logger = Logger.getLogger("com.xk72.charles.gui.UpdateChecker");

    /**
     * The update server, a setting (system property charles.update.server) so it can point at a
     * local stand-in.
     */
    private static final String updateServer = System.getProperty("charles.update.server", "https://www.vendor.example/");
    /**
     * Each address is the base plus a suffix, so an overriding base must end with a slash.
     * Example: base X/ gives X/download/.
     */
    static final String downloadUrl = updateServer + "download/";
    static final String betaDownloadUrl = updateServer + "download/beta/";
    static final String latestAutoUrl = updateServer + "latest-auto.do";
    static final String latestUrl = updateServer + "latest.do";
    /**
     * The format has six MessageFormat placeholders, {0} to {5}, so it needs six arguments.
     */
    private static final String versionQueryFormat = "v={0}&jv={1}&jvn={2}&os={3}&osv={4}&int={5}";
    private static final String updatePreferencePrefix = "charles.update.";

    public static void checkForUpdates(boolean showDialog) {
        // Returns at once; the check itself runs on the background executor.
        BackgroundExecutor.execute(new VersionCheckTask(showDialog));
    }

    static void showUpdateNotice(final String message, final boolean forceShow) {
        // The warning key is the prefix plus the full message text, so each distinct message is
        // tracked separately. forceShow skips the check.
        if (forceShow || !CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration()
                .alreadyWarned(UpdateChecker.updatePreferencePrefix + message)) {
            SwingUtilities.invokeLater(new NewVersionNotifier(message));
        }
    }

    static void showUpdateDialog(final boolean showForced) {

        // When showForced is false, nothing is shown.
        if (showForced)
            SwingUtilities.invokeLater(new UpToDateNotifier());
    }
}
