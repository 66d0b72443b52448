package com.xk72.io;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A filter stream that can also read big-endian values made of any number of bits. Bit reads take
 * their bytes through read(); a byte-level read after a partial byte starts at the next byte.
 */
public class BaseFilterInputStream extends FilterInputStream
{
	private int bitBuffer;
	/**
	 * The bits of bitBuffer not yet returned. The next bit is at position bitCount - 1.
	 */
	private int bitCount;

	public BaseFilterInputStream(InputStream inputStream)
	{
		super(inputStream);
	}

	/**
	 * With createBuffer the inner stream is read through a buffer.
	 */
	public BaseFilterInputStream(InputStream inputStream, boolean createBuffer)
	{
		super(createBuffer ? new BufferedInputStream(inputStream) : inputStream);
	}

	/**
	 * Reads the given number of bits (at most 32), most significant first, as an unsigned value.
	 */
	public int readBits(int bits) throws IOException
	{
		int value = 0;
		// At 32 bits the first bit lands in the sign bit, so readInt can return a negative value.
		for (int i = 0; i < bits; i++)
		{
			if (bitCount == 0)
			{
				int b = read();
				if (b < 0)
				{
					throw new EOFException();
				}
				bitBuffer = b;
				bitCount = 8;
			}
			bitCount--;
			// For example, with byte 0xB4, readBits(3) gives binary 101 = 5 and leaves 5 bits for
			// later reads.
			value = (value << 1) | ((bitBuffer >> bitCount) & 1);
		}
		return value;
	}

	/**
	 * Reads a single bit.
	 */
	public boolean readBoolean() throws IOException
	{
		return readBits(1) != 0;
	}

	public int readUnsignedByte() throws IOException
	{
		return readBits(8);
	}

	public int readUnsignedShort() throws IOException
	{
		return readBits(16);
	}

	public int readInt() throws IOException
	{
		return readBits(32);
	}

	/**
	 * Skips the given number of bytes, dropping any bits left of the current byte.
	 */
	public void skipFully(int bytes) throws IOException
	{
		bitCount = 0;
		while (bytes > 0)
		{
			long skipped = skip(bytes);
			// skip may return 0 before the end of the stream, so one byte is read to tell a stall
			// from the end.
			if (skipped <= 0)
			{
				if (read() < 0)
				{
					throw new EOFException();
				}
				skipped = 1;
			}
			bytes -= skipped;
		}
	}
}
