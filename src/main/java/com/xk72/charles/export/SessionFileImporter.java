package com.xk72.charles.export;

import com.xk72.charles.model.Session;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.zip.GZIPInputStream;

/**
 * Reads a native session file (.chls, or the legacy .ser), gzip compressed or not.
 */
public class SessionFileImporter implements SessionImporter {

	/**
	 * The transactions are added to existingSession when one is given; otherwise the session read
	 * is returned.
	 */
	@Override
	public Session importSession(File file, Session existingSession) throws IOException {
		Session session;
		try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
			// mark(2) lets reset rewind the two bytes read; 0x1f 0x8b is the gzip magic. An empty
			// file is not taken as gzip and fails when the object stream is opened.
			in.mark(2);
			int b1 = in.read();
			int b2 = in.read();
			in.reset();
			InputStream data = b1 == 0x1f && b2 == 0x8b ? new GZIPInputStream(in) : in;
			ObjectInputStream ois = new ObjectInputStream(data) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					// Loading a class does not initialise it; a recorded exception may come from any library.
					Class<?> c = super.resolveClass(desc);
					Class<?> e = c;
					// Arrays are checked by their element type, e.g. String[][] as String.
					while (e.isArray()) {
						e = e.getComponentType();
					}
					// Only primitives, java.*, com.xk72.* and Throwable subclasses are allowed;
					// anything else stops the read before its object is built.
					if (!(e.isPrimitive() || e.getName().startsWith("java.") || e.getName().startsWith("com.xk72.") || Throwable.class.isAssignableFrom(e))) {
						throw new InvalidClassException(desc.getName(), "Unsupported class in session file");
					}
					return c;
				}
			};
			Object o = ois.readObject();
			// The top-level object must be a Session, whatever classes were allowed.
			if (!(o instanceof Session)) {
				throw new IOException("Not a session file: " + file.getName());
			}
			session = (Session) o;
		} catch (ClassNotFoundException e) {
			// Wrapped so callers handle a single IOException.
			throw new IOException("Unsupported session file: " + e.getMessage(), e);
		}
		if (existingSession != null) {
			// The session just read is merged in, and the existing session is returned in its
			// place.
			existingSession.addSession(session);
			return existingSession;
		}
		return session;
	}
}
