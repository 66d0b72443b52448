/*
 * Line and byte reads with pushback, letting header parsing run on HttpInputStream itself or on a
 * tracker wrapping it.
 */
package com.xk72.proxy.io;

import java.io.IOException;

public interface LineReader {
    public String readLine() throws IOException;

    public String readLineRaw() throws IOException;

    public int read() throws IOException;

    public int read(byte[] buffer, int offset, int length) throws IOException;

    public void unread(int value) throws IOException;

    public void unread(byte[] buffer, int offset, int length) throws IOException;
}
