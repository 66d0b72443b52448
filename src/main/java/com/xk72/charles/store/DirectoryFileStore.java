/*
 * Keeps files in one directory under string keys, where each key is the file's name inside that
 * directory. Storing copies a file there, and importing picks a random key not yet used in the
 * directory and keeps the source file's extension.
 */
package com.xk72.charles.store;

import com.xk72.util.StreamUtils;
import com.xk72.util.Strings;

import java.io.File;
import java.io.IOException;

public class DirectoryFileStore implements FileStore {

    private static final String alphabet = "abcdefghijklmnopqrstuvwxyz0123456789_";

    private File directory;

    public DirectoryFileStore(File directory) {
        this.directory = directory;
    }

    @Override
    public File fileFor(String key) {
        return new File(directory, key);
    }

    @Override
    public void storeFile(String key, File f) throws IOException {
        // Creates the directory on first use, so a store can be built for a folder that does not
        // exist yet.
        directory.mkdirs();
        StreamUtils.copyFile(f, fileFor(key));
    }

    @Override
    public synchronized String importFile(File f) throws IOException {
        String ext = Strings.extension(f.getName());

        // pick random keys until one is not yet taken in the directory
        String key;
        do {
            key = Strings.randomString(50, alphabet) + ext;
        } while (fileFor(key).exists());

        storeFile(key, f);

        return key;
    }

    @Override
    public boolean delete(String key) {
        // False when no file has that key or it cannot be removed.
        return fileFor(key).delete();
    }

}
