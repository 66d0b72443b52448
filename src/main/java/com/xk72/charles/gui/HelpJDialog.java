/*
 * Non-resizable, always-on-top dialog that shows caller-supplied HTML in a read-only text pane
 * inside a vertically scrolling pane. setBody stores the fragment, and updateBody wraps it in a
 * full HTML page with the bundle's help stylesheet and a text colour chosen for the current light
 * or dark appearance, then repacks and recentres the dialog. An appearance listener also calls
 * updateBody, so the stored body is re-rendered whenever the appearance changes. Escape disposes
 * the dialog, and packed limits its height to 450 pixels.
 */
package com.xk72.charles.gui;

import com.renleto.CharlesContext;
import com.xk72.charles.gui.lib.AquaAppearance;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.PackAwareJDialog;
import com.xk72.charles.gui.lib.UIUtils;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

/**
 * Dialog that displays a body of HTML help text.
 */
public class HelpJDialog extends PackAwareJDialog {

    /**
     * Rendering target; each updateBody replaces its whole content.
     */
    private JTextPane textPane;
    /**
     * HTML placed between the generated body tags; it is kept so updateBody can rebuild the page
     * after an appearance change.
     */
    private String body;

    public HelpJDialog() {
        initLayout();
    }

    public HelpJDialog(Dialog dialog, String s) {
        super(dialog, s);
        initLayout();
    }

    public HelpJDialog(Frame frame, String s) {
        super(frame, s);
        initLayout();
    }

    /**
     * Initializes the layout of this Dialog. Called from all constructors.
     *
     */
    private void initLayout() {
        getContentPane().setLayout(new BorderLayout());
        final JPanel panel = new JPanel(FormUtils.createFormLayout());

        // enable LCD font smoothing
        UIUtils.enableLcdText(panel);

        final JTextPane textpane = new JTextPane();
        textpane.setContentType("text/html");
        textpane.setEditable(false);
        // Sets a 400-pixel preferred width; horizontal scrolling is disabled below, so the text
        // has to fit that width.
        textpane.setPreferredSize(new Dimension(400, 10));
        textPane = textpane;

        // let the panel background show through
        textpane.setOpaque(false);

        panel.add(textpane);
        // Only vertical scrolling is allowed, so long help text scrolls down rather than widening
        // the dialog.
        final JScrollPane scrollPane = new JScrollPane(panel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(null);
        getContentPane().add(scrollPane, BorderLayout.CENTER);
        // Binding Escape on the root pane for any focused descendant means it closes the dialog
        // wherever focus sits.
        getRootPane().getInputMap(JRootPane.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
        getRootPane().getActionMap().put("escape", new AbstractAction() {
            public void actionPerformed(ActionEvent actionevent) {
                dispose();
            }
        });
        setAlwaysOnTop(true);
        setResizable(false);

        // Re-renders the stored body on appearance changes so the inline text colour follows the
        // light or dark theme.
        AquaAppearance.addAppearanceListener(textPane, e -> updateBody());

    }

    /**
     * Caps the height at 450 pixels, keeps the width, and recentres on the parent; for example, a
     * layout 700 pixels tall becomes 450 tall and the scroll pane takes up the rest.
     */
    protected void packed() {
        if (getHeight() > 450) {
            setSize(getWidth(), 450);
        }
        setLocationRelativeTo(getParent());
    }

    public String getBody() {
        return body;
    }

    /**
     * Stores the fragment and renders it at once, which also repacks and recentres the dialog.
     */
    public void setBody(String body) {
        this.body = body;

        updateBody();
    }

    private void updateBody() {
        final String textColor = getTextColor();

        // The help.css bundle entry comes first and the body colour rule is appended after it.
        String contents = "<html><head><style type='text/css'>" + CharlesContext.getInstance().getBundle().getString("help.css") + "body { color: " + textColor + "; }" + "</style></head><body>" + body + "</body></html>";
        textPane.setText(contents);
        // Repacking after each text change lets the dialog size follow the new content.
        pack();
        setLocationRelativeTo(getParent());
        // Deferred to the event queue so it runs after the layout that follows setText, returning
        // the view to the top of the new content.
        SwingUtilities.invokeLater(() -> textPane.scrollRectToVisible(new Rectangle(0, 0, 1, 1)));

    }

    /**
     * White text when the pane's appearance is dark, black otherwise, given as CSS hex colours.
     */
    private String getTextColor() {
        if (AquaAppearance.isDark(textPane)) {
            return "#ffffff";
        }

        return "#000000";
    }

}
