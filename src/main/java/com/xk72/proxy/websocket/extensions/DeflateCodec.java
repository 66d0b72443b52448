package com.xk72.proxy.websocket.extensions;

import com.xk72.proxy.websocket.FrameCodec;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * The DeflateCodec inflates deflate-compressed payloads of frames or messages
 * that have rsv-1 set.
 *
 * @see com.xk72.proxy.websocket.extensions.PerMessageDeflateExtension
 */
public class DeflateCodec implements FrameCodec {

    private static final int BUFFER_LIMIT = 8192;

    private static final int MAX_OUTPUT_SIZE = 10 * 1024 * 1024;

    /**
     * An empty non-final stored deflate block. Senders strip it from each payload's end.
     */
    protected static final byte[] TAIL_BYTES = new byte[] { 0x00, 0x00, (byte) 0xff, (byte) 0xff };

    private final boolean noContextTakeover;
    /**
     * Raw deflate (nowrap), so there is no zlib header or checksum. The window carries over
     * between payloads unless noContextTakeover is set.
     */
    private final Inflater inflater = new Inflater(true);

    private final byte[] readBuffer = new byte[1024];
    private ByteArrayOutputStream output = new ByteArrayOutputStream(1024);

    public DeflateCodec(boolean noContextTakeover) {
        this.noContextTakeover = noContextTakeover;
    }

    @Override
    public int transformRsv(int rsv) {
        // always take off rsv-1 (it's a valid rsv and we're decoding it)
        return rsv & (~0x40);
    }

    @Override
    public byte[] transform(boolean rsv1, boolean rsv2, boolean rsv3, byte[] input) {
        // Payloads without RSV1 are returned as they are, and the inflater is untouched.
        if (!rsv1) {
            return input;
        }

        try {
            inflater.setInput(input);

            // read until more input is needed
            boolean once = false;
            for (;;) {
                int count = inflater.inflate(readBuffer);
                if (count < 0) {
                    // in a control flow sense this means we cannot read further
                    break;
                }

                // an exact count of zero means that more input is needed. If we take no bytes
                // and there is no input left, that means we are done. We handle this by taking
                // the empty message and then adding a 0000ffff sequence to
                // force the decoder into a reasonable state.
                if (count == 0) {
                    // once limits TAIL_BYTES to a single injection per call.
                    if (once || !inflater.needsInput()) {
                        break;
                    }
                    once = true;
                    inflater.setInput(TAIL_BYTES);
                } else {
                    // Bounds the inflated size whatever the compressed size.
                    if (output.size() + count > MAX_OUTPUT_SIZE) {
                        throw new IllegalStateException("Inflated payload exceeded maximum size.");
                    }
                    output.write(readBuffer, 0, count);
                }
            }

            // Dropping the window makes each payload decode on its own.
            if (noContextTakeover) {
                inflater.reset();
            }

            return output.toByteArray();
        } catch (DataFormatException ex) {
            throw new IllegalStateException(ex);
        } finally {
            // A buffer grown past 8192 bytes is discarded so one large message does not pin
            // memory; smaller ones are reused.
            if (output.size() > BUFFER_LIMIT) {
                output = new ByteArrayOutputStream();
            } else {
                output.reset();
            }
        }
    }
}
