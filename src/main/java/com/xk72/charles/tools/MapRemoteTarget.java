/*
 * Carries a request's protocol, host, path and query from before Map Remote changed them, together
 * with the matched mapping, as a rewrite context. The scheme, host, base path and query getters
 * return those original values, while the source and target locations come from the mapping.
 * MapRemoteFilter.createContext builds it from attributes stored on the message.
 */
package com.xk72.charles.tools;

import com.xk72.net.Location;
import com.xk72.proxy.reverse.RewriteContext;

class MapRemoteTarget implements RewriteContext {

	final MapRemoteFilter owner;

	final String origQuery;
	final String origPath;
	final String origHost;
	final String origProtocol;

	final MapTool.MapConfiguration.MapMapping mapping;

	MapRemoteTarget(
		MapRemoteFilter owner,
		String origQuery,
		String origPath,
		String origHost,
		String origProtocol,
		MapTool.MapConfiguration.MapMapping mapping) {

		this.owner = owner;
		this.origQuery = origQuery;
		this.origPath = origPath;
		this.origHost = origHost;
		this.origProtocol = origProtocol;
		this.mapping = mapping;
	}

	@Override
	public String getQuery() {
		return this.origQuery;
	}

	@Override
	public String getBasePath() {
		return this.origPath;
	}

	@Override
	public String getHost() {
		return this.origHost;
	}

	@Override
	public String getScheme() {
		return this.origProtocol;
	}

	@Override
	public Location getSourceLocation() {
		return this.mapping.getSourceLocation();
	}

	@Override
	public Location getTargetLocation() {
		return this.mapping.getDestLocation();
	}
}
