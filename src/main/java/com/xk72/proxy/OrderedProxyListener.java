package com.xk72.proxy;

/**
 * A listener that is notified ahead of listeners with a higher order.
 */
public interface OrderedProxyListener extends ProxyListener
{
	/**
	 * Only the relative values matter, and negative values are allowed.
	 */
	int getOrder();
}
