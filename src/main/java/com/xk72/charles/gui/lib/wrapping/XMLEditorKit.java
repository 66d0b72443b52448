package com.xk72.charles.gui.lib.wrapping;

import java.awt.Color;
import java.awt.Font;

import javax.swing.text.Element;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * The XML editor kit, which can also wrap long lines. The kit's views are made again (for example
 * by updateUI) for a change of line wrapping to show.
 */
public class XMLEditorKit extends org.bounce.text.xml.XMLEditorKit {

	private boolean lineWrapping;

	/**
	 * The styles set on the kit, kept for the wrapping views. Made on first use, as the superclass
	 * constructor already sets styles.
	 */
	private StyleContext styles;

	/**
	 * Only views made after this call see the change.
	 */
	public void setLineWrappingEnabled(boolean lineWrapping) {
		this.lineWrapping = lineWrapping;
	}

	public boolean isLineWrapping() {
		return lineWrapping;
	}

	@Override
	public void setStyle(String name, Color foreground, int fontStyle) {
		super.setStyle(name, foreground, fontStyle);
		if (styles == null) {
			styles = new StyleContext();
		}
		// An existing style of the same name is reused, so a second setStyle overwrites its
		// colour, bold and italic instead of adding a style.
		Style style = styles.getStyle(name);
		if (style == null) {
			style = styles.addStyle(name, null);
		}
		StyleConstants.setForeground(style, foreground);
		// Only the BOLD and ITALIC bits are kept; Font.BOLD | Font.ITALIC (3) sets both.
		StyleConstants.setBold(style, (fontStyle & Font.BOLD) != 0);
		StyleConstants.setItalic(style, (fontStyle & Font.ITALIC) != 0);
	}

	@Override
	public ViewFactory getViewFactory() {
		if (lineWrapping) {
			// Each call makes a new factory. Its views share this kit's styles, which stay null if
			// setStyle was never called, and then the text is drawn uncoloured.
			return new ViewFactory() {
				@Override
				public View create(Element elem) {
					return new WrappingXMLView(elem, styles);
				}
			};
		}
		return super.getViewFactory();
	}
}
