package com.xk72.charles.gui.transaction;

/**
 * Thrown when the current viewer refuses to be released, so another transaction cannot be shown.
 */
public class ViewChangeFailedException extends RuntimeException {
}
