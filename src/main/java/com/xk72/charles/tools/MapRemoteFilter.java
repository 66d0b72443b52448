/*
 * Sends proxied requests that match an enabled mapping to that mapping's destination, changing
 * protocol, host, port, path and query. Matching first runs when the request address is known and
 * changes only the address parts. When the URL arrives, the same mapping is reused, or matching
 * runs again, and the path and query are rewritten. The chosen mapping is stored on the message as
 * an attribute keyed by this filter, together with the original protocol, host, path and query.
 * Later hooks read these values to correct the Host header and to build a rewrite context for the
 * response.
 */
package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.tools.MapTool.MapConfiguration;
import com.xk72.charles.tools.MapTool.MapConfiguration.MapMapping;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.http.HttpUtils;
import com.xk72.proxy.http2.Http2ProxyHandler;
import com.xk72.proxy.reverse.ResponseRewriter;
import com.xk72.proxy.reverse.RewriteContext;
import com.xk72.util.GlobRegex;
import com.xk72.util.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MapRemoteFilter extends ResponseRewriter implements CharlesToolFilter {

	/**
	 * Attribute keys holding the request parts as they were before mapping. The NOTES entry and
	 * MapRemoteTarget read them back.
	 */
	private static final String ORIG_PROTOCOL_KEY = "MapFilter.ORIG_PROTOCOL";
	private static final String ORIG_HOST_KEY = "MapFilter.ORIG_HOST";
	private static final String ORIG_PATH_KEY = "MapFilter.ORIG_PATH";
	private static final String ORIG_QUERY_KEY = "MapFilter.ORIG_QUERY";

	/**
	 * Set by update, which keeps only enabled mappings that have both a source and a destination
	 * location, or set directly through setMappings.
	 */
	private List<MapMapping> mappings;
	private final String tag;

	public MapRemoteFilter(String tag) {
		this.tag = tag;
	}

	@Override
	public void update(Configuration config) {
		// The list is filled completely before it is assigned, so mappings is replaced in a single
		// step.
		List<MapMapping> newMappings = new ArrayList<>();
		for (MapMapping m : ((MapConfiguration) config).getMappings()) {
			if (m.isEnabled() && m.getSourceLocation() != null && m.getDestLocation() != null) {
				newMappings.add(m);
			}
		}
		mappings = newMappings;
	}

	public List<MapMapping> getMappings() {
		return mappings;
	}

	public void setMappings(List<MapMapping> mappings) {
		this.mappings = mappings;
	}

	@Override
	protected boolean isRewriteEnabled() {
		return true;
	}

	@Override
	protected RewriteContext createContext(ProxyEvent message) {
		// Only a message matched by applyMapping carries this attribute. Without a mapping, or
		// when the Host header is preserved, no context is created.
		MapMapping mapMapping = (MapMapping) message.getAttribute(this);
		if (mapMapping != null && !mapMapping.isPreserveHostHeader()) {
			String origQuery = (String) message.getAttribute(ORIG_QUERY_KEY);
			String origPath = (String) message.getAttribute(ORIG_PATH_KEY);
			String origHost = (String) message.getAttribute(ORIG_HOST_KEY);
			String origProtocol = (String) message.getAttribute(ORIG_PROTOCOL_KEY);
			return new MapRemoteTarget(this, origQuery, origPath, origHost, origProtocol, mapMapping);
		}
		return null;
	}

	@Override
	public void receivedRequestAddress(ProxyEvent message) {
		// disable http2 push promise
		Http2ProxyHandler.markPushPromiseDisabled(message, mappings, "Push promise disabled due to matching Map Remote locations.");

		// The address-only pass may change protocol, host and port, but leaves path and query for
		// receivedRequestURL.
		applyMapping(message, true);
	}

	@Override
	public void receivedRequestURL(ProxyEvent message) {
		// Path and query are unknown during the address pass, so they are recorded here before the
		// full destination is applied. A message that did not match then gets a second try now
		// that its URL is available.
		MapMapping mapMapping = (MapMapping) message.getAttribute(this);
		if (mapMapping != null) {
			message.setAttribute(ORIG_PATH_KEY, message.getPath());
			message.setAttribute(ORIG_QUERY_KEY, message.getQuery());
			applyDestination(message, mapMapping, false);
		} else {
			applyMapping(message, false);
		}
	}

	/**
	 * On a match, records the original request parts, keeps the first original host, applies the
	 * destination and marks the message with the mapping. Returns whether any mapping matched.
	 */
	private boolean applyMapping(ProxyEvent message, boolean addressOnly) {
		Location match = message.toLocation();
		// A CONNECT has no path yet, so only a mapping of every path applies to it.
		MapMapping mapping = LocationMatcher.findCategory(match, mappings, true, m -> message.getPath() != null || m.getSourceLocation().getPath() == null);
		if (mapping != null) {
			message.setAttribute(ORIG_PROTOCOL_KEY, message.getProtocol());
			// The port is kept only when it is neither the default nor -1. For example,
			// example.com on port 8080 with default 80 gives example.com:8080, while port 80 gives
			// example.com.
			message.setAttribute(ORIG_HOST_KEY, message.getHost() + ((message.getPort() != message.getDefaultPort() && message.getPort() != -1) ? ":" + message.getPort() : ""));
			message.setAttribute(ORIG_PATH_KEY, message.getPath());
			message.setAttribute(ORIG_QUERY_KEY, message.getQuery());

			// An original host set by an earlier step is kept rather than overwritten.
			if (message.getOriginalHost() == null) {
				message.setOriginalHost(message.getHost());
			}

			applyDestination(message, mapping, addressOnly);
			// This attribute is how receivedRequestURL, receivedRequestHeader and createContext
			// recognise the message as mapped.
			message.setAttribute(this, mapping);

			return true;
		}
		return false;
	}

	private void applyDestination(ProxyEvent message, MapMapping mapping, boolean addressOnly) {
		Location dest = mapping.getDestLocation();
		String scheme = dest.getProtocol();
		String host = dest.getHost();
		String port = dest.getPort();

		if (!addressOnly) {
			message.addToListAttribute("com.xk72.charles.NOTES", "Mapped from remote URL: " + message.getAttribute(ORIG_PROTOCOL_KEY) + "://" + message.getAttribute(ORIG_HOST_KEY) + ((message.getAttribute(ORIG_PATH_KEY) != null) ? message.getAttribute(ORIG_PATH_KEY) : "") + ((message.getAttribute(ORIG_QUERY_KEY) != null) ? "?" + message.getAttribute(ORIG_QUERY_KEY) : ""));
		}

		// A destination scheme updates the default port. A message with no explicit port (-1) also
		// has its remote port set to 0.
		if (scheme != null) {
			message.setMapped(true);
			message.setProtocol(scheme);
			try {
				int defaultPort = HttpUtils.getDefaultPort(scheme);
				message.setDefaultPort(defaultPort);
				if (message.getPort() == -1) {
					message.setRemotePort(0);
				}
			} catch (HttpUtils.UnsupportedProtocolException ignore) {
				// unsupported protocol: the default port is left unchanged
			}
		}
		if (host != null) {
			message.setMapped(true);
			message.setHost(host);
			// force re-resolution of address
			message.setRemoteAddress(null);
		}
		// An explicit destination port replaces the message port. An unparsable one is only
		// logged, but the remote port is still reset to 0.
		if (port != null) {
			message.setMapped(true);
			try {
				int portNumber = Integer.parseInt(port);
				message.setPort(portNumber);
			} catch (NumberFormatException ex) {
				MapTool.logger.warning("Invalid new port in: " + port);
			}
			message.setRemotePort(0);
		} else if (scheme != null && host != null) {
			// need to reset the port to default
			message.setPort(-1);
			message.setRemotePort(0);
		}

		// Path and query are rewritten only on the URL pass, because the address pass has no path
		// yet.
		if (!addressOnly) {
			Location match = mapping.getSourceLocation();
			String destPath = dest.getPath();
			if (destPath != null) {
				// user provided a destination path
				String rest = LocationMatcher.remainingPath(match, LocationMatcher.pathPattern(match), message.getPath());
				// Appends whatever remainingPath returns for the request path beyond the source
				// pattern, or nothing when it returns null.
				message.setPath(destPath + ((rest != null) ? rest : ""));
			}
			String destQuery = dest.getQuery();
			// A blank destination query counts as none; otherwise surrounding whitespace is
			// trimmed.
			if (destQuery != null && destQuery.trim().isEmpty()) {
				destQuery = null;
			} else if (destQuery != null) {
				destQuery = destQuery.trim();
			}
			if (destQuery != null) {
				String sourceQuery = message.getQuery();
				if (sourceQuery == null) {
					// "-" means remove the query, so when the request has no query there is
					// nothing to do.
					if (!"-".equals(destQuery)) {
						message.setQuery(destQuery);
					}
				} else {
					// Without a source query pattern, "-" clears the query and any other value is
					// appended after "&". For example, a=1 with destination b=2 gives a=1&b=2.
					Location matchQueryParameter = match.getQuery() != null ? match : null;
					if (matchQueryParameter == null && "-".equals(destQuery)) {
						message.setQuery(null);
					} else if (matchQueryParameter == null) {
						StringBuilder setQuery = new StringBuilder(sourceQuery);
						setQuery.append("&");
						setQuery.append(destQuery);
						message.setQuery(setQuery.toString());
					} else {
						// With a source query pattern, every match of the glob in the query is
						// replaced by the destination, or deleted for "-". quoteReplacement keeps
						// $ and \ in the destination literal.
						String matchQuery = GlobRegex.globToRegex(matchQueryParameter.getQuery());

						String replacement;
						if ("-".equals(destQuery)) {
							replacement = "";
						} else {
							replacement = Matcher.quoteReplacement(destQuery);
						}

						Pattern compile = Pattern.compile(matchQuery);
						Matcher matcher = compile.matcher(message.getQuery());
						String result = matcher.replaceAll(replacement);

						// A blank result, for example when "-" removes the entire query, drops the
						// query instead of leaving an empty one.
						if (!Strings.isBlank(result)) {
							message.setQuery(result);
						} else {
							message.setQuery(null);
						}
					}
				}
			}
		}
		message.addTag(tag);
	}

	@Override
	public void receivedRequestHeader(ProxyEvent message) {
		MapMapping mapMapping = (MapMapping) message.getAttribute(this);
		// Makes Host match the mapped host, adding the port only when it is not -1. For example,
		// api.test with port 8080 gives api.test:8080.
		if (mapMapping != null && !mapMapping.isPreserveHostHeader()) {
			Fields header = message.getRequestHeader();
			if (header != null) {
				// update the "Host" header to include the port number if necessary
				String currentHost;
				if (message.getPort() == -1) {
					currentHost = message.getHost();
				} else {
					currentHost = message.getHost() + ":" + message.getPort();
				}
				if (!currentHost.equals(header.getHost())) {
					header.setHost(currentHost);
				}
			}
		}
	}

	@Override
	public int getOrder() {
		return 10;
	}
}
