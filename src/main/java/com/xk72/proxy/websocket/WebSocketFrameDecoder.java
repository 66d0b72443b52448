package com.xk72.proxy.websocket;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The WebSocketFrameDecoder buffers arbitrary chunks of
 * bytes and emits discrete WebSocketMessage objects when the
 * required bytes are available.
 */
public class WebSocketFrameDecoder {

    private static final Logger LOG = Logger.getLogger("com.xk72.proxy.websocket.WebSocketMessageParser");

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes. It caps both a single frame's 64-bit length and the
     * total of an assembled fragmented message.
     */
    private final int MAX_PAYLOAD_SIZE = 10 * 1024 * 1024;

    private final WebSocketMessage.Source source;
    private final FrameCodec[] inboundCodecs;
    private final FrameCodec[] outboundCodecs;

    private final WebSocketMessageListener listener;
    private byte[] buffer;
    private int bufferLength;

    private boolean open;

    private final ByteArrayOutputStream fragments = new ByteArrayOutputStream();
    private int fragmentOpcode = -1;
    private int fragmentRsv = 0;
    private Date firstFrameTime;

    public WebSocketFrameDecoder(WebSocketMessage.Source source, WebSocketExtension[] extensions, WebSocketMessageListener listener) {
        buffer = new byte[1024];
        bufferLength = 0;

        open = true;

        this.source = source;
        // A CLIENT source takes the extensions' request codecs; any other source takes their
        // response codecs.
        if (source == WebSocketMessage.Source.CLIENT) {
            this.inboundCodecs = clientInboundCodecs(extensions);
            this.outboundCodecs = clientOutboundCodecs(extensions);
        } else {
            this.inboundCodecs = serverInboundCodecs(extensions);
            this.outboundCodecs = serverOutboundCodecs(extensions);
        }

        this.listener = listener;
    }

    /**
     * Bytes may arrive in any chunking. Any RuntimeException closes the decoder for good: the
     * buffer is dropped, onClose fires once, and later calls do nothing.
     */
    public void decode(byte[] bytes, int offset, int length) {
        if (!open) return;
        try {
            appendBytes(bytes, offset, length);
            parseFrames();
        } catch (RuntimeException ex) {
            LOG.log(Level.WARNING, "Error parsing WebSocket message", ex);
            open = false;
            buffer = null;
            bufferLength = 0;
            listener.onClose();
        }
    }

    private void appendBytes(byte[] bytes, int offset, int length) {
        // grow the buffer if necessary
        if (length + bufferLength > buffer.length) {
            // The new size is the larger of what is needed and double the current size. 1000
            // buffered + 100 new in 1024 gives 2048; 1024 + 3000 gives 4024.
            byte[] bigger = new byte[Math.max(length + bufferLength, buffer.length * 2)];
            System.arraycopy(buffer, 0, bigger, 0, bufferLength);
            buffer = bigger;
        }

        // append to buffer
        System.arraycopy(bytes, offset, buffer, bufferLength, length);
        bufferLength += length;
    }

