/*
 * Relays property change events to the SOCKS server by passing the new value, cast to an int
 * array, to setInterceptPorts; a value of any other type throws ClassCastException.
 */
package com.renleto;

import com.xk72.proxy.socks.server.SOCKSProxyServer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class SocksPortsListener implements PropertyChangeListener
{
	final SOCKSProxyServer server;
	final ProxyManager proxyManager;

	SocksPortsListener(ProxyManager proxyManager, SOCKSProxyServer server)
	{
		this.proxyManager = proxyManager;
		this.server = server;
	}

	@Override
	public void propertyChange(PropertyChangeEvent event)
	{
		server.setInterceptPorts((int[]) event.getNewValue());
	}
}
