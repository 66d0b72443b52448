/*
 * Registers a filter tool whose name, description and help text come from the resource bundle and
 * whose filtering is delegated to the BlockCookiesFilter returned by createFilter.
 */
package com.xk72.charles.tools;

import com.renleto.CharlesContext;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class BlockCookiesTool extends AbstractSimpleFilterTool {
	public static final int ORDER = 100;
	
	public BlockCookiesTool() {
		super(CharlesContext.getInstance().getBundle().getString("tools.BlockCookies.name"));
	}
	
	@Override
	public KeyStroke getAccelerator() {
		// Combines the platform menu modifier (Command on macOS, Ctrl elsewhere) with Alt, so on
		// Windows the shortcut is Ctrl+Alt+C.
		return KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.ALT_DOWN_MASK);
	}
	
	@Override
	protected CharlesToolFilter createFilter() {
		return new BlockCookiesFilter(this);
	}
	
	@Override
	protected String getDescription() {
		return this.context.getBundle().getString("tools.BlockCookies.blurb");
	}
	
	@Override
	protected String getHelp() {
		return context.getBundle().getString("tools.BlockCookies.help");
	}
}
