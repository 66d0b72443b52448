/*
 * Turns a list of captured transactions into a Gist's description and its files. The constructor
 * collects the distinct host descriptions in sorted order. describe() names the single
 * transaction, or counts the transactions and lists those hosts. buildFiles() makes a request file
 * and a response file for each transaction, numbered in list order, and leaves out any side whose
 * content is empty.
 */
package com.xk72.charles.publish;

import com.xk72.charles.model.Transaction;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.egit.github.core.GistFile;

class GistContentBuilder {
	private final List<Transaction> transactions;
	private final SortedSet<String> hosts = new TreeSet<String>();

	public GistContentBuilder(List<Transaction> transactions) {
		this.transactions = transactions;
		for (Transaction t : transactions) {
			hosts.add(describeHost(t));
		}
	}

	private static String describeHost(Transaction transaction) {
		StringBuffer description = new StringBuffer();
		if (transaction.getProtocol() != null) {
			description.append(transaction.getProtocol()).append("://");
		}
		description.append(transaction.getHost());
		if (transaction.getPort() != -1) {
			description.append(':').append(transaction.getPort());
		}
		return description.toString();
	}

	private boolean hasSingleHost() {
		// True for one transaction, or for many that share one host description; file names then
		// use just the path instead of the full transaction text.
		return transactions.size() == 1 || hosts.size() == 1;
	}

	public String describe() {
		if (transactions.size() == 1) {
			return "Transaction to " + transactions.get(0).toString();
		}

		StringBuilder context = new StringBuilder(transactions.size() + " transactions to ");
		appendHostList(context, hosts);
		return context.toString();
	}

	private void appendHostList(StringBuilder context, SortedSet<String> hosts) {
		if (hosts.size() == 1) {
			context.append(hosts.first());
		} else {
			for (Iterator<String> iterator = hosts.iterator(); iterator.hasNext(); ) {
				String host = iterator.next();
				if (iterator.hasNext()) {
					context.append(host).append(',').append(' ');
				} else {
					// Trims the ", " left after the previous host so the last host joins with "
					// and "; e.g. {a, b, c} becomes "a, b and c".
					context.setLength(context.length() - 2);
					context.append(" and ").append(host);
				}
			}
		}
	}

	final Map<String, GistFile> buildFiles() {
		Map<String, GistFile> files = new LinkedHashMap<String, GistFile>();

		int i = 0;
		for (Transaction transaction : transactions) {
			// Three-digit, 1-based index keeps the files listed in order, e.g. 001, 002 and so on
			// up to 999.
			String index = String.format("%03d", ++i);
			String transactionFile = hasSingleHost() ? transaction.getFile() : transaction.toString();
			String transactionPrefix = String.format("%s - %s", index, transactionFile.replace('/', '\\'));
			GistPublisher.putFileIfPresent(
					files,
					transactionPrefix + " - request.http",
					GistPublisher.buildHeaderAndBody(transaction.getRequestHeader(), transaction.getDecodedRequestBodyAsString()));
			GistPublisher.putFileIfPresent(
					files,
					transactionPrefix + " - response.http",
					GistPublisher.buildHeaderAndBody(transaction.getResponseHeader(), transaction.getDecodedResponseBodyAsString()));
		}
		return files;
	}
}
