/*
 * Runs the no-caching filter, created with the tool's name, only on messages that the tool's
 * matchesEvent accepts.
 */
package com.xk72.charles.tools;

import com.xk72.proxy.ProxyEvent;

class NoCachingToolFilter extends NoCachingTool.NoCachingFilter {

	final NoCachingTool tool;

	NoCachingToolFilter(
		NoCachingTool tool,
		String toolName) {

		super(toolName);
		this.tool = tool;
	}

	@Override
	public boolean isActiveFor(ProxyEvent message) {
		return this.tool.matchesEvent(message);
	}
}
