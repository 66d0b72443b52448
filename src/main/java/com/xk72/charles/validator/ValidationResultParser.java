/*
 * Base for parsers that turn a validator reply into error and warning messages: parse fills the
 * two lists, and callers read them through the getters afterwards.
 */
package com.xk72.charles.validator;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

abstract class ValidationResultParser {
	protected List<ValidatorMessage> errors;
	protected List<ValidatorMessage> warnings;

	/**
	 * The lists start empty per instance, so each reply needs its own parser.
	 */
	public ValidationResultParser() {
		this.errors = new ArrayList<ValidatorMessage>();
		this.warnings = new ArrayList<ValidatorMessage>();
	}

	public abstract void parse(URL p0, String p1) throws ValidatorException, IOException;

	public List<ValidatorMessage> getErrors() {
		return this.errors;
	}

	public void setErrors(List<ValidatorMessage> errors) {
		this.errors = errors;
	}

	public List<ValidatorMessage> getWarnings() {
		return this.warnings;
	}

	public void setWarnings(List<ValidatorMessage> warnings) {
		this.warnings = warnings;
	}
}
