/*
 * Keeps passwords per source in a concurrent map for the life of the process, and writes nothing
 * to disk.
 */
package com.xk72.charles.store;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MemoryPasswordStore implements PasswordStore {

    private Map<String, char[]> passwords = new ConcurrentHashMap<String, char[]>();

    @Override
    public char[] getPassword(String source) {
        // Null when the source has no password.
        return passwords.get(source);
    }

    @Override
    public void setPassword(String source, char[] password) {
        passwords.put(source, password);
    }

}
