package org.lanreren.io;

import java.io.IOException;

/**
 * Reads whole bytes and bit fields. Bit fields are read most significant bit first.
 */
public interface BitInput {
	public int read(byte[] buf, int off, int len) throws IOException;

	public int readU8() throws IOException;

	public int readUnsigned(int bits) throws IOException;

	/**
	 * The field's top bit is its sign: the 3 bits 110 read as -2.
	 */
	public int readSigned(int bits) throws IOException;

	public boolean readFlag() throws IOException;

	/**
	 * Drops the bits left over in a partly read byte.
	 */
	public void byteAlign();
}
