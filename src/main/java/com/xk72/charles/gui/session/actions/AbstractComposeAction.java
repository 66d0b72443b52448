/*
 * Builds a new request transaction from a URL, a method, an optional body content type and a
 * protocol version, then hands it to a session as an editable transaction. compose wraps the
 * result of the static buildTransaction, marks it with a "Select" property and adds it to the
 * session held since construction. buildTransaction fills in defaults for the protocol, path and
 * version, chooses HTTP/2 or HTTP/1 header fields, and always sets an empty request body.
 */
package com.xk72.charles.gui.session.actions;

import com.renleto.CharlesContext;
import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http2.Http2Fields;

import java.net.URL;
import java.util.Date;

import javax.swing.AbstractAction;

public abstract class AbstractComposeAction extends AbstractAction
{
	private final Session session;

	public AbstractComposeAction(String title, Session session)
	{
		super(title);
		this.session = session;
	}

	/**
	 * A single zero-length array is shared as the request body of every composed transaction.
	 */
	private static final byte[] emptyBody = new byte[0];

	public void compose(URL url, String method, String requestBodyType, String protocolVersion)
	{
		EditableTransaction et = new EditableTransaction(buildTransaction(url, method, requestBodyType, protocolVersion));
		et.putProperty("Select", Boolean.TRUE);
		session.addEditableTransaction(et);
	}

	public static Transaction buildTransaction(URL url, String method, String requestBodyType, String protocolVersion)
	{
		Transaction transaction = new Transaction();
		transaction.setURL(url);
		// If setting the URL leaves no protocol or path, the code falls back to "http" and "/" so
		// the request fields built below have values.
		if (transaction.getProtocol() == null || transaction.getProtocol().isEmpty())
		{
			transaction.setProtocol("http");
		}
		if (transaction.getFile() == null || transaction.getFile().isEmpty())
		{
			transaction.setFile("/");
		}
		transaction.setStartTime(new Date());

		transaction.setMethod(method);

		HttpFields fields;
		// Only the exact string "HTTP/2.0" selects HTTP/2 fields. Any other version string is kept
		// as given, and null becomes HTTP/1.1.
		if ("HTTP/2.0".equals(protocolVersion))
		{
			fields = new Http2Fields();
			transaction.setProtocolVersion("HTTP/2.0");
		}
		else
		{
			fields = new HttpFields();
			transaction.setProtocolVersion(protocolVersion != null ? protocolVersion : "HTTP/1.1");
		}
		fields.setRequestFields(method, transaction.getProtocol(), url.getHost(), url.getPort(), transaction.getFile(), transaction.getProtocolVersion(), false);
		fields.setHost(url.getHost() + (url.getPort() < 0 ? "" : ":" + url.getPort()));
		fields.setField("User-Agent", "Charles/" + CharlesContext.getInstance().getVersionName());
		// Content-Type is set only for a non-empty type, and ComposeDialog passes null unless POST
		// or PUT is selected.
		if (requestBodyType != null && !requestBodyType.isEmpty())
		{
			fields.setField("Content-Type", requestBodyType);
		}
		transaction.setRequestHeader(fields);

		transaction.setRequestBody(emptyBody);

		return transaction;
	}
}
