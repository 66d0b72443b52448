/*
 * Model node that wraps a captured Transaction together with its validation outcome: type,
 * validity, counts, messages, failure and completion. Timing, size and location queries all
 * delegate to the source, so replacing it with setSource changes what they report. Only
 * setComplete notifies model listeners, so the other results are set first.
 */
package com.xk72.charles.validator;

import com.xk72.charles.model.HasSource;
import com.xk72.charles.model.ModelEvent;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.SizedNode;
import com.xk72.charles.model.Transaction;
import com.xk72.net.Location;

import java.util.Date;
import java.util.List;

public class ValidatorTransaction extends ModelNode implements HasSource, SizedNode {
	private static final long serialVersionUID = -4963229498298035126L;
	/**
	 * These strings match the literals ValidationTask uses when tagging and dispatching
	 * transactions.
	 */
	public static final String TYPE_MARKUP = "markup";
	public static final String TYPE_FEED = "feed";
	public static final String TYPE_CSS = "css";
	private Transaction source;
	private boolean valid;
	private boolean complete;
	private boolean failed;
	/**
	 * Counts come from validator reply headers when present, otherwise from the sizes of the
	 * parsed lists.
	 */
	private int warningCount;
	private int errorCount;
	/**
	 * Stay null until a validator reply parses, so failed nodes carry no message lists.
	 */
	private List<ValidatorMessage> warnings;
	private List<ValidatorMessage> errors;
	/**
	 * Holds the request, encoding or parse failure that set the failed flag.
	 */
	private Exception exception;
	private String type;

	/**
	 * Leaves source null, so every delegating method throws NullPointerException until setSource
	 * is called.
	 */
	public ValidatorTransaction() {
	}

	public ValidatorTransaction(Transaction source, String type) {
		this.source = source;
		this.type = type;
	}

	@Override
	public Transaction getSource() {
		return this.source;
	}

	public void setSource(Transaction source) {
		this.source = source;
	}

	@Override
	public String toString() {
		// Shows the source's text, so the node reads like the captured transaction.
		return this.source.toString();
	}

	@Override
	public Date getEndTime() {
		return this.source.getEndTime();
	}

	@Override
	public Date getStartTime() {
		return this.source.getStartTime();
	}

	public boolean isValid() {
		return this.valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public boolean isComplete() {
		return this.complete;
	}

	public void setComplete(boolean complete) {
		this.complete = complete;
		// Fires a model change on every call, even when the value is unchanged; no other setter
		// notifies listeners.
		this.fireModelListenerModelChanged(new ModelEvent(this));
	}

	public boolean isFailed() {
		return this.failed;
	}

	public void setFailed(boolean failed) {
		this.failed = failed;
	}

	public Exception getException() {
		return this.exception;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}

	public int getWarningCount() {
		return this.warningCount;
	}

	public void setWarningCount(int warningCount) {
		this.warningCount = warningCount;
	}

	public int getErrorCount() {
		return this.errorCount;
	}

	public void setErrorCount(int errorCount) {
		this.errorCount = errorCount;
	}

	public List<ValidatorMessage> getWarnings() {
		return this.warnings;
	}

	public void setWarnings(List<ValidatorMessage> warnings) {
		this.warnings = warnings;
	}

	public List<ValidatorMessage> getErrors() {
		return this.errors;
	}

	public void setErrors(List<ValidatorMessage> errors) {
		this.errors = errors;
	}

	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public Location toLocation() {
		// Location, times and sizes below all come from the current source.
		return this.getSource().toLocation();
	}

	@Override
	public Date getEarliestStartTime() {
		return this.getSource().getEarliestStartTime();
	}

	@Override
	public Date getLatestTime() {
		return this.getSource().getLatestTime();
	}

	@Override
	public long getTotalRequestSize() {
		return this.getSource().getTotalRequestSize();
	}

	@Override
	public long getTotalResponseSize() {
		return this.getSource().getTotalResponseSize();
	}

	@Override
	public long getTotalSize() {
		return this.getSource().getTotalSize();
	}

	@Override
	public long getHandshakeSize() {
		return this.getSource().getHandshakeSize();
	}

	@Override
	public long getDuration() {
		return this.getSource().getDuration();
	}
}
