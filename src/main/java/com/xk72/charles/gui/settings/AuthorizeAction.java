/*
 * Handles the Authorize button of the Gist settings panel. For github.com it first opens the
 * browser at the panel's authorization URI. For either server choice it then shows an OK/Cancel
 * dialog with a text field for pasting a token, and hands that field to a TokenSubmitListener. The
 * enterprise path skips the browser and adds a More Info button instead.
 */
package com.xk72.charles.gui.settings;

import com.renleto.CharlesContext;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.lib.DialogUtils;
import com.xk72.charles.gui.lib.FormUtils;

import java.awt.Desktop;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

class AuthorizeAction extends AbstractAction {

    /**
     * Smaller font derived by the settings panel, applied to the token field so a pasted token
     * matches the panel's token label.
     */
    final Font tokenFont;
    final GistIntegrationSettingsPanel panel;

    AuthorizeAction(final GistIntegrationSettingsPanel panel, final String name, Font tokenFont) {
        super(name);
        this.panel = panel;
        this.tokenFont = tokenFont;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        try {
            final boolean useGitHubEnterprise = panel.enterpriseGitHub.isSelected();
            if (!useGitHubEnterprise) {
                // If browse throws IOException, the catch below reports it and no dialog is shown.
                Desktop.getDesktop().browse(GistIntegrationSettingsPanel.authUri);
            }

            // This local JPanel shadows the panel field, so from here on panel means the dialog
            // content; the settings panel is reachable only through this action.
            final JPanel panel = new JPanel(FormUtils.createDialogLayout());
            final JTextField tokenTextField;
            JButton[] buttons = null;
            if (useGitHubEnterprise) {
                panel.add(FormUtils.createBlurb("You need to manually generate a personal access token from your enterprise GitHub account. You can then copy and paste that token below to allow Charles to publish gists on your behalf."), "width 400lp!");
                final JButton butt = new JButton("More Info");
                butt.addActionListener(new OpenHelpActionListener(this));
                buttons = new JButton[]{butt};
            } else {
                panel.add(FormUtils.createBlurb("Paste the GitHub authorization token below.\n\nYou may revoke this access at any time from your GitHub account."), "width 400lp!");
            }

            tokenTextField = new JTextField();
            tokenTextField.setFont(this.tokenFont);
            panel.add(tokenTextField);

            DialogUtils.showOkCancelDialog("GitHub Authorization", panel, tokenTextField, new TokenSubmitListener(this, tokenTextField), buttons,
                CharlesFrame.getMainFrame());
        } catch (IOException e1) {
            CharlesContext.getInstance().error("Unable to open OAuth token URI", e1);
        }
    }


}
