package com.xk72.io;

import java.io.PrintWriter;

/**
 * Implements logic to properly format and quote CSV data, forwarding it to an underlying
 * {@link java.io.PrintWriter}.
 *
 */
public class CsvWriter extends DelimitedWriter
{
	public static final String MIME_TYPE = "text/csv";
	private static final String SEPARATOR = ",";

	/**
	 * Fields are separated by a comma; quoting, escaping and CRLF line ends come from the parent
	 * defaults.
	 */
	public CsvWriter(PrintWriter writer)
	{
		super(writer, SEPARATOR);
	}

	/**
	 * @deprecated Use the equivalent method on the parent class.
	 */
	@Deprecated
	public CsvWriter writeCsvString(String text)
	{
		// The cast holds because every CsvWriter method returns this; a subclass that returned
		// another writer would break it.
		return (CsvWriter) super.writeString(text);
	}

	/**
	 * @deprecated Use the equivalent method on the parent class.
	 */
	@Deprecated
	public CsvWriter endCsvLine()
	{
		return (CsvWriter) super.endLine();
	}

	/**
	 * Write a CSV value.
	 *
	 * @param value The CSV value to write. This will be converted to a String using
	 *              its toString() method. If it is null, then an empty String
	 *              will be written.
	 * @return this {@link CsvWriter}
	 */
	public CsvWriter writeCsv(Object value)
	{
		return (CsvWriter) super.write(value);
	}

	/**
	 * Write an empty CSV value.
	 *
	 * @return this {@link CsvWriter}.
	 */
	public CsvWriter writeCsvEmpty()
	{
		return (CsvWriter) super.writeEmpty();
	}

	/**
	 * Finish this CSV record and start a new one.
	 *
	 * @return this {@link CsvWriter}
	 */
	public CsvWriter endCsvRecord()
	{
		return (CsvWriter) super.endRecord();
	}

	/*
		Super-class methods.
	 */

	@Override
	public DelimitedWriter endRecord()
	{
		return endCsvRecord();
	}

	@Deprecated
	@Override
	public DelimitedWriter endLine()
	{
		return endCsvLine();
	}

	@Override
	public DelimitedWriter writeEmpty()
	{
		return writeCsvEmpty();
	}

	/**
	 * Parent write and writeCsv call each other only one way: writeCsv uses super.write, so there
	 * is no recursion.
	 */
	@Override
	public DelimitedWriter write(Object value)
	{
		return writeCsv(value);
	}

	@Deprecated
	@Override
	public DelimitedWriter writeString(String value)
	{
		return writeCsvString(value);
	}
}
