/*
 * Asks the user, in a dialog, for the password of the certificate store file, either to create the
 * store, with a second field that must match, or to unlock it, with an error line added after a
 * wrong entry. promptForPassword builds a MySettingsPanel, shows the dialog over the main frame
 * when one exists, and reads the panel's fields after showAndWait returns. The typed characters
 * are returned only for result 2, and null for any other result. When the user ticks the remember
 * box and then accepts a warning, the password goes to storePassword first.
 */
package com.xk72.charles.gui.ssl;

import com.renleto.CharlesContext;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.NoCharlesFrameException;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.settings.SettingsDialog;
import com.xk72.charles.gui.settings.SettingsException;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.ssl.StorePasswordProvider;

import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import lombok.SneakyThrows;

public class CertificateStorePasswordProviderWithGUI extends StorePasswordProvider {
	/**
	 * Form whose password field and remember box are read directly by promptForPassword after the
	 * dialog closes; the confirm field exists only when creating.
	 */
	private static class MySettingsPanel extends SettingsPanel {
		final JPasswordField passwordField;
		private final JPasswordField validateField;
		final JCheckBox permanently;

		MySettingsPanel(final boolean bad, final boolean create) {
			super((create ? "" : "Unlock ") + "Charles Secure Store");

			final String explanation;
			// create takes precedence, and bad only changes the unlock wording, so a creating form
			// shows the same text whatever bad is.
			if (create) {
				explanation = "Enter a password to protect the Charles Secure Store.\n\n" +
					"The secure store is used to store your private SSL certificates. " +
					"If you forget this password, you will need to reset the secure store and add your certificates to Charles again.";
			} else {
				if (bad) {
					explanation = "Incorrect password. Please try again.\n\n" +
						"Enter your password to unlock the Charles Secure Store.";
				} else {
					explanation = "Enter your password to unlock the Charles Secure Store. " +
						"The secure store contains your private SSL certificates.";
				}
			}

			add(FormUtils.createBlurb(explanation));

			add(new JLabel("Password: "));
			passwordField = new JPasswordField();
			add(passwordField);

			if (create) {
				add(new JLabel("Confirm password: "));
				validateField = new JPasswordField();
				add(validateField);
			} else {
				// Null here tells preSave to skip the match check when unlocking.
				validateField = null;
			}

			permanently = new JCheckBox("Remember password");
			add(permanently);
		}

		@Override
		@SneakyThrows
		public boolean preSave() {
			// On a mismatch the first field is selected and focused so the user can retype it,
			// then SettingsException reports the error; an unlock form always passes.
			if (validateField != null && !org.bouncycastle.util.Arrays.areEqual(passwordField.getPassword(), validateField.getPassword())) {
				passwordField.selectAll();
				passwordField.requestFocusInWindow();
				throw new SettingsException("Entered passwords do not match");
			}
			return true;
		}

		@Override
		public boolean save() {
			// Stores nothing; the caller reads the entered values from the fields.
			return true;
		}
	}

	@Override
	protected char[] promptForPassword(File certificateStoreFile, boolean reprompt, boolean create) {
		final MySettingsPanel panel = new MySettingsPanel(reprompt, create);

		CharlesFrame frame;
		// With no main frame the dialog gets a null owner.
		try {
			frame = CharlesFrame.getFrame();
			frame.bringToFront();
		} catch (NoCharlesFrameException ncfe) {
			frame = null;
		}

		final SettingsDialog.SubSettingsDialog dialog = new SettingsDialog.SubSettingsDialog(frame, panel.getTitle(), panel);

		if (create) {
			dialog.setOkLabel("Create");
			dialog.setCancelLabel("Cancel");
		} else {
			dialog.setOkLabel("Unlock");
			dialog.setCancelLabel("Skip");
		}

		if (dialog.showAndWait() == 2) {
			char[] password = panel.passwordField.getPassword();

			if (password != null) {
				boolean store = panel.permanently.isSelected();
				// Remembering needs both the ticked box and option 0 from the warning; any other
				// choice skips storePassword, but the password is still returned.
				if (store) {
					store = CharlesContext.getInstance().options("Remember Password",
						"Charles stores passwords in a secure container that is difficult, but not impossible to crack. " +
							"Please don\u2019t remember sensitive passwords.",
						"Remember Password", JOptionPane.WARNING_MESSAGE, null, null) == 0;
				}

				if (store) {
					storePassword(certificateStoreFile, password);
				}
			}

			return password;
		} else {
			return null;
		}
	}
}
