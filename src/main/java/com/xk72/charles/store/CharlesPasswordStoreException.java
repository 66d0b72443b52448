package com.xk72.charles.store;

/**
 * A password store could not be opened, read or written.
 */
public class CharlesPasswordStoreException extends Exception {

    public CharlesPasswordStoreException(Throwable cause) {
        super(cause);
    }
}
