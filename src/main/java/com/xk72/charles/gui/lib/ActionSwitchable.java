/*
 * Implemented by components that rebind their actions to the ones held by a given ActionContainer.
 */
package com.xk72.charles.gui.lib;

public interface ActionSwitchable
{
	public void switchActions(ActionContainer container);
}
