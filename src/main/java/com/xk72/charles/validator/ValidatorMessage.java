package com.xk72.charles.validator;

/**
 * One error or warning reported by a validator, with its position in the validated document when
 * the validator gave one.
 */
public class ValidatorMessage {

	public enum Type {
		ERROR, WARNING
	}

	private final Type type;
	/**
	 * Line and column stay null when the validator gave no position. They are boxed so that no
	 * position differs from zero.
	 */
	private Integer line;
	private Integer col;
	private String message;
	private String messageId;
	private String explanation;
	private String source;
	private String context;

	public ValidatorMessage(Type type) {
		this.type = type;
	}

	public Type getType() {
		return type;
	}

	public Integer getLine() {
		return line;
	}

	public void setLine(Integer line) {
		this.line = line;
	}

	public Integer getCol() {
		return col;
	}

	public void setCol(Integer col) {
		this.col = col;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getExplanation() {
		return explanation;
	}

	public void setExplanation(String explanation) {
		this.explanation = explanation;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	@Override
	public String toString() {
		// Returns only the message text, which is null if it was never set.
		return message;
	}
}
