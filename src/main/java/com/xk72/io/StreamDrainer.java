/*
 * Reads an input stream to its end on the background executor, discarding the bytes in 8 KB
 * chunks, and then closes it, swallowing read and close errors. Callers go through the static
 * drain method because the constructor is private.
 */
package com.xk72.io;

import com.xk72.util.BackgroundExecutor;

import java.io.IOException;
import java.io.InputStream;

public class StreamDrainer implements Runnable
{
	private final InputStream input;

	public static void drain(InputStream input)
	{
		BackgroundExecutor.execute(new StreamDrainer(input));
	}

	private StreamDrainer(InputStream input)
	{
		this.input = input;
	}

	@Override
	public void run()
	{
		try {
			byte[] buff = new byte[8192];
			try {
				for (int x = input.read(buff); x != -1; x = input.read(buff)) ;
			}
			finally {
				input.close();
			}
		}
		catch (IOException e) {
			// ignore, io unimportant here
		}
	}
}
