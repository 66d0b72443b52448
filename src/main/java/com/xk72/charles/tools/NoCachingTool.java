package com.xk72.charles.tools;

import com.renleto.CharlesContext;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
 * Tool that strips validators and freshness headers so requests and responses bypass caches; the
 * filter does the header rewriting.
 */
public class NoCachingTool extends AbstractSimpleFilterTool {

    public NoCachingTool() {
        super(CharlesContext.getInstance().getBundle().getString("tools.NoCaching.name"));
    }

    @Override
    protected CharlesToolFilter createFilter() {
        return new NoCachingToolFilter(this, getName());
    }

    @Override
    protected String getDescription() {
        return context.getBundle().getString("tools.NoCaching.blurb");
    }

    @Override
    protected String getHelp() {
        return context.getBundle().getString("tools.NoCaching.help");
    }

    @Override
    public KeyStroke getAccelerator() {
        // Shortcut is the platform menu key plus Alt plus N.
        return KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.ALT_DOWN_MASK);
    }

    /**
     * Filter order value shared with NoCachingTool$NoCachingFilter.getOrder.
     */
    public static final int ORDER = 100;

}
