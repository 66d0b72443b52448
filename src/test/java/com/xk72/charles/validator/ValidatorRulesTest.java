package com.xk72.charles.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.xk72.charles.model.Transaction;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The rules the validator reads its answers by, and the one that keeps a page from being validated
 * twice.
 */
class ValidatorRulesTest {

	@Test
	void plainTextLinesGiveSeverityAndPosition() throws Exception {
		PlainTextResultParser parser = new PlainTextResultParser();
		parser.parse(new URL("http://127.0.0.1/nu/"), "\"http://127.0.0.1:80/a.html\":3.5-3.9: error: Stray end tag.\n"
				+ "\"\":7: non-document-error io: Broken.\n"
				+ "\"\":2.1-2.4: info warning: Consider lang.\n"
				+ ":4.2: warning: Old.");
		assertEquals(2, parser.getErrors().size());
		ValidatorMessage quoted = parser.getErrors().get(0);
		assertEquals("Stray end tag.", quoted.getMessage());
		assertEquals(Integer.valueOf(3), quoted.getLine());
		assertEquals(Integer.valueOf(5), quoted.getCol());
		assertEquals(Integer.valueOf(7), parser.getErrors().get(1).getLine());
		assertNull(parser.getErrors().get(1).getCol());
		assertEquals(2, parser.getWarnings().size());
		assertEquals(Integer.valueOf(2), parser.getWarnings().get(0).getLine());
		assertEquals(Integer.valueOf(4), parser.getWarnings().get(1).getLine());
		assertEquals(Integer.valueOf(2), parser.getWarnings().get(1).getCol());
	}

	@Test
	void malformedAnswersAreValidatorExceptions() {
		assertThrows(ValidatorException.class, () -> new PlainTextResultParser().parse(new URL("http://127.0.0.1/"), "\"unclosed:1.1: error: x"));
		assertThrows(ValidatorException.class, () -> new PlainTextResultParser().parse(new URL("http://127.0.0.1/"), "\"a\":1.1 error"));
		assertThrows(ValidatorException.class, () -> new XmlResultParser().parse(new URL("http://127.0.0.1/"), "<env:Envelope><error>"));
	}

	@Test
	void xmlAnswersAreReadByLocalName() throws Exception {
		XmlResultParser parser = new XmlResultParser();
		parser.parse(new URL("http://127.0.0.1/"), "<?xml version=\"1.0\"?>\n<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\""
				+ " xmlns:m=\"http://www.w3.org/2005/07/css-validator\"><env:Body><m:errorlist>"
				+ "<m:error><m:line>4</m:line><m:col>9</m:col><m:message>Parse Error</m:message><m:context>p</m:context></m:error>"
				+ "<error><line>2</line><column>3</column><text>Missing title</text></error>"
				+ "<m:warning><m:line>x</m:line><m:messageId>w1</m:messageId><m:explanation>Why</m:explanation></m:warning>"
				+ "</m:errorlist></env:Body></env:Envelope>");
		assertEquals(2, parser.getErrors().size());
		ValidatorMessage css = parser.getErrors().get(0);
		assertEquals("Parse Error", css.getMessage());
		assertEquals(Integer.valueOf(4), css.getLine());
		assertEquals(Integer.valueOf(9), css.getCol());
		assertEquals("p", css.getContext());
		ValidatorMessage feed = parser.getErrors().get(1);
		assertEquals("Missing title", feed.getMessage());
		assertEquals(Integer.valueOf(3), feed.getCol());
		ValidatorMessage warning = parser.getWarnings().get(0);
		assertNull(warning.getLine());
		assertEquals("w1", warning.getMessageId());
		assertEquals("Why", warning.getExplanation());
	}

	@Test
	void theSamePageIsValidatedOnce() throws Exception {
		UniqueTransactionResponseList list = new UniqueTransactionResponseList();
		assertEquals(true, list.add(page("/a.html", "<p>a")));
		assertEquals(false, list.add(page("/a.html", "<p>a")));
		assertEquals(true, list.add(page("/a.html", "<p>changed")));
		assertEquals(true, list.add(page("/b.html", "<p>a")));
		assertEquals(3, list.size());
	}

	private static Transaction page(String file, String body) {
		Transaction transaction = new Transaction();
		transaction.setProtocol("http");
		transaction.setHost("127.0.0.1");
		transaction.setPort(8080);
		transaction.setFile(file);
		transaction.setResponseBody(body.getBytes(StandardCharsets.UTF_8));
		return transaction;
	}
}
