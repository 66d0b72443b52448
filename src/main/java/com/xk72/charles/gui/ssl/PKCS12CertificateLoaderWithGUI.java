/*
 * Asks for the password of a certificate file in a modal dialog, with a blurb naming the action
 * and the store description, an optional confirm field and an optional remember box. The dialog
 * belongs to the given owner, else to the main frame when there is one, else to no window. On
 * result 2 the password is returned, and when remembering is allowed rememberPassword always gets
 * the decision, true or false; any other result returns null. rememberPromptShown limits the
 * remember warning to the first time for each loader.
 */
package com.xk72.charles.gui.ssl;

import com.renleto.CharlesContext;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.NoCharlesFrameException;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.settings.SettingsDialog;
import com.xk72.charles.gui.settings.SettingsException;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.ssl.PKCS12CertificateLoader;

import java.awt.Dialog;
import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import lombok.SneakyThrows;

public class PKCS12CertificateLoaderWithGUI extends PKCS12CertificateLoader {
	private static class MySettingsPanel extends SettingsPanel {
		final JPasswordField passwordField;
		private final JPasswordField validateField;
		final JCheckBox permanently;

		MySettingsPanel(final String storeDescription, final String action, final boolean reprompt, final boolean confirm, boolean allowRemember) {
			super("SSL Certificate Password");

			// Example: with reprompt true the blurb starts with "Incorrect password. Please try
			// again." and a blank line, then "Charles is trying to <action>. Please enter the
			// password for <storeDescription>".
			add(FormUtils.createBlurb((reprompt ? "Incorrect password. Please try again.\n\n" : "") + "Charles is trying to " + action + ". Please enter the password for " + storeDescription));

			passwordField = new JPasswordField();
			add(passwordField, "gapy r");

			if (confirm) {
				add(new JLabel("Confirm password: "));
				validateField = new JPasswordField();
				add(validateField);
			} else {
				validateField = null;
			}

			if (allowRemember) {
				permanently = new JCheckBox("Remember password");
				add(permanently);
			} else {
				// Null when remembering is off; askForPassword reads it only under the same
				// allowRemember flag, so the two must stay in step.
				permanently = null;
			}
		}

		@Override
		@SneakyThrows
		public boolean preSave() {
			if (validateField != null && !org.bouncycastle.util.Arrays.areEqual(passwordField.getPassword(), validateField.getPassword())) {
				passwordField.selectAll();
				passwordField.requestFocusInWindow();
				throw new SettingsException("Entered passwords do not match");
			}
			return true;
		}

		@Override
		public boolean save() {
			return true;
		}
	}

	/**
	 * Set after the first warning whatever the answer; from then on a ticked box is taken as it
	 * stands.
	 */
	private boolean rememberPromptShown = false;

	@Override
	protected char[] askForPassword(String storeDescription, File certificateStoreFile, String action, boolean reprompt, boolean confirm, boolean allowRemember, Dialog owner) {
		final MySettingsPanel panel = new MySettingsPanel(storeDescription, action, reprompt, confirm, allowRemember);

		final SettingsDialog dialog;
		if (owner == null) {
			CharlesFrame frame;
			try {
				frame = CharlesFrame.getFrame();
				frame.bringToFront();
			} catch (NoCharlesFrameException ncfe) {
				frame = null;
			}

			dialog = new SettingsDialog.SubSettingsDialog(frame, panel.getTitle(), panel);
		} else {
			dialog = new SettingsDialog.SubSettingsDialog(owner, panel.getTitle(), panel);
		}

		// Modal, so the dialog blocks input to its owner while it is open.
		dialog.setModal(true);

		dialog.setSaveConfig(false);

		if (dialog.showAndWait() == 2) {
			char[] password = panel.passwordField.getPassword();

			if (password != null && allowRemember) {
				boolean store = panel.permanently.isSelected();
				if (store && !rememberPromptShown) {
					store = CharlesContext.getInstance().options("Remember Password",
						"Charles stores passwords in a secure container that is difficult, but not impossible to crack. " +
							"Please don\u2019t remember sensitive passwords.",
						"Remember Password", JOptionPane.WARNING_MESSAGE, null, null) == 0;
					rememberPromptShown = true;
				}

				// Called even when store is false, so an unticked box is passed on as well.
				rememberPassword(certificateStoreFile, password, store);
			}

			return password;
		} else {
			return null;
		}
	}
}