    private void parseFrames() {
        // Marshal the buffer into a series of WebSocketMessage objects. Each
        // complete frame is removed from the buffer once it has been handled.

        Date now = new Date();

        for (;;) {
            // Records when the current message began, so an assembled message spans from its first
            // bytes to the final frame.
            if (firstFrameTime == null && bufferLength > 0) firstFrameTime = now;

            if (bufferLength < 2) {
                // wait until opcode and length bytes are available
                return;
            }

            // The low seven bits of the second byte are the length: 0-125 literally, 126 means a
            // 16-bit length follows, 127 a 64-bit length.
            int payloadLength = buffer[1] & 0x7F;
            int pos = 2;

            if (payloadLength == 126) {
                if (bufferLength < pos + 2) return;
                // For example, bytes 0x01 0x00 give 256.
                payloadLength = ((buffer[pos] & 0xff) << 8) + (buffer[pos + 1] & 0xff);
                pos += 2;
            } else if (payloadLength == 127) {
                if (bufferLength < pos + 8) return;
                // Only the low 32 bits fit in an int. A nonzero high word, bit 31 set, or a value
                // over the cap is rejected before mark can overflow.
                int msb = ((buffer[pos] & 0xff) << 24) + ((buffer[pos + 1] & 0xff) << 16) + ((buffer[pos + 2] & 0xff) << 8) + (buffer[pos + 3] & 0xff);
                payloadLength = ((buffer[pos + 4] & 0xff) << 24) + ((buffer[pos + 5] & 0xff) << 16) + ((buffer[pos + 6] & 0xff) << 8) + (buffer[pos + 7] & 0xff);
                if (msb != 0 || payloadLength < 0 || payloadLength > MAX_PAYLOAD_SIZE) {
                    throw new IllegalStateException("WebSocket message payload exceeded maximum size.");
                }
                pos += 8;
            }

            // With the mask bit set, a four-byte key sits between the length and the payload.
            final boolean mask = ((buffer[1] & 0x80) != 0);
            if (mask) {
                pos += 4;
            }

            // mark is the whole frame's size in bytes, header included; that many bytes are
            // shifted out once the frame is handled.
            final int mark = pos + payloadLength;
            if (bufferLength < mark) {
                // insufficient bytes are available, so wait until more bytes
                // are available.
                return;
            }

            // The finally drops the frame whether handling succeeds or throws.
            try {
                // non-control frames accumulate in fragments. When the final frame
                // comes, the opcode of the first frame gives the type of the aggregate;
                // control frames may not be fragmented

                // unmask the frame payload
                if (mask) {
                    // The key is at pos-4..pos-1. Payload byte c is XORed in place with key byte c
                    // mod 4.
                    int i = pos - 4;
                    for (int c = 0; c < payloadLength; c++) {
                        byte b = buffer[i + (c % 4)];
                        buffer[pos + c] = (byte) (buffer[pos + c] ^ b);
                    }
                }

                // copy the frame out of the main buffer
                int opcode;

                byte[] frame = new byte[payloadLength];
                System.arraycopy(buffer, pos, frame, 0, payloadLength);

                // rsv keeps FIN (0x80) and RSV1-3 (0x40, 0x20, 0x10) unshifted; the opcode is the
                // low nibble.
                int rsv = (buffer[0] & 0xf0);
                opcode = (buffer[0] & 0xF);

                if (isControlOpcode(opcode)) {
                    if (!isFinalFrame(rsv)) {
                        throw new IllegalStateException("Control frames must not be fragmented.");
                    }

                    // Control frames are delivered at once, even between fragments of another
                    // message. They skip the codecs and leave the fragment state untouched.
                    listener.onMessage(new WebSocketMessage(source, now, now, toMessageType(opcode, rsv), frame));
                    // With no message pending, the start time belonged to this control frame.
                    if (fragmentOpcode == -1) firstFrameTime = null;
                } else {
                    // decompression and other afterhandling may happen to the payload
                    // rsv elements may be cleared, but they cannot be otherwise transformed
                    frame = transformPayload(rsv, frame, inboundCodecs);
                    // Frame-level codecs run on every frame with that frame's own bits, and may
                    // clear bits before FIN and the type are read.
                    rsv = transformReservedBits(inboundCodecs, rsv);

                    // append the frame to the current message
                    if (fragments.size() + frame.length > MAX_PAYLOAD_SIZE) {
                        throw new IllegalStateException("WebSocket message payload exceeded maximum size.");
                    }
                    fragments.write(frame, 0, frame.length);

                    // Opcode 0 continues a message. Any other opcode starts one, and starting one
                    // while another is unfinished is an error.
                    if (opcode != 0) {
                        // the opcode should only be present if this is the begin frame of a fragmented message (or singular message)
                        if (fragmentOpcode != -1) {
                            throw new IllegalStateException("Fragmented frame not completed.");
                        }
                        fragmentOpcode = opcode;
                        // Only the first frame's bits are kept. They select the message-level
                        // codecs and the final type, and later frames' RSV bits are ignored.
                        fragmentRsv = rsv;
                    }

                    // FIN is read from this frame, so the last continuation frame completes the
                    // message.
                    if (isFinalFrame(rsv)) {
                        if (fragmentOpcode == -1) {
                            throw new IllegalStateException("No valid opcode provided.");
                        }

                        // apply the message-level codecs to the assembled payload
                        byte[] payload = transformPayload(fragmentRsv, fragments.toByteArray(), outboundCodecs);

                        // the codecs may also clear rsv bits
                        fragmentRsv = transformReservedBits(outboundCodecs, fragmentRsv);

                        Date start = (firstFrameTime == null ? now : firstFrameTime);
                        listener.onMessage(new WebSocketMessage(source, start, now, toMessageType(fragmentOpcode, fragmentRsv), payload));
                        // Cleared so the next message's start time is taken afresh.
                        firstFrameTime = null;

                        fragments.reset();
                        fragmentOpcode = -1;
                        fragmentRsv = 0;
                    }
                }
            } finally {
                // discard the handled frame from the buffer
                System.arraycopy(buffer, mark, buffer, 0, bufferLength - mark);
                bufferLength -= mark;
            }
        }
    }

    /**
     * Codecs are applied in extension order, each seeing the bits left by the one before.
     */
    private int transformReservedBits(FrameCodec[] codecs, int reservedBits) {
        for (FrameCodec codec : codecs) {
            reservedBits = codec.transformRsv(reservedBits);
        }
        return reservedBits;
    }

