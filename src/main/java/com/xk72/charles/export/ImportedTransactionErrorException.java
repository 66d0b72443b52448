package com.xk72.charles.export;

/**
 * The error an imported file recorded for a transaction, restored with its message.
 */
public class ImportedTransactionErrorException extends Exception {
	/**
	 * Fixed, so session files holding this exception can still be read after compatible changes to
	 * the class.
	 */
	private static final long serialVersionUID = 1L;

	public ImportedTransactionErrorException(String message) {
		super(message);
	}
}
