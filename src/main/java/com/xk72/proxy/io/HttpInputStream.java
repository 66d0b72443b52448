/*
 * Reads HTTP/1 message heads from an underlying stream as Latin-1 lines, while letting callers
 * push bytes back and replay them. Pushed-back bytes sit at the tail of the inherited buffer,
 * which grows on demand, and the read paths serve them before the underlying stream. Between
 * startCapture and reset, each byte read is also copied into a capture buffer and each unread byte
 * is subtracted from it, so reset can push the whole consumed span back. readHeaders combines the
 * two: it captures while parsing, keeps the bytes consumed when a non-empty header block was read,
 * and otherwise rewinds. Line reads go through readChunk, which stops after a line feed and
 * unreads the rest of the chunk.
 */
package com.xk72.proxy.io;

import com.xk72.proxy.http.HttpFields;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class HttpInputStream extends PushbackInputStream implements StreamWrapper, LineReader {
    private static final int BUFFER_SIZE = 128;
    public static final String CHARSET_ISO = "ISO-8859-1";
    /**
     * Reused across line reads; created at 128 bytes on first use and grown 128 bytes at a time,
     * so it keeps the size of the longest line seen.
     */
    private byte[] lineBuffer;
    private static final int MAX_MARK_SIZE = 4096;
    /**
     * Copy of the bytes read since the last mark; kept for the next capture unless reset finds it
     * grown past 4096 bytes.
     */
    private byte[] markBuffer;
    /**
     * -1 means no capture is active and reads record nothing; otherwise the count of valid bytes
     * in markBuffer, lowered again by unread so pushed-back bytes are not recorded twice.
     */
    private int markPos;
    /**
     * Set by expectSkipNewline and cleared by the next readHeaders, which then first discards
     * leading CR and LF bytes.
     */
    private boolean skipNewline;

    public HttpInputStream(InputStream is) {
        // 1024 bytes is only the starting pushback size; makeRoomForUnread enlarges it when more
        // is pushed back.
        this(is, 1024);
    }

    public HttpInputStream(InputStream is, int bufferSize) {
        super(is, bufferSize);
        this.skipNewline = false;
        this.markBuffer = null;
        // Starts with no capture, so reads are not recorded until startCapture.
        this.markPos = -1;
    }

    @Override
    public InputStream getWrappedStream() {
        return this.in;
    }

    /**
     * Pushed-back bytes occupy buf from pos to the end, so pos equal to the length means nothing
     * is waiting.
     */
    public boolean hasBuffered() {
        return this.pos != this.buf.length;
    }

    /**
     * Hands over and consumes every pushed-back byte without touching the underlying stream; these
     * bytes bypass read, so an active capture does not record them, and an empty array comes back
     * when none wait.
     */
    public byte[] drainBuffer() {
        int bytes = this.buf.length - this.pos;
        if (bytes > 0) {
            byte[] toReturn = new byte[bytes];
            System.arraycopy(this.buf, this.pos, toReturn, 0, bytes);
            this.pos += bytes;
            return toReturn;
        }
        return new byte[0];
    }

    /**
     * Loads the next byte into the pushback buffer, blocking on the underlying stream if needed,
     * so hasBuffered and drainBuffer can see it; under a capture the read and the unread cancel
     * out in markPos.
     */
    public void pushBackNext() throws IOException {
        this.unread(this.read());
    }

    /**
     * Parses one header block and stamps it with its receive time and raw size. If a counting
     * stream is found for this stream it supplies timing and counts while lines come straight from
     * here; otherwise a HeaderReadTracker wraps this stream and line reads go through it. The
     * capture started before parsing lets the finally-block reset rewind everything consumed when
     * parsing throws or yields no fields; for a non-empty result the second startCapture empties
     * the capture, so reset pushes nothing back and the header bytes stay consumed.
     */
    public HttpFields readHeaders(boolean allowInvalid) throws IOException {
        Object httpInputStream;
        CountingInputStream cis = CountingInputStream.findTracking(this);
        if (cis == null) {
            cis = new HeaderReadTracker(this);
            httpInputStream = cis;
        } else {
            httpInputStream = this;
        }
        cis.begin();
        this.startCapture();
        try {
            HttpFields httpFields = this.readHeadersFrom(allowInvalid, cis, (LineReader)httpInputStream);
            long receiveTime;
            if (!httpFields.isEmpty()) {
                this.startCapture();
            }
            // A negative first-read time means the tracker saw no read, so the receive time is
            // taken from its clock now.
            if ((receiveTime = cis.getFirstReadTime()) < 0L) {
                httpFields.setReceiveTime(cis.now());
            } else {
                httpFields.setReceiveTime(receiveTime);
            }
            httpFields.setRawSize(cis.getByteCount());
            HttpFields httpFields2 = httpFields;
            return httpFields2;
        }
        finally {
            this.reset();
        }
    }

    private HttpFields readHeadersFrom(boolean allowInvalid, CountingInputStream cis, LineReader httpInputStream) throws IOException {
        // numRead starts at 1 and drops to 0 after the first byte, so an end of stream before any
        // byte throws EOFException, while one after some CR or LF bytes returns an empty
        // HttpFields.
        if (this.skipNewline) {
            int ch;
            int numRead;
            this.skipNewline = false;
            numRead = 1;
            try {
                // skip blank lines left over before the headers
                while (true) {
                    if ((ch = httpInputStream.read()) < 0) {
                        if (numRead != 0) {
                            throw new EOFException("EOF reading HTTP headers");
                        }
                        HttpFields httpFields = new HttpFields();
                        return httpFields;
                    }
                    numRead = 0;
                    // Bytes 13 and 10 are skipped and each calls begin on the tracker again; any
                    // other byte ends the loop.
                    if ((byte)(255 & ch) != 13 && (byte)(255 & ch) != 10) break;
                    cis.begin();
                }
                // The loop consumed the first header byte, so it is returned for HttpFields.read
                // to see the full first line.
                httpInputStream.unread(ch);
            }
            finally {
                cis.resetFirstReadTime();
            }
        }
        HttpFields httpFields = new HttpFields();
        LineReader lineReader = httpInputStream;
        httpFields.read(lineReader, allowInvalid);
        return httpFields;
    }

    @Override
    public String readLine() throws IOException {
        int numBytesInBuffer = this.fillLineBuffer();
        // null only when the stream ends before any byte of a line.
        if (numBytesInBuffer < 0) {
            return null;
        }
        // "Host: a\r\n" is 9 bytes and comes back as the 7-character "Host: a"; a bare LF is
        // stripped too, but a lone trailing CR is kept.
        if (numBytesInBuffer > 0 && this.lineBuffer[numBytesInBuffer - 1] == 10 && --numBytesInBuffer > 0 && this.lineBuffer[numBytesInBuffer - 1] == 13) {
            --numBytesInBuffer;
        }
        // ISO-8859-1 maps each byte to one char, so toLatin1Bytes restores the exact bytes of the
        // line.
        return new String(this.lineBuffer, 0, numBytesInBuffer, "ISO-8859-1");
    }

    @Override
    public String readLineRaw() throws IOException {
        int numBytesInBuffer = this.fillLineBuffer();
        if (numBytesInBuffer < 0) {
            return null;
        }
        return new String(this.lineBuffer, 0, numBytesInBuffer, "ISO-8859-1");
    }

    /**
     * Returns the byte count of the next line in lineBuffer, LF included, or -1 at end of stream
     * with nothing read. A chunk shorter than the free space means an LF or end of stream was hit;
     * a full chunk ending in LF is a line that fits exactly; otherwise the buffer grows by 128 and
     * reading continues after the kept bytes. Example: a 300-byte line fills 128, then 256 after
     * growing, and ends with 44 more bytes in a 384-byte buffer.
     */
    private int fillLineBuffer() throws IOException {
        int numBytes;
        int maxBytes;
        if (this.lineBuffer == null) {
            this.lineBuffer = new byte[128];
        }
        int offset = 0;
        while (true) {
            if ((numBytes = this.readChunk(this.lineBuffer, offset, maxBytes = this.lineBuffer.length - offset)) < 0) {
                if (offset == 0) {
                    return -1;
                }
                // End of stream after part of a line returns that part without a terminator.
                return offset;
            }
            if (numBytes < maxBytes) {
                return offset + numBytes;
            }
            if (this.lineBuffer[this.lineBuffer.length - 1] == 10) {
                return this.lineBuffer.length;
            }
            this.lineBuffer = Arrays.copyOf(this.lineBuffer, this.lineBuffer.length + 128);
            offset += numBytes;
        }
    }

    /**
     * Reads at most maxBytes into buffer at pos, stopping right after the first LF; bytes read
     * past it are unread so the next read starts at the following line. Each underlying read asks
     * for at most 128 bytes, which caps how much must be pushed back. Returns the bytes kept, or
     * -1 when the stream ends before any byte.
     */
    public int readChunk(byte[] buffer, int pos, int maxBytes) throws IOException {
        int bytesRead = 0;
        while (true) {
            int numBytes = this.read(buffer, pos, Math.min(128, maxBytes - bytesRead));
            if (numBytes < 0) {
                if (bytesRead == 0) {
                    return -1;
                }
                return bytesRead;
            }
            for (int i = 0; i < numBytes; ++i) {
                ++bytesRead;
                if (buffer[pos + i] != 10) continue;
                this.unread(buffer, pos + i + 1, numBytes - (i + 1));
                return bytesRead;
            }
            // Reaching maxBytes with no LF leaves it to fillLineBuffer to decide whether to grow.
            if (bytesRead == maxBytes) {
                return bytesRead;
            }
            pos += numBytes;
        }
    }

    /**
     * Arms a one-shot skip of CR and LF bytes before the next header block read by readHeaders.
     */
    public void expectSkipNewline() {
        this.skipNewline = true;
    }

    /**
     * Removes one "\r\n", or else one trailing "\r" or "\n"; "a\n\n" becomes "a\n".
     */
    public static String stripLineEnding(String line) {
        if (line.endsWith("\r\n")) {
            return line.substring(0, line.length() - 2);
        }
        if (line.endsWith("\r") || line.endsWith("\n")) {
            return line.substring(0, line.length() - 1);
        }
        return line;
    }

    private void setLineByte(int pos, int value) {
        if (pos >= this.lineBuffer.length) {
            byte[] newBuf = new byte[this.lineBuffer.length + 128];
            System.arraycopy(this.lineBuffer, 0, newBuf, 0, this.lineBuffer.length);
            this.lineBuffer = newBuf;
        }
        this.lineBuffer[pos] = (byte)(255 & value);
    }

    /**
     * Every Java runtime must support ISO-8859-1, so the exception is not expected; each char up
     * to U+00FF becomes one byte.
     */
    public static byte[] toLatin1Bytes(String s) {
        try {
            return s.getBytes("ISO-8859-1");
        }
        catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * Turns text decoded as Latin-1 back into its bytes and decodes those again in charset, e.g. a
     * UTF-8 value read by readLine.
     */
    public static String recode(String data, String charset) throws UnsupportedEncodingException {
        return new String(HttpInputStream.toLatin1Bytes(data), charset);
    }

    public void readFully(byte[] b) throws IOException {
        this.readFully(b, 0, b.length);
    }

    /**
     * Loops because one read may return fewer bytes than asked; an end of stream first throws
     * EOFException, leaving the bytes so far in b.
     */
    public void readFully(byte[] b, int off, int len) throws IOException {
        if (len < 0) {
            throw new IndexOutOfBoundsException();
        }
        int n = 0;
        while (n < len) {
            int count = this.read(b, off + n, len - n);
            if (count < 0) {
                throw new EOFException();
            }
            n += count;
        }
    }

    public static String fromLatin1Bytes(byte[] bytes) {
        try {
            return new String(bytes, "ISO-8859-1");
        }
        catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * A later reset pushes back everything read after this point; calling it again while capturing
     * drops what was recorded so far.
     */
    public synchronized void startCapture() {
        this.mark(-1);
    }

    @Override
    public synchronized void mark(int readLimit) {
        // Non-positive limits fall back to 4096; the limit only sizes the buffer, which
        // ensureMarkCapacity grows as more is read, and a large enough buffer is reused.
        int minSize = readLimit <= 0 ? 4096 : readLimit;
        if (this.markBuffer == null || this.markBuffer.length < minSize) {
            this.markBuffer = new byte[minSize];
            this.markPos = 0;
        } else {
            this.markPos = 0;
        }
    }

    @Override
    public synchronized void reset() throws IOException {
        if (this.markPos < 0) {
            throw new IOException("No valid mark point established.");
        }
        if (this.markPos > 0) {
            // Pushing the captured bytes back returns the stream to the mark point; the unread
            // also lowers markPos to zero before it becomes -1.
            this.unread(this.markBuffer, 0, this.markPos);
        }
        this.markPos = -1;
        // A buffer grown past 4096 bytes is released instead of kept.
        if (this.markBuffer.length > 4096) {
            this.markBuffer = null;
        }
    }

    @Override
    public long skip(long skipBytes) throws IOException {
        if (skipBytes <= 0L) {
            return 0L;
        }
        long numBytesToGo = skipBytes;
        byte[] tempBuf = new byte[1024];
        while (numBytesToGo > 0L) {
            int numRead = this.read(tempBuf, 0, (int)Math.min(tempBuf.length, numBytesToGo));
            if (numRead < 0) break;
            numBytesToGo -= (long)numRead;
        }
        return skipBytes - numBytesToGo;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return this.read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // While pushed-back bytes remain, only they are returned, even if fewer than len; e.g. 5
        // waiting bytes and len 100 return 5.
        int numBytes = this.readBuffered(b, off, len);
        if (numBytes > 0 && this.ensureMarkCapacity(numBytes)) {
            System.arraycopy(b, off, this.markBuffer, this.markPos, numBytes);
            this.markPos += numBytes;
        }
        return numBytes;
    }

    private int readBuffered(byte[] b, int off, int len) throws IOException {
        if (this.in == null) {
            throw new IOException("Stream closed");
        }
        if (b == null) {
            throw new NullPointerException();
        }
        if (off < 0 || len < 0 || len > b.length - off) {
            throw new IndexOutOfBoundsException();
        }
        if (len == 0) {
            return 0;
        }
        int bytesInBuf = this.buf.length - this.pos;
        if (bytesInBuf > 0) {
            if (len < bytesInBuf) {
                bytesInBuf = len;
            }
            System.arraycopy(this.buf, this.pos, b, off, bytesInBuf);
            this.pos += bytesInBuf;
            return bytesInBuf;
        }
        return super.read(b, off, len);
    }

    @Override
    public int read() throws IOException {
        // super.read takes a pushed-back byte first, otherwise reads the underlying stream.
        int b = super.read();
        if (b >= 0 && this.ensureMarkCapacity(1)) {
            this.markBuffer[this.markPos++] = (byte)b;
        }
        return b;
    }

    /**
     * Returns false without a capture; otherwise doubles markBuffer until markPos plus increment
     * fits, keeping recorded bytes. Example: length 4096, markPos 4000, increment 200 grows it to
     * 8192.
     */
    private boolean ensureMarkCapacity(int increment) {
        if (this.markPos < 0) {
            return false;
        }
        if (this.markPos + increment > this.markBuffer.length) {
            int newSize = this.markBuffer.length * 2;
            while (this.markPos + increment > newSize) {
                newSize *= 2;
            }
            byte[] newBuf = new byte[newSize];
            System.arraycopy(this.markBuffer, 0, newBuf, 0, this.markPos);
            this.markBuffer = newBuf;
        }
        return true;
    }

    @Override
    public void unread(int b) throws IOException {
        // Drops the record of the byte being returned so reset does not push it back twice;
        // markPos stays at 0 when nothing is recorded and at -1 without a capture.
        if (this.markPos > 0) {
            --this.markPos;
        }
        this.makeRoomForUnread(1);
        super.unread(b);
    }

    @Override
    public void unread(byte[] b) throws IOException {
        this.unread(b, 0, b.length);
    }

    @Override
    public void unread(byte[] b, int off, int len) throws IOException {
        // Clamped at zero when more is unread than was recorded since the mark.
        if (this.markPos >= 0) {
            this.markPos -= len;
            if (this.markPos < 0) {
                this.markPos = 0;
            }
        }
        this.makeRoomForUnread(len);
        super.unread(b, off, len);
    }

    // grows the pushback buffer so that len more bytes fit in front of the unread ones
    private void makeRoomForUnread(int len) {
        // pos is the free room in front of the waiting bytes. When it is short, the buffer grows
        // to double (at least 128) and keeps doubling until len fits, with waiting bytes moved to
        // the new tail. Example: 1024 bytes all waiting and len 3000 goes to 2048 (1024 free),
        // then 4096 (3072 free).
        if (len > this.pos) {
            int unreadBytes = this.buf.length - this.pos;
            int newBufSize = Math.max(this.buf.length * 2, 128);
            int newPos = newBufSize - unreadBytes;
            while (len > newPos) {
                newPos = (newBufSize *= 2) - unreadBytes;
            }
            byte[] newBuf = new byte[newBufSize];
            System.arraycopy(this.buf, this.pos, newBuf, newPos, unreadBytes);
            this.buf = newBuf;
            this.pos = newPos;
        }
    }
}
