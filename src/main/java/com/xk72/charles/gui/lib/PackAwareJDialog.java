/*
 * JDialog that repeats JDialog's constructors and attaches a DialogActivationListener whenever it
 * is packed. A listener is added on every pack call. resizeFixed only ever enlarges the dialog:
 * each side becomes the larger of its current and preferred size. packed is an empty hook for
 * subclasses.
 */
package com.xk72.charles.gui.lib;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Window;

import javax.swing.JDialog;

public class PackAwareJDialog extends JDialog {

    public PackAwareJDialog() {
        super();
    }

    public PackAwareJDialog(Dialog owner, boolean modal) {
        super(owner, modal);
    }

    public PackAwareJDialog(Dialog owner, String title, boolean modal, GraphicsConfiguration gc) {
        super(owner, title, modal, gc);
    }

    public PackAwareJDialog(Dialog owner, String title, boolean modal) {
        super(owner, title, modal);
    }

    public PackAwareJDialog(Dialog owner, String title) {
        super(owner, title);
    }

    public PackAwareJDialog(Dialog owner) {
        super(owner);
    }

    public PackAwareJDialog(Frame owner, boolean modal) {
        super(owner, modal);
    }

    public PackAwareJDialog(Frame owner, String title, boolean modal, GraphicsConfiguration gc) {
        super(owner, title, modal, gc);
    }

    public PackAwareJDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
    }

    public PackAwareJDialog(Frame owner, String title) {
        super(owner, title);
    }

    public PackAwareJDialog(Frame owner) {
        super(owner);
    }

    public PackAwareJDialog(Window owner, String title) {
        super(owner, title);
    }

    @Override
    public void pack() {
        super.pack();
        // The listener is added after super.pack, so the dialog has its packed size by then.
        addWindowListener(new DialogActivationListener(this));
    }

    /**
     * Grows the dialog to its preferred size once it is shown, as some platforms only know the
     * final sizes of its contents then.
     */
    protected void resizeFixed() {
        Dimension preferred = getPreferredSize();
        if (getWidth() < preferred.width || getHeight() < preferred.height) {
            setSize(Math.max(getWidth(), preferred.width), Math.max(getHeight(), preferred.height));
        }
    }

    protected void packed() {
    }
}
