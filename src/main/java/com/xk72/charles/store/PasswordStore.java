/*
 * Contract for saving and reading one password per source name as a char array.
 */
package com.xk72.charles.store;

public interface PasswordStore {

    char[] getPassword(String source) throws CharlesPasswordStoreException;

    void setPassword(String source, char[] password) throws CharlesPasswordStoreException;

}
