package com.xk72.charles.tools.rewrite;

import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http.HttpUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A RewriteRule with its match patterns compiled, applied by RewriteFilter to the event's URL,
 * headers or body. An empty match field matches everything, and an empty new field leaves that
 * part unchanged.
 */
class CompiledRewriteRule {
	private final RewriteFilter filter;
	private final RewriteRule rule;
	/** Header or query parameter name pattern, null to match any name */
	private final Pattern headerPattern;
	/** Value pattern, null to match any value */
	private final Pattern valuePattern;

	/**
	 * @throws java.util.regex.PatternSyntaxException if a regex in the rule is invalid
	 */
	public CompiledRewriteRule(RewriteFilter filter, RewriteRule rule) {
		this.filter = filter;
		this.rule = rule;
		int flags = rule.isCaseSensitive() ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
		this.headerPattern = compile(rule.getMatchHeader(), rule.isMatchHeaderRegex(), true, flags);
		this.valuePattern = compile(rule.getMatchValue(), rule.isMatchValueRegex(), rule.isMatchWholeValue(), flags);
	}

	private static Pattern compile(String match, boolean regex, boolean whole, int flags) {
		if (match == null || match.length() == 0) {
			return null;
		}
		String pattern = regex ? match : Pattern.quote(match);
		if (whole) {
			pattern = "\\A(?:" + pattern + ")\\z";
		}
		return Pattern.compile(pattern, flags);
	}

	public RewriteRule getRule() {
		return rule;
	}

	private boolean matchesName(String name) {
		return headerPattern == null || (name != null && headerPattern.matcher(name).find());
	}

