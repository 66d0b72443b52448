/*
 * Small status-bar label that renders in one of three styles: plain text, an etched box, or, on
 * macOS, a filled rounded lozenge; a prominent flag adds a red highlight. The style setters record
 * flags, recompute colors through updateColors and rebuild the border. paint draws any background
 * shape itself and picks active or inactive colors according to whether the enclosing frame is
 * active. Colors are also recomputed whenever the appearance listener fires, such as on a switch
 * between light and dark.
 */
package com.xk72.charles.gui;

import com.xk72.charles.gui.lib.AquaAppearance;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.macos.MacOSManager;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JLabel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

class StatusPanelLabel extends JLabel {
    /**
     * Background for the prominent style while the frame is active; an inactive frame gets a
     * darker red instead.
     */
    private static final Color highlightColor = Color.red;

    private Color backgroundColor;

    /**
     * setEtched sets lozenge on macOS and etched elsewhere, and paint and applyBorder branch on
     * whichever one is set.
     */
    private boolean lozenge;
    private Color textColor;
    private boolean etched;
    private boolean alt;
    private Color inactiveTextColor;
    private Color inactiveBackgroundColor;
    private boolean prominent;
    /**
     * When true, the label reports itself as a validate root, so revalidation stops at this label
     * instead of laying out its ancestors.
     */
    private final boolean validateRoot;

    public StatusPanelLabel (String text) {
        this(text, false);
    }

    public StatusPanelLabel (String text, boolean validateRoot) {
        super(text);

        this.validateRoot = validateRoot;

        Font font = getFont();
        // Forces plain style at 83% of the inherited size; for example, 13pt becomes about 10.8pt.
        setFont(font.deriveFont(Font.PLAIN, font.getSize2D() * 0.83f));

        // Not opaque, so Swing doesn't fill the background; paint draws the lozenge or highlight
        // itself.
        setOpaque(false);

        setText(text);

        updateColors();
        AquaAppearance.addAppearanceListener(this, e -> updateColors());
    }

    /**
     * On macOS the etched request becomes the lozenge style, with LCD text rendering switched to
     * match. Colors are recomputed before the border is rebuilt.
     */
    public void setEtched (boolean etched) {
        if (MacOSManager.isMacOSAvailable()) {
            this.lozenge = etched;
            UIUtils.setLcdTextRendering(this, lozenge);
        } else {
            this.etched = etched;
        }
        updateColors();
        applyBorder();
    }

    public void setAlt (boolean alt) {
        this.alt = alt;
        updateColors();
    }

    public void setProminent (boolean prominent) {
        this.prominent = prominent;
        updateColors();
        applyBorder();
    }

    /**
     * Etched is checked before lozenge. Etched padding is 4 pixels on each side inside a lowered
     * etched line; the lozenge gets 2 pixels vertically and 8 horizontally.
     */
    private void applyBorder () {
        if (etched) {
            setBorder(new CompoundBorder(new EtchedBorder(EtchedBorder.LOWERED), new EmptyBorder(0, 4, 0, 4)));
        } else if (lozenge) {
            setBorder(new EmptyBorder(2, 8, 2, 8));
        } else {
            setBorder(null);
        }
    }


    /**
     * Prominent takes precedence over lozenge, and plain is the fallback.
     */
    private void updateColors () {
        if (prominent) {
            textColor = Color.WHITE;
            backgroundColor = highlightColor;
            inactiveBackgroundColor = new Color(0x80, 0, 0);
        } else if (lozenge) {
            textColor = Color.WHITE;
            inactiveTextColor = new Color(0x84, 0x84, 0x84);
            // Dark appearance uses darker greys, and alt moves each pair one step lighter. For
            // example, light non-alt fills 0x90 active and 0xb6 inactive, while light alt uses
            // 0xa6 and 0xcc.
            if (isDarkAppearance()) {
                if (alt) {
                    backgroundColor = new Color(0x90, 0x90, 0x90);
                    inactiveBackgroundColor = new Color(0xb6, 0xb6, 0xb6);
                } else {
                    backgroundColor = new Color(0x80, 0x80, 0x80);
                    inactiveBackgroundColor = new Color(0x90, 0x90, 0x90);
                }
            } else {
                if (alt) {
                    backgroundColor = new Color(0xa6, 0xa6, 0xa6);
                    inactiveBackgroundColor = new Color(0xcc, 0xcc, 0xcc);
                } else {
                    backgroundColor = new Color(0x90, 0x90, 0x90);
                    inactiveBackgroundColor = new Color(0xb6, 0xb6, 0xb6);
                }
            }
        } else {
            if (isDarkAppearance()) {
                textColor = Color.WHITE;
            } else {
                textColor = Color.BLACK;
            }

            inactiveTextColor = new Color(0x84, 0x84, 0x84);
            // The plain style has no background in either frame state.
            backgroundColor = inactiveBackgroundColor = null;
        }
    }

    private boolean isDarkAppearance () {
        return AquaAppearance.isDark(this);
    }

    /**
     * The background is drawn first and the text on top through super.paint. The etched style gets
     * a fill only when prominent.
     */
    @Override public void paint (Graphics g) {
        if (lozenge) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(getDisplayBackgroundColor());
            // Fills the whole bounds with 8-pixel corner arcs.
            g2.fillRoundRect(0, 0, getWidth(), getHeight(), 8, 8);
        } else if (etched && prominent) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setColor(getDisplayBackgroundColor());
            // The fill starts 4 pixels left of the inner padding and spans the width plus 8 minus
            // both insets. For example, insets of 6 on each side (2 etched plus 4 padding) and a
            // width of 100 give x=2 and a width of 96, which stays inside the etched line.
            Insets insets = getBorder().getBorderInsets(this);
            g2.fillRect(
                    insets.left - 4,
                    insets.top,
                    getWidth() + 8 - (insets.left + insets.right),
                    getHeight() - (insets.top + insets.bottom));
        }

        // The foreground is set on every paint, so the text color follows frame activation.
        setForeground(getDisplayTextColor());
        super.paint(g);
    }

    private Color getDisplayTextColor () {
        // An active frame uses the normal color; an inactive one uses the dimmed color.
        return UIUtils.isFrameActive(this) ? textColor : inactiveTextColor;
    }

    private Color getDisplayBackgroundColor () {
        return UIUtils.isFrameActive(this) ? backgroundColor : inactiveBackgroundColor;
    }

    @Override public boolean isValidateRoot () {
        if (validateRoot) {
            return true;
        }
        return super.isValidateRoot();
    }
}
