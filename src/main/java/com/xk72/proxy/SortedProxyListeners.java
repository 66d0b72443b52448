package com.xk72.proxy;

import java.util.Collections;

/*

	SortedProxyListeners
	Extension of CompositeProxyListener that keeps its listeners sorted by their order
	(which allows listeners to be notified ahead of other listeners)

*/

public class SortedProxyListeners extends CompositeProxyListener
{
	private final ProxyListenerOrder order = new ProxyListenerOrder();

	//public instance methods
	@Override
	public synchronized void addListener(ProxyListener listener)
	{
		super.addListener(listener);
		// Sorts after every add. Collections.sort is stable, so listeners with equal order keep
		// the order they were added in.
		Collections.sort(listeners, order);
	}
}
