/*
 * Persists one password per source as a PBE secret key in a JCEKS key store file. The constructor
 * opens the file, or creates an empty store when it is missing or zero length, and builds the PBE
 * key factory that works in both directions. setPassword turns a password into a secret key and
 * rewrites the whole file, and getPassword turns the stored key back into a PBEKeySpec to read the
 * characters. Both are synchronized because they share the one in-memory KeyStore. Checked
 * failures reach callers as CharlesPasswordStoreException.
 */
package com.xk72.charles.store;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class KeyStorePasswordStore implements PasswordStore {

    private static final String KEY_STORE_TYPE = "JCEKS";
    /**
     * The same password guards the key store file and each entry inside it.
     */
    private static final char[] PASSWORD = "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray();

    private final File file;

    private final KeyStore keyStore;
    private final SecretKeyFactory keyFactory;

    public KeyStorePasswordStore(File file) throws CharlesPasswordStoreException {
        this.file = file;
        try {
            // Passing true means openKeyStore never returns null here: a missing or empty file
            // becomes a new empty store first.
            this.keyStore = openKeyStore(getFile(), PASSWORD, true);
        } catch (KeyStoreException ex) {
            throw new CharlesPasswordStoreException(ex);
        } catch (NoSuchAlgorithmException ex) {
            throw new CharlesPasswordStoreException(ex);
        } catch (CertificateException ex) {
            throw new CharlesPasswordStoreException(ex);
        } catch (IOException ex) {
            throw new CharlesPasswordStoreException(ex);
        }
        try {
            // The PBE factory can both build a secret key from a PBEKeySpec and give the spec
            // back, which is what lets a password be read out again.
            this.keyFactory = SecretKeyFactory.getInstance("PBE");
        } catch (NoSuchAlgorithmException ex) {
            throw new CharlesPasswordStoreException(ex);
        }
    }

    @Override
    public synchronized char[] getPassword(String source) throws CharlesPasswordStoreException {
        try {
            KeyStore.ProtectionParameter pi;
            pi = new KeyStore.PasswordProtection(PASSWORD);
            // getEntry gives null for an unknown source, and this method then returns null.
            // Entries written by setPassword are SecretKeyEntry, so the cast holds for them.
            KeyStore.SecretKeyEntry pe = (KeyStore.SecretKeyEntry) keyStore.getEntry(
                    source, pi);
            if (pe != null) {
                PBEKeySpec spec = (PBEKeySpec) keyFactory.getKeySpec(pe.getSecretKey(), PBEKeySpec.class);
                return spec.getPassword();
            }
            return null;
        } catch (NoSuchAlgorithmException ex) {
            throw new CharlesPasswordStoreException(ex);
        } catch (UnrecoverableEntryException ex) {
            throw new CharlesPasswordStoreException(ex);
        } catch (KeyStoreException ex) {
            throw new CharlesPasswordStoreException(ex);
        } catch (InvalidKeySpecException ex) {
            throw new CharlesPasswordStoreException(ex);
        }
    }

    @Override
    public synchronized void setPassword(String source, char[] password) throws CharlesPasswordStoreException {
        try {
            // Setting an existing source replaces its entry. save then writes the whole store, so
            // the change is on disk before this returns.
            SecretKey secret = keyFactory.generateSecret(new PBEKeySpec(password));
            KeyStore.ProtectionParameter pi;
            pi = new KeyStore.PasswordProtection(PASSWORD);
            keyStore.setEntry(source, new KeyStore.SecretKeyEntry(secret), pi);
            save();
        } catch (InvalidKeySpecException ex) {
            throw new CharlesPasswordStoreException(ex);
        } catch (KeyStoreException ex) {
            throw new CharlesPasswordStoreException(ex);
        } catch (NoSuchAlgorithmException ex) {
            throw new CharlesPasswordStoreException(ex);
        } catch (CertificateException ex) {
            throw new CharlesPasswordStoreException(ex);
        } catch (IOException ex) {
            throw new CharlesPasswordStoreException(ex);
        }
    }

    private static KeyStore openKeyStore(File file, char[] password, boolean createIfRequired)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        // A zero-length file is treated like a missing one, since a store cannot be loaded from an
        // empty stream.
        if (!file.exists() || file.length() == 0) {
            if (createIfRequired) {
                createKeyStore(file);
            } else {
                return null;
            }
        }
        // Also reached after createKeyStore, which reads back the empty store it has just written.
        try (FileInputStream in = new FileInputStream(file)) {
            KeyStore keyStore = KeyStore.getInstance(KEY_STORE_TYPE);
            keyStore.load(in, password);
            return keyStore;
        }
    }

    private void save() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        writeKeyStore(keyStore, getFile(), PASSWORD);
    }

    private static void writeKeyStore(KeyStore keyStore, File file, char[] password)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        // Makes sure the parent folder exists before the file is opened for writing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            keyStore.store(out, password);
        }
    }

    private static void createKeyStore(File file) throws IOException {
        try {
            file.getParentFile().mkdirs();
            KeyStore keyStore = KeyStore.getInstance(KEY_STORE_TYPE);
            try {
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // load with a null stream initialises an empty store, which has to happen
                    // before store can write it.
                    keyStore.load(null, PASSWORD);
                    keyStore.store(out, PASSWORD);
                }
            } catch (NoSuchAlgorithmException e) {
                // Creation failures are rethrown unchecked, so they leave the constructor as
                // IllegalStateException rather than CharlesPasswordStoreException.
                throw new IllegalStateException(e);
            } catch (CertificateException e) {
                throw new IllegalStateException(e);
            }
        } catch (KeyStoreException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private File getFile() {
        return file;
    }

}
