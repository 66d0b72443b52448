/*
 * Writes one range of a 206 response into a mirror file in place. The constructor opens the file
 * read-write, parses the Content-Range header and seeks to the range's first byte, and chunks are
 * then written one after another from there. A missing or malformed header raises an IOException.
 */
package com.xk72.charles.tools;

import com.xk72.charles.lib.ContentRange;
import com.xk72.proxy.ProxyEvent;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.ParseException;

class PartialMirrorWriter extends MirrorWriter {

	private RandomAccessFile file;

	public PartialMirrorWriter(ProxyEvent event, File file) throws IOException {
		this.file = new RandomAccessFile(file, "rw");

		String contentRangeHeader = event.getResponseHeader().getField("Content-Range");
		if (contentRangeHeader == null) {
			throw new IOException("Partial response missing a Content-Range header");
		}

		ContentRange contentRange;
		try {
			contentRange = ContentRange.parse(contentRangeHeader);
		} catch (ParseException e) {
			throw new IOException("Partial response Content-Range header malformed: " + e.getMessage());
		}

		// For Content-Range "bytes 500-999/2000", writing starts at offset 500 and leaves the
		// other bytes untouched.
		this.file.seek(contentRange.getFirstByte());
	}

	@Override
	public void writeBody(ProxyEvent event, byte[] buffer, int length) throws IOException {
		this.file.write(buffer, 0, length);
	}

	@Override
	public void close(ProxyEvent event) throws IOException {
		this.file.close();
	}
}
