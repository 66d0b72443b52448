/*
 * Sends recorded HTML, feed and CSS responses to W3C validation services one at a time and records
 * the results on ValidatorTransaction nodes. The constructor classifies the selection and sorts it
 * by start time; start builds the session, calls the prepareSession hook and hands run to a
 * background thread. run optionally re-fetches each original response, posts its body to the
 * matching validator, parses the reply and reports each finished transaction through
 * validateTransaction, then calls onFinished.
 */
package com.xk72.charles.validator;

import com.renleto.CharlesContext;
import com.xk72.charles.lib.ContentSource;
import com.xk72.charles.lib.ContentTypes;
import com.xk72.charles.lib.FormRequestBody;
import com.xk72.charles.lib.StringRequestBody;
import com.xk72.charles.lib.UrlUtil;
import com.xk72.charles.lib.multipart.MultipartEncoder;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.ProxyEventCopier;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionStartTimeComparator;
import com.xk72.charles.repeat.RepeatContext;
import com.xk72.charles.repeat.RepeatTask;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyEventListeners;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.http.HttpFields;
import com.xk72.util.BackgroundExecutor;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ValidationTask extends RepeatTask implements Runnable {
	/**
	 * Event attribute under which ResponseBodyCollector stores the response bytes that run reads
	 * back.
	 */
	static final String RESPONSE_BODY_KEY = ValidationTask.class.getName() + ".RESPONSE_BODY";
	private static final String MARKUP_URL = "https://validator.w3.org/nu/";
	private static final String FEED_URL = "http://validator.w3.org/feed/check.cgi";
	private static final String CSS_URL = "http://jigsaw.w3.org/css-validator/validator";
	private static final long TRANSACTION_DELAY_MS = 1000L;
	protected List<ValidatorTransaction> transactions;
	protected ValidatorSession session;
	/**
	 * Set through setRepeatFirst; when true, run re-sends each original request before validating
	 * instead of using the recorded body.
	 */
	private boolean running;

	public ValidationTask(ModelNode[] aModelNode) {
		final TransactionClassifier transactionClassifier = new TransactionClassifier();
		transactionClassifier.collect(aModelNode);
		this.transactions = new ArrayList<ValidatorTransaction>();
		this.addTransactions(transactionClassifier.getHtmlTransactions(), "markup");
		this.addTransactions(transactionClassifier.getFeedTransactions(), "feed");
		this.addTransactions(transactionClassifier.getCssTransactions(), "css");
		// Sorting merges the three typed groups into one start-time order, so validation follows
		// the order in which the responses were captured.
		Collections.sort(this.transactions, new TransactionStartTimeComparator());
	}

	private void addTransactions(List<Transaction> l, String s) {
		for (Transaction transaction : l) {
			this.transactions.add(new ValidatorTransaction(transaction, s));
		}
	}

	public boolean start() {
		if (!this.transactions.isEmpty()) {
			this.session = new ValidatorSession();
			for (ValidatorTransaction validatorTransaction : this.transactions) {
				this.session.addValidatorTransaction(validatorTransaction);
			}
			this.prepareSession();
			BackgroundExecutor.execute(this);
			return true;
		}
		// With nothing to validate, no session is built and run never starts.
		CharlesContext.getInstance().error("The selection did not contain any responses that are able to be validated.");
		return false;
	}

	protected abstract void prepareSession();

	@Override
	protected void onBeforeRepeat(Transaction transaction, ProxyEventListeners proxyEventListeners, ProxyEvent proxyEvent) {
		super.onBeforeRepeat(transaction, proxyEventListeners, proxyEvent);
		// Marks the repeat as not to be recorded and buffers the body, so ResponseBodyCollector
		// can copy it into the event attribute that run reads.
		proxyEvent.setAttribute("com.xk72.charles.ProxyManager.DONT_RECORD", Boolean.TRUE);
		proxyEvent.setBufferResponseBody();
		proxyEventListeners.addListener(new ResponseBodyCollector(this));
	}

	/**
	 * Checked before each transaction; returning false ends run early, and the finally block still
	 * closes the context and calls onFinished.
	 */
	protected boolean shouldContinue() {
		return true;
	}

	protected abstract void validateTransaction(ValidatorTransaction validatorTransaction);

	protected abstract void onFinished();

	@Override
	public void run() {
		final RepeatContext repeatContext = new RepeatContext((boolean) false);
		try {
			int n = 0;
			int n2 = this.transactions.size();
			for (ValidatorTransaction transaction : this.transactions) {
				if (!this.shouldContinue()) {
					return;
				}
				// A transaction without a parent node is skipped and does not raise n, so it
				// causes no delay.
				if (transaction.getParent() == null) {
					--n2;
				} else {
					// n counts processed transactions, so the one-second pause falls between
					// validator requests and never before the first.
					if (n > 0) {
						try {
							Thread.sleep(1000L);
						} catch (InterruptedException ex) {
						}
					}
					String s;
					if (this.running) {
						final Transaction source = transaction.getSource();
						ProxyEvent proxyEvent = null;
						try {
							proxyEvent = this.sendRequest(source, repeatContext);
						} catch (IOException ex2) {
							// Every failure path marks the node failed and complete and still
							// calls validateTransaction, so subclasses hear about each processed
							// transaction.
							transaction.setFailed(true);
							transaction.setException(ex2);
							transaction.setComplete(true);
							++n;
							this.validateTransaction(transaction);
							continue;
						} catch (ProxyException ex3) {
							transaction.setFailed(true);
							transaction.setException(ex3);
							transaction.setComplete(true);
							++n;
							this.validateTransaction(transaction);
							continue;
						}
						final Transaction transaction2 = new Transaction();
						ProxyEventCopier.copyEventToTransaction(transaction2, proxyEvent);
						final byte[] array = (byte[]) proxyEvent.getAttribute(ValidationTask.RESPONSE_BODY_KEY);
						transaction2.setResponseBody(array);
						s = transaction2.getDecodedResponseBodyAsString();
						// The fresh response replaces the source, so the node's times, sizes and
						// location now describe the re-fetch.
						transaction.setSource(transaction2);
					} else {
						s = transaction.getSource().getDecodedResponseBodyAsString();
					}
					final URL url;
					final ContentSource contentSource;
					try {
						if (transaction.getType().equals("markup")) {
							// Each service URL can be overridden by a system property; the markup
							// body is posted as-is with the original Content-Type, while feed and
							// CSS bodies are wrapped as form and multipart fields.
							url = UrlUtil.toURL(System.getProperty("charles.validator.markup", MARKUP_URL) + "?out=gnu");
							contentSource = new StringRequestBody(transaction.getSource().getResponseHeader().get("Content-Type"), s);
						} else if (transaction.getType().equals("feed")) {
							url = UrlUtil.toURL(System.getProperty("charles.validator.feed", FEED_URL));
							final FormRequestBody formRequestBody2 = new FormRequestBody();
							formRequestBody2.setCharset("UTF-8");
							formRequestBody2.addParameter("rawdata", s);
							formRequestBody2.addParameter("manual", "1");
							formRequestBody2.addParameter("output", "soap12");
							contentSource = formRequestBody2;
						} else {
							if (!transaction.getType().equals("css")) {
								// An unknown type leaves the loop through this exception; the
								// finally block still runs onFinished.
								throw new IllegalArgumentException("Invalid ValidatorTransaction type: " + transaction.getType());
							}
							url = UrlUtil.toURL(System.getProperty("charles.validator.css", CSS_URL));
							final MultipartEncoder multipartEncoder = new MultipartEncoder();
							multipartEncoder.setCharset("UTF-8");
							multipartEncoder.addParameter("text", s);
							multipartEncoder.addParameter("output", "soap12");
							multipartEncoder.addParameter("profile", "css3");
							contentSource = multipartEncoder;
						}
					} catch (MalformedURLException ex4) {
						throw new IllegalStateException("Invalid validator URL", ex4);
					}
					final HttpFields httpFields = new HttpFields();
					httpFields.setField("Content-Type", contentSource.getMimeType());
					byte[] body;
					try {
						body = contentSource.toBytes();
					} catch (IOException ex5) {
						transaction.setFailed(true);
						transaction.setException(ex5);
						transaction.setComplete(true);
						++n;
						this.validateTransaction(transaction);
						continue;
					}
					// Content-Length is taken from the encoded body, so it matches the bytes sent.
					httpFields.setField("Content-Length", "" + body.length);
					httpFields.setField("Host", url.getHost());
					httpFields.setField("User-Agent", "Charles/" + CharlesContext.getInstance().getVersionName());
					httpFields.setField("Connection", "close");
					final Transaction transaction3 = new Transaction();
					transaction3.setProtocol("http");
					transaction3.setURL(url);
					transaction3.setMethod("POST");
					transaction3.setProtocolVersion("HTTP/1.1");
					transaction3.setRequestHeader(httpFields);
					transaction3.setRequestBody(body);
					ProxyEvent proxyEvent2;
					try {
						proxyEvent2 = this.sendRequest(transaction3, repeatContext);
					} catch (ProxyException ex6) {
						transaction.setFailed(true);
						transaction.setException(ex6);
						transaction.setComplete(true);
						++n;
						this.validateTransaction(transaction);
						continue;
					} catch (IOException ex7) {
						transaction.setFailed(true);
						transaction.setException(ex7);
						transaction.setComplete(true);
						++n;
						this.validateTransaction(transaction);
						continue;
					}
					// Anything other than a completed 200 reply marks the node failed and leaves
					// its counts and message lists as they were.
					if (proxyEvent2.getStatus() == ProxyEventStatus.COMPLETE && ((HttpFields) proxyEvent2.getResponseHeader()).getResponseStatus() == 200) {
						final String nameValue = proxyEvent2.getResponseHeader().get("X-W3C-Validator-Status");
						transaction.setValid(nameValue != null && nameValue.equalsIgnoreCase("valid"));
						final String nameValue2 = proxyEvent2.getResponseHeader().get("X-W3C-Validator-Errors");
						final String nameValue3 = proxyEvent2.getResponseHeader().get("X-W3C-Validator-Warnings");
						// A missing or non-numeric header makes parseInt throw and the exception
						// is ignored; because the error count is parsed first, a bad error header
						// also leaves the warning count unparsed.
						try {
							transaction.setErrorCount(Integer.parseInt(nameValue2));
							transaction.setWarningCount(Integer.parseInt(nameValue3));
						} catch (NumberFormatException ex8) {
						}
						final byte[] array2 = (byte[]) proxyEvent2.getAttribute(ValidationTask.RESPONSE_BODY_KEY);
						try {
							final ValidationResultParser validationResultParser;
							// A text/plain reply goes to PlainTextResultParser; anything else is
							// read as XML.
							if ("text/plain".equals(ContentTypes.getBaseContentType(proxyEvent2.getResponseHeader()))) {
								validationResultParser = new PlainTextResultParser();
							} else {
								validationResultParser = new XmlResultParser();
							}
							final String responseText = ContentTypes.decodeText(proxyEvent2.getResponseHeader(), array2);
							validationResultParser.parse(proxyEvent2.toURL(), responseText);
							transaction.setWarnings(validationResultParser.getWarnings());
							transaction.setErrors(validationResultParser.getErrors());
							// Header values take precedence and only a missing header falls back
							// to the parsed lists. Example: no headers and a parse yielding 2
							// errors and 0 warnings give error count 2, warning count 0 and valid
							// false.
							if (nameValue3 == null) {
								transaction.setWarningCount(validationResultParser.getWarnings().size());
							}
							if (nameValue2 == null) {
								transaction.setErrorCount(validationResultParser.getErrors().size());
							}
							if (nameValue == null) {
								transaction.setValid(validationResultParser.getWarnings().isEmpty() && validationResultParser.getErrors().isEmpty());
							}
						} catch (ValidatorException ex9) {
							// A parse failure leaves the message lists unset, but the node is
							// still marked complete below.
							transaction.setFailed(true);
							transaction.setException(ex9);
						} catch (IOException ex10) {
							transaction.setFailed(true);
							transaction.setException(ex10);
						}
					} else {
						transaction.setFailed(true);
					}
					// Setting complete fires the model change, so all result fields are set before
					// it.
					transaction.setComplete(true);
					++n;
					this.validateTransaction(transaction);
				}
			}
		} finally {
			// Runs however the loop ends, including an early return or an escaping exception.
			repeatContext.close();
			this.onFinished();
		}
	}

	public boolean isRunning() {
		return this.running;
	}

	/**
	 * run reads this flag for each transaction on the background thread, so it selects between
	 * re-fetching and using the recorded body.
	 */
	public void setRepeatFirst(boolean running) {
		this.running = running;
	}
}
