/*
 * Contract for files kept under string keys: locate a key's file, store a copy, import with a
 * generated key, and delete by key.
 */
package com.xk72.charles.store;

import java.io.File;
import java.io.IOException;

public interface FileStore {

    File fileFor(String fileKey);

    void storeFile(String fileKey, File f) throws IOException;

    String importFile(File f) throws IOException;

    boolean delete(String fileKey);

}
