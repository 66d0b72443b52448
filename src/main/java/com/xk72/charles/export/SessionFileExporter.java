package com.xk72.charles.export;

import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollector;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Writes the native session file (.chls): the Session graph in Java serialization, gzip
 * compressed. SessionFileImporter reads it back.
 */
public class SessionFileExporter extends BaseExporter {

	public static final String EXTENSION = "chls";

	public static final String DESCRIPTION = "Charles Session File";

	@Override
	public String getExtension() {
		return EXTENSION;
	}

	@Override
	public String getDescription() {
		return DESCRIPTION;
	}

	/**
	 * The stream is finished but not closed.
	 */
	@Override
	public void exportToStream(Session session, OutputStream out) throws IOException {
		GZIPOutputStream gzip = new GZIPOutputStream(out);
		ObjectOutputStream oos = new ObjectOutputStream(gzip);
		oos.writeObject(session);
		// Pushes the object stream's buffered bytes into gzip; without it, finish would write the
		// trailer before all the data.
		oos.flush();
		// Writes the gzip trailer without closing the caller's stream.
		gzip.finish();
	}

	/**
	 * Selected transactions are written as a session of their own, made of copies so that the
	 * originals stay in their session.
	 */
	@Override
	public void writeSession(TransactionCollector collector, OutputStream out) throws IOException {
		// An empty collection still writes a valid, empty session.
		Session session = new Session();
		for (Transaction t : collector.getTransactions()) {
			session.addTransaction((Transaction) t.clone());
		}
		exportToStream(session, out);
	}
}
