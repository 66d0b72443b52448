/*
 * Default implementation of the viewer interface, plus helpers that read and write a transaction's
 * request or response body and headers. Each helper takes a what flag whose lowest bit selects the
 * request when set and the response when clear. Reads use the decoded bodies; writes replace the
 * body and correct the length headers.
 */
package com.xk72.charles.gui.transaction.viewers.lib;

import com.renleto.CharlesContext;
import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.transaction.popups.TransactionViewerPopupMenu;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer;
import com.xk72.charles.lib.ContentTypes;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;
import com.xk72.proxy.http.HttpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;

import javax.swing.JTable;

public abstract class AbstractTransactionViewer implements TransactionViewer {
	public static final int DEFAULT_LIMIT = 100;
	private static final byte[] EMPTY_BODY = new byte[0];

	@Override
	public ViewerContentType getContentType() {
		return null;
	}

	@Override
	public int getPriority() {
		return DEFAULT_LIMIT;
	}

	@Override
	public Integer getHitScore(ModelNodeHit hit) {
		return null;
	}

	@Override
	public void showHit(ModelNodeHit hit) {
		// Hits are unsupported here; AbstractScrollPaneTransactionViewer overrides this.
		throw new UnsupportedOperationException();
	}

	@Override
	public int getViewerType() {
		return 8;
	}

	@Override
	public boolean prepare(boolean autodetect) {
		return true;
	}

	@Override
	public boolean save(boolean errorsAsWarnings) {
		return true;
	}

	@Override
	public int getPreferredWidth() {
		return 0;
	}

	@Override
	public int getPreferredHeight() {
		return 0;
	}

	@Override
	public TransactionViewerPopupMenu createPopupMenu(Transaction transaction) {
		return new TransactionViewerPopupMenu(transaction);
	}

	public static Fields getFields(Transaction transaction, int what) {
		if ((what & 1) != 0) {
			return transaction.getRequestHeader();
		}
		return transaction.getResponseHeader();
	}

	public static String getHeaderText(Transaction transaction, int what) {
		Fields fields = getFields(transaction, what);
		if (fields != null) {
			return ContentTypes.guessContentType(fields, (what & 1) != 0, transaction.getPath());
		}
		return null;
	}

	/**
	 * A decoding failure yields an empty array instead of an exception.
	 */
	protected byte[] getBodyBytes(Transaction transaction, int what) {
		try {
			if ((what & 1) != 0) {
				return transaction.getDecodedRequestBody();
			} else {
				return transaction.getDecodedResponseBody();
			}
		} catch (IOException e) {
			return new byte[0];
		}
	}

	/**
	 * Text is decoded using the selected side's headers; a null body gives null.
	 */
	protected String getBodyText(Transaction transaction, int what) {
		Fields fields = getFields(transaction, what);
		byte[] body = getBodyBytes(transaction, what);
		if (body != null) {
			return ContentTypes.decodeText(fields, body);
		}
		return null;
	}

	/**
	 * A failed decode gives an empty stream, while other exceptions pass through unchanged.
	 */
	protected InputStream getBodyStream(Transaction transaction, int what) {
		try {
			if ((what & 1) != 0) {
				return transaction.getDecodedRequestBodyStream();
			} else {
				return transaction.getDecodedResponseBodyStream();
			}
		} catch (Exception e) {
			// IOExceptions arrive undeclared from the decoding stream.
			if (!(e instanceof IOException)) {
				throw e;
			}
			return new EmptyInputStream();
		}
	}
	
	protected boolean hasBody(Transaction transaction, int what) {
		if ((what & 1) != 0) {
			return transaction.hasRequestBody();
		} else {
			return transaction.hasResponseBody();
		}
	}

	/**
	 * Null or empty text clears the body. Otherwise the text is encoded in the charset detected
	 * from the current headers and original bytes, or with a null charset when either is missing.
	 */
	protected void setBodyText(Transaction transaction, int what, String body) {
		byte[] bodyBytes;
		if (body != null && body.length() > 0) {
			Fields fields = getFields(transaction, what);
			byte[] originalBytes = getBodyBytes(transaction, what);
			String charset;
			if (fields != null && originalBytes != null) {
				charset = ContentTypes.detectCharset(fields, originalBytes);
			} else {
				charset = null;
			}
			bodyBytes = ContentTypes.encodeText(charset, body);
		} else {
			bodyBytes = null;
		}

		setBodyBytes(transaction, what, bodyBytes);
	}

	protected void setBodyBytes(Transaction transaction, int what, byte[] body) {
		// A cleared body becomes a zero-length array when HttpUtils treats the method as carrying
		// a body.
		if (body == null && HttpUtils.isBodyMethod(transaction.getMethod())) {
			body = EMPTY_BODY;
		}

		if ((what & 1) != 0) {
			transaction.setRequestBody(body);
			transaction.setRequestBodyDecoded(true);
		} else {
			transaction.setResponseBody(body);
			transaction.setResponseBodyDecoded(true);
		}

		Fields fields = getFields(transaction, what);
		if (fields != null) {
			// The new body is stored whole and decoded, so Transfer-Encoding is dropped and
			// Content-Length is set to the real size; a 5-byte body gives "5". A null body leaves
			// no Content-Length.
			fields.removeField("Transfer-Encoding");
			if (body != null) {
				fields.removeField("Content-Length");
				fields.addField("Content-Length", "" + body.length);
			} else {
				fields.removeField("Content-Length");
			}
		}
	}

	protected void reportError(String message) {
		CharlesContext.getInstance().error(message);
	}
	
	protected void applyTableFont(JTable table) {
		TableUtils.configureTable(table, EnumSet.of(TableUtils.TableOptions.CustomFont));
	}
}
