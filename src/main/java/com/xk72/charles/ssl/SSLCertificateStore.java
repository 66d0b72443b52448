/*
 * Manages a password-protected PKCS12 file of certificates with keys, and tracks whether it is
 * uninitialised (file missing or empty), locked (no password held) or unlocked. The password is
 * kept in memory once unlock or create succeeds. Every read or write reopens the file from disk
 * with it, and each write saves the whole key store back. State listeners hear of lock changes,
 * and certificate listeners hear of each entry found on unlock and each certificate added or
 * announced as removed. Every public instance method is synchronized on the store.
 */
package com.xk72.charles.ssl;

import com.renleto.CharlesContext;
import com.xk72.certificate.CertificateEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SSLCertificateStore {
	static final Logger LOGGER = Logger.getLogger("com.xk72.charles.ssl.SSLCertificateStore");

	/**
	 * Told the new state after a successful unlock or create, and after destroy.
	 */
	private final List<StateListener> stateListeners = new ArrayList<StateListener>();
	/**
	 * Told of each entry found when the store is unlocked and of entries added or removed later.
	 * Subscribers are kept even while the store is locked.
	 */
	private final List<CertificateStoreListener> certificateListeners = new ArrayList<CertificateStoreListener>();
	private final File storeFile;
	private final StorePasswordProvider passwordProvider;

	/**
	 * Held only in memory, and null while the file exists means the store is locked. It is used
	 * both to open the file and to protect each key inside it.
	 */
	private char[] password = null;

	public SSLCertificateStore(File passwordStoreFile, StorePasswordProvider passwordProvider) {
		this.storeFile = passwordStoreFile;
		this.passwordProvider = passwordProvider;
		// Opening an existing file at construction may run the provider's password lookup and
		// prompts.
		if (getState() == State.LOCKED) {
			unlock();
		}
	}

	/**
	 * A null listener adds nothing, so callers can pass null just to read the state.
	 */
	public synchronized State addStateListener(StateListener stateListener) {
		if (stateListener != null)
			stateListeners.add(stateListener);
		return getState();
	}

	private State getState() {
		// An empty file counts as uninitialised, the same as a missing one.
		if (!storeFile.exists() || storeFile.length() <= 0)
			return State.UNINITIALISED;
		if (password == null)
			return State.LOCKED;
		return State.UNLOCKED;
	}

	public synchronized void removeStateListener(StateListener stateListener) {
		stateListeners.remove(stateListener);
	}

	private void notifyStateListeners() {
		State state = getState();
		for (Iterator iterator = stateListeners.iterator();iterator.hasNext();) {
			StateListener stateListener = (StateListener) iterator.next();
			stateListener.stateChanged(state);
		}
	}

	public synchronized void unlock() {
		if (getState() == State.LOCKED) {
			// The provider's known password is tried first. After each failure the user is
			// prompted again, and a null answer ends the loop with the store still locked.
			char[] guess = passwordProvider.getPassword(storeFile);
			while (guess != null) {
				try {
					openStore(guess);
					// Reached only when openStore returned normally, and openStore sets the
					// password last, so a wrong guess never leaves a password behind.
					break;
				}
				catch (Exception e) {
					LOGGER.log(Level.INFO, "Error unlocking Charles Secure Store", e);
					guess = passwordProvider.promptForPassword(storeFile, true, false);
				}
			}
		}
	}

	private void openStore(char[] guess) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
		KeyStore keyStore = loadKeyStore(storeFile, guess);
		// Every alias with both a chain and a key is announced, whatever its prefix, unlike
		// subscribeServerCertificates, which returns only server entries.
		for (Enumeration enumeration = keyStore.aliases();enumeration.hasMoreElements();) {
			String alias = (String) enumeration.nextElement();
			Certificate certificate = keyStore.getCertificate(alias);
			Certificate[] chain = keyStore.getCertificateChain(alias);
			Key key = keyStore.getKey(alias, guess);
			if (chain != null && key != null) {
				for (Iterator iterator = certificateListeners.iterator();iterator.hasNext();) {
					CertificateStoreListener certificateListener = (CertificateStoreListener) iterator.next();
					certificateListener.certificateAdded(new CertificateEntry(alias, certificate, key, chain));
				}
			}
		}
		// Assigned only after every entry has been read, so the state is UNLOCKED by the time
		// state listeners are told.
		password = guess;
		notifyStateListeners();
	}

	public synchronized void create() {
		if (getState() == State.UNINITIALISED) {
			// A null answer leaves the store uninitialised and tells nobody.
			char[] newPassword = passwordProvider.promptForPassword(storeFile, false, true);
			if (newPassword != null) {
				try {
					KeyStore keyStore = KeyStore.getInstance("PKCS12");
					// Loading from a null stream creates an empty key store, which is then written
					// out with the new password.
					keyStore.load(null, newPassword);
					saveKeyStore(storeFile, newPassword, keyStore);
					// The password is held only after the save succeeded.
					password = newPassword;
					notifyStateListeners();
				}
				catch (Exception e) {
					LOGGER.log(Level.INFO, "Error creating Charles Secure Store", e);
					CharlesContext.getInstance().error("Charles Secure Store", "Error creating Charles Secure Store: " + e.getMessage());
					// Deletes any partly written file so the store returns to uninitialised.
					destroy();
				}
			}
		}
	}

	public synchronized void destroy() {
		if (getState() != State.UNINITIALISED) {
			// Dropping the password and deleting the file together make the state uninitialised
			// before listeners are told.
			password = null;
			storeFile.delete();
			notifyStateListeners();
		}
	}

	private static KeyStore loadKeyStore(File storeFile, char[] password) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		// Try-with-resources closes the stream even when the load throws, for example on a wrong
		// password.
		try (FileInputStream fis = new FileInputStream(storeFile)) {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(fis, password);
			return keyStore;
		}
	}

	private static void saveKeyStore(File storeFile, char[] password, KeyStore keyStore) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		// Overwrites the whole file with the current key store contents.
		try (FileOutputStream fos = new FileOutputStream(storeFile)) {
			keyStore.store(fos, password);
		}
	}

	public synchronized List<CertificateEntry> getServerCertificates() throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
		// A one-off read that subscribes no listener.
		return subscribeServerCertificates(null);
	}

	public synchronized List<CertificateEntry> subscribeServerCertificates(CertificateStoreListener certificateStoreListener) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
		// The listener is added before the state check, so it still hears of entries found on a
		// later unlock and of later additions.
		if (certificateStoreListener != null)
			certificateListeners.add(certificateStoreListener);
		// A missing, empty or locked store yields an empty list rather than an error.
		if (!storeFile.exists() || storeFile.length() <= 0 || password == null)
			return Collections.emptyList();

		List<CertificateEntry> certificateEntries = loadFilteredCertificates(storeFile, password, new StringFilter() {
			@Override
			public boolean accept(String s) {
				// Only entries stored through addServerCertificate carry this prefix.
				return s.startsWith("server_");
			}
		});
		return certificateEntries == null ? Collections.emptyList() : certificateEntries;
	}

	/**
	 * Removes the given listener.
	 *
	 * @param certificateStoreListener the listener to remove.
	 */
	public synchronized void removeListener(CertificateStoreListener certificateStoreListener) {
		certificateListeners.remove(certificateStoreListener);
	}

	/**
	 * Loads all the certificates from the given file.
	 *
	 * @param file     the file from which to read all the certificates
	 * @param password the password to open the file
	 * @return all the certificate entries in the file
	 * @throws IOException               if there is an I/O or format problem with the keystore data
	 * @throws KeyStoreException         if the keystore has not been initialized (loaded)
	 * @throws NoSuchAlgorithmException  if algorithm used to load the keystore is not available
	 * @throws UnrecoverableKeyException if entry could not be recovered, e.g. by given password
	 * @throws CertificateException      if the certificates could not be loaded
	 */
	public static List<CertificateEntry> loadCertificates(File file, char[] password) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
		// Accepts every alias, so only the key-and-chain check limits the result.
		return loadFilteredCertificates(file, password, new StringFilter() {
			@Override
			public boolean accept(String s) {
				return true;
			}
		});
	}

	/**
	 * Loads certificates matching the given filter from the given file.
	 *
	 * @param file     the file from which to read the certificates
	 * @param password the password to open the file
	 * @param filter   the filter that accepts the aliases whose certificates should be returned
	 * @return the matching certificate entries in the file
	 * @throws IOException               if there is an I/O or format problem with the keystore data
	 * @throws KeyStoreException         if the keystore has not been initialized (loaded)
	 * @throws NoSuchAlgorithmException  if algorithm used to load the keystore is not available
	 * @throws UnrecoverableKeyException if entry could not be recovered, e.g. by given password
	 * @throws CertificateException      if the certificates could not be loaded
	 */
	public static List<CertificateEntry> loadFilteredCertificates(File file, char[] password, StringFilter filter) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
		List<CertificateEntry> list = new ArrayList<CertificateEntry>();
		// The file is reopened from disk on every call, so entries saved since the last call are
		// seen.
		KeyStore keyStore = loadKeyStore(file, password);

		Enumeration aliases = keyStore.aliases();
		while (aliases.hasMoreElements()) {
			String alias = (String) aliases.nextElement();
			if (filter.accept(alias)) {
				Certificate certificate = keyStore.getCertificate(alias);
				Certificate[] chain = keyStore.getCertificateChain(alias);
				// Keys are read with the store password, matching how storeCertificate protects
				// them.
				Key key = keyStore.getKey(alias, password);
				// Aliases without a chain or a key, such as plain trusted-certificate entries, are
				// left out.
				if (chain != null && key != null) {
					list.add(new CertificateEntry(alias, certificate, key, chain));
				}
			}
		}

		return list;
	}

	private void checkUnlocked() throws KeyStoreException {
		// Throws for each state other than UNLOCKED, with a message naming which state it is.
		switch (getState()) {
		case UNINITIALISED:
			throw new KeyStoreException("Certificate store does not exist");
		case LOCKED:
			throw new KeyStoreException("Certificate store is locked");
		case UNLOCKED:
			break;
		}
	}

	public synchronized CertificateEntry addServerCertificate(CertificateEntry certificateEntry) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		// The server_ prefix is what subscribeServerCertificates filters on.
		return storeCertificate("server_", certificateEntry);
	}

	public synchronized CertificateEntry addCertificate(CertificateEntry certificateEntry) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		// The cert_ prefix keeps these entries out of the server list.
		return storeCertificate("cert_", certificateEntry);
	}

	private synchronized CertificateEntry storeCertificate(String prefix, CertificateEntry certificateEntry) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		checkUnlocked();

		KeyStore keyStore = loadKeyStore(storeFile, password);
		String alias = "0";
		int i = 0;
		// Finds the first free numbered alias: with server_0 and server_1 taken, the entry is
		// stored as server_2.
		while (keyStore.containsAlias(prefix + alias)) {
			alias = "" + i;
			i++;
		}
		// Only the key and chain are written, and the key is protected with the store password.
		keyStore.setKeyEntry(prefix + alias, certificateEntry.getKey(), password, certificateEntry.getCertificateChain());
		// The save comes before listeners are told, so a failed save throws without announcing the
		// entry.
		saveKeyStore(storeFile, password, keyStore);

		// The returned entry carries the alias chosen here, which removeCertificate needs later.
		CertificateEntry chainCertificateEntry = new CertificateEntry(prefix + alias, certificateEntry.getCertificate(), certificateEntry.getKey(), certificateEntry.getCertificateChain());
		for (Iterator iterator1 = certificateListeners.iterator();iterator1.hasNext();) {
			CertificateStoreListener listener = (CertificateStoreListener) iterator1.next();
			listener.certificateAdded(chainCertificateEntry);
		}
		return chainCertificateEntry;
	}

	public synchronized boolean removeCertificate(CertificateEntry certificateEntry) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
		// Announces the removal to certificate listeners, whereas removeEntry deletes without
		// telling them.
		return removeEntryAndNotify(certificateEntry.getAlias(), true);
	}

	public synchronized boolean removeEntry(String alias) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
		return removeEntryAndNotify(alias, false);
	}

	private synchronized boolean removeEntryAndNotify(String alias, boolean notify) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
		checkUnlocked();

		KeyStore keyStore = loadKeyStore(storeFile, password);
		// An unknown alias, or an entry lacking a key or chain, is left in place and gives false.
		if (keyStore.containsAlias(alias)) {
			Certificate certificate = keyStore.getCertificate(alias);
			Certificate[] chain = keyStore.getCertificateChain(alias);
			Key key = keyStore.getKey(alias, password);
			if (chain != null && key != null) {
				keyStore.deleteEntry(alias);
				// The file is saved before any listener is told.
				saveKeyStore(storeFile, password, keyStore);

				if (notify) {
					CertificateEntry chainCertificateEntry = new CertificateEntry(alias, certificate, key, chain);
					for (Iterator iterator = certificateListeners.iterator();iterator.hasNext();) {
						CertificateStoreListener listener = (CertificateStoreListener) iterator.next();
						listener.certificateRemoved(chainCertificateEntry);
					}
				}
				return true;
			}
		}
		return false;
	}

	public synchronized CertificateEntry getKeyEntry(String alias) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
		checkUnlocked();

		KeyStore keyStore = loadKeyStore(storeFile, password);
		// Only key entries count, so trusted-certificate aliases give null.
		if (keyStore.isKeyEntry(alias)) {
			Certificate certificate = keyStore.getCertificate(alias);
			Certificate[] chain = keyStore.getCertificateChain(alias);
			Key key = keyStore.getKey(alias, password);
			if (chain != null && key != null) {
				return new CertificateEntry(alias, certificate, key, chain);
			}
		}
		return null;
	}

	/**
	 * Whether the store file exists and, if so, whether its password is held.
	 */
	public enum State {
		UNINITIALISED, LOCKED, UNLOCKED
	}
}
