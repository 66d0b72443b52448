/*
 * Holds one HTTP/2 frame as its complete wire bytes: a 9-byte header followed by the payload. A
 * frame is built either from its parts, which encodes the header, or from raw bytes, which decodes
 * type, flags and stream id from the header. read pulls a header and then the payload from an
 * HttpInputStream, skips unknown types, turns closed-socket failures into EOFException and stamps
 * the frame with the time its first byte arrived. write sends the bytes to an endpoint under a
 * lock on its output stream, so frames sent through it are not interleaved. The static helpers
 * read and write big-endian integers and 31-bit stream ids at a given offset.
 */
package com.xk72.proxy.http2;

import com.xk72.proxy.io.CountingInputStream;
import com.xk72.proxy.io.HttpInputStream;
import com.xk72.proxy.io.HttpOutputStream;

import lombok.SneakyThrows;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;

public class Frame {

	private static final Logger LOG = Logger.getLogger(Frame.class.getName());

	/**
	 * The length field is 24 bits, so 2^24 - 1 = 16777215 is the largest payload it can express.
	 */
	public static final int MAX_PAYLOAD_LENGTH = (1024 * 1024 * 16) - 1;
	/**
	 * 3 length bytes, 1 type byte, 1 flags byte and 4 stream id bytes.
	 */
	public static final int HEADER_LENGTH = 9;

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	public static final byte FLAG_END_STREAM = (byte) 0x01;
	public static final byte FLAG_END_HEADERS = (byte) 0x04;
	public static final byte FLAG_PADDED = (byte) 0x08;
	public static final byte FLAG_PRIORITY = (byte) 0x20;

	/**
	 * Uses the same bit as FLAG_END_STREAM, so the frame type decides which meaning applies.
	 */
	public static final byte FLAG_ACK = (byte) 0x01;

	private final Type type;
	private final byte flags;
	private final int streamId;
	/**
	 * The whole frame, header included, so getBytes can be written out unchanged.
	 */
	private final byte[] data;
	/**
	 * -1 for frames built from parts or from bytes without a time.
	 */
	private final long timestamp;

	/**
	 * Gives two uppercase hex chars per byte, high nibble first; the & 0xf drops the sign bits
	 * that >> carries in, so byte 0x9F gives "9F".
	 */
	static public char[] toHexChars(Frame frame) {
		final byte[] bytes = frame.getBytes();
		char[] chars = new char[bytes.length * 2];
		int x = 0;
		for (byte b : bytes) {
			chars[x++] = HEX_DIGITS[(b >> 4) & 0xf];
			chars[x++] = HEX_DIGITS[b & 0xf];
		}
		return chars;
	}

	@SneakyThrows
	static public void write(Http2ProxyHandler.Http2EndPoint endPoint, Frame frame) {
		HttpOutputStream out = endPoint.getOutput();
		synchronized (out) {
			if (LOG.isLoggable(Level.FINE)) {
				String s = "Sending " + endPoint + " frame: " + frame.getType() + " " + frame.getStreamId();
				if (frame.getType() == Type.GOAWAY) {
					// A GOAWAY payload carries the last stream id at bytes 9-12 and the error code
					// at bytes 13-16 of the frame.
					s += " lastStreamId: " + readStreamId(frame.getBytes(), 9);
					s += " error code 0x" + Integer.toHexString(readInt(frame.getBytes(), 13));
				}
				if (frame.getType() == Type.DATA) {
					s += " size: " + frame.getPayloadLength();
				}
				if ((frame.getType() == Type.DATA || frame.getType() == Type.HEADERS) && frame.hasFlag(FLAG_END_STREAM)) {
					s += " END";
				}
				LOG.log(Level.FINE, s);
			}
			try {
				out.write(frame.getBytes());
				out.flush();
			} catch (IOException e) {
				if (endPoint.getLastStreamId() < 0) {
					throw e;
				}
				// else ignore
			}
		}
	}

	/**
	 * The caller's header buffer is reused and must hold at least 9 bytes; the loop repeats only
	 * to skip frames of unknown type.
	 */
	static public Frame read(HttpInputStream in, byte[] header) throws IOException {
		while (true) {
			CountingInputStream cin = CountingInputStream.findTracking(in);
			if (cin != null) {
				// Resetting here makes the timestamp belong to this frame's first byte, not an
				// earlier one.
				cin.resetFirstReadTime();
			}
			try {
				in.readFully(header, 0, HEADER_LENGTH);
			} catch (SSLException e) {
				if (e.getCause() instanceof SocketException) {
					throw new EOFException();
				} else {
					throw e;
				}
			} catch (SocketException e) {
				throw new EOFException();
			} catch (IOException e) {
				if ("Stream closed".equals(e.getMessage())) {
					throw new EOFException();
				}
				throw e;
			}

			// Decodes the 24-bit big-endian length; bytes 00 40 00 give 16384.
			final int length = ((header[0] & 0xFF) << 16) + ((header[1] & 0xFF) << 8) + (header[2] & 0xFF);
			// The returned frame keeps the header too, so the header is copied in front of the
			// payload.
			final byte[] payload = new byte[length + HEADER_LENGTH];
			System.arraycopy(header, 0, payload, 0, HEADER_LENGTH);
			in.readFully(payload, HEADER_LENGTH, length);

			// frames of an unknown type are ignored and discarded (RFC 7540 section 4.1)
			if (!isKnownType(payload[3])) {
				continue;
			}

			long timestamp;
			if (cin != null && cin.getFirstReadTime() >= 0) {
				timestamp = cin.getFirstReadTime();
			} else {
				timestamp = System.currentTimeMillis();
			}
			return new Frame(payload, timestamp);
		}
	}

