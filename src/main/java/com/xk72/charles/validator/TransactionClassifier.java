/*
 * Sorts a selection of model nodes into HTML, feed and CSS response lists for validation. collect
 * runs the inherited visitor over the nodes, visit unwraps earlier validation results to their
 * source transactions, and collectTransaction filters and files each one; the getters expose the
 * lists afterwards.
 */
package com.xk72.charles.validator;

import com.xk72.charles.lib.ContentTypes;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.NodeVisitor;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.ProxyEventStatus;

class TransactionClassifier extends NodeVisitor {
	private final UniqueTransactionResponseList htmlTransactions;
	private final UniqueTransactionResponseList feedTransactions;
	private final UniqueTransactionResponseList cssTransactions;

	public TransactionClassifier() {
		this.htmlTransactions = new UniqueTransactionResponseList();
		this.feedTransactions = new UniqueTransactionResponseList();
		this.cssTransactions = new UniqueTransactionResponseList();
	}

	public void collect(ModelNode[] array) {
		this.visitAll((ModelNode[]) array);
	}

	@Override
	protected void visit(ModelNode modelNode) {
		if (modelNode instanceof Transaction) {
			this.collectTransaction((Transaction) modelNode);
		} else if (modelNode instanceof ValidatorTransaction) {
			this.collectTransaction(((ValidatorTransaction) modelNode).getSource());
		}
	}

	protected void collectTransaction(Transaction transaction) {
		// Only finished responses with headers, a body and no exception qualify; redirects count
		// only with content, so a 302 with an empty decoded body is skipped while a 301 carrying
		// 120 bytes is kept.
		if (transaction.getResponseHeader() != null && transaction.hasResponseBody() && transaction.getStatus() == ProxyEventStatus.COMPLETE && transaction.getException() == null && (transaction.getResponseStatus() / 100 != 3 || transaction.getDecodedResponseSize() > 0L)) {
			final String baseContentType = ContentTypes.getBaseContentType(transaction.getResponseHeader());
			if ("text/html".equals(baseContentType) || "application/xhtml+xml".equals(baseContentType)) {
				this.htmlTransactions.add(transaction);
			}
			// The checks are independent, so a content type that matches several branches lands in
			// several lists.
			if ("application/rss+xml".equals(baseContentType) || "application/atom+xml".equals(baseContentType) || ContentTypes.isXmlType(baseContentType)) {
				this.feedTransactions.add(transaction);
			}
			if ("text/css".equals(baseContentType)) {
				this.cssTransactions.add(transaction);
			}
		}
	}

	public UniqueTransactionResponseList getHtmlTransactions() {
		return this.htmlTransactions;
	}

	public UniqueTransactionResponseList getFeedTransactions() {
		return this.feedTransactions;
	}

	public UniqueTransactionResponseList getCssTransactions() {
		return this.cssTransactions;
	}

}
