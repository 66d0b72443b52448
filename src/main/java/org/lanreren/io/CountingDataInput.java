/*
 * Feeds bit reads and byte reads from one DataInputStream, with a counting stream beneath it that
 * records how many bytes were consumed. Byte-level reads, reset and position queries call
 * byteAlign first, so that they start on a whole-byte boundary.
 */
package org.lanreren.io;

import com.xk72.proxy.io.CountingInputStream;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bit input that counts the bytes read from the underlying stream.
 */
public class CountingDataInput extends BitInputStream {
    private final DataInputStream dataStream;
    private final CountingInputStream counter;
    
    public CountingDataInput(InputStream inStream) {
        counter = new CountingInputStream(inStream);
        dataStream = new DataInputStream(counter);
        
        // input is the inherited source for bit reads; pointing it at dataStream sends those reads
        // through the counter too.
        input = dataStream;
    }
    
    public long getPosition() {
        // The count covers every byte pulled from the stream given to the constructor, so it is an
        // offset from where this wrapper began.
        byteAlign();
        return counter.getByteCount();
    }

    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        byteAlign();
        return dataStream.read(buf, off, len);
    }

    @Override
    public void readFully(byte[] array, int offset, int length) throws IOException {
        byteAlign();
        dataStream.readFully(array, offset, length);
    }

    @Override
    public int read() throws IOException {
        return dataStream.read();
    }

    @Override
    public void close() throws IOException {
        dataStream.close();
    }

    @Override
    public void mark(int readlimit) {
        dataStream.mark(readlimit);
    }

    @Override
    public void reset() throws IOException {
        byteAlign();
        dataStream.reset();
    }
}
