/*
 * Relays property change events to the SOCKS server by passing the new value to setDefaultPorts as
 * a Boolean, so a null value fails on unboxing and a non-Boolean one throws ClassCastException.
 */
package com.renleto;

import com.xk72.proxy.socks.server.SOCKSProxyServer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class SocksEnabledListener implements PropertyChangeListener
{
	final SOCKSProxyServer server;
	final ProxyManager proxyManager;

	SocksEnabledListener(ProxyManager proxyManager, SOCKSProxyServer server)
	{
		this.proxyManager = proxyManager;
		this.server = server;
	}

	@Override
	public void propertyChange(PropertyChangeEvent event)
	{
		server.setDefaultPorts((Boolean) event.getNewValue());
	}
}
