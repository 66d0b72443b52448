package com.xk72.charles.validator;

import com.xk72.charles.model.Transaction;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A list that takes a transaction only if no transaction already in it has the same URL and the
 * same response body, so the same page is validated once.
 */
public class UniqueTransactionResponseList extends ArrayList<Transaction> {
	private static final long serialVersionUID = 1L;

	@Override
	public boolean add(Transaction transaction) {
		for (Transaction existing : this) {
			// Duplicates match on toString and on the exact body bytes, and two null bodies count
			// as equal. Each add scans the whole list.
			if (existing.toString().equals(transaction.toString())
					&& Arrays.equals(existing.getResponseBody(), transaction.getResponseBody())) {
				return false;
			}
		}
		return super.add(transaction);
	}
}
