package com.xk72.charles.validator;

/**
 * A validator's reply could not be understood.
 */
public class ValidatorException extends Exception {
	private static final long serialVersionUID = 1L;

	public ValidatorException(String message) {
		super(message);
	}

	/**
	 * Wraps the failure that made the reply unreadable, kept as the cause.
	 */
	public ValidatorException(Throwable cause) {
		super(cause);
	}
}
