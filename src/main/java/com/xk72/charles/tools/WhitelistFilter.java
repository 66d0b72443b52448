/*
 * Blocks every request whose location the whitelist tool has not selected, checking as soon as the
 * request header arrives. Blocked requests are tagged with the tool's name and then stopped by a
 * deny or an abort exception, depending on the configured action; allowed requests pass through
 * unchanged.
 */
package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.proxy.ProxyAbortException;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyDenyException;
import com.xk72.proxy.ProxyEvent;

class WhitelistFilter extends ProxyAdapter implements CharlesToolFilter {
	final WhitelistTool tool;

	WhitelistFilter(WhitelistTool tool) {
		this.tool = tool;
	}

	@Override
	public void update(Configuration configuration) {
	}

	@Override
	public void receivedRequestHeader(ProxyEvent event) throws ProxyAbortException, ProxyDenyException {
		if (!tool.isSelectedLocation(event.toLocation())) {
			event.addTag(tool.getName());
			// action 1 answers with an error response, anything else drops the connection
			if (((WhitelistTool.WhitelistConfiguration) tool.getConfiguration()).getAction() == 1) {
				throw new ProxyDenyException("Not allowed " + event.toString() + " - returned error response");
			} else {
				throw new ProxyAbortException("Not allowed " + event.toString() + " - connection dropped");
			}
		}
	}

	@Override
	public int getOrder() {
		return 60;
	}
}
