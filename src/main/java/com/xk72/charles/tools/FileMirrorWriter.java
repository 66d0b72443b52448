/*
 * Writes a full response body to a file. Opening the stream truncates any earlier content, each
 * chunk is written in arrival order, and close releases the file.
 */
package com.xk72.charles.tools;

import com.xk72.proxy.ProxyEvent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

class FileMirrorWriter extends MirrorWriter {

	private FileOutputStream output;

	public FileMirrorWriter(File file) throws FileNotFoundException {
		this.output = new FileOutputStream(file);
	}

	@Override
	public void writeBody(ProxyEvent event, byte[] buffer, int length) throws IOException {
		this.output.write(buffer, 0, length);
	}

	@Override
	public void close(ProxyEvent event) throws IOException {
		this.output.close();
	}
}
