/*
 * Adds a Referer header to requests for .swf files that an earlier HTML page named. As an HTML
 * response streams in, its decoded text is scanned for strings ending in .swf. Each string is
 * resolved against the page URL, and the page URL is stored in refererCache under the resolved
 * address. A later request for that address gets the cached page as its Referer and is tagged with
 * the tool's name, provided the tool matches it and it has no Referer yet.
 */
package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.lib.ContentTypes;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;
import com.xk72.util.GlobRegex;

import java.net.URL;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RefererEnhancementFilter extends ProxyAdapter implements CharlesToolFilter {
	private static final String BODY_ATTRIBUTE_KEY = "charles.SwfReferer.body";
	/**
	 * Characters of trailing HTML kept between body chunks, so a .swf reference split across two
	 * chunks is still found.
	 */
	private static final int MAX_BODY_LENGTH = 2048;

	/**
	 * Keyed by the absolute .swf URL string, with the referencing page as the value; a later page
	 * naming the same file overwrites the entry.
	 */
	private final HashMap<String, URL> refererCache;
	final RefererEnhancementTool tool;

	public RefererEnhancementFilter(RefererEnhancementTool tool) {
		this.tool = tool;
		this.refererCache = new RefererCache(this);
	}

	@Override
	public void update(Configuration configuration) {
	}

	@Override
	public void receivedRequestHeader(ProxyEvent pe) {
		// Tunnels are skipped, as a forwarded port has no request header; an existing Referer is
		// never replaced, and only the tool's selected locations are enhanced.
		if (tool.matchesEvent(pe) && !pe.isTunnel() && pe.getRequestHeader().get("Referer") == null) {
			URL initialUrl;
			try {
				initialUrl = pe.toURL();
			} catch (Exception e) {
				if (RefererEnhancementTool.LOGGER.isLoggable(java.util.logging.Level.WARNING)) {
					RefererEnhancementTool.LOGGER.warning("SwfReferer.receivedResponse: making url from \"" + pe + "\": " + e);
				}
				return;
			}

			if (RefererEnhancementTool.LOGGER.isLoggable(java.util.logging.Level.FINER)) {
				RefererEnhancementTool.LOGGER.finer("Looking up: " + initialUrl);
			}
			URL oReferer = this.refererCache.get(initialUrl.toString());
			if (oReferer != null) {
				pe.getRequestHeader().addField("Referer", oReferer.toString());
				pe.addTag(this.tool.getName());
			}
		}
	}

	@Override
	public void receivedResponseHeader(ProxyEvent pe) {
		// Asks for decoded body chunks, so compressed HTML reaches the text scan below as plain
		// markup.
		pe.setWantResponseBodyDecoded();
	}

	@Override
	public void receivingResponseBody(ProxyEvent pe, byte[] bytes, int bytesRead) {
		String rct = ContentTypes.getBaseContentType(pe.getResponseHeader());
		if (rct != null && rct.equals("text/html")) {
			StringBuffer body = (StringBuffer) pe.getAttribute(BODY_ATTRIBUTE_KEY);
			if (body == null) {
				body = new StringBuffer();
				pe.setAttribute(BODY_ATTRIBUTE_KEY, body);
			}

			URL rUrl = null;
			try {
				rUrl = pe.toURL();
			} catch (Exception e) {
				if (RefererEnhancementTool.LOGGER.isLoggable(java.util.logging.Level.WARNING)) {
					RefererEnhancementTool.LOGGER.warning("SwfReferer.receivedResponse: making url from \"" + pe + "\": " + e);
				}
				return;
			}

			body.append(new String(bytes, 0, bytesRead));

			// Captures a run without =, quotes or angle brackets that ends in .swf and is followed
			// by a quote, whitespace or >; e.g. src="movie/intro.swf" yields movie/intro.swf,
			// which is then resolved against the page URL.
			Matcher m = GlobRegex.compileWithFlags("([^=\"'<>]+\\.swf)[\"'\\s>]", Pattern.CASE_INSENSITIVE).matcher(body.toString());
			while (m.find()) {
				String possibleSwf = m.group(1);
				try {
					URL swfUrl = new URL(rUrl, possibleSwf);
					if (RefererEnhancementTool.LOGGER.isLoggable(java.util.logging.Level.FINER)) {
						RefererEnhancementTool.LOGGER.finer("Storing: " + swfUrl);
					}
					this.refererCache.put(swfUrl.toString(), pe.toURL());
				} catch (Exception e) {
					if (RefererEnhancementTool.LOGGER.isLoggable(java.util.logging.Level.WARNING)) {
						RefererEnhancementTool.LOGGER.warning("SwfReferer.receivedResponse: making swf url from \"" + possibleSwf + "\": " + e);
					}
				}
			}

			// Only the last 2048 characters survive to the next chunk; a match still inside that
			// window is found again, which just puts the same entry once more.
			if (body.length() > MAX_BODY_LENGTH) {
				int start = body.length() - MAX_BODY_LENGTH;
				body.delete(0, start);
			}
		}
	}

	@Override
	public int getOrder() {
		return 100;
	}
}
