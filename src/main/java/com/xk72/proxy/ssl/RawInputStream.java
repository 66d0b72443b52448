/*
 * Wraps the SSL input stream, but getWrappedStream gives callers the connection's underlying
 * inputStream rather than the stream passed in.
 */
package com.xk72.proxy.ssl;

import com.xk72.proxy.io.InputStreamWrapper;

import java.io.InputStream;

class RawInputStream extends InputStreamWrapper {

	final SSLRemoteConnection connection;

	RawInputStream(SSLRemoteConnection connection, InputStream source) {
		super(source);
		this.connection = connection;
	}

    @Override
    public InputStream getWrappedStream() {
        return connection.inputStream;
    }
}
