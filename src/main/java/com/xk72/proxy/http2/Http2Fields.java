/*
 * Stores an HTTP/2 header set in HttpFields' name and value lists, with pseudo-headers such as
 * :method and :path kept as ordinary lowercased fields. The first line, host, cookies, status and
 * request string that HttpFields exposes are rebuilt from those pseudo-fields, so no first line is
 * stored. For that reason readFirstLine and writeFirstLine do nothing and setFirstLine throws.
 * Cookies are held as one field per pair and joined with "; " when read. A set of keys records
 * fields marked sensitive, which the header encoder checks through isSensitive.
 */
package com.xk72.proxy.http2;

import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.io.LineReader;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class Http2Fields extends HttpFields {

	private static final long serialVersionUID = 1L;

	private static final String SCHEME_SEPARATOR = "://";

	public static final String STATUS = ":status";
	public static final String METHOD = ":method";
	public static final String SCHEME = ":scheme";
	public static final String AUTHORITY = ":authority";
	public static final String PATH = ":path";

	private static final String COOKIE_SEPARATOR = "; ";

	/**
	 * Holds keys made by sensitiveKey: the field name, or for cookies the name plus the cookie's
	 * own name.
	 */
	protected Set<String> sensitiveFields = new HashSet<>();

	private boolean pushPromise;

	private transient boolean useAuthority;

	public Http2Fields() {
		pushPromise = false;
		useAuthority = false;
	}

	static public boolean isPseudoHeader(String name) {
		return (STATUS.equals(name) || METHOD.equals(name) || SCHEME.equals(name) || AUTHORITY.equals(name) || PATH.equals(name));
	}

	@Override // header names are stored in lower case
	public void addField(String name, String value) {
		// Stored lower case, as HTTP/2 requires.
		super.addField(name.toLowerCase(), value);
	}

	@Override
	public void reset() {
		super.reset();
	}

	@Override
	public Http2Fields clone() {
		// Copies the lists into new ones so later changes to the clone do not touch this object.
		Http2Fields c = new Http2Fields();
		c.pushPromise = this.pushPromise;

		c.fieldNames = new ArrayList<>(this.fieldNames);
		c.fieldValues = new ArrayList<>(this.fieldValues);
		c.sensitiveFields = new HashSet<>(this.sensitiveFields);

		return c;
	}

	public void setPushPromise(boolean pushPromise) {
		this.pushPromise = pushPromise;
	}

	public boolean isPushPromise() {
		return pushPromise;
	}

	public void setStatus(int status) {
		// A negative status removes :status, so getResponseStatus then returns -1.
		if (status < 0) {
			removeField(STATUS);
		} else {
			setField(STATUS, String.valueOf(status));
		}
	}

	public void setMethod(String method) {
		setPseudoField(METHOD, method);
	}

	public void setScheme(String scheme) {
		setPseudoField(SCHEME, scheme);
	}

	public void setAuthority(String authority) {
		setPseudoField(AUTHORITY, authority);
	}

	@Override
	public String getHost() {
		return getField(AUTHORITY);
	}

	@Override
	public void setHost(String host) {
		setAuthority(host);
	}

	@Override
	public String getCookies() {
		// Joins all cookie values with "; ": "a=1" and "b=2" give "a=1; b=2"; returns null when
		// there are none.
		String[] cookieValues = getFieldValues("Cookie");
		if (cookieValues == null) {
			return null;
		}

		StringBuilder builder = new StringBuilder();
		boolean first = true;
		for (String cookie : cookieValues) {
			if (first) {
				first = false;
			} else {
				builder.append(COOKIE_SEPARATOR);
			}
			builder.append(cookie);
		}
		return builder.toString();
	}

	@Override
	public void setCookies(String cookies) {
		removeField("Cookie");
		if (cookies != null) {
			// Splits on ";" and trims each piece, so "a=1; b=2" gives two cookie fields.
			String[] cookiePieces = cookies.split(";");
			for (String p : cookiePieces) {
				addField("Cookie".toLowerCase(), p.trim());
			}
		}
	}

	public void setPath(String path) {
		setPseudoField(PATH, path);
	}

	private void setPseudoField(String name, String value) {
		// A null value removes the pseudo-field rather than storing null.
		if (value == null) {
			removeField(name);
		} else {
			setField(name, value);
		}
	}

	@Override
	public String getFirstLine() {
		// A parsable :status makes this a response; otherwise it is a request, or null if :method
		// is missing.
		int status = getResponseStatus();
		if (status >= 0) {
			return "HTTP/2.0 " + status;
		}

		String method = getField(METHOD);
		if (method == null) {
			return null;
		}
		return method + " " + buildRequestString(useAuthority) + " " + "HTTP/2.0";
	}

	public String getDisplayString() {
		int status = getResponseStatus();
		if (status >= 0) {
			return "HTTP/2.0 " + status;
		}

		String method = getField(METHOD);
		if (method == null) {
			return "<empty>";
		}
		// Unlike getFirstLine, always includes scheme and authority when they are set.
		return method + " " + getRequestString() + " " + "HTTP/2.0";
	}

	@Override
	public void setFirstLine(String firstLine) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getRequestMethod() {
		return getField(METHOD);
	}

	@Override
	public String getRequestString() {
		return buildRequestString(true);
	}

	private String buildRequestString(boolean withScheme) {
		String scheme = getField(SCHEME);
		String authority = getField(AUTHORITY);
		String path = getField(PATH);
		if (authority == null || "*".equals(path)) {
			return path;
		}
		if (scheme == null && path == null) {
			return authority;
		}
		if (withScheme) {
			return scheme + SCHEME_SEPARATOR + authority + path;
		} else {
			return path;
		}
	}

	@Override
	public String getRequestProtocolVersion() {
		return "HTTP/2.0";
	}

	@Override
	public String getResponseProtocolVersion() {
		return "HTTP/2.0";
	}

	@Override
	public int getResponseStatus() {
		String value = getField(STATUS);
		if (value == null) {
			// A missing or non-numeric :status gives -1, which the callers here read as "not a
			// response".
			return -1;
		}
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	@Override
	public String getResponseStatusDescription() {
		return null;
	}

	@Override
	public void setResponseStatus(String version, int code, String reason) {
		setStatus(code);
	}

	@Override
	public void setConnect(String host, int port, String protocolVersion) {
		setMethod("CONNECT");
		// A negative port defaults to 443, and clearing scheme and path makes the request string
		// the bare authority, "h:443".
		setAuthority(host + ":" + (port < 0 ? 443 : port));
		setScheme(null);
		setPath(null);
	}

	@Override
	public void setRequestFields(String method, String scheme, String host, int port, String relativePath, String protocolVersion, boolean useAuthority) {
		// :authority is written only when useAuthority is set, with ":port" left out for a
		// negative port; otherwise any earlier :authority stays.
		this.useAuthority = useAuthority;
		setMethod(method);
		setScheme(scheme);
		setPath(relativePath);
		if (useAuthority) {
			setAuthority(host + (port < 0 ? "" : ":" + port));
		}
	}

	@Override
	protected boolean readFirstLine(LineReader reader, boolean waitForData) {
		// Reports success without reading, since the first line is derived from the pseudo-fields.
		return true;
	}

	@Override
	protected void writeFirstLine(ByteArrayOutputStream buf) {
		// nop
	}

	@Override
	public double getHttpVersion() {
		return 2.0;
	}

	/**
	 * Unlike the two-argument override, this passes the name to the superclass unchanged, so it is
	 * not lowercased here.
	 */
	public void addField(String name, String value, boolean sensitive) {
		super.addField(name, value);
		if (sensitive) {
			String key = sensitiveKey(name, value);
			sensitiveFields.add(key);
		}
	}

	public boolean isSensitive(String name, String value) {
		return sensitiveFields.contains(sensitiveKey(name, value));
	}

	/**
	 * For cookies the key is the name plus the part before '=': name "cookie" and value "sid=abc"
	 * give "cookie:sid"; if either is null, the key is the name alone.
	 */
	private String sensitiveKey(String name, String value) {
		if (name == null || value == null) {
			return name;
		}
		if (name.equalsIgnoreCase("Cookie")) {
			int x = value.indexOf('=');
			return name + ":" + (x < 0 ? value : value.substring(0, x)).trim();
		} else {
			return name;
		}
	}

	@Override
	public boolean isEmpty() {
		// Empty only when both the name list and the value list are empty.
		return this.fieldNames.isEmpty() && this.fieldValues.isEmpty();
	}

}
