/*
 * Reads a five-byte TLS record header: content type, major version, minor version, and a
 * big-endian 16-bit length that is also copied into remaining.
 */
package com.xk72.proxy.ssl;

import com.xk72.proxy.io.HttpInputStream;

import java.io.IOException;

class SSLRecordHeader {
	
	int contentType = 0;
	int versionMajor, versionMinor;
	int length = 0;
	int remaining = 0;
	
	private SSLRecordHeader() {
		
	}
	
	public void read(HttpInputStream in) throws IOException {
		// No new header is read while bytes of the current record are still owed, so callers must
		// count remaining down to zero first.
		if (remaining != 0) {
			return;
		}
		
		contentType = in.read() & 0xFF;
		versionMajor = in.read() & 0xFF;
		versionMinor = in.read() & 0xFF;
		length = ((in.read() & 0xFF) << 8) + (in.read() & 0xFF);

		remaining = length;
	}
	
}