	private static boolean isKnownType(byte type) {
		// The type byte is read unsigned and is known only if it is below the number of Type
		// constants, 10, so 0 to 9.
		return (type & 0xFF) < Type.values().length;
	}

	static public int readInt(byte[] bytes, int pos) {
		// The first byte is not masked, so it sign-extends and the result is signed; FF FF FF FF
		// gives -1.
		return (bytes[pos] << 24) + ((bytes[pos + 1] & 0xFF) << 16) + ((bytes[pos + 2] & 0xFF) << 8) + (bytes[pos + 3] & 0xFF);
	}

	static public int readStreamId(byte[] bytes, int pos) {
		// The top bit is the reserved bit and is masked off; 80 00 00 01 gives stream id 1.
		return ((bytes[pos] & 0x7F) << 24) + ((bytes[pos + 1] & 0xFF) << 16) + ((bytes[pos + 2] & 0xFF) << 8) + (bytes[pos + 3] & 0xFF);
	}

	static public void writeShort(byte[] bytes, int pos, short s) {
		bytes[pos + 0] = (byte) (s >>> 8);
		bytes[pos + 1] = (byte) (s >>> 0);
	}

	static public void writeInt(byte[] bytes, int pos, int s) {
		bytes[pos + 0] = (byte) (s >>> 24);
		bytes[pos + 1] = (byte) (s >>> 16);
		bytes[pos + 2] = (byte) (s >>> 8);
		bytes[pos + 3] = (byte) (s >>> 0);
	}

	static public void writeStreamId(byte[] bytes, int pos, int streamId) {
		if (streamId < 0) {
			throw new IllegalArgumentException("Can't have a negative stream id.");
		}
		// Clears the reserved top bit when writing.
		bytes[pos + 0] = (byte) ((streamId >>> 24) & 0x7F);
		bytes[pos + 1] = (byte) (streamId >>> 16);
		bytes[pos + 2] = (byte) (streamId >>> 8);
		bytes[pos + 3] = (byte) (streamId >>> 0);
	}

	/**
	 * Writes the header from the parts, then copies length bytes of data starting at offset in
	 * after it.
	 */
	public Frame(Type type, byte flags, int streamId, byte[] data, int offset, int length) {
		timestamp = -1;
		this.type = type;
		this.flags = flags;
		this.streamId = streamId;

		this.data = new byte[length + HEADER_LENGTH];

		this.data[0] = (byte) ((length >>> 16) & 0xFF);
		this.data[1] = (byte) ((length >>> 8) & 0xFF);
		this.data[2] = (byte) ((length >>> 0) & 0xFF);
		this.data[3] = type.getType();
		this.data[4] = flags;
		writeStreamId(this.data, 5, streamId);

		System.arraycopy(data, offset, this.data, HEADER_LENGTH, length);
	}

	public Frame(byte[] data) {
		this(data, -1);
	}

	/**
	 * Keeps the given array as the frame's bytes and decodes the header from it; an unknown type
	 * byte throws IllegalArgumentException.
	 */
	public Frame(byte[] data, long timestamp) {
		this.timestamp = timestamp;
		if (!isKnownType(data[3])) {
			throw new IllegalArgumentException("Unknown frame type: " + (data[3] & 0xFF));
		}
		this.type = Type.values()[data[3] & 0xFF];
		this.flags = data[4];
		this.streamId = readStreamId(data, 5);
		this.data = data;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public Type getType() {
		return type;
	}

	public byte getFlags() {
		return flags;
	}

	public boolean hasFlag(byte flagMask) {
		// True only if every bit of the mask is set; a mask of 0x09 against flags 0x08 gives
		// false.
		return (flags & flagMask) == flagMask;
	}

	public int getStreamId() {
		return streamId;
	}

	public byte[] getBytes() {
		return data;
	}

	public int getPayloadLength() {
		// Taken from the array size, not from the header's length field.
		return data.length - HEADER_LENGTH;
	}

	/**
	 * The frame types in wire-code order, so the type byte indexes values().
	 */
	public enum Type {
		DATA, HEADERS, PRIORITY, RST_STREAM, SETTINGS, PUSH_PROMISE, PING, GOAWAY, WINDOW_UPDATE, CONTINUATION;

		public byte getType() {
			// The ordinal is the wire code: DATA is 0 and CONTINUATION is 9.
			return (byte) ordinal();
		}
	}

}
