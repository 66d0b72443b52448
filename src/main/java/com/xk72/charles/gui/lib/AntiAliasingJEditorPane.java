/*
 * A JEditorPane that applies the desktop's font rendering hints to the Graphics before each paint.
 * The static helper can also be used by other painting code.
 */
package com.xk72.charles.gui.lib;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.io.IOException;
import java.net.URL;
import java.util.Map;

import javax.swing.JEditorPane;

public class AntiAliasingJEditorPane extends JEditorPane {

    public AntiAliasingJEditorPane() {
        super();
    }

    public AntiAliasingJEditorPane(String type, String text) {
        super(type, text);
    }

    public AntiAliasingJEditorPane(String url) throws IOException {
        super(url);
    }

    public AntiAliasingJEditorPane(URL initialPage) throws IOException {
        super(initialPage);
    }

    @Override
    protected void paintComponent(Graphics g) {
        // The cast relies on Swing handing paintComponent a Graphics2D.
        Graphics2D g2d = (Graphics2D) g;

        // Hints are set before super paints, so that the text is drawn with them.
        applyDesktopHints(g2d);

        super.paintComponent(g);
    }

    public static void applyDesktopHints(Graphics2D g2d) {
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        // The toolkit can return null for this property when the desktop supplies no hints.
        Map<RenderingHints.Key, ?> map =
                (Map<RenderingHints.Key, ?>) toolkit.getDesktopProperty("awt.font.desktophints");
        if (map == null) {
            return;
        }

        // Copies every desktop hint onto the graphics context, replacing any earlier value for the
        // same key.
        for (RenderingHints.Key key : map.keySet()) {
            g2d.setRenderingHint(key, map.get(key));
        }
    }
}