    /**
     * Each codec receives the previous codec's output. All of them see the same rsv flags, because
     * the flags are not updated between codecs.
     */
    private byte[] transformPayload(int reservedBits, byte[] in, FrameCodec[] codecs) {
        byte[] out = in;
        for (FrameCodec codec : codecs) {
            out = codec.transform(hasRsv1(reservedBits), hasRsv2(reservedBits), hasRsv3(reservedBits), out);
        }
        return out;
    }

    /**
     * Tests FIN, since rsv keeps the first byte's high nibble unshifted.
     */
    public static boolean isFinalFrame(int rsv) {
        return ((rsv & 0x80) != 0);
    }

    public static boolean hasRsv1(int rsv) {
        return ((rsv & 0x40) != 0);
    }

    public static boolean hasRsv2(int rsv) {
        return ((rsv & 0x20) != 0);
    }

    public static boolean hasRsv3(int rsv) {
        return ((rsv & 0x10) != 0);
    }

    /**
     * True when any of RSV1-3 is still set.
     */
    private static boolean hasAnyRsv(int rsv) {
        return ((rsv & 0x70) != 0);
    }

    /**
     * Opcodes 8-15 are control opcodes.
     */
    public static boolean isControlOpcode(int opcode) {
        return ((opcode & 8) != 0);
    }

    /**
     * RSV bits left over after the codecs mean the payload is still encoded, giving ENCODED_TEXT
     * or ENCODED_BINARY.
     */
    public static WebSocketMessage.Type toMessageType(int opcode, int rsv) {
        switch (opcode) {
            case 0:
                // callers should pass the initial fragment's opcode
                throw new IllegalStateException("Cannot get type for a continuation frame.");
            case 1: {
                if (hasAnyRsv(rsv)) {
                    return WebSocketMessage.Type.ENCODED_TEXT;
                }
                return WebSocketMessage.Type.TEXT;
            }
            case 2: {
                if (hasAnyRsv(rsv)) {
                    return WebSocketMessage.Type.ENCODED_BINARY;
                }
                return WebSocketMessage.Type.BINARY;
            }
            case 8:
                return WebSocketMessage.Type.CLOSE;
            case 9:
                return WebSocketMessage.Type.PING;
            case 10:
                return WebSocketMessage.Type.PONG;
            default: {
                if (isControlOpcode(opcode)) return WebSocketMessage.Type.UNKNOWN_CONTROL;
                return WebSocketMessage.Type.UNKNOWN;
            }
        }
    }

    /**
     * Return the frame-level codecs for messages sent by the server.
     */
    private static FrameCodec[] serverInboundCodecs(WebSocketExtension[] extensions) {
        // The result is parallel to extensions. A null codec becomes FrameCodec.NONE, so the loops
        // never meet null.
        FrameCodec[] result = new FrameCodec[extensions.length];

        int index = 0;
        for (WebSocketExtension extension : extensions) {
            result[index] = extension.createResponseFilter();
            if (result[index] == null) {
                result[index] = FrameCodec.NONE;
            }
            index++;
        }

        return result;
    }

    /**
     * Return the frame-level codecs for messages sent by the client.
     */
    private static FrameCodec[] clientInboundCodecs(WebSocketExtension[] extensions) {
        // Same shape as serverInboundCodecs, using request filters.
        FrameCodec[] result = new FrameCodec[extensions.length];

        int index = 0;
        for (WebSocketExtension extension : extensions) {
            result[index] = extension.createRequestFilter();
            if (result[index] == null) {
                result[index] = FrameCodec.NONE;
            }
            index++;
        }

        return result;
    }

    /**
     * Return the message-level codecs for messages sent by the server.
     */
    private static FrameCodec[] serverOutboundCodecs(WebSocketExtension[] extensions) {
        // Same shape, using response compressors; these run on assembled messages.
        FrameCodec[] result = new FrameCodec[extensions.length];

        int index = 0;
        for (WebSocketExtension extension : extensions) {
            result[index] = extension.createResponseCompressor();
            if (result[index] == null) {
                result[index] = FrameCodec.NONE;
            }
            index++;
        }

        return result;
    }

    /**
     * Return the message-level codecs for messages sent by the client.
     */
    private static FrameCodec[] clientOutboundCodecs(WebSocketExtension[] extensions) {
        // Same shape, using request compressors.
        FrameCodec[] result = new FrameCodec[extensions.length];

        int index = 0;
        for (WebSocketExtension extension : extensions) {
            result[index] = extension.createRequestCompressor();
            if (result[index] == null) {
                result[index] = FrameCodec.NONE;
            }
            index++;
        }

        return result;
    }

}
