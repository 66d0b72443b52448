/*
 * Builds the Publish settings page for gists: scope, size limit, open-after-publish, an optional
 * enterprise GitHub location, and an authorization area. That area switches between an authorized
 * message with Deauthorize and a prompt with Authorize. The token label's text is the in-memory
 * copy of the token; DeauthorizeAction clears it through showAuthorizePrompt, and saveAuth writes
 * it straight to the live configuration. Values move between the widgets and a
 * GistIntegrationConfiguration through setImportedConfiguration on load and saveToConfiguration on
 * save or export. preSave validates the limit and the enterprise location before saving.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.GistIntegrationConfiguration;
import com.xk72.charles.gui.lib.EnableAwareJLabel;
import com.xk72.charles.gui.lib.FormUtils;

import java.awt.Dialog;
import java.awt.Font;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class GistIntegrationSettingsPanel extends SettingsPanel implements ImportExportPanel<GistIntegrationConfiguration>
{
    private static final Logger logger = Logger.getLogger("com.xk72.charles.gui.settings.GistIntegrationSettingsPanel");

    /**
     * Built in the static block because the URI constructor throws a checked exception; a bad
     * string makes class initialization fail with a RuntimeException.
     */
    final static URI authUri;

    private static final String savedTokenWarning = "You have a saved authorisation token for your current GitHub server.  This token will not be valid for other GitHub installations.";
    private static final String manualTokenInstructions = "You need to manually generate a personal access token from your enterprise GitHub account. You can then copy and paste that token below to allow Charles to publish gists on your behalf.";

    private final JCheckBox openGist = new JCheckBox("Open Gist after publishing");
    private final JRadioButton secret = new JRadioButton("Secret", true);
    private final JRadioButton pub = new JRadioButton("Public", false);
    private final JTextField publishLimit = new JTextField(7);
    private final JComponent tokenMessage = FormUtils.createBlurb("Charles is authorized to publish to your GitHub account.");
    private final JComponent requestTokenMessage = FormUtils.createBlurb("You must authorize Charles to publish Gists using your GitHub account. This will open GitHub.com where you can grant Charles access to publish with your account.");
    private final JButton requestToken;
    private final JButton clearToken;
    /**
     * Holds the current token text; empty text means no token, and both save paths turn it into
     * null.
     */
    final JLabel token = new JLabel();
    final JCheckBox enterpriseGitHub = new JCheckBox("Use GitHub Enterprise");
    final JTextField enterpriseURL = new JTextField(20);

    static {
        try {
            authUri = new URI("https://auth.example/github/auth.do");
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    public GistIntegrationSettingsPanel() {
        super("Publish");

        final JPanel panel = new JPanel(FormUtils.createFormLayout());
        final JPanel authPanel = new JPanel(FormUtils.createPanelLayout());
        panel.add(authPanel, "span, growx");
        FormUtils.finishForm(panel);

        // Grouping makes the two scope buttons mutually exclusive, so selecting one on import
        // clears the other.
        ButtonGroup scope = new ButtonGroup();
        scope.add(secret);
        scope.add(pub);

        panel.add(new JLabel("Publish as:"));
        panel.add(secret, "split 2, grow 0");
        panel.add(pub);

        panel.add(new JLabel("Publish limit (MB):"));
        panel.add(publishLimit, "grow 0");

        panel.add(openGist, "skip");

        panel.add(enterpriseGitHub, "skip");
        // The checkbox starts unselected, so the location field starts disabled.
        enterpriseURL.setEnabled(enterpriseGitHub.isSelected());
        enterpriseGitHub.addItemListener(new GistTokenItemListener(this));
        panel.add(new EnableAwareJLabel("GitHub location:", enterpriseURL));
        panel.add(enterpriseURL);

        // The token font is two points smaller than the label default, for example 13 becomes 11;
        // the same font is passed to AuthorizeAction for its token field.
        final Font font = token.getFont();
        final Font tokenFont = font.deriveFont(font.getSize2D() - 2);
        token.setFont(tokenFont);

        authPanel.add(tokenMessage, "split 2,hidemode 3,left,width 500lp!");
        authPanel.add(clearToken = new JButton(new DeauthorizeAction(this, "Deauthorize")), "hidemode 3, wmin button, growx 0");
        authPanel.add(requestTokenMessage, "hidemode 3,left, width 500lp!");
        authPanel.add(requestToken = new JButton(new AuthorizeAction(this, "Authorize", tokenFont)),
            "hidemode 3, grow 0, wmin button");

        add(panel);

        // Must stay after the buttons are created: loading calls showToken or showAuthorizePrompt,
        // which set visibility on clearToken and requestToken.
        setImportedConfiguration(ctx.getConfiguration().getGistIntegrationConfiguration());
    }

    /**
     * Null or empty means unauthorized, so the prompt is shown instead. Otherwise the token text
     * is stored, and the authorized message and Deauthorize button replace the prompt. The panel
     * is then revalidated and the enclosing dialog, if any, is packed so it resizes to the changed
     * set of visible components.
     */
    final void showToken(final String token) {
        if (token == null || token.isEmpty()) {
            showAuthorizePrompt();
        } else {
            this.token.setText(token);
            this.tokenMessage.setVisible(true); // show
            this.token.setVisible(true); // show
            this.clearToken.setVisible(true);

            this.requestTokenMessage.setVisible(false); // hide
            this.requestToken.setVisible(false); // hide

            this.revalidate();
            Dialog dialog = (Dialog) SwingUtilities.getAncestorOfClass(Dialog.class, this);
            if (dialog != null) {
                dialog.pack();
            }
        }
    }

    /**
     * Empties the token text, which makes a later saveAuth or save store a null token.
     */
    final void showAuthorizePrompt() {
        this.token.setText("");
        this.tokenMessage.setVisible(false); // hide
        this.token.setVisible(false); // hide
        this.clearToken.setVisible(false);

        this.requestTokenMessage.setVisible(true); // show
        this.requestToken.setVisible(true); // show

        this.revalidate();
        Dialog dialog = (Dialog) SwingUtilities.getAncestorOfClass(Dialog.class, this);
        if (dialog != null) {
            dialog.pack();
        }
    }

    @Override
    public GistIntegrationConfiguration getExportConfiguration() {
        final GistIntegrationConfiguration config = new GistIntegrationConfiguration();
        saveToConfiguration(config);

        return config;
    }

    @Override
    public void setImportedConfiguration(final GistIntegrationConfiguration config) {
        this.openGist.setSelected(config.isOpenGist());
        if (config.isSecret()) {
            this.secret.setSelected(true);
        } else {
            this.pub.setSelected(true);
        }
        this.publishLimit.setText(String.valueOf(config.getPublishLimit()));
        // Ticked before the token shows, so loading does not raise the saved-token warning.
        this.enterpriseGitHub.setSelected(config.isEnterpriseGitHub());
        // Null strings from the configuration become empty text, so a missing token leads
        // showToken to the authorize prompt.
        this.enterpriseURL.setText(emptyIfNull(config.getEnterpriseURL()));
        this.showToken(emptyIfNull(config.getAuthToken()));
    }

    @Override
    public boolean preSave()
        throws SettingsException {
        // Rejects a negative limit, reporting the field under this name.
        String name = "Publish Limit";
        if (prefToInt(name, this.publishLimit.getText()) < 0) {
            throw new SettingsException(name, "Please enter a non-negative number.");
        }

        // The location is checked only when enterprise is ticked; otherwise its text is saved
        // without validation.
        if (this.enterpriseGitHub.isSelected()) {
            String enterpriseSaved = nullIfEmpty(this.enterpriseURL.getText());
            if (enterpriseSaved == null) {
                throw new SettingsException("GitHub Location", "Please enter a location for your installation e.g. https://api.github.com");
            }

            try {
                URI u = GistIntegrationConfiguration.parseURL(enterpriseSaved);
                String path = u.getPath();
                if (path != null && !path.equals("/") && path.length() > 0) {
                    throw new SettingsException("GitHub Location", "Please enter a valid location e.g. https://api.github.com");
                }
                String query = u.getQuery();
                if (query != null && query.length() > 0) {
                    throw new SettingsException("GitHub Location", "Please enter a valid location e.g. https://api.github.com");
                }
                String fragment = u.getFragment();
                if (fragment != null && fragment.length() > 0) {
                    throw new SettingsException("GitHub Location", "Please enter a valid location e.g. https://api.github.com");
                }
            } catch (URISyntaxException e) {
                // Parse failures are logged and reported with the same message as the other
                // location checks.
                logger.log(Level.WARNING, "Error parsing URI: " + e.getMessage(), e);
                throw new SettingsException("GitHub Location", "Please enter a valid location e.g. https://api.github.com");
            }
        }

        // Reached only when every check passes; any failure leaves by a SettingsException.
        return super.preSave();
    }

    /**
     * Writes only the token into the live configuration and saves the configuration at once,
     * without waiting for save.
     */
    public void saveAuth() {
        // save auth immediately
        ctx.getConfiguration().getGistIntegrationConfiguration().setAuthToken(nullIfEmpty(token.getText()));
        ctx.saveConfig();
    }

    @Override
    public boolean save() {
        // Writes every field into the live configuration and always reports success, because
        // validation happens in preSave.
        saveToConfiguration(ctx.getConfiguration().getGistIntegrationConfiguration());
        return true;
    }

    /**
     * Shared by save and export; empty token and location text are stored as null, so a later
     * import turns them back into empty text.
     */
    private void saveToConfiguration(final GistIntegrationConfiguration config) {
        config.setOpenGist(this.openGist.isSelected());
        config.setSecret(this.secret.isSelected());
        config.setPublishLimit(prefToIntSafe(this.publishLimit.getText()));
        config.setAuthToken(nullIfEmpty(this.token.getText()));
        config.setEnterpriseGitHub(this.enterpriseGitHub.isSelected());
        config.setEnterpriseURL(nullIfEmpty(this.enterpriseURL.getText()));
    }

    /**
     * Inverse of nullIfEmpty; together they map between null configuration values and empty text
     * fields.
     */
    private static String emptyIfNull(String s) {
        return s == null ? "" : s;
    }

    private static String nullIfEmpty(String s) {
        return s == null || s.length() == 0 ? null : s;
    }

}
