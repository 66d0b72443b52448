package com.xk72.io;

import java.io.DataInput;
import java.io.IOException;

/**
 * The <code>ExtendedDataInput</code> interface extends {@link java.io.DataInput} adding support for
 * reading values made up of a given number of bits, and for reading strings.
 */
public interface ExtendedDataInput extends DataInput
{
	/**
	 * Align to byte positioning within this stream.
	 */
	void alignToByte();

	/**
	 * Read a string from the stream.
	 */
	String readString() throws IOException;

	/**
	 * Read a text string from the stream.
	 * @throws IOException If error reading stream
	 */
	String readText() throws IOException;

	/**
	 * Read the given number of bits and return them as a <code>long</code> value.
	 */
	long readLongBits(int bits) throws IOException;

	/**
	 * Read the given number of bits and return them as an <code>int</code> value.
	 */
	int readIntBits(int bits) throws IOException;

	/**
	 * Read the given number of bits and return them as an unsigned <code>long</code> value.
	 */
	long readUnsignedLongBits(int bits) throws IOException;

	/**
	 * Read the given number of bits and return them as an unsigned <code>int</code> value.
	 */
	int readUnsignedIntBits(int bits) throws IOException;
}
