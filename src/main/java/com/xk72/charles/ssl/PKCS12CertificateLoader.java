/*
 * Loads certificates that have private keys from a PKCS12 file. The password is looked up first in
 * a per-session memory store, then in the application password store, and only then asked for.
 * When loading fails because the password is wrong, it asks again with the try-again flag set,
 * until loading succeeds or the prompt returns null. Both stores are keyed by the file's absolute
 * path, and rememberPassword writes to the session store and, when persistent, to the shared one.
 * In this class askForPassword only logs and returns null, so without an override a file opens
 * only with a stored password.
 */
package com.xk72.charles.ssl;

import com.renleto.CharlesContext;
import com.xk72.charles.store.CharlesPasswordStoreException;
import com.xk72.charles.store.MemoryPasswordStore;
import com.xk72.charles.store.PasswordStore;
import com.xk72.certificate.CertificateEntry;

import java.awt.Dialog;
import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PKCS12CertificateLoader {
	private static final Logger logger = Logger.getLogger("com.xk72.charles.ssl.PKCS12CertificateLoader");

	private transient PasswordStore sessionPasswordStore = new MemoryPasswordStore();
	private final PasswordStore passwordStore = CharlesContext.getInstance().getPasswordStore();

	/**
	 * Lookup order is the session store, then the shared store, then a prompt.
	 */
	private char[] getPassword(String certificateName, File file, String explanation, boolean required, Dialog parent) {
		char[] password;
		final String fileName = file.getAbsolutePath();

		try {
			password = sessionPasswordStore.getPassword(fileName);
		} catch (CharlesPasswordStoreException e) {
			// A failing session store is treated as holding no password, without logging.
			password = null;
		}
		if (password == null) {
			try {
				password = passwordStore.getPassword(fileName);
			} catch (CharlesPasswordStoreException e) {
				logger.log(Level.WARNING, "Failed to access password store", e);
			}
		}
		if (password == null) {
			// This is the first prompt, so the try-again flag is false.
			password = askForPassword(certificateName, file, explanation, false, false, required, parent);
		}
		return password;
	}

	public Collection<CertificateEntry> loadCertificates(File file, String certificateName, String explanation, boolean required, Dialog parent) {
		if (!file.exists()) {
			CharlesContext.getInstance().error("Certificate Loader", "The certificate file doesn't exist: " + file);
			return null;
		}

		try {
			char[] password = getPassword(certificateName, file, explanation, required, parent);
			// No source gave a password, so null is returned quietly with no error reported.
			if (password == null) {
				return null;
			}

			do {
				// An empty password is passed to the key store as null rather than as an empty
				// array.
				char[] keyPassword = password.length == 0 ? null : password;
				try {
					Collection certificates = SSLCertificateStore.loadCertificates(file, keyPassword);
					// The file opened but held no alias with both a private key and a certificate
					// chain.
					if (certificates.isEmpty()) {
						CharlesContext.getInstance().error("Certificate Loader", "No appropriate certificates with keys were found in file: " + file);
						return null;
					}
					return certificates;
				} catch (IOException ioe) {
					// A wrong password shows up as an IOException caused by a security or arithmetic error; anything else is rethrown
					if ((ioe.getCause() == null) || (!(ioe.getCause() instanceof GeneralSecurityException)) && !(ioe.getCause() instanceof ArithmeticException)) {
						throw ioe;
					}
				} catch (UnrecoverableKeyException e) {
				}
				// Asks again with the try-again flag set; the loop ends when loading succeeds or
				// the prompt gives null.
				password = askForPassword(certificateName, file, explanation, true, false, required, parent);
			} while (password != null);
		} catch (NoSuchAlgorithmException e) {
			reportLoadFailure(file, e);
			return null;
		} catch (CertificateException e) {
			reportLoadFailure(file, e);
			return null;
		} catch (IOException e) {
			reportLoadFailure(file, e);
			return null;
		} catch (KeyStoreException e) {
			reportLoadFailure(file, e);
			return null;
		}
		// Reached only after a retry prompt returned null.
		return null;
	}

	private void reportLoadFailure(File file, Throwable throwable) {
		CharlesContext.getInstance().error("Certificate Loader", "Failed to load certificate from file: " + file, throwable);
	}

	protected char[] askForPassword(String certificate, File file, String explanation, boolean tryAgain, boolean remember, boolean required, Dialog parent) {
		// Without an override no prompt is possible, so the callers above get null and give up.
		logger.warning("Cannot ask for passwords");
		return null;
	}

	protected void rememberPassword(File file, char[] newPassword, boolean persistent) {
		String fileName = file.getAbsolutePath();
		try {
			// The session store is always updated; the shared store only when persistent is true.
			sessionPasswordStore.setPassword(fileName, newPassword);
		} catch (CharlesPasswordStoreException e) {
			logger.log(Level.WARNING, "Failed to remember password", e);
		}
		if (persistent) {
			try {
				passwordStore.setPassword(fileName, newPassword);
			} catch (CharlesPasswordStoreException e) {
				logger.log(Level.WARNING, "Failed to store password", e);
			}
		}
	}
}
