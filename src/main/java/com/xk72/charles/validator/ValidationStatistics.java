package com.xk72.charles.validator;

import com.xk72.charles.model.ModelNode;

import java.util.HashSet;
import java.util.Set;

/**
 * Counts the validator transactions in and below the nodes added, each once.
 */
public class ValidationStatistics {

	/**
	 * Keeps a transaction from being counted twice when it is reached from more than one added
	 * node.
	 */
	private final Set<ValidatorTransaction> seen = new HashSet<ValidatorTransaction>();
	private int total;
	private int validCount;
	private int invalidCount;
	private int failedCount;
	private int completeCount;
	private int warningCount;
	private int errorCount;

	public void addAll(ModelNode[] nodes) {
		for (ModelNode node : nodes) {
			add(node);
		}
	}

	public void add(ModelNode node) {
		if (node instanceof ValidatorTransaction) {
			addTransaction((ValidatorTransaction) node);
		}
		for (ModelNode child : node.getChildren()) {
			add(child);
		}
	}

	private void addTransaction(ValidatorTransaction t) {
		if (!seen.add(t)) {
			return;
		}
		total++;
		// Valid, invalid and failed are counted only for complete transactions, and failed takes
		// precedence over valid. Warnings and errors are summed for every transaction, complete or
		// not.
		if (t.isComplete()) {
			completeCount++;
			if (t.isFailed()) {
				failedCount++;
			} else if (t.isValid()) {
				validCount++;
			} else {
				invalidCount++;
			}
		}
		warningCount += t.getWarningCount();
		errorCount += t.getErrorCount();
	}

	public int getTotal() {
		return total;
	}

	public int getValidCount() {
		return validCount;
	}

	public int getInvalidCount() {
		return invalidCount;
	}

	public int getFailedCount() {
		return failedCount;
	}

	public int getCompleteCount() {
		return completeCount;
	}

	public int getWarningCount() {
		return warningCount;
	}

	public int getErrorCount() {
		return errorCount;
	}
}
