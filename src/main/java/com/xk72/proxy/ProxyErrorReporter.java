package com.xk72.proxy;

import com.xk72.proxy.io.HttpOutputStream;
import com.xk72.proxy.http.HttpFields;
import com.xk72.util.Paths;
import com.xk72.util.Strings;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes HTTP-style error messages when the proxy itself encounters an error.  Outputs
 * a simple HTML page describing the error.
 */
public class ProxyErrorReporter
{
	private static final Logger logger = Logger.getLogger("com.xk72.proxy.ProxyErrors");

	/**
	 * Writes an error message with the given code and body text.
	 *
	 * @param code the HTTP response code to use
	 * @param msg  the key of the error message to show the user
	 * @param out  the OutputStream to write to
	 * @return whether or not the error could be written
	 */
	public static boolean writeError(int code, String msg, Exception e, OutputStream out)
	{
		// There is no event to record here. This uses HTTP/1.0 and an end-to-end "Connection:
		// close".
		return writeError(null, code, msg, e, out, true, true);
	}

	/**
	 * Writes an error message with the given code and body text.
	 *
	 * @param code the HTTP response code to use
	 * @param msg  the key of the error message to show the user
	 * @param out  the OutputStream to write to
	 * @return whether or not the error could be written
	 */
	public static boolean writeError(ProxyEvent proxyEvent, int code, String msg, Exception e, OutputStream out, boolean http10, boolean endToEndOnly)
	{
		HttpOutputStream writer;
		if (out instanceof HttpOutputStream)
		{
			writer = (HttpOutputStream) out;
		}
		else
		{
			// Wraps a plain stream in a buffer. The flush after the body pushes the whole response
			// out.
			writer = new HttpOutputStream(new BufferedOutputStream(out));
		}
		if (logger.isLoggable(Level.FINER))
		{
			logger.finer("Charles Error \"" + msg + "\": " + e);
		}

		// The body is built before the headers so Content-Length matches its exact byte count.
		byte[] body = buildBody(msg, e);
		HttpFields fields = new HttpFields();
		if (http10)
		{
			fields.setResponseStatus("HTTP/1.0", code, getStatusText(code));
		}
		else
		{
			fields.setResponseStatus("HTTP/1.1", code, getStatusText(code));
		}
		fields.addField("Server", "Charles");
		fields.addField("Cache-Control", "must-revalidate,no-cache,no-store");
		fields.addField("Content-Type", "text/html;charset=ISO-8859-1");
		fields.addField("Content-Length", String.valueOf(body.length));
		// HTTP/1.0 always gets close and HTTP/1.1 always gets keep-alive. endToEndOnly only
		// chooses between Connection and Proxy-Connection as the header name.
		if (http10)
		{
			if (endToEndOnly)
			{
				fields.addField("Connection", "close");
			}
			else
			{
				fields.addField("Proxy-Connection", "close");
			}
		}
		else
		{
			if (endToEndOnly)
			{
				fields.addField("Connection", "keep-alive");
			}
			else
			{
				fields.addField("Proxy-Connection", "keep-alive");
			}
		}

		// Stores the error page on the event as its response header, body and size, and stamps the
		// end time. This happens even if writing to the client later fails.
		if (proxyEvent != null)
		{
			proxyEvent.setResponseHeader(fields);
			proxyEvent.setResponseSize(body.length);
			proxyEvent.setReceivingBuffer(body);
			proxyEvent.setReceivingBufferLength(body.length);
			proxyEvent.setEndTime(new Date());
		}

		try
		{
			writer.writeFields(fields, true);
			writer.write(body);
			writer.flush();
			// False is returned only when writing throws an IOException.
			return true;
		}
		catch (IOException ie)
		{
			if (logger.isLoggable(Level.FINER))
			{
				logger.log(Level.FINER, "IOException writing http formatted error", ie);
			}
		}

		return false;
	}

	private static byte[] buildBody(String msg, Exception e)
	{
		String s = loadTemplate();

		String bundleString;
		if (msg != null)
		{
			// msg is a key. Both "title." + msg and "message." + msg must exist in the errors
			// bundle, otherwise getString throws MissingResourceException.
			s = Strings.replace(s, "{title}", Paths.escapeHtml(getBundleString("title." + msg)));
			bundleString = getBundleString("message." + msg);
			s = Strings.replace(s, "{message}", Paths.escapeHtml(bundleString));
		}
		else
		{
			s = Strings.replace(s, "{title}", "Failure");
			// With no key, the exception message fills the page. A null exception leaves the
			// message empty.
			s = Strings.replace(s, "{message}", e != null ? Paths.escapeHtml(e.getMessage()) : "");
		}

		s = Strings.replace(s, "{exception}", e != null ? Paths.escapeHtml(e.toString()) : "");
		// Normalizing to LF makes the body, and so Content-Length, the same on every platform.
		s = Strings.normalizeNewlinesToLf(s);
		try
		{
			// Encoded as ISO-8859-1 to match the declared charset. Characters outside it become
			// '?'.
			return (s.getBytes("ISO-8859-1"));
		}
		catch (UnsupportedEncodingException ue)
		{
			// ASSERT: This should never happen
			return (s.getBytes());
		}
	}

	private static String getStatusText(int code)
	{
		// Only 403 has its own reason phrase. Every other code, 404 included, is sent as "Error".
		switch (code)
		{
			case 403:
				return "Forbidden";
			default:
				return "Error";
		}
	}

	private static String loadTemplate()
	{
		try
		{
			// The template is read from the context class loader on every call. A missing resource
			// or read failure returns a short plain text instead, and that text has no
			// placeholders to fill.
			try (InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("error.html"))
			{
				if (inputStream != null)
				{
					StringBuffer buffer = new StringBuffer();
					byte[] data = new byte[8192];
					int len = inputStream.read(data, 0, data.length);
					while (len != -1)
					{
						buffer.append(new String(data, 0, len));
						len = inputStream.read(data, 0, data.length);
					}

					return buffer.toString();
				}
				else
				{
					return "Error template missing";
				}
			}
		}
		catch (IOException ie)
		{
			return "IOException reading error template: " + ie;
		}
	}

	private static String getBundleString(String key)
	{
		ResourceBundle bundle = ResourceBundle.getBundle("errors");
		return bundle.getString(key);
	}

}
