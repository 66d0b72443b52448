package com.xk72.charles.gui.transaction.editors;

/**
 * An edit could not be applied to the value being edited.
 */
public class EditorException extends RuntimeException {
    /**
     * Unchecked, so it can pass through Swing callbacks that declare no exceptions.
     */
    public EditorException(String message, Throwable cause) {
        super(message, cause);
    }
}