	private boolean matchesValue(String value) {
		return valuePattern == null || (value != null && valuePattern.matcher(value).find());
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Returns the value with the match replaced by the new value, first or all occurrences; with no
	 * value pattern the whole value is replaced. $n group references are honoured for regex
	 * matches.
	 */
	private String replaceValue(String value) {
		String newValue = rule.getNewValue();
		if (isEmpty(newValue)) {
			return value;
		}
		if (valuePattern == null || value == null) {
			return newValue;
		}
		String replacement = rule.isMatchValueRegex() ? newValue : Matcher.quoteReplacement(newValue);
		Matcher m = valuePattern.matcher(value);
		if (rule.getReplaceType() == RewriteRule.REPLACE_FIRST) {
			return m.replaceFirst(replacement);
		} else {
			return m.replaceAll(replacement);
		}
	}

	private String replaceName(String name) {
		String newHeader = rule.getNewHeader();
		if (isEmpty(newHeader)) {
			return name;
		}
		if (headerPattern != null && rule.isMatchHeaderRegex()) {
			return headerPattern.matcher(name).replaceFirst(newHeader);
		}
		return newHeader;
	}

	private void debug(ProxyEvent event, String message) {
		if (filter.debugging && RewriteFilter.logger.isLoggable(Level.INFO)) {
			RewriteFilter.logger.info(event + "\t" + message + "\t" + rule);
		}
	}

	/**
	 * Applies a Host, Path, URL or query parameter rule to the event's URL.
	 *
	 * @return whether the event was changed
	 */
	public boolean applyToEvent(ProxyEvent event) {
		switch (rule.getRuleType()) {
		case RewriteRule.TYPE_URL_HOST: {
			String host = event.getHost();
			if (!matchesValue(host)) {
				return false;
			}
			String newHost = replaceValue(host);
			if (newHost == null || newHost.equals(host)) {
				return false;
			}
			event.setHost(newHost);
			// force re-resolution of address
			event.setRemoteAddress(null);
			debug(event, "Rewrote host " + host + " to " + newHost);
			return true;
		}
		case RewriteRule.TYPE_URL_PATH: {
			String path = event.getPath();
			if (!matchesValue(path)) {
				return false;
			}
			String newPath = replaceValue(path);
			if (newPath == null || newPath.equals(path)) {
				return false;
			}
			event.setPath(newPath);
			debug(event, "Rewrote path " + path + " to " + newPath);
			return true;
		}
		case RewriteRule.TYPE_URL:
			return applyToURL(event);
		case RewriteRule.TYPE_URL_QUERY_ADD:
		case RewriteRule.TYPE_URL_QUERY_MODIFY:
		case RewriteRule.TYPE_URL_QUERY_REMOVE:
			return applyToQuery(event);
		default:
			return false;
		}
	}

	private boolean applyToURL(ProxyEvent event) {
		String url = event.toURL().toString();
		if (!matchesValue(url)) {
			return false;
		}
		String newUrl = replaceValue(url);
		if (newUrl == null || newUrl.equals(url)) {
			return false;
		}
		URL parsed;
		try {
			parsed = new URL(newUrl);
		} catch (MalformedURLException e) {
			debug(event, "Invalid rewritten URL " + newUrl + ": " + e.getMessage());
			return false;
		}
		String protocol = parsed.getProtocol();
		if (!protocol.equals(event.getProtocol())) {
			event.setProtocol(protocol);
			try {
				event.setDefaultPort(HttpUtils.getDefaultPort(protocol));
			} catch (HttpUtils.UnsupportedProtocolException ignore) {
				// unsupported protocol: the default port is left unchanged
			}
			event.setRemotePort(0);
		}
		if (!parsed.getHost().equals(event.getHost())) {
			event.setHost(parsed.getHost());
			// force re-resolution of address
			event.setRemoteAddress(null);
		}
		if (parsed.getPort() != event.getPort()) {
			event.setPort(parsed.getPort());
			event.setRemotePort(0);
		}
		event.setFile(parsed.getFile().length() > 0 ? parsed.getFile() : "/");
		debug(event, "Rewrote URL " + url + " to " + newUrl);
		return true;
	}

	private boolean applyToQuery(ProxyEvent event) {
		String query = event.getQuery();
		String[] params = query != null && query.length() > 0 ? query.split("&", -1) : new String[0];
		StringBuilder result = new StringBuilder();
		boolean changed = false;
		boolean matched = false;
		for (String param : params) {
			int eq = param.indexOf('=');
			String name = eq != -1 ? param.substring(0, eq) : param;
			String value = eq != -1 ? param.substring(eq + 1) : null;
			if (matchesName(name) && matchesValue(value)) {
				matched = true;
				if (rule.getRuleType() == RewriteRule.TYPE_URL_QUERY_REMOVE) {
					changed = true;
					continue;
				} else if (rule.getRuleType() == RewriteRule.TYPE_URL_QUERY_MODIFY) {
					String newName = replaceName(name);
					String newValue = replaceValue(value);
					String newParam = newValue != null ? newName + "=" + newValue : newName;
					if (!newParam.equals(param)) {
						param = newParam;
						changed = true;
					}
				}
			}
			if (result.length() > 0) {
				result.append('&');
			}
			result.append(param);
		}
		if (rule.getRuleType() == RewriteRule.TYPE_URL_QUERY_ADD && !isEmpty(rule.getNewHeader())
				&& (matched || (headerPattern == null && valuePattern == null))) {
			if (result.length() > 0) {
				result.append('&');
			}
			result.append(rule.getNewHeader());
			if (rule.getNewValue() != null) {
				result.append('=').append(rule.getNewValue());
			}
			changed = true;
		}
		if (changed) {
			event.setQuery(result.length() > 0 ? result.toString() : null);
			debug(event, "Rewrote query " + query + " to " + event.getQuery());
		}
		return changed;
	}

	/**
	 * Applies an add, remove or modify header rule, or a response status rule, to the given
	 * headers.
	 *
	 * @return whether the headers were changed
	 */
	public boolean applyToHeaders(ProxyEvent event, Fields fields, String description) {
		switch (rule.getRuleType()) {
		case RewriteRule.TYPE_HEADER_ADD: {
			if (isEmpty(rule.getNewHeader())) {
				return false;
			}
			if (headerPattern != null || valuePattern != null) {
				boolean matched = false;
				for (int i = 0; i < fields.getFieldCount(); i++) {
					if (matchesName(fields.getFieldName(i)) && matchesValue(fields.getFieldValue(i))) {
						matched = true;
						break;
					}
				}
				if (!matched) {
					return false;
				}
			}
			fields.addField(rule.getNewHeader(), rule.getNewValue() != null ? rule.getNewValue() : "");
			debug(event, "Added " + description + " " + rule.getNewHeader());
			return true;
		}
		case RewriteRule.TYPE_HEADER_REMOVE: {
			boolean changed = false;
			for (int i = 0; i < fields.getFieldCount(); i++) {
				if (matchesName(fields.getFieldName(i)) && matchesValue(fields.getFieldValue(i))) {
					debug(event, "Removed " + description + " " + fields.getFieldName(i));
					fields.removeField(i);
					i--;
					changed = true;
				}
			}
			return changed;
		}
		case RewriteRule.TYPE_HEADER_MODIFY: {
			boolean changed = false;
			for (int i = 0; i < fields.getFieldCount(); i++) {
				String name = fields.getFieldName(i);
				String value = fields.getFieldValue(i);
				if (matchesName(name) && matchesValue(value)) {
					String newName = replaceName(name);
					String newValue = replaceValue(value);
					if (!newName.equals(name) || (newValue != null && !newValue.equals(value))) {
						fields.setField(i, newName, newValue != null ? newValue : "");
						debug(event, "Modified " + description + " " + name + ": " + value + " to " + newName + ": " + newValue);
						changed = true;
					}
				}
			}
			return changed;
		}
		case RewriteRule.TYPE_RESPONSE_STATUS: {
			if (!(fields instanceof HttpFields)) {
				return false;
			}
			HttpFields httpFields = (HttpFields) fields;
			int status = httpFields.getResponseStatus();
			if (status == -1) {
				return false;
			}
			String value = String.valueOf(status);
			if (!matchesValue(value)) {
				return false;
			}
			String newValue = replaceValue(value).trim();
			if (newValue.equals(value)) {
				return false;
			}
			int space = newValue.indexOf(' ');
			String code = space != -1 ? newValue.substring(0, space) : newValue;
			String reasonPhrase = space != -1 ? newValue.substring(space + 1).trim() : null;
			try {
				httpFields.setResponseStatus(Integer.parseInt(code), reasonPhrase);
			} catch (NumberFormatException e) {
				debug(event, "Invalid response status " + newValue);
				return false;
			}
			debug(event, "Rewrote response status " + value + " to " + newValue);
			return true;
		}
		default:
			return false;
		}
	}

	/**
	 * Applies a body rule to the decoded body text.
	 *
	 * @return the new body, or the same body if nothing matched
	 */
	public String applyToBody(ProxyEvent event, String body) {
		if (rule.getRuleType() != RewriteRule.TYPE_BODY || !matchesValue(body)) {
			return body;
		}
		String newBody = replaceValue(body);
		if (!newBody.equals(body)) {
			debug(event, "Rewrote body");
		}
		return newBody;
	}

	@Override
	public String toString() {
		return rule.toString();
	}
}
