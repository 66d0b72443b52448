package com.xk72.charles.gui.lib;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;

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

    @Override
    public void pack() {
        super.pack();
        // Every call to pack adds another DialogActivationListener. Packing more than once leaves
        // several registered.
        addWindowListener(new DialogActivationListener(this));
    }

    /**
     * Empty hook for subclasses.
     */
    protected void packed() {
    }
}
