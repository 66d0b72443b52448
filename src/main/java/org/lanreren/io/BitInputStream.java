package org.lanreren.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bit reader over a byte stream. The multi-byte integers (UI16, UI32) are little-endian, as in a
 * movie file; bit fields are read most significant bit first.
 */
public abstract class BitInputStream extends InputStream implements BitInput {
	protected InputStream input;

	/**
	 * bitsLeft counts the unread low bits of bitBuffer; at zero the next bit read fetches a new
	 * byte.
	 */
	private int bitBuffer;
	private int bitsLeft;

	/**
	 * Whether bit fields are padded to a whole byte, so that byte reads start at the next byte.
	 */
	protected boolean hasBitPadding() {
		return true;
	}

	@Override
	public void byteAlign() {
		bitsLeft = 0;
	}

	private int nextByte() throws IOException {
		int b = input.read();
		if (b < 0) {
			throw new EOFException();
		}
		return b;
	}

	@Override
	public int readUnsigned(int bits) throws IOException {
		int result = 0;
		for (int i = 0; i < bits; i++) {
			if (bitsLeft == 0) {
				bitBuffer = nextByte();
				bitsLeft = 8;
			}
			bitsLeft--;
			// Reading 3 bits from the byte 0xB4 (10110100) gives 101 = 5 and leaves 5 bits.
			result = (result << 1) | ((bitBuffer >> bitsLeft) & 1);
		}
		return result;
	}

	@Override
	public int readSigned(int bits) throws IOException {
		int result = readUnsigned(bits);
		// Java masks shift counts, so -1 << 32 is -1; the bits < 32 check keeps a full 32-bit
		// value from being ORed to -1.
		if (bits > 0 && bits < 32 && (result & (1 << (bits - 1))) != 0) {
			result |= -1 << bits;
		}
		return result;
	}

	@Override
	public boolean readFlag() throws IOException {
		return readUnsigned(1) == 1;
	}

	@Override
	public int readU8() throws IOException {
		if (hasBitPadding()) {
			byteAlign();
		}
		// With padding, bitsLeft is always 0 here; without it, a byte may start partway through
		// the buffer and is read bit by bit.
		if (bitsLeft == 0) {
			return nextByte();
		}
		return readUnsigned(8);
	}

	public int readUI16() throws IOException {
		int lo = readU8();
		int hi = readU8();
		return lo | (hi << 8);
	}

	public int readUI32() throws IOException {
		int b0 = readU8();
		int b1 = readU8();
		int b2 = readU8();
		int b3 = readU8();
		return b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
	}

	/**
	 * @throws EOFException if the stream ends first
	 */
	public int skipBytes(int n) throws IOException {
		byteAlign();
		int skipped = 0;
		while (skipped < n) {
			long s = input.skip(n - skipped);
			if (s <= 0) {
				// skip may stop early without reaching the end, so a byte is read to find out
				nextByte();
				s = 1;
			}
			skipped += s;
		}
		return skipped;
	}

	public void readFully(byte[] array, int offset, int length) throws IOException {
		byteAlign();
		int done = 0;
		// read may return fewer bytes than asked, so the loop goes on until length bytes are in or
		// the stream ends.
		while (done < length) {
			int n = input.read(array, offset + done, length - done);
			if (n < 0) {
				throw new EOFException();
			}
			done += n;
		}
	}
}
