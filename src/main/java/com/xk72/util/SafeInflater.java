package com.xk72.util;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Inflater that will raise a {@link java.util.zip.DataFormatException} in the case that
 * an {@link java.lang.OutOfMemoryError} occurs while the Inflater is inflating.
 */
public class SafeInflater extends Inflater {

    /**
     * Default constructor.
     *
     * @see Inflater#Inflater()
     */
    public SafeInflater() {
        super();
    }

    /**
     * Constructor allowing to choose whether a header and trailer are expected.
     *
     * @param nowrap true for no header and trailer, false otherwise.
     * @see Inflater#Inflater(boolean)
     */
    public SafeInflater(boolean nowrap) {
        super(nowrap);
    }

    /**
     * Inflates byte array <code>b</code>.
     *
     * @param b array of bytes to inflate
     * @return number of bytes decompressed
     * @throws DataFormatException if the compressed data format is invalid or if an out of memory condition occurred.
     * @see Inflater#inflate(byte[])
     */
    @Override
    public int inflate(byte[] b) throws DataFormatException {
        try {
            return super.inflate(b);
        } catch (OutOfMemoryError e) {
            // The OutOfMemoryError becomes a checked DataFormatException, so callers that already
            // handle corrupt input also handle this case.
            throw new DataFormatException("Possibly corrupt ZLIB compressed stream detected (caused out of memory condition while inflating)");
        }
    }

    /**
     * Overridden as well as the array form, so the conversion applies whichever overload a caller
     * or InflaterInputStream uses.
     */
    @Override
    public int inflate(byte[] b, int off, int len) throws DataFormatException {
        try {
            return super.inflate(b, off, len);
        } catch (OutOfMemoryError e) {
            throw new DataFormatException("Possibly corrupt ZLIB compressed stream detected (caused out of memory condition while inflating)");
        }
    }
}
