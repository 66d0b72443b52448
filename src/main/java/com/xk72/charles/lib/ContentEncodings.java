/*
 * Normalizes Content-Encoding names and decodes gzip, compress, deflate and Brotli bodies by
 * wrapping a stream in the matching decoder. wrapDecodingStream compares against the exact
 * lowercase constants, so raw header values need normalizeEncoding first. decodeBytes runs that
 * wrapper over a byte array and falls back to the original bytes when decoding cannot start or
 * produces nothing.
 */
package com.xk72.charles.lib;

import com.xk72.io.TolerantGZIPInputStream;
import com.xk72.proxy.io.CompressInputStream;
import com.xk72.util.StreamUtils;
import com.xk72.util.SafeInflater;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.zip.InflaterInputStream;

import org.brotli.dec.BrotliInputStream;

public class ContentEncodings {

    public static final String GZIP_ENCODING = "gzip";
    public static final String COMPRESS_ENCODING = "compress";
    public static final String DEFLATE_ENCODING = "deflate";
    public static final String BR_ENCODING = "br";

    /**
     * Matching ignores case and accepts x- aliases for gzip, compress and deflate but not for br.
     * For example "X-GZIP" gives "gzip", while null or "identity" come back unchanged.
     */
    public static String normalizeEncoding(String encoding) {
        if (encoding != null) {
            if (encoding.equalsIgnoreCase(GZIP_ENCODING) || encoding.equalsIgnoreCase("x-" + GZIP_ENCODING)) {
                return GZIP_ENCODING;
            } else if (encoding.equalsIgnoreCase(COMPRESS_ENCODING) || encoding.equalsIgnoreCase("x-" + COMPRESS_ENCODING)) {
                return COMPRESS_ENCODING;
            } else if (encoding.equalsIgnoreCase(DEFLATE_ENCODING) || encoding.equalsIgnoreCase("x-" + DEFLATE_ENCODING)) {
                return DEFLATE_ENCODING;
            } else if (encoding.equalsIgnoreCase(BR_ENCODING)) {
                return BR_ENCODING;
            }
        }
        return encoding;
    }

    /**
     * A null encoding throws NullPointerException out of wrapDecodingStream, and like every non-IO
     * exception it propagates from here.
     */
    public static byte[] decodeBytes(byte[] body, String encoding) throws IOException {
        InputStream inputStream;
        try {
            inputStream = wrapDecodingStream(new ByteArrayInputStream(body), encoding);
        } catch (Exception e) {
            // IOExceptions arrive undeclared from wrapDecodingStream
            if (!(e instanceof IOException)) {
                throw e;
            }
            // Decoder setup failed, for example deflate data shorter than two bytes, so the body
            // is returned as it came.
            return body;
        }
        ByteArrayOutputStream decodedBody = new ByteArrayOutputStream();
        try {
            StreamUtils.copy(inputStream, decodedBody);
        } catch (Exception e) {
            if (!(e instanceof IOException)) {
                throw e;
            }
            // Bytes decoded before a mid-stream failure are kept, so a truncated body yields its
            // readable prefix; only an empty result falls back to the input.
            if (decodedBody.toByteArray().length == 0) {
                return body;
            }
        }
        decodedBody.flush();
        return decodedBody.toByteArray();
    }

    /**
     * Any encoding other than the four constants returns the stream unwrapped. The deflate branch
     * reads two bytes at once, so afterwards only the returned stream may be read.
     */
    public static InputStream wrapDecodingStream(InputStream inputStream, String encoding) {
        try {
            if (encoding.equals(GZIP_ENCODING)) return new TolerantGZIPInputStream(inputStream);
            else if (encoding.equals(COMPRESS_ENCODING)) return new CompressInputStream(inputStream);
            else if (encoding.equals(DEFLATE_ENCODING)) {
                // must handle when some servers incorrectly calculate the "deflate" encoding as raw (no-headers)
                PushbackInputStream pushbackInputStream = new PushbackInputStream(inputStream, 4);
                // Capacity 4 because the raw path unreads the two data bytes and then a two-byte
                // header.
                byte[] bs = new byte[2];
                if (StreamUtils.readFully(pushbackInputStream, bs) == 2) {
                    // Big-endian 16-bit value; for example 0x78 0x9C gives 30876 = 31 × 996.
                    int word = ((bs[0] & 0xff) << 8) + ((bs[1] & 0xff));
                    if (word % 31 == 0) { // zlib header check bits match, treat as a wrapped stream
                        pushbackInputStream.unread(bs);
                        return new InflaterInputStream(pushbackInputStream, new SafeInflater());
                    } else {
                        // raw deflate: push a default zlib header in front of the data
                        pushbackInputStream.unread(bs);
                        // The data bytes were unread first, so this header is read ahead of them;
                        // 0x78 0x01 is 30721 = 31 × 991, which passes the check above.
                        bs[0] = 0x78;
                        bs[1] = 0x01;
                        pushbackInputStream.unread(bs);
                        return new InflaterInputStream(pushbackInputStream, new SafeInflater());
                    }
                } else {
                    // Reaches decodeBytes as an IOException, which then returns the body
                    // undecoded.
                    throw new EOFException("No header bytes for DEFLATE stream");
                }
            } else if (encoding.equals(BR_ENCODING)) return new BrotliInputStream(inputStream);
            return inputStream;
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked, so the original exception object is thrown as is. The
        // RuntimeException return type only lets callers write throw rethrow(ex).
        throw (T) thrown;
    }

}
