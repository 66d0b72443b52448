package com.xk72.io;

import com.xk72.util.Strings;

import java.io.PrintWriter;

/**
 * Implements logic to properly format and quote DSV (delimiter separated values) data, forwarding it to an underlying
 * {@link PrintWriter}.
 *
 * @see CsvWriter
 */
public class DelimitedWriter
{
	private static final String QUOTE = "\"";
	private static final String ESCAPED_QUOTE = "\"\"";

	private static final char CR = (char) 13;
	private static final char LF = (char) 10;
	/**
	 * Records end with CR LF by default; embedded line breaks in values are converted to this same
	 * sequence.
	 */
	private static final String CRLF = "" + (char) 13 + (char) 10;

	private String separator;
	private String quote = QUOTE;
	private String escapedQuote = ESCAPED_QUOTE;
	private String newline = CRLF;
	private final PrintWriter writer;
	/**
	 * True once a value has been written in the current record, so the separator goes before every
	 * value except the first.
	 */
	private boolean recordStarted;

	public DelimitedWriter(PrintWriter writer, String separator)
	{
		this.writer = writer;
		this.separator = separator;
		this.recordStarted = false;
	}

	/**
	 * @deprecated Use {@link #write(Object)} instead.
	 */
	@Deprecated
	public DelimitedWriter writeString(String text)
	{
		return write(text);
	}

	/**
	 * Write a CSV value.
	 *
	 * @param value  The CSV value to write. This will be converted to a String using
	 *               its toString() method. If it is null, then an empty String
	 *               will be written.
	 */
	public DelimitedWriter write(Object value)
	{
		// Null still writes a separator, so an empty field keeps later columns aligned:
		// write("a"), write(null), write("b") gives "a,,b".
		if (recordStarted) {
			this.writer.print(separator);
		} else {
			recordStarted = true;
		}

		if (value != null) {
			this.writer.print(escape(value.toString()));
		}

		return this;
	}

	/**
	 * Write an empty CSV value.
	 *
	 * @return this {@link DelimitedWriter}.
	 */
	public DelimitedWriter writeEmpty()
	{
		return write(null);
	}

	/**
	 * Finish this CSV record and start a new one.
	 *
	 * @deprecated Use {@link #endRecord()} instead.
	 *
	 */
	@Deprecated
	public DelimitedWriter endLine()
	{
		return endRecord();
	}

	/**
	 * Finish this CSV record and start a new one.
	 *
	 * @return this {@link DelimitedWriter}.
	 */
	public DelimitedWriter endRecord()
	{
		// Always writes the newline, even if no value was written, so calling this twice gives an
		// empty record.
		this.writer.print(newline);
		recordStarted = false;
		return this;
	}

	/**
	 * Closes the underlying writer.
	 */
	public void close()
	{
		this.writer.close();
	}

	/**
	 * Escape and quote the given string, converting line endings to the correct
	 * sequence for this CSV.
	 *
	 * @return the processed string
	 */
	protected String escape(String string)
	{
		// Line breaks are normalised first, so quoting decisions see the final text; a value with
		// a line break is then always quoted.
		String processed = Strings.withLineSeparator(string, newline);
		if (needsQuoting(processed)) {
			// Each quote is doubled and the whole value wrapped: say "hi" becomes "say ""hi""".
			return quote + Strings.replace(processed, quote, escapedQuote) + quote;
		} else {
			return processed;
		}
	}

	/**
	 * Returns true if the given string contains a quote, the separator or a line break.
	 */
	protected boolean needsQuoting(String string)
	{
		// CR and LF are checked by character, so any line break forces quoting whatever the
		// configured newline is.
		return string.indexOf(quote) != -1 ||
				string.indexOf(separator) != -1 ||
				string.indexOf(CR) != -1 ||
				string.indexOf(LF) != -1;
	}

	public String getSeparator()
	{
		return separator;
	}

	public void setSeparator(String separator)
	{
		this.separator = separator;
	}

	public String getQuote()
	{
		return quote;
	}

	public void setQuote(String quote)
	{
		this.quote = quote;
	}

	public String getEscapedQuote()
	{
		return escapedQuote;
	}

	public void setEscapedQuote(String escapedQuote)
	{
		this.escapedQuote = escapedQuote;
	}

	public String getNewline()
	{
		return newline;
	}

	public void setNewline(String newline)
	{
		this.newline = newline;
	}
}
