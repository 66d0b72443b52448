package com.xk72.charles.ssl;

import com.renleto.CharlesContext;
import com.xk72.charles.store.CharlesPasswordStoreException;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Supplies the password of the secure store: a remembered one from the password store, or else one
 * asked of the user. This base class has no way to ask, so without a remembered password the store
 * stays locked; the GUI subclass prompts.
 */
public class StorePasswordProvider {
	private static final Logger LOGGER = Logger.getLogger("com.xk72.charles.ssl.StorePasswordProvider");

	/**
	 * The remembered password for the store file, or else the one the user enters; null if none.
	 */
	protected char[] getPassword(File certificateStoreFile) {
		try {
			char[] password = CharlesContext.getInstance().getPasswordStore().getPassword(certificateStoreFile.getAbsolutePath());
			if (password != null) {
				return password;
			}
		} catch (CharlesPasswordStoreException e) {
			LOGGER.log(Level.WARNING, "Failed to access password store", e);
		}
		return promptForPassword(certificateStoreFile, false, false);
	}

	/**
	 * Asks the user for the password; reprompt after a wrong one, create for a new store.
	 */
	protected char[] promptForPassword(File certificateStoreFile, boolean reprompt, boolean create) {
		LOGGER.warning("Cannot ask for the secure store password");
		return null;
	}

	/**
	 * Remembers the password in the password store.
	 */
	protected void storePassword(File certificateStoreFile, char[] password) {
		try {
			CharlesContext.getInstance().getPasswordStore().setPassword(certificateStoreFile.getAbsolutePath(), password);
		} catch (CharlesPasswordStoreException e) {
			LOGGER.log(Level.WARNING, "Failed to store password", e);
		}
	}
}
