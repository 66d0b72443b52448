package com.xk72.charles.validator;

import com.xk72.charles.model.Session;

/**
 * A session holding the results of a validation run, one ValidatorTransaction per validated
 * response, under the host and path of its source.
 */
public class ValidatorSession extends Session {
	private static final long serialVersionUID = 1L;

	public void addValidatorTransaction(ValidatorTransaction validatorTransaction) {
		// Files the transaction under the node for its source's host and path, then marks the
		// session dirty.
		makePathFor(validatorTransaction.getSource()).addChild(validatorTransaction);
		setDirty(true);
	}
}
