/*
 * Inverts the proxy manager's throttling on each item event, whatever the checkbox's new state,
 * then sets the checkbox from the manager's resulting state.
 */
package com.xk72.charles.gui;

import com.renleto.CharlesContext;

import java.awt.CheckboxMenuItem;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ProxyToggleItemListener implements ItemListener {
	final CharlesContext context;
	final CheckboxMenuItem checkbox;

	ProxyToggleItemListener(CharlesContext context, CheckboxMenuItem checkbox) {
		this.context = context;
		this.checkbox = checkbox;
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		context.getProxyManager().setThrottling(!context.getProxyManager().isThrottling());
		checkbox.setState(context.getProxyManager().isThrottling());
	}
};
