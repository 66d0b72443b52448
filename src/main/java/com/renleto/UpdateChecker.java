package com.renleto;

import com.xk72.util.BackgroundExecutor;

import java.util.logging.Logger;

import javax.swing.SwingUtilities;

public class UpdateChecker {

    static final Logger logger = Logger.getLogger("com.xk72.charles.gui.UpdateChecker");

    private static final String downloadUrl = "https://www.vendor.example/download/";
    private static final String betaDownloadUrl = "https://www.vendor.example/download/beta/";
    private static final String latestAutoUrl = "https://www.vendor.example/latest-auto.do";
    private static final String latestUrl = "https://www.vendor.example/latest.do";
    private static final String versionQueryFormat = "v={0}&jv={1}&jvn={2}&os={3}&osv={4}&int={5}";
    private static final String updatePreferencePrefix = "charles.update.";

    public static void checkForUpdates(boolean showDialog) {
        BackgroundExecutor.execute(new UpdateCheckTask(showDialog));
    }

    /**
     * A notice appears only once per distinct message unless forceShow is set; the GUI work runs
     * on the event thread.
     */
    static void showUpdateNotice(final String message, final boolean forceShow) {
        if (forceShow || !CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration()
                .alreadyWarned(UpdateChecker.updatePreferencePrefix + message)) {
            SwingUtilities.invokeLater(new UpdateNoticeTask(message));
        }
    }

    static void showUpdateDialog(final boolean showForced) {

        // Without showForced nothing is shown.
        if (showForced)
            SwingUtilities.invokeLater(new UpdateDialogTask());
    }
}
