/*
 * Input stream that is always at end of data; every read returns -1.
 */
package com.xk72.charles.gui.transaction.viewers.lib;

import java.io.InputStream;

class EmptyInputStream extends InputStream {

	@Override
	public int read() {
		return -1;
	}

	@Override
	public int read(byte[] b, int off, int len) {
		return -1;
	}

	@Override
	public int read(byte[] b) {
		return -1;
	}

}
