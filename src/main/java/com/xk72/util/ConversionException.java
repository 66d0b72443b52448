package com.xk72.util;

/**
 * A string could not be converted to the type asked for.
 */
public class ConversionException extends Exception {

    /**
     * With only a cause, the message is the cause's toString.
     */
    public ConversionException(Throwable cause) {
        super(cause);
    }

    public ConversionException(String message, Throwable cause) {
        super(message, cause);
    }
}
